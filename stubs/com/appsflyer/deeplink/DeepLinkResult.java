package com.appsflyer.deeplink;

/** Stand-in (see com.appsflyer.AppsFlyerLib): the deep link the app was opened with. */
public final class DeepLinkResult {
    public final String deepLink;

    public DeepLinkResult(String deepLink) {
        this.deepLink = deepLink;
    }

    @Override
    public String toString() {
        return "DeepLinkResult{" + deepLink + "}";
    }
}
