package com.my.ifly.fbevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FBEventsProxyTest {
    @Test
    public void eventAndPurchaseReachTheAppEventsLogger() {
        // The SDK's background work (settings fetch, uploads) is never run, and any https call it
        // still makes goes to a closed loopback port, so nothing leaves this machine; its debug
        // log shows each event the logger takes.
        FacebookSdk.setExecutor(command -> { });
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

        FBEventsProxy.Init(RuntimeEnvironment.getApplication());
        Bundle parameters = FBEventsProxy.GetBundle();
        parameters.putString("level", "7");
        FBEventsProxy.LogEvent("level_up", parameters);
        FBEventsProxy.LogPurchase(1.99, "USD");

        assertEquals("000000000000000", FacebookSdk.getApplicationId());
        String log = ShadowLog.getLogs().stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        assertTrue(log, log.contains("\"_eventName\":\"level_up\""));
        assertTrue(log, log.contains("\"level\":\"7\""));
        assertTrue(log, log.contains("\"_eventName\":\"fb_mobile_purchase\""));
        assertTrue(log, log.contains("\"fb_currency\":\"USD\",\"_valueToSum\":1.99"));
    }
}
