/*
 * Implements the public analytics facade by delegating to one AppsFlyerImpl, which getAppsFlyer
 * also returns. init turns OAID collection on for the Huawei platform, forwards the settings and
 * anonymization flag, and records any failure in the integration check instead of throwing. The
 * package-private purchase methods take store-specific data from BillingCheckHandler and work out
 * a product id, an order or transaction id, a currency, a quantity and a price before calling
 * appsFlyer.sendPurchase. Trials and subscriptions go through sendEvent under fixed AppsFlyer
 * event names.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.Map;

public final class AnalyticsImpl extends MRGSAnalytics {

    /**
     * Uses the public class name, so logs and integration problems appear under MRGSAnalytics.
     */
    private final static String TAG = MRGSAnalytics.class.getSimpleName();

    private final AppsFlyerImpl appsFlyer = new AppsFlyerImpl();

    /**
     * Returns false after logging and registering the problem when AppsFlyer params are missing or
     * AppsFlyerImpl.init throws a RuntimeException; returns true otherwise.
     */
    boolean init(Context ctx, MRGServiceParams sParams, MRGSAppsFlyerParams afParams) {
        if (afParams == null) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "AppsFlyerParams is null");
            MRGSLog.error(TAG + " initialisation failed, cause: AppsFlyerParams is null");
            return false;
        }

        // OAID collection is configured before appsFlyer.init is called and is on only for the
        // Huawei platform.
        boolean isHuawei = sParams.getPlatform() == MRGSPlatform.HUAWEI;
        appsFlyer.setCollectOaid(isHuawei);

        try {
            appsFlyer.init(ctx, afParams, sParams.isUserAnonymizationEnabled());
            return true;
        } catch (RuntimeException err) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "init error: " + err);
            MRGSLog.error(TAG + " init error", err);
            return false;
        }
    }

    @Override
    public MRGSAppsFlyer getAppsFlyer() {
        return appsFlyer;
    }

    @Override
    public void sendEvent(@NonNull String eventName, @Nullable Map params) {
        appsFlyer.sendEvent(eventName, params);
    }

    void trackTrial(TrialEvent event) {
        appsFlyer.sendEvent("af_start_trial", event.toMap());
    }

    void trackSubscription(SubscriptionEvent event) {
        appsFlyer.sendEvent("af_subscribe", event.toMap());
    }

    void start(@NonNull Activity activity) {
        appsFlyer.start(activity);
    }

    /**
     * Google Play path, where skuDetails and purchaseData are JSON strings. The method returns
     * silently when skuDetails doesn't parse or lacks any of the four keys; the type key is
     * required even though its value isn't used.
     */
    void trackPurchase(@NonNull String skuDetails, @NonNull String purchaseData, int quantity, double discountPrice, boolean isTestPurchase) {
        MRGSMap sku = MRGSJson.mapWithString(skuDetails);
        if (sku == null) {
            return;
        }
        Object productId = sku.get("productId");
        Object priceMicros = sku.get("price_amount_micros");
        Object currency = sku.get("price_currency_code");
        Object skuType = sku.get("type");

        if (productId == null || priceMicros == null || currency == null || skuType == null) {
            return;
        }
        String productIdString = productId.toString();
        String purchaseDataString = getGoogleOrderId(purchaseData);
        // Converts micros to currency units, e.g. 4990000 becomes 4.99.
        double priceMicrosDouble = Double.valueOf(priceMicros.toString()) * 1.0E-6D;
        String currencyString = currency.toString();
        // A test purchase reports 0, otherwise a non-zero discount wins over the list price; e.g.
        // discount 2.49 with 4990000 micros sends 2.49.
        double price = isTestPurchase ? 0 : (discountPrice != 0 ? discountPrice : priceMicrosDouble);

        appsFlyer.sendPurchase(productIdString, purchaseDataString, currencyString, quantity, price);
    }

    /**
     * Fallback path for callers that have already worked out price and currency. It drops the
     * purchase if the sku, order id or currency is null, and passes price and quantity on
     * unchanged.
     */
    void trackPurchase(String sku, String orderId, String currency, int quantity, double price) {
        if (sku == null || orderId == null || currency == null) {
            return;
        }
        appsFlyer.sendPurchase(sku, orderId, currency, quantity, price);
    }

    /**
     * Returns the orderId field of the purchase JSON, or an empty string when parsing fails, the
     * field is absent or its value isn't a String, since the cast failure is caught too.
     */
    @NonNull
    private String getGoogleOrderId(@NonNull String purchaseData) {
        String orderId = "";
        try {
            MRGSMap data = MRGSJson.mapWithString(purchaseData);
            if (data != null) {
                orderId = (String) data.get("orderId", orderId);
            }
        } catch (Exception e) { /* pass */ }
        return orderId;
    }

    /**
     * Samsung items use the same micro-price keys as Google; the caller stores discount_price in
     * the map before this runs, and quantity defaults to 1.
     */
    void trackSamsungPurchase(MRGSMap samsungItem, boolean isTestPurchase) {
        Object productId = samsungItem.get("productId");
        Object priceMicros = samsungItem.get("price_amount_micros");
        Object currency = samsungItem.get("price_currency_code");
        Object skuType = samsungItem.get("type");
        Object discountPriceObj = samsungItem.get("discount_price");
        int quantity = (int) samsungItem.get("quantity", 1);
        if (productId == null || priceMicros == null || currency == null || skuType == null) {
            return;
        }
        String productIdString = productId.toString();
        String purchaseDataString = getTransactionId(samsungItem);
        double priceMicrosDouble = Double.valueOf(priceMicros.toString()) * 1.0E-6D;
        double discountPrice = Double.valueOf(discountPriceObj.toString());
        String currencyString = currency.toString();
        double price = isTestPurchase ? 0 : (discountPrice != 0 ? discountPrice : priceMicrosDouble);

        appsFlyer.sendPurchase(productIdString, purchaseDataString, currencyString, quantity, price);
    }

    /**
     * Same price rules as the Samsung path, applied to a Huawei item map.
     */
    void trackHuaweiPurchase(MRGSMap huaweiItem, boolean isTestPurchase) {
        Object productId = huaweiItem.get("productId");
        Object priceMicros = huaweiItem.get("price_amount_micros");
        Object currency = huaweiItem.get("price_currency_code");
        Object skuType = huaweiItem.get("type");
        Object discountPriceObj = huaweiItem.get("discount_price");
        int quantity = (int) huaweiItem.get("quantity", 1);
        if (productId == null || priceMicros == null || currency == null || skuType == null) {
            return;
        }
        String productIdString = productId.toString();
        String purchaseDataString = getTransactionId(huaweiItem);
        double priceMicrosDouble = Double.valueOf(priceMicros.toString()) * 1.0E-6D;
        double discountPrice = Double.valueOf(discountPriceObj.toString());
        String currencyString = currency.toString();
        double price = isTestPurchase ? 0 : (discountPrice != 0 ? discountPrice : priceMicrosDouble);

        appsFlyer.sendPurchase(productIdString, purchaseDataString, currencyString, quantity, price);
    }

    /**
     * Amazon items carry price_amount in currency units rather than micros, and get no discount or
     * test-purchase handling. A missing or empty currency becomes USD, e.g. price_amount 0.99 with
     * no currency is sent as 0.99 USD.
     */
    void trackAmazonPurchase(MRGSMap amazonItem) {
        Object productId = amazonItem.get("productIdentifier");
        Object price = amazonItem.get("price_amount");
        Object currency = amazonItem.get("price_currency_code");
        Object skuType = amazonItem.get("type");
        int quantity = (int) amazonItem.get("quantity", 1);
        if (productId == null || price == null || skuType == null) {
            return;
        }
        String productIdString = productId.toString();
        String purchaseDataString = getTransactionId(amazonItem);
        double priceDouble = Double.parseDouble(price.toString());
        String currencyString = currency == null ? null : currency.toString();
        if (!MRGSStringUtils.isNotEmpty(currencyString)) {
            currencyString = "USD";
        }
        appsFlyer.sendPurchase(productIdString, purchaseDataString, currencyString, quantity, priceDouble);
    }

    /**
     * Returns the transaction_id value, or an empty string when it is absent or not a String.
     */
    @NonNull
    private String getTransactionId(@NonNull MRGSMap item) {
        String transactionId = "";
        try {
            transactionId = (String) item.get("transaction_id", transactionId);
        } catch (Exception e) { /* pass */ }
        return transactionId;
    }

    /**
     * Posts session tracking to the UI thread, so callers may invoke it from any thread.
     */
    void trackTotalSession() {
        MRGSThreadUtil.runOnUiThread(appsFlyer::trackTotalSession);
    }
}
