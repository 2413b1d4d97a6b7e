package com.gaa.sdk.iap;

/** STAND-IN (ONEstore IAP SDK, not served): the purchase to acknowledge. */
public class AcknowledgeParams {
    PurchaseData purchaseData;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgeParams params = new AcknowledgeParams();

        public Builder setPurchaseData(PurchaseData purchaseData) {
            params.purchaseData = purchaseData;
            return this;
        }

        public AcknowledgeParams build() {
            return params;
        }
    }
}
