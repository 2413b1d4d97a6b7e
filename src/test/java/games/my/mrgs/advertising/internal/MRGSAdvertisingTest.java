/*
 * Tests the advert module through MRGSAdvertisingFactory and the back end's recorded traffic, with
 * each test starting the app through AdsTestSupport.startApp. AdsTestSupport.listen collects an
 * advert's callbacks as strings, and the tests wait on that list or on the back end's records.
 * checks filters recorded actions down to the adverts' campaign checks. metricSent flushes
 * MetricsCenter before searching the received metrics, so each poll of waitFor also covers metrics
 * still queued on the client.
 */
package games.my.mrgs.advertising.internal;

import static games.my.mrgs.advertising.internal.AdsTestSupport.listen;
import static games.my.mrgs.advertising.internal.AdsTestSupport.startApp;
import static games.my.mrgs.advertising.internal.AdsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.stub.BackendServer;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MRGSAdvertisingTest {

    /** The SDK's start creates the module, which makes the default advert; the game can make more. */
    @Test
    public void moduleStartMakesTheDefaultAdvertAndTheGameCanMakeMore() throws Exception {
        startApp();
        MRGSAdvert first = MRGSAdvertisingFactory.getMRGSAdvertising();
        // Reads the count before createMRGSAdvertising, so the new advert is expected at index
        // count, right after the ones that already exist.
        int count = MRGSAdvertisingModule.getInstance().getAdvertisingCount();
        MRGSAdvert created = MRGSAdvertisingFactory.createMRGSAdvertising(true);

        assertSame(first, MRGSAdvertisingFactory.getMRGSAdvertising());
        assertNotSame(first, created);
        assertSame(created, MRGSAdvertisingModule.getInstance().getAdvertising(count));
    }

    /**
     * loadContent asks the back end for a campaign, whose files land in the cache checked by md5;
     * a second call within 60 s asks nothing and answers from what is loaded. It can show while the
     * files are there.
     */
    @Test
    public void loadsACampaignWithItsFilesCheckedThenWaitsAMinuteBeforeAskingAgain() throws Exception {
        BackendServer backend = startApp();
        // Written by the transfer-manager delegate and read by the test thread, hence a
        // copy-on-write list.
        List<String> answers = new CopyOnWriteArrayList<>();
        // Registers an extra delegate for iuas_check_campaign answers, so the raw response JSON
        // can be parsed into a campaign further down.
        MRGServiceImpl.getInstance().registerTransferManagerDelegate("iuas_check_campaign", new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String responseJson, MRGSMap requestParams) {
                answers.add(responseJson);
            }

            @Override
            public void uploadFailed(MRGSMap response, String error, MRGSMap requestParams) {
            }
        });
        MRGSAdvert advert = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        List<String> calls = listen(advert);

        advert.loadContent();
        waitFor(() -> !calls.isEmpty());

        assertEquals(List.of("loaded"), calls);
        assertTrue(advert.canShowContent());
        JSONObject post = checks(backend).get(0);
        // The first recorded check must have a cross_promo key and true only_video and portrait
        // flags.
        assertTrue(post.has("cross_promo") && post.getBoolean("only_video") && post.getBoolean("portrait"));
        MRGSAdvertisingCampaign campaign = MRGSAdvertisingCampaign.fromMRGSMap(
                (MRGSMap) MRGSJson.mapWithString(answers.get(0)).get("response"));
        assertEquals(MRGSAdvertisingCampaign.ContentType.VIDEO, campaign.getType());
        // The campaign's directory sits under the advertising cache, and the video saved there
        // must have the md5 the back end sent as its video hash.
        File dir = MRGSAdvertisingUtils.getCampaignDir(MRGSAdvertisingUtils.getCacheDir(MRGService.getAppContext()), campaign);
        assertEquals(campaign.getVideoHash(), MRGS.md5File(new File(dir, "promo.mp4").getPath()));

        // A second load right away still gives a "loaded" callback, but the back end still holds
        // only one recorded check.
        advert.loadContent();
        waitFor(() -> calls.size() == 2);
        assertEquals(List.of("loaded", "loaded"), calls);
        assertEquals(1, checks(backend).size());
        // files gone from the cache: the campaign is dropped
        MRGSFileManager.deleteDirectory(dir);
        assertFalse(advert.canShowContent());
    }

    /** No campaign from the back end, or one with a link that is not a web link: the game hears of an error. */
    @Test
    public void noCampaignOrAnInvalidLinkIsALoadingError() throws Exception {
        BackendServer backend = startApp();
        MRGSAdvert advert = MRGSAdvertisingFactory.createMRGSAdvertising(false);
        List<String> calls = listen(advert);
        // Queues by hand a request for the test action with campaign_id "none". Its advertingid is
        // count - 1, the index of the advert just created, and that advert is expected to report
        // an error.
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "iuas_test_campaign"));
        request.put("POST", new MRGSMap("cross_promo", 1).addObject("campaign_id", "none"));
        request.put("SENDING_PARAMS", new MRGSMap("cross_promo", 1)
                .addObject("advertisingid", MRGSAdvertisingModule.getInstance().getAdvertisingCount() - 1));
        MRGSTransferManager.addToSendingBuffer(request);
        waitFor(() -> !calls.isEmpty());

        // Passes a campaign whose link is not a web link straight to processContentCheck; this
        // gives the second error, and the test then waits for metric -14, whose objectId must be
        // 901.
        MRGSMap campaign = MRGSJson.mapWithString("{\"id\":\"901\",\"type\":\"static\",\"link\":\"no link\",\"creative_file\":\"a.png\"}");
        ((MRGSAdvertImpl) advert).processContentCheck(campaign);
        waitFor(() -> calls.size() == 2);
        waitFor(() -> metricSent(backend, -14));

        assertEquals(List.of("error", "error"), calls);
        assertTrue(backend.metrics().toString().contains("\"objectId\":901"));
    }

    /**
     * The next load sends the shown campaign in its watch history, and reports a show that never
     * reached its close (the app was killed): metric -8.
     */
    @Test
    public void theNextLoadSendsTheHistoryAndReportsAShowLeftUnfinished() throws Exception {
        BackendServer backend = startApp();
        // Shows campaign 101 and waits for one event, but never closes it, so the show is still
        // unfinished when the next advert loads.
        MRGSAdvert shown = AdsTestSupport.loadTestCampaign("101");
        shown.showContent();
        waitFor(() -> !AdsTestSupport.events(backend).isEmpty());

        MRGSAdvertisingFactory.createMRGSAdvertising(false).loadContent();
        waitFor(() -> metricSent(backend, -8) && !checks(backend).isEmpty());

        assertTrue(backend.metrics().toString().contains("\"objectId\":101"));
        // The check's history.campaigns array must list campaign 101.
        String history = checks(backend).get(0).getJSONObject("history").getJSONArray("campaigns").toString();
        assertTrue(history, history.contains("\"campaign_id\":\"101\""));
    }

    /** The integration report tells whether the game loads and shows adverts. */
    @Test
    public void diagnosticsReportTheLoadCall() throws Exception {
        startApp();
        MRGSAdvertisingFactory.createMRGSAdvertising(false).loadContent();

        // The integration report is plain text, and the test searches it for the flag line.
        String report = MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class).getIntegrationResult();
        assertTrue(report, report.contains("isLoadContentCalled: true"));
    }

    /**
     * Flushes queued metrics, then returns true once the metrics' string form contains the id. For
     * example, id -8 searches for "metricId":-8.
     */
    private static boolean metricSent(BackendServer backend, int id) {
        MetricsCenter.getInstance().flush();
        return backend.metrics().toString().contains("\"metricId\":" + id);
    }

    /**
     * Keeps, in arrival order, the POST bodies of iuas_check_campaign actions that have a
     * cross_promo key; actions with no POST object are skipped.
     */
    private static List<JSONObject> checks(BackendServer backend) {
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject action : backend.actions()) {
            // the adverts' checks (the showcase and the Game Center send their own)
            JSONObject post = action.optJSONObject("POST");
            if (action.optString("action").equals("iuas_check_campaign") && post != null && post.has("cross_promo")) {
                posts.add(post);
            }
        }
        return posts;
    }
}
