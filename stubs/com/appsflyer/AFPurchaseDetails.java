package com.appsflyer;

/** Stand-in (see AppsFlyerLib): a store purchase to validate. */
public final class AFPurchaseDetails {
    public final AFPurchaseType purchaseType;
    public final String purchaseToken;
    public final String productId;

    public AFPurchaseDetails(AFPurchaseType purchaseType, String purchaseToken, String productId) {
        this.purchaseType = purchaseType;
        this.purchaseToken = purchaseToken;
        this.productId = productId;
    }

    @Override
    public String toString() {
        return "AFPurchaseDetails{" + purchaseType + ", productId=" + productId + ", token=" + purchaseToken + "}";
    }
}
