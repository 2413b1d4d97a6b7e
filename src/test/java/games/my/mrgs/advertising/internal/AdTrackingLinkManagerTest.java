package games.my.mrgs.advertising.internal;

import static games.my.mrgs.advertising.internal.AdsTestSupport.hits;
import static games.my.mrgs.advertising.internal.AdsTestSupport.startApp;
import static games.my.mrgs.advertising.internal.AdsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.stub.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AdTrackingLinkManagerTest {

    /**
     * Links are sent once; one that fails is tried again on later runs (the "online" action starts
     * one) and, after more than 10 failures, dropped and reported to the tracker.
     */
    @Test
    public void linksAreSentAndAFailingOneRetriedThenDropped() throws Exception {
        BackendServer backend = startApp();
        Context app = RuntimeEnvironment.getApplication();
        AdTrackingLinkManager links = AdTrackingLinkManager.getInstance();

        links.addLinks(app, List.of(backend.url() + "/ads/track/click?campaign=1", backend.url() + "/ads/gone"));
        waitFor(() -> hits(backend, "/ads/track/click") == 1 && hits(backend, "/ads/gone") == 2);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "online")));
        waitFor(() -> hits(backend, "/ads/gone") == 3);
        for (int attempt = 4; attempt <= 11; attempt++) {
            int expected = attempt;
            waitFor(() -> {
                links.runExecutor(app);
                return hits(backend, "/ads/gone") == expected;
            });
        }
        waitFor(() -> trackingError(backend) != null);

        JSONObject reported = trackingError(backend);
        assertEquals(backend.url() + "/ads/gone", new JSONObject(reported.getJSONObject("params").getString("customParams")).getString("link"));
        assertEquals(1, hits(backend, "/ads/track/click"));
    }

    /**
     * Links saved by an earlier run are sent after onStart and prepare alone, even when onStart
     * runs before the restore has read them.
     */
    @Test
    public void savedLinksAreSentAfterStart() throws Exception {
        BackendServer backend = BackendServer.start(0);
        Context app = RuntimeEnvironment.getApplication();
        new AdTrackingLinkStorage().write(app, List.of(new AdTrackingLink(backend.url() + "/ads/track/saved", new AtomicInteger())));
        // A new process's manager (the singleton is prepared once per JVM, shared by this class's cases).
        Constructor<AdTrackingLinkManager> newManager = AdTrackingLinkManager.class.getDeclaredConstructor();
        newManager.setAccessible(true);
        AdTrackingLinkManager links = newManager.newInstance();
        // onStart finds no link yet, as when it runs before the restore has read them.
        links.onStart(app);
        links.prepare(app);
        waitFor(() -> hits(backend, "/ads/track/saved") == 1);
    }

    /** The tracker's advertising_tracking_error event (other modules track their own events too). */
    private static JSONObject trackingError(BackendServer backend) {
        for (JSONObject event : backend.trackedEvents()) {
            if (event.optString("event").equals("advertising_tracking_error")) {
                return event;
            }
        }
        return null;
    }
}
