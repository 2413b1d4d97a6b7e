package com.appsflyer;

import java.util.Map;

/** Stand-in (see AppsFlyerLib): the install's attribution and the app-open attribution of deep links. */
public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
