package com.appsflyer.deeplink;

/** Stand-in (see com.appsflyer.AppsFlyerLib): gets the deep link the app was opened with. */
public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult deepLinkResult);
}
