/*
 * Builds a subscription analytics event from either a raw billing params map or a checked product,
 * reducing both to the same six fields. The caller's flags decide whether the subscription is
 * marked new, whether revenue comes from the offer price or the regular price, and whether revenue
 * is forced to zero. toMap emits the fields under AppsFlyer-style keys in sorted key order.
 */
package games.my.mrgs.analytics.internal.events;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.internal.PaymentCheck;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.Map;
import java.util.TreeMap;

public class SubscriptionEvent extends AppsFlyerEvent {

    private final String method;
    private final String subscriptionId;
    private final String transactionId;
    private final String currencyCode;
    private final float revenue;
    private final boolean isNewSubscription;

    /**
     * Missing keys default to empty strings. A key that holds a non-String value fails its cast
     * with ClassCastException.
     */
    private SubscriptionEvent(@NonNull MRGSMap params, boolean newSubscription, boolean useOfferPrice, boolean forceZeroRevenue) {
        super();

        this.method = (String) MapUtils.get(params, "billing", "");
        this.transactionId = (String) MapUtils.get(params, "transactionId", "");

        // A missing product becomes an empty map, so the product id and currency both end up as
        // "".
        MRGSMap product = (MRGSMap) MapUtils.get(params, "product", new MRGSMap());
        this.subscriptionId = (String) MapUtils.get(product, "productIdentifier", "");
        this.currencyCode = (String) MapUtils.get(product, "localeIdentifier", "");
        this.isNewSubscription = newSubscription;

        // A forced zero skips the price lookup entirely, so a malformed price cannot throw here.
        if (forceZeroRevenue) {
            this.revenue = 0;
        } else {
            Object rev;
            if (useOfferPrice) {
                // The offer price is nested at product.offerPrice.price; if any level is missing,
                // rev is null and revenue becomes 0.
                MRGSMap offerRaw = (MRGSMap) MapUtils.get(product, "offerPrice", new MRGSMap());
                rev = MapUtils.get(offerRaw, "price", null);
            } else {
                rev = MapUtils.get(product, "price", null);
            }

            // Accepts several numeric forms. For example, Integer 5 gives 5.0f, Double 4.99 gives
            // 4.99f and String "1.5" gives 1.5f. A non-numeric string throws
            // NumberFormatException, and any other type gives 0.
            if (rev instanceof Integer) {
                this.revenue = (float) (Integer) rev;
            } else if (rev instanceof Float) {
                this.revenue = (Float) rev;
            } else if (rev instanceof Double) {
                this.revenue = ((Double) rev).floatValue();
            } else if (rev instanceof String) {
                this.revenue = Float.parseFloat((String) rev);
            } else {
                this.revenue = 0;
            }
        }
    }

    private SubscriptionEvent(@NonNull String billingName, @NonNull String transactionId,
                              @NonNull PaymentCheck.Product product, boolean newSubscription, boolean forceZeroRevenue) {
        super();
        this.method = billingName;
        this.transactionId = transactionId;
        this.isNewSubscription = newSubscription;

        this.subscriptionId = product.getProductId();
        this.currencyCode = product.getCurrency();

        if (forceZeroRevenue) {
            this.revenue = 0;
        } else {
            // The price is narrowed to float, matching the type the map-based path stores.
            this.revenue = (float) product.getPrice();
        }
    }

    public static SubscriptionEvent newEvent(@NonNull MRGSMap params, boolean newSubscription, boolean useOfferPrice, boolean forceZeroRevenue) {
        // The check runs at runtime because the @NonNull annotation alone does not reject null,
        // and an empty map is rejected as well.
        if (params == null || params.isEmpty()) {
            throw new IllegalArgumentException("post params cannot be null or empty");
        }

        return new SubscriptionEvent(params, newSubscription, useOfferPrice, forceZeroRevenue);
    }

    public static SubscriptionEvent newEvent(@NonNull String billingName, @NonNull String transactionId,
                                             @NonNull PaymentCheck.Product product, boolean newSubscription, boolean forceZeroRevenue) {

        // Both strings and the product are validated before construction, so the private
        // constructor can use them directly.
        Preconditions.checkStringNotEmpty(billingName, "billingName cannot be null or empty.");
        Preconditions.checkStringNotEmpty(transactionId, "transactionId cannot be null or empty.");
        Preconditions.checkNotNull(product, "product cannot be null.");

        return new SubscriptionEvent(billingName, transactionId, product, newSubscription, forceZeroRevenue);
    }

    public Map toMap() {
        // A TreeMap yields the keys in alphabetical order, whatever the insertion order.
        Map<String, Object> params = new TreeMap<>();
        params.put("subscription_method", method);
        params.put("af_subscription_id", subscriptionId);
        params.put("new_subscription", isNewSubscription); //bool
        params.put("af_currency", currencyCode);
        params.put("af_revenue", revenue); // as float
        // The transaction id doubles as the order id.
        params.put("af_order_id", transactionId);
        return params;
    }

    @Override
    public String toString() {
        return "SubscriptionEvent{" +
                "method='" + method + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", revenue=" + revenue +
                ", isNewSubscription=" + isNewSubscription +
                '}';
    }
}
