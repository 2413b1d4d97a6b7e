package com.my.ifly.appservicesinterfaces;

import android.content.Context;
import android.os.Bundle;

/**
 * Forwards the game's app events to Facebook. Implementations are found through ServiceLoader; the
 * preferred one wins.
 */
public interface IFacebookEventsProxy {
    boolean IsPrefferedImplementation();

    void Init(Context context);

    void LogEvent(String eventName, Bundle parameters);

    void LogEventWithValue(String eventName, Bundle parameters, double valueToSum);

    void LogPurchase(double purchaseAmount, String currency);

    void LogPurchaseWithParameters(double purchaseAmount, String currency, Bundle parameters);
}
