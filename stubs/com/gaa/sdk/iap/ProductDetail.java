package com.gaa.sdk.iap;

/**
 * STAND-IN (ONEstore IAP SDK, not served): a product of the store's catalogue. The stand-in store
 * holds the products that its caller gives it ({@link PurchaseClient#addProduct}).
 */
public class ProductDetail {
    private final String productId;
    private final String type;
    private final String title;
    private final String price;
    private final String priceAmountMicros;
    private final String priceCurrencyCode;

    /** @param type "inapp" or "subscription" */
    public ProductDetail(String productId, String type, String title, String price, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.type = type;
        this.title = title;
        this.price = price;
        this.priceAmountMicros = String.valueOf(priceAmountMicros);
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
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

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
