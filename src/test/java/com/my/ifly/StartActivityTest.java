/*
 * Tests StartActivity under Robolectric: full-screen and immersive flags, deep links passed on to
 * the game, runtime permission answers, and no download views when the downloader setting is off.
 * UnityPlayer.messages records what the activity sends to the game. Because it is a static list,
 * it is cleared before each test. deepLinks() checks that each recorded message is an OnDeeplink
 * call to DeepLinksHandler and returns the URLs in the order they were sent.
 */
package com.my.ifly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearMessages() {
        UnityPlayer.messages.clear();
    }

    /**
     * setup() runs the activity through create, start and resume, and makes it visible.
     */
    private ActivityController<StartActivity> launch(Intent intent) {
        return Robolectric.buildActivity(StartActivity.class, intent).setup();
    }

    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private List<String> deepLinks() {
        List<String> urls = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            // Any other kind of message sent to the game fails the test, not only a wrong URL.
            assertEquals("DeepLinksHandler", m[0]);
            assertEquals("OnDeeplink", m[1]);
            urls.add(m[2]);
        }
        return urls;
    }

    @Test
    public void startsFullScreenAndImmersiveOnFocus() {
        Intent intent = launcherIntent();
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        StartActivity activity = launch(intent).get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        activity.onWindowFocusChanged(true);
        // The whole expected flag set is compared as one number, so one missing or extra flag
        // fails the test.
        assertEquals(5894, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertTrue(deepLinks().isEmpty());
    }

    @Test
    public void deepLinksReachTheGame() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hawk://open/level/3"));
        // The first link comes with the launch intent, and the second comes through newIntent.
        ActivityController<StartActivity> controller = launch(link.setClass(app, StartActivity.class));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hawk://open/shop")));
        // ACTION_MAIN carries no data, so no third URL reaches the game.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(List.of("hawk://open/level/3", "hawk://open/shop"), deepLinks());
    }

    @Test
    public void requestPermissionAnswersAtOnceWhenGranted() {
        // A StartActivity is running before the static RequestPermission is called.
        launch(launcherIntent());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        final List<Boolean> answers = new ArrayList<>();
        StartActivity.RequestPermission(Manifest.permission.CAMERA, answers::add);
        // The permission was already granted, so the answer arrives at once, with no request and
        // no result.
        assertEquals(List.of(true), answers);
    }

    @Test
    public void requestPermissionAnswersThroughTheResult() {
        StartActivity activity = launch(launcherIntent()).get();
        final List<Boolean> answers = new ArrayList<>();
        String[] camera = {Manifest.permission.CAMERA};
        StartActivity.RequestPermission(camera[0], answers::add);
        // The permission is not granted, so a request goes out with this code, and there is no
        // answer until the result arrives.
        assertEquals(45132, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(answers.isEmpty());
        // A grant result of 0 is PERMISSION_GRANTED, so true is added.
        activity.onRequestPermissionsResult(45132, camera, new int[]{0});
        // each callback fires once
        activity.onRequestPermissionsResult(45132, camera, new int[]{0});
        StartActivity.RequestPermission(camera[0], answers::add);
        // An empty result array counts as denied: the second request is answered with false, which
        // gives the list [true, false].
        activity.onRequestPermissionsResult(45132, camera, new int[0]);
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void noDownloadViewsWhenTheSettingIsOff() {
        // The app's own assets do not turn on the downloader, so there is no progress view and no
        // service is started.
        StartActivity activity = launch(launcherIntent()).get();
        assertNull(activity.findViewById(R.id.obbDownloaderProgress));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
