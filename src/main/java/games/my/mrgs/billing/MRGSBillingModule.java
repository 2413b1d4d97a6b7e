/*
 * Creates the billing named by the service parameters' substitution at the SDK's start and
 * registers itself for the "BankCheckReceipt" transfer action. When the app starts, it calls
 * onStart on a billing that is a BillingProvider. Answers to receipt checks arrive through
 * uploadFinished and uploadFailed. These pass an answer on only when the request's POST "billing"
 * field matches this billing's name and the billing listens for validation, and both report
 * failures with code 1.
 */
package games.my.mrgs.billing;

import android.app.Activity;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The billing module, created by the SDK's start: it creates the billing that the settings' billing
 * substitution names, connects it at the app's start, and hands it the back end's answers to its
 * receipt checks (the BankCheckReceipt actions whose billing is its name).
 */
final class MRGSBillingModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate {

    @Nullable
    private MRGSBilling billing;

    @Override
    public boolean init(MRGService service, MRGServiceParams params, Map paramsByClass, Map settings) {
        // When no billing is created, the module returns false and skips the delegate
        // registration.
        billing = MRGSBilling.create(params.getBillingSubstitution());
        if (billing == null) {
            return false;
        }
        MRGSLog.d("MRGSBilling: the billing is " + billing.getBillingName());
        ((MRGServiceImpl) service).registerTransferManagerDelegate("BankCheckReceipt", this);
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.BILLING.moduleName;
    }

    @Override
    public String getVersionString() {
        return "6.38.4:11443";
    }

    @Override
    public void onAppStart(Activity activity) {
        // This is also false while billing is null, since instanceof rejects null.
        if (billing instanceof BillingProvider) {
            ((BillingProvider) billing).onStart();
        }
    }

    @Override
    public void uploadFinished(String responseJson, MRGSMap requestParams) {
        OnPurchaseValidationListener listener = listenerFor(requestParams);
        if (listener == null) {
            return;
        }
        String sku = skuOf(requestParams);
        try {
            JSONObject answer = new JSONObject(responseJson);
            String errorText = answer.optString("errorText", null);
            // A missing or negative "status" counts as a failure, as does any errorText. For
            // example, {"status":0} succeeds, while {"status":-1} fails with "purchase not
            // validated".
            if (errorText != null || answer.optInt("status", -1) < 0) {
                listener.requestFail(1, errorText != null ? errorText : "purchase not validated", sku, requestParams);
            } else {
                // The sku from the request fills in productId only when the answer lacks one, so a
                // value from the back end wins.
                if (!answer.has("productId")) {
                    answer.put("productId", sku);
                }
                listener.requestSuccess(new ValidationResultV2(answer.toString()), requestParams);
            }
        } catch (JSONException e) {
            listener.requestFail(1, "bad answer to the receipt check: " + e.getMessage(), sku, requestParams);
        }
    }

    @Override
    public void uploadFailed(MRGSMap response, String error, MRGSMap requestParams) {
        OnPurchaseValidationListener listener = listenerFor(requestParams);
        if (listener != null) {
            listener.requestFail(1, error, skuOf(requestParams), requestParams);
        }
    }

    /** The billing, for a receipt check it sent. */
    @Nullable
    private OnPurchaseValidationListener listenerFor(MRGSMap requestParams) {
        // A null requestParams, or a POST value that is not a map, makes the answer belong to no
        // billing, so it is dropped.
        Object post = requestParams != null ? requestParams.get("POST") : null;
        if (billing instanceof OnPurchaseValidationListener && post instanceof Map
                && billing.getBillingName().equals(((Map<?, ?>) post).get("billing"))) {
            return (OnPurchaseValidationListener) billing;
        }
        return null;
    }

    @Nullable
    private static String skuOf(MRGSMap requestParams) {
        // These casts hold because callers ask for the sku only after listenerFor has confirmed
        // that POST is a map; a missing or non-map "product" gives a null sku.
        Map<?, ?> post = (Map<?, ?>) requestParams.get("POST");
        Object product = post.get("product");
        return product instanceof Map ? (String) ((Map<?, ?>) product).get("productIdentifier") : null;
    }
}
