/*
 * Routes analytics event and purchase logging to an IFacebookEventsProxy implementation found
 * through ServiceLoader. Init must run first; until it finds an implementation, every logging call
 * returns without doing anything.
 */
package com.my.ifly.fbevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.my.ifly.appservicesinterfaces.IFacebookEventsProxy;

import java.util.Iterator;
import java.util.ServiceLoader;

public class FBEventsProxy {
    private static IFacebookEventsProxy mProxy = null;

    public static void Init(Context context) {
        // Skips the lookup once an implementation is held; if none was found, a later Init call
        // searches again.
        if (mProxy == null) {
            Iterator<IFacebookEventsProxy> it = ServiceLoader.load(IFacebookEventsProxy.class).iterator();
            // Stop at the first preferred implementation, otherwise keep the last one found
            while (it.hasNext() && !(mProxy = it.next()).IsPrefferedImplementation()) {
            }
            if (mProxy != null) {
                mProxy.Init(context);
            } else {
                Log.e("FBEventsProxy", "Can't find IFacebookEventsProxy implementation");
            }
        }
    }

    /**
     * Gives callers an empty Bundle to fill with event parameters before they pass it to the
     * logging methods.
     */
    public static Bundle GetBundle() {
        return new Bundle();
    }

    public static void LogEvent(String eventName, Bundle parameters) {
        // Events logged before Init, or when no implementation exists, are dropped silently.
        if (mProxy == null) {
            return;
        }
        mProxy.LogEvent(eventName, parameters);
    }

    public static void LogEventWithValue(String eventName, Bundle parameters, double valueToSum) {
        if (mProxy == null) {
            return;
        }
        mProxy.LogEventWithValue(eventName, parameters, valueToSum);
    }

    public static void LogPurchase(double purchaseAmount, String currency) {
        if (mProxy == null) {
            return;
        }
        mProxy.LogPurchase(purchaseAmount, currency);
    }

    public static void LogPurchaseWithParameters(double purchaseAmount, String currency, Bundle parameters) {
        if (mProxy == null) {
            return;
        }
        mProxy.LogPurchaseWithParameters(purchaseAmount, currency, parameters);
    }
}
