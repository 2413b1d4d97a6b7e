package games.my.mrgs.advertising.internal;

import com.my.ifly.AppStart;
import com.my.ifly.StartActivity;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.stub.BackendServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test support: the app started against a fresh back-end stand-in, and adverts loaded with the
 * campaign a test asks for (the back end's iuas_test_campaign, which the module answers like a
 * campaign check).
 */
public final class AdsTestSupport {
    private AdsTestSupport() {
    }

    /** The back end, and StartActivity created and resumed (the SDK started, its current activity). */
    public static BackendServer startApp() throws Exception {
        BackendServer backend = SdkBackend.start();
        AppStart.startProcess();
        Robolectric.buildActivity(StartActivity.class).setup();
        return backend;
    }

    /** Waits, running the main thread's work, until condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        SdkBackend.awaitIdling(condition, 30_000);
    }

    /** The load delegate's calls: "loaded" or "error". */
    public static List<String> listen(MRGSAdvert advert) {
        List<String> calls = new ArrayList<>();
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            @Override
            public void onAdvertisingLoaded() {
                calls.add("loaded");
            }

            @Override
            public void onAdvertisingLoadingError() {
                calls.add("error");
            }
        });
        return calls;
    }

    /** A new advert with the back end's campaign campaignId loaded, its files in the cache. */
    public static MRGSAdvert loadTestCampaign(String campaignId) throws InterruptedException {
        MRGSAdvert advert = MRGSAdvertisingFactory.createMRGSAdvertising(false);
        List<String> calls = listen(advert);
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "iuas_test_campaign"));
        request.put("POST", new MRGSMap("cross_promo", 1).addObject("campaign_id", campaignId));
        request.put("SENDING_PARAMS", new MRGSMap("cross_promo", 1)
                .addObject("advertisingid", MRGSAdvertisingModule.getInstance().getAdvertisingCount() - 1));
        MRGSTransferManager.addToSendingBuffer(request);
        waitFor(() -> !calls.isEmpty());
        if (!calls.equals(List.of("loaded"))) {
            throw new AssertionError("campaign " + campaignId + ": " + calls);
        }
        return advert;
    }

    /** How many requests for path reached the back end. */
    public static int hits(BackendServer backend, String path) {
        int hits = 0;
        for (BackendServer.Received request : backend.requests()) {
            hits += request.path.equals(path) ? 1 : 0;
        }
        return hits;
    }

    /** The ads' events (POST of the iuas_event actions) that reached the back end. */
    public static List<JSONObject> events(BackendServer backend) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject action : backend.actions()) {
            if (action.optString("action").equals("iuas_event")) {
                events.add(action.optJSONObject("POST"));
            }
        }
        return events;
    }
}
