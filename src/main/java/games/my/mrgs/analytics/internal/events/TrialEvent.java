/*
 * Builds a trial-start analytics event from either a raw billing params map or a checked product.
 * It mirrors the subscription event, but revenue is fixed at zero and there is no new-subscription
 * flag. toMap emits the fields in sorted key order and writes the transaction id under two keys.
 */
package games.my.mrgs.analytics.internal.events;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.internal.PaymentCheck;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.Map;
import java.util.TreeMap;

public class TrialEvent extends AppsFlyerEvent {

    private final String method;
    private final String subscriptionId;
    private final String transactionId;

    private final String currencyCode;
    /**
     * Fixed at zero for every trial, so neither constructor reads a price.
     */
    private final float revenue = 0;

    /**
     * Missing keys default to empty strings, and a missing product gives an empty id and currency.
     */
    private TrialEvent(@NonNull MRGSMap params) {
        super();

        this.method = (String) MapUtils.get(params, "billing", "");
        this.transactionId = (String) MapUtils.get(params, "transactionId", "");

        MRGSMap product = (MRGSMap) MapUtils.get(params, "product", new MRGSMap());
        this.subscriptionId = (String) MapUtils.get(product, "productIdentifier", "");
        this.currencyCode = (String) MapUtils.get(product, "localeIdentifier", "");
    }

    private TrialEvent(@NonNull String billingName, @NonNull String transactionId, @NonNull PaymentCheck.Product product) {
        super();
        this.method = billingName;
        this.transactionId = transactionId;

        this.subscriptionId = product.getProductId();
        // Only the id and currency are taken from the product; its price is ignored.
        this.currencyCode = product.getCurrency();
    }

    public static TrialEvent newEvent(@NonNull MRGSMap params) {
        // Null or empty params are rejected at runtime because the annotation does not enforce
        // this.
        if (params == null || params.isEmpty()) {
            throw new IllegalArgumentException("post params cannot be null or empty");
        }

        return new TrialEvent(params);
    }

    public static TrialEvent newEvent(@NonNull String billingName, @NonNull String transactionId, @NonNull PaymentCheck.Product product) {

        // Inputs are validated before the private constructor runs.
        Preconditions.checkStringNotEmpty(billingName, "billingName cannot be null or empty.");
        Preconditions.checkStringNotEmpty(transactionId, "transactionId cannot be null or empty.");
        Preconditions.checkNotNull(product, "product cannot be null.");

        return new TrialEvent(billingName, transactionId, product);
    }

    public Map toMap() {
        Map<String, Object> params = new TreeMap<>();
        params.put("trial_method", method);
        // The transaction id is emitted both here and as af_order_id below.
        params.put("trial_method_identifier", transactionId);
        params.put("af_subscription_id", subscriptionId);
        params.put("af_currency", currencyCode);
        params.put("af_revenue", revenue);

        params.put("af_order_id", transactionId);
        return params;
    }

    @Override
    public String toString() {
        return "TrialEvent{" +
                "method='" + method + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", revenue=" + revenue +
                '}';
    }
}
