package com.gaa.sdk.iap;

/**
 * Test code only: pays for the stand-in store's purchase flows (the store itself never does), so
 * that a test can follow a paid purchase through the billing and the back end's receipt check.
 */
public final class PaidPurchases {
    private PaidPurchases() {
    }

    public static void on() {
        PurchaseClient.payment = (params, product) -> new PurchaseData(PurchaseClient.newOrderId(), params.productId,
                product.getType(), params.quantity, System.currentTimeMillis(), params.developerPayload);
    }

    public static void off() {
        PurchaseClient.payment = null;
    }
}
