/*
 * Tests FileLoader.LoadingTask and MRGSAdvertisingBitmapLoader with files served by the
 * BackendServer and copies kept under STUB_FILES. Each test builds a task, runs it on ThreadUtils'
 * serial executor, then waits until a callback has added to a results list, which the assertions
 * read. A loader Job pairs a URL, a target file and an expected md5. The delegate turns its two
 * callbacks into strings such as "loaded 7" or "failed 8 BROKEN_FILE", so one list records both
 * outcomes.
 */
package games.my.mrgs.advertising.internal;

import static games.my.mrgs.advertising.internal.AdsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import games.my.mrgs.MRGS;
import games.my.mrgs.advertising.internal.data.MRGSAdvertisingBitmapLoader;
import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The shared file loader and bitmap loader, as the adverts and the Game Center use them. */
@RunWith(RobolectricTestRunner.class)
public class FileLoaderTest {
    /**
     * Relative to the working directory; these copies seed the cache and give the md5 values a
     * downloaded file must match.
     */
    private static final File STUB_FILES = new File("stubs/games/my/mrgs/stub/ads");

    /**
     * A file already there with the server's md5 is kept (a HEAD asks for it); a stale one and a
     * missing one are downloaded and checked.
     */
    @Test
    public void keepsGoodFilesAndDownloadsStaleOrMissingOnes() throws Exception {
        BackendServer backend = SdkBackend.start();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "loader");
        dir.mkdirs();
        File kept = new File(dir, "banner.png");
        // kept starts as a byte-for-byte copy of the banner, so its md5 equals bannerMd5 computed
        // just below.
        Files.copy(new File(STUB_FILES, "banner.png").toPath(), kept.toPath());
        File stale = new File(dir, "stale.png");
        // stale gets three arbitrary bytes, so its md5 differs from bannerMd5 and the loader has
        // to fetch the banner again.
        Files.write(stale.toPath(), new byte[]{1, 2, 3});
        // missing is never created before the task runs; afterwards it must hold the promo video.
        File missing = new File(dir, "promo.mp4");
        String bannerMd5 = MRGS.md5File(kept.getPath());
        List<String> results = new ArrayList<>();

        // Runs one task with id 7 and three jobs; the delegate is expected to be called exactly
        // once, with "loaded 7", after all three files are in place.
        new FileLoader.LoadingTask("7", List.of(
                new FileLoader.Job(backend.url() + "/ads/files/banner.png", kept, bannerMd5),
                new FileLoader.Job(backend.url() + "/ads/files/banner.png", stale, bannerMd5),
                new FileLoader.Job(backend.url() + "/ads/files/promo.mp4", missing, "")),
                delegate(results)).executeOnExecutor(ThreadUtils.getSerialExecutor());
        waitFor(() -> !results.isEmpty());

        assertEquals(List.of("loaded 7"), results);
        // The stale file now has the banner's md5, so it was replaced by a download.
        assertEquals(bannerMd5, MRGS.md5File(stale.getPath()));
        assertEquals(MRGS.md5File(new File(STUB_FILES, "promo.mp4").getPath()), MRGS.md5File(missing.getPath()));
        // The missing video is fetched exactly once.
        assertEquals(1, AdsTestSupport.hits(backend, "/ads/files/promo.mp4"));
        // Counts only GET requests for the banner. The kept copy is checked without a GET, so the
        // single GET is the stale file's download.
        int bannerGets = 0;
        for (BackendServer.Received request : backend.requests()) {
            bannerGets += request.path.equals("/ads/files/banner.png") && request.method.equals("GET") ? 1 : 0;
        }
        assertEquals(1, bannerGets);
    }

    /** Without an ETag the job's own md5 decides: a file that does not match it fails the load. */
    @Test
    public void aFileThatDoesNotMatchItsMd5FailsTheLoad() throws Exception {
        BackendServer backend = SdkBackend.start();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page");
        List<String> results = new ArrayList<>();

        // The job points at the server root and saves to a file named page; the body there is
        // expected not to match the given md5, so the task reports BROKEN_FILE for id 8.
        new FileLoader.LoadingTask("8", List.of(new FileLoader.Job(backend.url() + "/", file, "0123456789abcdef0123456789abcdef")),
                delegate(results)).executeOnExecutor(ThreadUtils.getSerialExecutor());
        waitFor(() -> !results.isEmpty());

        assertEquals(List.of("failed 8 BROKEN_FILE"), results);
    }

    /** The bitmap loader decodes an image stream to the size asked for, off the main thread. */
    @Test
    public void bitmapLoaderDecodesAnImageToTheSizeAskedFor() throws Exception {
        List<Object> results = new ArrayList<>();
        // Sets the task's fields directly. Position 4 is echoed back to onLoadComplete, and 32 by
        // 18 is the size the decoded bitmap must have.
        MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask task = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
        task.position = 4;
        task.filePath = new File(STUB_FILES, "banner.png").getPath();
        task.fileStream = new FileInputStream(task.filePath);
        task.width = 32;
        task.height = 18;
        task.listener = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener() {
            @Override
            public void onLoadProgress(int progress, int position) {
            }

            @Override
            public void onLoadComplete(int position, String path, Bitmap bitmap, String error) {
                // Records position, size as "WxH" and error in that order, so the assertion
                // compares against 4, "32x18" and the error argument.
                results.addAll(List.of(position, bitmap.getWidth() + "x" + bitmap.getHeight(), error));
            }
        };

        new MRGSAdvertisingBitmapLoader(task).executeOnExecutor(ThreadUtils.getSerialExecutor());
        waitFor(() -> !results.isEmpty());

        assertEquals(List.of(4, "32x18", ""), results);
    }

    /**
     * Adapts FileLoadingDelegate to the results list; each callback appends one string, so a
     * non-empty list means the task has finished, whether it succeeded or failed.
     */
    private static FileLoader.FileLoadingDelegate delegate(List<String> results) {
        return new FileLoader.FileLoadingDelegate() {
            @Override
            public void onContentLoaded(String id) {
                results.add("loaded " + id);
            }

            @Override
            public void onContentLoadingFailed(String id, FileLoader.LoadingStatus status) {
                results.add("failed " + id + " " + status);
            }
        };
    }
}
