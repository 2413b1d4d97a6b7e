/*
 * Builds its own JSON from the constructor's fields, with purchaseState fixed at 0 and an empty
 * signature, unlike the ONEstore SDK, whose purchase data carries the store's own JSON and a
 * signature to verify it with.
 */
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN (ONEstore IAP SDK, not served): a purchase the store holds. The stand-in store never
 * makes one itself: every purchase flow ends unpaid (see {@link PurchaseClient}).
 */
public class PurchaseData {
    private final String orderId;
    private final String productId;
    private final String productType;
    private final int quantity;
    private final long purchaseTime;
    private final String developerPayload;
    private final String originalJson;
    private volatile boolean acknowledged;

    PurchaseData(String orderId, String productId, String productType, int quantity, long purchaseTime, String developerPayload) {
        this.orderId = orderId;
        this.productId = productId;
        this.productType = productType;
        this.quantity = quantity;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
        try {
            originalJson = new JSONObject().put("orderId", orderId).put("productId", productId)
                    .put("purchaseTime", purchaseTime).put("purchaseState", 0).put("quantity", quantity)
                    .putOpt("developerPayload", developerPayload).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    String getProductType() {
        return productType;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public int getQuantity() {
        return quantity;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /** 0: purchased. */
    public int getPurchaseState() {
        return 0;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /** The stand-in store signs nothing. */
    public String getSignature() {
        return "";
    }
}
