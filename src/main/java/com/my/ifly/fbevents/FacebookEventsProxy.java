package com.my.ifly.fbevents;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.my.ifly.appservicesinterfaces.IFacebookEventsProxy;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Hands the game's events to the Facebook SDK's app-events logger. The SDK reads the application
 * id and client token from the manifest (com.facebook.sdk.ApplicationId / ClientToken).
 */
public class FacebookEventsProxy implements IFacebookEventsProxy {
    private AppEventsLogger logger;

    @Override
    public boolean IsPrefferedImplementation() {
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void Init(Context context) {
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        logger = AppEventsLogger.newLogger(context);
    }

    @Override
    public void LogEvent(String eventName, Bundle parameters) {
        logger.logEvent(eventName, parameters);
    }

    @Override
    public void LogEventWithValue(String eventName, Bundle parameters, double valueToSum) {
        logger.logEvent(eventName, valueToSum, parameters);
    }

    @Override
    public void LogPurchase(double purchaseAmount, String currency) {
        logger.logPurchase(BigDecimal.valueOf(purchaseAmount), Currency.getInstance(currency));
    }

    @Override
    public void LogPurchaseWithParameters(double purchaseAmount, String currency, Bundle parameters) {
        logger.logPurchase(BigDecimal.valueOf(purchaseAmount), Currency.getInstance(currency), parameters);
    }
}
