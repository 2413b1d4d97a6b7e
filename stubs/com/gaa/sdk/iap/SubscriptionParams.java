package com.gaa.sdk.iap;

/** STAND-IN (ONEstore IAP SDK, not served): which subscription the manager opens at; the caller passes none. */
public class SubscriptionParams {
}
