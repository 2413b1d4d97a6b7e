package com.appsflyer;

import java.util.Map;

/** Stand-in (see AppsFlyerLib): the answer to a purchase validation. */
public interface AppsFlyerInAppPurchaseValidationCallback {
    void onInAppPurchaseValidationFinished(Map<?, ?> result);

    void onInAppPurchaseValidationError(Map<?, ?> error);
}
