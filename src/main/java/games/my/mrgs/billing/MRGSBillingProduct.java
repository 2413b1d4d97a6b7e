package games.my.mrgs.billing;

import androidx.annotation.NonNull;

/**
 * A product of a store. type is the SDK's product type: "cons" (consumable), "noncons" or "subs".
 * Prices: price is the store's display text, priceMicros the amount in millionths of currency.
 */
public class MRGSBillingProduct {
    private final String sku;
    private final String type;
    private final String title;
    private final String price;
    private final String priceMicros;
    private final String currency;

    protected MRGSBillingProduct(String sku, String type, String title, String price, String priceMicros, String currency) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.price = price;
        this.priceMicros = priceMicros;
        this.currency = currency;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{sku='" + sku + "', type='" + type + "', title='" + title + "', price='" + price + "'}";
    }
}
