/*
 * Checks that ad revenue reported by AppLovin MAX reaches the test back end as tracked events,
 * along three routes: a message published on the AppLovin communicator, a paid-revenue callback
 * passed to AppLovinUtils.onAdRevenuePaid, and a loaded-ad callback passed to
 * AppLovinUtils.onAdLoaded. Each test starts the app fresh, feeds in one input, then polls the
 * back end's tracked events through trackedEvent until the expected event shows up. Teardown
 * switches the paid-revenue listener on the MRGSAppLovin singleton off before stopping the app.
 */
package games.my.mrgs.applovin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.applovin.communicator.AppLovinCommunicator;
import com.applovin.communicator.AppLovinCommunicatorMessage;

import games.my.mrgs.StartedApp;
import games.my.mrgs.applovin.MRGSAppLovin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppLovin MAX revenue (AppLovin module): each path ends as a tracker event at the back end. */
@RunWith(RobolectricTestRunner.class)
public class AppLovinRevenueTest {
    /**
     * One ad in the JSON shape that the AppLovinUtils callbacks take. Its unit id "unit-1" lets a
     * test make a copy it can tell apart by plain text replacement. The waterfall's own latency of
     * 300 differs from its single network response's 120, so the assertions can tell the two
     * values apart.
     */
    private static final String UNITY_AD = "{\"adUnitId\":\"unit-1\",\"adFormat\":\"REWARDED\",\"networkName\":\"Unity Ads\","
            + "\"revenue\":0.02,\"revenuePrecision\":\"exact\",\"waterfall\":{\"name\":\"main\",\"latencyMillis\":300,"
            + "\"networkResponses\":[{\"adLoadState\":1,\"isBidding\":true,\"latencyMillis\":120,\"mediatedNetwork\":{\"name\":\"Unity Ads\"}}]}}";
    private StartedApp app;

    @Before
    public void startApp() throws Exception {
        app = StartedApp.start();
    }

    @After
    public void stopApp() {
        // Resets the singleton's switch so that a test which turned the listener on does not leave
        // it on for the next test.
        MRGSAppLovin.getInstance().enablePaidRevenueListener(false);
        app.stop();
    }

    /** The tracker's event of that name and ad network, once it reached the back end. */
    private JSONObject trackedEvent(String event, String network) throws InterruptedException {
        // A one-element array lets the lambda hand the match out, since it can only capture
        // effectively final locals. The loop keeps the last matching event, and the check returns
        // true only once a match has been stored.
        JSONObject[] found = new JSONObject[1];
        StartedApp.await(() -> {
            for (JSONObject tracked : app.backend.trackedEvents()) {
                if (tracked.optString("event").equals(event) && tracked.optString("network").equals(network)) {
                    found[0] = tracked;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void revenueMessagesOfTheCommunicatorAreTracked() throws Exception {
        Bundle data = new Bundle();
        data.putString("network_name", "AppLovin");
        data.putDouble("revenue", 0.005);
        data.putString("ad_format", "INTER");
        AppLovinCommunicator.getInstance(RuntimeEnvironment.getApplication()).getMessagingService()
                .publish(new AppLovinCommunicatorMessage(data, "max_revenue_events", () -> "test"));

        JSONObject tracked = trackedEvent("mrgs_ad_revenue_event", "AppLovin");
        // The source is the fixed name "ApplovinMax", while the message's ad format "INTER" comes
        // out in params as "interstitial".
        assertEquals("ApplovinMax", tracked.getString("source"));
        assertEquals(0.005, tracked.getDouble("revenue"), 1e-9);
        assertEquals("interstitial", tracked.getJSONObject("params").getString("ad_type"));
    }

    @Test
    public void paidRevenueFromUnityIsTrackedOnlyWithThePaidListenerOn() throws Exception {
        // Order matters here: this copy, renamed to "unit-off", is sent while the paid listener is
        // still off, and the last assertion checks that it never reached the back end.
        AppLovinUtils.onAdRevenuePaid(UNITY_AD.replace("unit-1", "unit-off"));
        MRGSAppLovin.getInstance().enablePaidRevenueListener(true);
        AppLovinUtils.onAdRevenuePaid(UNITY_AD);

        JSONObject tracked = trackedEvent("mrgs_ad_revenue_event", "Unity Ads");
        assertEquals(0.02, tracked.getDouble("revenue"), 1e-9);
        assertEquals("unit-1", tracked.getJSONObject("params").getString("max_ad_unit_id"));
        assertFalse(app.backend.trackedEvents().toString().contains("unit-off"));
    }

    @Test
    public void loadedAdRevenueFromUnityIsTrackedWithItsWaterfall() throws Exception {
        AppLovinUtils.onAdLoaded(UNITY_AD);

        // Loaded revenue has its own event name. REWARDED maps to "rewarded_video", and the
        // revenue arrives as the string "0.02".
        JSONObject params = trackedEvent("mrgs_ad_loaded_revenue_event", "Unity Ads").getJSONObject("params");
        assertEquals("rewarded_video", params.getString("ad_type"));
        assertEquals("0.02", params.getString("revenue"));
        // The waterfall is nested as a JSON string, so it needs a second parse.
        JSONObject waterfall = new JSONObject(params.getString("waterfall"));
        // The waterfall's total latency comes back as the string "300", while the network
        // response's 120 under network_response_infos is read as a number.
        assertEquals("300", waterfall.getString("latency_millis"));
        assertEquals(120, waterfall.getJSONArray("network_response_infos").getJSONObject(0).getLong("latency_millis"));
    }
}
