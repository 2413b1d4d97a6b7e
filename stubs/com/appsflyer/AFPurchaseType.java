package com.appsflyer;

/** Stand-in (see AppsFlyerLib): the kind of store purchase to validate. */
public enum AFPurchaseType {
    SUBSCRIPTION,
    ONE_TIME_PURCHASE
}
