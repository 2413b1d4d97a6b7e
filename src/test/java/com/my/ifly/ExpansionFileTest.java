/*
 * Tests StartActivity's expansion-file check when the downloader setting is switched on. Before
 * each test, a small zip is written that holds assets/downloader.json with enableObbDownloader
 * true, and it is loaded as the activity's AssetManager. A fresh, empty OBB folder is also made.
 * One test puts a main expansion file in that folder and expects the game to go on without any
 * download views. The other leaves the folder empty and expects the progress view and the download
 * service to start.
 */
package com.my.ifly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.view.View;

import com.my.ifly.obbdownloaderimpl.ObbDownloaderService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The expansion-file check with the downloader settings asset turned on. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {
    /**
     * TemporaryFolder gives each test its own new files, so a file written in one test is never
     * seen by the other.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The game's activity on a device whose app assets hold the enabled settings. */
    public static class EnabledStartActivity extends StartActivity {
        /**
         * Robolectric builds the activity from its class, so the test passes its assets and OBB
         * folder through static fields that are set before each build.
         */
        static AssetManager assets;
        static File obbDir;

        @Override
        public AssetManager getAssets() {
            return assets;
        }

        @Override
        public File getObbDir() {
            return obbDir;
        }
    }

    @Before
    public void enableDownloader() throws Exception {
        // The zip uses the APK layout, with assets under "assets/", so that ApkAssets can load it
        // as an APK.
        File apk = tmp.newFile("settings.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/downloader.json"));
            zip.write("{\"enableObbDownloader\": true, \"serviceKey\": \"key\"}".getBytes(StandardCharsets.UTF_8));
        }
        // The AssetManager holds only this zip, so getAssets shows the activity the enabled
        // settings and nothing else.
        EnabledStartActivity.assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        EnabledStartActivity.obbDir = tmp.newFolder("obb");
    }

    @Test
    public void presentFileGoesOnToTheGame() throws Exception {
        // The file is named main.<version>.<package>.obb, as expansion files are; its one byte is
        // enough for it to count as present.
        Files.write(new File(EnabledStartActivity.obbDir, "main.1.com.my.hawk.air.shooter.obb").toPath(), new byte[]{1});
        StartActivity activity = Robolectric.buildActivity(EnabledStartActivity.class).setup().get();
        assertNull(activity.findViewById(R.id.obbDownloaderProgress));
        // getNextStartedService returns null when the activity has started no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingFileStartsTheDownload() {
        // The OBB folder is empty here, so the check finds no expansion file.
        StartActivity activity = Robolectric.buildActivity(EnabledStartActivity.class).setup().get();
        View progress = activity.findViewById(R.id.obbDownloaderProgress);
        assertNotNull(progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // While the download is running, the progress view is shown and the button group is
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.obbDownloadBtnGroup).getVisibility());
        // The started service's component names the class that was launched.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ObbDownloaderService.class.getName(), service.getComponent().getClassName());
        // Tapping pause before the service is connected leaves the download views in place.
        View pause = activity.findViewById(R.id.obbDownloaderPauseButton);
        pause.performClick();
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
