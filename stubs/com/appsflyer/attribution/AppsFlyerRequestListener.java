package com.appsflyer.attribution;

/** Stand-in (see com.appsflyer.AppsFlyerLib): the result of a start. */
public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int errorCode, String errorMessage);
}
