/*
 * Tests the showcase against a local back end under Robolectric, with each test starting from a
 * cleared roller. setUp also resets the private download flag and empties the loader's task map by
 * reflection. Helpers tie the steps together. load registers a temporary load delegate and polls
 * the main looper until it is called. open calls showContent() over the game's start activity and
 * creates the screen it launches, and openAndLoad also starts that screen and waits for real
 * banners. showcaseRequests picks the showcase requests out of what the back end recorded.
 */
package games.my.mrgs.showcase.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.my.ifly.AppStart;
import com.my.ifly.StartActivity;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.CampaignAdapter;
import games.my.mrgs.showcase.internal.data.PlaceholderAdapter;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.history.WatchHistory;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;
import games.my.mrgs.showcase.internal.ui.showcase.VideoViewHolder;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import games.my.mrgs.stub.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The showcase from the SDK's start, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseTest {
    private BackendServer backend;
    /**
     * Cast to the implementation so the tests can reach its load delegates and private fields.
     */
    private MRGSShowcaseImpl showcase;

    @Before
    public void setUp() throws Exception {
        backend = SdkBackend.start();
        showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();
        showcase.clearLoadedData();
        // Robolectric drops the main-looper posts that a test leaves: a load or download that an
        // earlier test started never reports its end, and would hold back this test's.
        Field loading = MRGSShowcaseImpl.class.getDeclaredField("isDownloadRun");
        loading.setAccessible(true);
        loading.set(showcase, false);
        ((Map<?, ?>) field(field(showcase, "loader"), "_tasks")).clear();
    }

    @After
    public void tearDown() {
        // Listeners are cleared so one set by this test is not called by a later test against the
        // same singleton.
        showcase.setNewContentListener(null);
        showcase.setShowListener(null);
        backend.stop();
    }

    @Test
    public void appStartLoadsTheContentOnce() throws Exception {
        MRGSShowcaseModule module = null;
        // Walks the SDK's module list, keeping the last showcase module found.
        for (Object m : (List<?>) field(field(MRGServiceImpl.getInstance(), "modulesManager"), "mrgsModules")) {
            module = m instanceof MRGSShowcaseModule ? (MRGSShowcaseModule) m : module;
        }
        Field started = MRGSShowcaseModule.class.getDeclaredField("onAppStartCalled");
        started.setAccessible(true);
        started.set(module, false); // as before the app's first start

        // The first call after the flag reset loads the content. The second, after clearing, must
        // not load again, so the roller stays gone and only one showcase request is recorded.
        module.onAppStart(null);
        awaitMain(showcase::canShowContent);
        showcase.clearLoadedData();
        module.onAppStart(null);
        // The sleep gives any second load time to reach the back end before the request count is
        // checked.
        Thread.sleep(1500);
        idle();

        assertFalse(showcase.canShowContent());
        assertEquals(1, showcaseRequests().size());
    }

    @Test
    public void loadSendsTheRequestAndPreloadsTheFirstThreeBanners() throws Exception {
        RollerAds roller = load(false);

        // 7 is the id of the roller the back end serves; the click test expects the same id in the
        // history and the metric.
        assertEquals("7", roller.getId());
        // The request carries a browser-style user agent, checked by its Mozilla prefix.
        assertTrue(showcaseRequests().get(0).getString("user_agent").startsWith("Mozilla"));
        assertTrue(showcase.canShowContent()); // the first three banners are in
    }

    @Test
    public void cachedRollerIsReusedForSixHours() throws Exception {
        load(false);
        load(false);
        assertEquals(1, showcaseRequests().size());

        Context context = (Context) field(showcase, "context");
        context.getSharedPreferences("mrgs.showcase.ads", Context.MODE_PRIVATE).edit()
                .putLong("timestamp", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(6) - 1000).commit();
        load(false);
        assertEquals(2, showcaseRequests().size());
    }

    @Test
    public void newContentCountWaitsForTheListenerAndCountsUnshownCampaigns() throws Exception {
        RollerAds roller = load(false); // while loading, the waiting delegate marks the roller shown
        List<Integer> counts = new ArrayList<>();
        showcase.setNewContentListener(counts::add);
        // Setting the listener delivers the pending count at once, equal to the number of
        // campaigns in the roller.
        assertEquals(List.of(roller.getCampaignsSize()), counts);

        load(false);
        idle();
        // A second load of the same cached roller adds no count, since its campaigns are already
        // marked shown.
        assertEquals(1, counts.size());
    }

    @Test
    public void canShowOnlyWithTheFirstBannersCached() throws Exception {
        load(true);
        assertTrue(showcase.canShowContent());

        // Clearing the image cache alone, with the roller kept, is enough to make content
        // unshowable.
        showcase.clearCache();
        assertFalse(showcase.canShowContent());
    }

    @Test
    public void clearLoadedDataForgetsTheRoller() throws Exception {
        load(false);
        showcase.clearLoadedData();

        assertFalse(showcase.canShowContent());
        load(false);
        // Two requests show the roller was forgotten: the second load could not reuse the cached
        // one.
        assertEquals(2, showcaseRequests().size());
    }

    @Test
    public void showContentOpensTheBannerList() throws Exception {
        ActivityController<ShowcaseActivity> screen = open();
        RecyclerView list = screen.get().findViewById(R.id.mrgs_showcase_list);
        assertTrue(list.getAdapter() instanceof PlaceholderAdapter);
        // Right after create() the list shows three placeholders until the roller arrives.
        assertEquals(3, list.getAdapter().getItemCount());

        screen.start().resume().visible();
        awaitMain(() -> list.getAdapter() instanceof CampaignAdapter && list.getChildCount() > 0);
        int video = 0;
        // Finds the first item of view type 1, the type the VideoViewHolder check below expects at
        // that position.
        while (list.getAdapter().getItemViewType(video) != 1) {
            video++;
        }
        // Scrolling brings that banner into view so that a holder is bound for it.
        list.scrollToPosition(video);
        // A final copy for the lambda below, since video changes inside the loop.
        int position = video;
        File cache = AdsUtils.getCacheDir(screen.get());
        // the banner's high quality image in, its video is fetched (the farm campaign's)
        awaitMain(() -> list.findViewHolderForAdapterPosition(position) instanceof VideoViewHolder
                && new File(cache, "102/farm.mp4.md5").exists());
        screen.pause().stop().destroy();
    }

    @Test
    public void clickOpensTheLinkAndCloseReports() throws Exception {
        List<String> finished = new ArrayList<>();
        showcase.setShowListener(() -> finished.add("finished"));
        Campaign first = load(false).getCampaigns().get(0); // the screen shows the roller loaded
        ActivityController<ShowcaseActivity> screen = openAndLoad();
        RecyclerView list = screen.get().findViewById(R.id.mrgs_showcase_list);

        // getChildAt(0) is the first laid-out child, the banner of the roller's first campaign.
        list.getChildAt(0).performClick();
        Intent link = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(first.getLink(), link.getDataString());
        // The click alone records the campaign in the watch history.
        String seen = WatchHistory.from(HistoryManager.getInstance().getShowedAdverts()).toMRGSMap().toString();
        assertTrue(seen.contains("campaign_id=" + first.getId()));

        screen.get().findViewById(R.id.mrgs_showcase_close).performClick();
        screen.pause().stop().destroy();
        // Closing calls the show listener exactly once.
        assertEquals(List.of("finished"), finished);
        seen = WatchHistory.from(HistoryManager.getInstance().getShowedAdverts()).toMRGSMap().toString();
        // After closing, the history also holds the roller id 7.
        assertTrue(seen.contains("roller_id=7"));
        // Flushes on each poll; the wait ends on the -8 metric with value 1 and object id 7, the
        // roller's id.
        SdkBackend.await(() -> {
            MetricsCenter.getInstance().flush();
            return backend.metrics().toString().contains("\"metricId\":-8,\"value\":1,\"level\":0,\"objectId\":7");
        }, 10_000);
    }

    @Test
    public void seenCampaignsGoWithTheRequestAndAreLeftOut() throws Exception {
        RollerAds roller = load(false);
        // Marks the first campaign as seen, so the forced reload must send it in the request's
        // history.
        HistoryManager.getInstance().saveCampaign(roller.getCampaigns().get(0));
        String seen = roller.getCampaigns().get(0).getId();

        RollerAds next = load(true);
        JSONArray history = showcaseRequests().get(1).getJSONObject("history").getJSONArray("campaigns");
        assertTrue(history.toString().contains("\"campaign_id\":\"" + seen + "\""));
        // The new roller must not contain the seen campaign's id.
        assertFalse(next.toJson().toString().contains("\"id\":\"" + seen + "\""));
    }

    @Test
    public void titleImageComesFromTheRemoteConfigUnlessTheHeaderIsHidden() throws Exception {
        // With hideHeader 0 and an image URL on the local back end, the title bitmap is fetched
        // and the title view is shown.
        backend.setRemoteConfig(new JSONObject().put("showcase", new JSONObject().put("hideHeader", 0).put("imgUrl", backend.url() + "/showcase/title")));
        MRGSRemoteConfig.getInstance().fetch();
        // Waits for a bitmap 128 px wide, the one served from /showcase/title.
        awaitMain(() -> showcase.getTitleBitmap() != null && showcase.getTitleBitmap().getWidth() == 128);
        assertEquals(View.VISIBLE, openAndLoad().get().findViewById(R.id.mrgs_showcase_title).getVisibility());

        // With hideHeader 1, the title view is gone even though the image URL is unchanged.
        backend.setRemoteConfig(new JSONObject().put("showcase", new JSONObject().put("hideHeader", 1).put("imgUrl", backend.url() + "/showcase/title")));
        MRGSRemoteConfig.getInstance().fetch();
        awaitMain(() -> showcase.getConfig().shouldHideHeader());
        assertEquals(View.GONE, openAndLoad().get().findViewById(R.id.mrgs_showcase_title).getVisibility());
    }

    @Test
    public void integrationReportTellsOfLoadAndShow() throws Exception {
        openAndLoad();
        String report = MRGSIntegrationCheck.getDiagnosticInfo(ShowcaseDiagnostic.class).getIntegrationResult();
        // The report is passed as the assertion message, so a failure prints its full text.
        assertTrue(report, report.contains("isLoadContentCalled: true") && report.contains("isShowContentCalled: true"));
    }

    /** showContent() over the game's activity, and the screen it starts, created. */
    private ActivityController<ShowcaseActivity> open() throws Exception {
        AppStart.startProcess();
        Activity game = Robolectric.buildActivity(StartActivity.class).setup().get();
        showcase.showContent();
        // showContent() only asks for the activity start. The shadow records the intent, and the
        // screen is built from it by hand.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull(intent);
        return Robolectric.buildActivity(ShowcaseActivity.class, intent).create();
    }

    /** The screen opened, with its banners in. */
    private ActivityController<ShowcaseActivity> openAndLoad() throws Exception {
        ActivityController<ShowcaseActivity> screen = open().start().resume().visible();
        RecyclerView list = screen.get().findViewById(R.id.mrgs_showcase_list);
        awaitMain(() -> list.getAdapter() instanceof CampaignAdapter && list.getChildCount() > 0);
        return screen;
    }

    /**
     * Registers a one-off delegate before loadContent so the result cannot arrive unseen, and
     * removes it even on timeout. An error leaves loaded null, so the wait runs to its limit.
     */
    private RollerAds load(boolean force) throws Exception {
        AtomicReference<RollerAds> loaded = new AtomicReference<>();
        MRGSShowcaseImpl.LoadDelegate delegate = new MRGSShowcaseImpl.LoadDelegate() {
            @Override
            public void onAdvertisingLoaded(RollerAds rollerAds) {
                loaded.set(rollerAds);
            }

            @Override
            public void onAdvertisingLoadingError() {
            }
        };
        showcase.addLoadDelegate(delegate);
        try {
            showcase.loadContent(force);
            awaitMain(() -> loaded.get() != null);
        } finally {
            showcase.removeLoadDelegate(delegate);
        }
        return loaded.get();
    }

    private List<JSONObject> showcaseRequests() throws Exception {
        List<JSONObject> requests = new ArrayList<>();
        for (JSONObject action : backend.actions()) {
            JSONObject post = action.optJSONObject("POST");
            // Keeps the POST bodies of actions named with the iuas_ prefix whose body has showcase
            // set to true, in the order the back end recorded them.
            if (action.getString("action").startsWith("iuas_") && post != null && post.optBoolean("showcase")) {
                requests.add(post);
            }
        }
        return requests;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitMain(BooleanSupplier condition) throws InterruptedException {
        // Drains the main looper before each check, because loads and image updates arrive through
        // main-thread posts, and allows up to 40 seconds.
        SdkBackend.await(() -> {
            idle();
            return condition.getAsBoolean();
        }, 40_000);
    }

    private static Object field(Object owner, String name) throws Exception {
        // Looks the field up on the object's runtime class only, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
