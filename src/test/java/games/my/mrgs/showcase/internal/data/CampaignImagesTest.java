/*
 * Robolectric tests of how a roller's campaign banners are picked, downloaded, checked against an
 * md5, cached and served back. setUp starts the stub backend and posts one batch request to it. It
 * builds a RollerAds from the first response of the answer and resolves the cache directory. Each
 * test then drives a DataSource, a CampaignLoader or a FileLoader job over those. The shared
 * listener collects the positions that DataSource reports as changed. The await helper idles the
 * main looper on every poll, so work posted there runs while a test waits.
 */
package games.my.mrgs.showcase.internal.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import games.my.mrgs.stub.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A roller's banner files: choice, download with md5 check, cache, decode. */
@RunWith(RobolectricTestRunner.class)
public class CampaignImagesTest {
    private BackendServer backend;
    private RollerAds roller;
    private File cache;
    /**
     * Positions in the order onItemChanged reports them, repeats included. The first test drains
     * the list as it reads it.
     */
    private final List<Integer> changed = new ArrayList<>();
    /**
     * Only item changes are recorded. Failures and progress are ignored here.
     */
    private final DataSource.SourceUpdateListener listener = new DataSource.SourceUpdateListener() {
        @Override
        public void onItemChanged(int position) {
            changed.add(position);
        }

        @Override
        public void onItemFailed(Campaign campaign, String error) {
        }

        @Override
        public void onProgress(int position, int status) {
        }
    };

    @Before
    public void setUp() throws Exception {
        backend = SdkBackend.start();
        // The batch body holds a single request with action iuas_check_campaign and showcase true,
        // so responses[0].response of the answer is the roller JSON.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/batch").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"appId\":\"1120\",\"requests\":[{\"GET\":{\"action\":\"iuas_check_campaign\"},\"POST\":{\"showcase\":true}}]}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        roller = new RollerAds(new JSONObject(answer).getJSONArray("responses").getJSONObject(0).getJSONObject("response"));
        // Cache directory AdsUtils derives for the Robolectric application. Campaign folders and
        // image files are created under it.
        cache = AdsUtils.getCacheDir(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // setUp starts a fresh backend for each test, and this stop pairs with it.
        backend.stop();
    }

    @Test
    public void imageIsTheDefaultThenLowThenHighQuality() throws Exception {
        DataSource source = new DataSource(roller, cache);
        source.setDelegate(listener);
        List<AdsUtils.QUALITY> shown = new ArrayList<>();
        // The first read happens before any download, so the test expects quality null, the
        // default image.
        shown.add(source.getImage(640, 360, 0).quality);
        // On each poll that finds changes, the list is cleared and the image read again. Only a
        // quality unlike the last one recorded is appended, so repeated notices for the same file
        // add nothing. The wait ends once HIGH has appeared.
        await(() -> {
            if (!changed.isEmpty()) {
                changed.clear();
                AdsUtils.QUALITY quality = source.getImage(640, 360, 0).quality;
                if (quality != shown.get(shown.size() - 1)) {
                    shown.add(quality);
                }
            }
            return shown.contains(AdsUtils.QUALITY.HIGH);
        });
        assertEquals(java.util.Arrays.asList(null, AdsUtils.QUALITY.LOW, AdsUtils.QUALITY.HIGH), shown);
    }

    @Test
    public void fileOfNoListedCampaignChangesNoItem() {
        DataSource source = new DataSource(roller, cache);
        source.setDelegate(listener);
        // The id matches no campaign in the roller, so no position may be reported.
        source.onContentLoaded("no-such-campaign");
        assertTrue(changed.isEmpty());
    }

    @Test
    public void bannerThatCannotBeStoredIsDroppedAndReported() throws Exception {
        Campaign broken = roller.getCampaigns().get(0);
        int size = roller.getCampaignsSize();
        // The parent must exist for the write below to succeed.
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), new byte[0]); // a file where the campaign folders go
        DataSource source = new DataSource(roller, cache);
        // The adapter is built only for its effect on source. The reference is not kept.
        new CampaignAdapter(RuntimeEnvironment.getApplication(), source, false);

        // Asking for position 0 starts the first campaign's download. The test expects only that
        // campaign to be removed, so the size drops by exactly one.
        source.getImage(640, 360, 0);
        assertEquals(size - 1, source.getSize());
        // Waits up to 10 s for the backend to receive any tracked event.
        SdkBackend.await(() -> !backend.trackedEvents().isEmpty(), 10_000);
        JSONObject event = backend.trackedEvents().get(0);
        assertEquals("showcase_campaign_failed", event.getString("event"));
        // customParams arrives as a JSON string inside params, so it is parsed a second time.
        assertEquals(broken.getId(), new JSONObject(event.getJSONObject("params").getString("customParams")).getString("campaignId"));
    }

    @Test
    public void cachedBannerWithAnotherMd5IsReportedAndFetchedAgain() throws Exception {
        Campaign campaign = roller.getCampaigns().get(0);
        // Low-quality file path for campaign 0. The "stale" bytes written there cannot match the
        // server's md5.
        File low = AdsUtils.getImageFile(campaign, cache, AdsUtils.QUALITY.LOW);
        low.getParentFile().mkdirs();
        Files.write(low.toPath(), "stale".getBytes(StandardCharsets.UTF_8));
        List<String> loaded = new ArrayList<>();
        CampaignLoader loader = new CampaignLoader(new CampaignLoader.CampaignLoaderListener() {
            @Override
            public void onContentLoaded(String id) {
                loaded.add(id);
            }

            @Override
            public void onContentLoadingFailed(String id, FileLoader.LoadingStatus error) {
            }
        });

        // The test expects the stale file to be replaced by the stub's racer_800.png. It also
        // expects a metric -12 with value 1 whose objectId is the campaign id.
        loader.loadImage(campaign, cache, AdsUtils.QUALITY.LOW);
        await(() -> loaded.contains(campaign.getId()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/games/my/mrgs/stub/showcase/racer_800.png").toPath()), Files.readAllBytes(low.toPath()));
        SdkBackend.await(() -> {
            // Flushing on every poll pushes buffered metrics to the backend before its log is
            // checked.
            MetricsCenter.getInstance().flush();
            return backend.metrics().toString().contains("\"metricId\":-12,\"value\":1,\"level\":0,\"objectId\":" + campaign.getId());
        }, 10_000);
    }

    /** A file whose server sends no md5 and that has none of its own is kept, and found again. */
    @Test
    public void fileWithNoMd5AnywhereIsKeptAndReused() throws Exception {
        File file = new File(cache, "0/logo_title");
        List<String> results = new ArrayList<>();
        FileLoader.OnLoadingCallback callback = new FileLoader.OnLoadingCallback() {
            @Override
            public void onContentLoaded(String id) {
                results.add("loaded");
            }

            @Override
            public void onContentLoadingCanceled(String id) {
            }

            @Override
            public void onContentLoadingFailed(String id, FileLoader.LoadingStatus status) {
                results.add("failed " + status);
            }
        };
        // Two runs of the same job: the first downloads, and the second must reuse the stored
        // file.
        for (int run = 1; run <= 2; run++) {
            // The job points at the backend root and writes to file. Runs go through the serial
            // executor.
            FileLoader.loadFile("0", new FileLoader.Job(backend.url() + "/", file, ""), callback).executeOnExecutor(ThreadUtils.getSerialExecutor());
            // Copy of run, because the lambda needs an effectively final value.
            int expected = run;
            await(() -> results.size() == expected);
        }

        assertEquals(List.of("loaded", "loaded"), results);
        assertTrue(file.exists());
        // A single GET of "/" shows that the second run made no download.
        long gets = backend.requests().stream().filter(request -> request.path.equals("/") && request.method.equals("GET")).count();
        assertEquals(1, gets);
    }

    @Test
    public void lowQualityIsThe800ImageElseTheMainOne() throws Exception {
        Campaign campaign = roller.getCampaigns().get(0);
        // The stub campaign's low quality is its 800 image. Distinct names keep the two qualities
        // in separate files.
        assertTrue(AdsUtils.getSuitableImage(campaign, AdsUtils.QUALITY.LOW).url.endsWith("/racer_800.png"));
        assertNotEquals(AdsUtils.getImageName(campaign, AdsUtils.QUALITY.LOW), AdsUtils.getImageName(campaign, AdsUtils.QUALITY.HIGH));

        // a campaign with its main image only
        Campaign plain = new Campaign(new JSONObject().put("id", "9").put("link", "https://games.example.com/x").put("recipient_id", 1)
                .put("creative_file", "https://cdn.example.com/x.png").put("creative_file_hash", "0123"));
        // With only creative_file set, LOW falls back to the main file and its creative_file_hash.
        SuitableImage image = AdsUtils.getSuitableImage(plain, AdsUtils.QUALITY.LOW);
        assertEquals("https://cdn.example.com/x.png", image.url);
        assertEquals("0123", image.hash);
    }

    /**
     * Polls for up to 20 s, running pending main-looper work before each check.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        SdkBackend.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        }, 20_000);
    }
}
