package com.gaa.sdk.iap;

import java.util.List;

/** STAND-IN (ONEstore IAP SDK, not served): the end of a purchase flow. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(IapResult iapResult, List<PurchaseData> purchases);
}
