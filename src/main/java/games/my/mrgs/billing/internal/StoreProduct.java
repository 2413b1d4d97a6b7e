package games.my.mrgs.billing.internal;

import com.gaa.sdk.iap.ProductDetail;

import games.my.mrgs.billing.MRGSBillingProduct;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ONEstore product. ONEstore's "subscription" is the SDK's "subs"; its in-app products are
 * consumed after each purchase ("cons").
 */
public final class StoreProduct extends MRGSBillingProduct {
    private final String storeType;
    private final String payload;

    public StoreProduct(ProductDetail detail, String payload) {
        super(detail.getProductId(), "subscription".equals(detail.getType()) ? "subs" : "cons", detail.getTitle(),
                detail.getPrice(), detail.getPriceAmountMicros(), detail.getPriceCurrencyCode());
        this.storeType = detail.getType();
        this.payload = payload;
    }

    /** ONEstore's product type: "inapp" or "subscription". */
    public String storeProductType() {
        return storeType;
    }

    /** The product as JSON, with the payload of its request. */
    public String productInfo() {
        try {
            return new JSONObject().put("sku", getSku()).put("type", getType()).put("storeType", storeType)
                    .put("title", getTitle()).put("price", getPrice()).put("priceMicros", getPriceMicros())
                    .put("currency", getCurrency()).put("payload", payload).toString();
        } catch (JSONException e) {
            return toString();
        }
    }
}
