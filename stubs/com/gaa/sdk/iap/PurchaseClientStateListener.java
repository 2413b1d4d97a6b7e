package com.gaa.sdk.iap;

/** STAND-IN (ONEstore IAP SDK, not served): the connection's state. */
public interface PurchaseClientStateListener {
    void onSetupFinished(IapResult iapResult);

    void onServiceDisconnected();
}
