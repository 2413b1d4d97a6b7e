package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;

import java.util.List;

/**
 * The game's billing: load products, buy, restore. The SDK's start (the billing module) creates
 * the one billing that the settings' billing substitution names ("onestore": ONEstore's).
 */
public abstract class MRGSBilling {

    public interface MRGSBillingAvailableCallback {
        void onAvailable(boolean available);
    }

    @Nullable
    private static volatile MRGSBilling instance;

    /** The app's billing, or null before the SDK's start or when the settings name none. */
    @Nullable
    public static MRGSBilling getInstance() {
        return instance;
    }

    /** Creates the billing of that name as the app's billing; null for a name no billing has. */
    @Nullable
    static synchronized MRGSBilling create(@Nullable String name) {
        if (instance == null) {
            if ("onestore".equalsIgnoreCase(name)) {
                instance = OneStoreBilling.getInstance();
            } else {
                MRGSLog.error("MRGSBilling: no billing named '" + name + "' in this app");
            }
        }
        return instance;
    }

    public abstract boolean isBillingAvailable(@Nullable Context context);

    public abstract void isBillingAvailable(Context context, @Nullable MRGSBillingAvailableCallback callback);

    public abstract List<MRGSBillingProduct> getLoadedProducts();

    public abstract void redeemPromoCode(@Nullable String code);

    public abstract String getBillingName();

    public abstract void setDelegate(@Nullable MRGSBillingDelegate delegate);

    public abstract void autoRestoreTransactions(boolean autoRestore);

    public abstract void restoreTransaction();

    @Nullable
    public abstract MRGSBillingProduct getProductInfo(@Nullable String productIdentifier);

    public abstract void buyItem(@Nullable String productIdentifier);

    public abstract void buyItem(@Nullable String productIdentifier, @Nullable String developerPayload);

    public abstract void buyItem(@Nullable MRGSBankPurchaseRequest request);

    public abstract void openSubscriptionManager(Activity activity);

    public abstract void requestProductsInfo(@Nullable MRGSBankProductsRequest productsRequest);

    /** The transaction of a purchase that has no store transaction: none. */
    @Nullable
    protected BankTransaction buildTransaction(@Nullable MRGSBillingProduct product) {
        return null;
    }
}
