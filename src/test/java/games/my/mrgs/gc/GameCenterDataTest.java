/*
 * Tests which source the Game Center data provider uses. Each test starts a BackendServer and sets
 * a fresh MRGSGameCenter. It then either leaves gc.json absent or writes it with a chosen age and
 * language before calling loadData. gcId reads the id of the provider's current data, or null
 * while nothing is loaded. Tests wait until it shows gc-1120 from the back end or gc-cached from
 * the file.
 */
package games.my.mrgs.gc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGS;
import games.my.mrgs.gc.data.GCData;
import games.my.mrgs.gc.data.IDataProvider;
import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.stub.BackendServer;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Where the campaign data comes from: memory, the gc.json cache (6 h, the same language) or the back end. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterDataTest {
    /**
     * The cache file under the app's cache dir, which tests both write and delete.
     */
    private final File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "GameCenter/gc.json");
    private BackendServer backend;
    private IDataProvider provider;

    @Before
    public void setUp() throws Exception {
        backend = SdkBackend.start();
        MRGSGameCenter.setInstance(new MRGSGameCenter(RuntimeEnvironment.getApplication(), false));
        provider = MRGSGameCenter.getInstance().getDataProvider();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * age is in seconds before now and is subtracted from MRGS.timeUnix, so writeCache(60, ...)
     * gives a file saved a minute ago. The parent folder is created first in case it doesn't exist
     * yet.
     */
    private void writeCache(int age, String locale) throws Exception {
        JSONObject campaign = new JSONObject().put("id", "1").put("app_id_recipient", 1).put("title", "Cached game");
        JSONObject data = new JSONObject().put("id", "gc-cached").put("campaigns", new JSONArray().put(campaign));
        JSONObject file = new JSONObject().put("gc_data", data).put("last_update_time", MRGS.timeUnix() - age).put("locale", locale);
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String gcId() {
        return provider.getData().isPresent() ? ((GCData) provider.getData().get()).getId() : null;
    }

    private boolean checked() {
        // True once any recorded action's JSON text contains "gc":true, the same flag
        // GameCenterRun uses to pick out Game Center checks.
        return backend.actions().toString().contains("\"gc\":true");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits for the condition for up to 10 seconds.
        SdkBackend.await(condition, 10_000);
    }

    /** No cache: the back end's answer is used and written to gc.json with its time and language. */
    @Test
    public void backEndAnswerIsCachedInGcJson() throws Exception {
        provider.loadData(false);
        await(() -> "gc-1120".equals(gcId()));
        // The file is awaited separately from the in-memory data.
        await(() -> cache.length() > 0);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
        assertEquals("gc-1120", saved.getJSONObject("gc_data").getString("id"));
        assertEquals("en", saved.getString("locale"));
        // The saved time is the write time, so it lies within a minute of now.
        assertTrue(MRGS.timeUnix() - saved.getInt("last_update_time") < 60);
    }

    /** A fresh cache of the device's language is used, then memory, with no request. */
    @Test
    public void freshCacheThenMemoryServeWithoutRequest() throws Exception {
        writeCache(60, "en");
        provider.loadData(false);
        await(() -> "gc-cached".equals(gcId()));
        // With the file deleted, the second load has nothing to read, so its data can only come
        // from memory.
        assertTrue(cache.delete());
        provider.loadData(false);
        // A fixed pause gives any request time to reach the back end before checked is read, since
        // there is no state to await.
        Thread.sleep(1000);
        assertEquals("gc-cached", gcId());
        assertFalse(checked());
    }

    /** A cache older than 6 h is shown, then replaced from the back end. */
    @Test
    public void staleCacheIsReplacedFromTheBackEnd() throws Exception {
        // Six hours plus a minute puts the file just past the 6 h limit.
        writeCache(6 * 60 * 60 + 60, "en");
        provider.loadData(false);
        await(() -> "gc-1120".equals(gcId()));
    }

    /** A cache written under another language is ignored. */
    @Test
    public void cacheOfAnotherLanguageIsIgnored() throws Exception {
        writeCache(60, "de");
        provider.loadData(false);
        // A cache written in German is skipped under the English device language, and the back
        // end's data is loaded instead.
        await(() -> "gc-1120".equals(gcId()));
    }
}
