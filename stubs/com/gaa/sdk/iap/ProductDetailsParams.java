package com.gaa.sdk.iap;

import java.util.ArrayList;
import java.util.List;

/** STAND-IN (ONEstore IAP SDK, not served): which products to describe. */
public class ProductDetailsParams {
    final List<String> productIds = new ArrayList<>();
    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ProductDetailsParams params = new ProductDetailsParams();

        public Builder setProductIdList(List<String> productIds) {
            params.productIds.addAll(productIds);
            return this;
        }

        /** "inapp", "subscription" or "all". */
        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        public ProductDetailsParams build() {
            return params;
        }
    }
}
