/*
 * Starts the app process and its StartActivity under Robolectric. Then checks that the SDK came up
 * from the settings file and that MRGSZonePlayModule saw the activity's lifecycle in order.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.my.ifly.AppStart;
import com.my.ifly.StartActivity;

import games.my.mrgs.zone.play.internal.MRGSZonePlayModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    /** The game's start starts the SDK from the settings file; its modules follow the activity. */
    @Test
    public void startsFromStartActivityWithTheSettingsFile() throws Exception {
        AppStart.startProcess();
        // MRGSZonePlayModule.calls is static, so it is cleared of earlier tests' entries before
        // the activity is built.
        MRGSZonePlayModule.calls.clear();
        // setup() runs create, start and resume, and the SDK is expected to be initialized by the
        // time it returns.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();

        assertTrue(MRGService.getInstance().isInitialized());
        assertEquals("1120", MRGSApplication.getInstance().getAppId());
        // the module got the file's settings sections
        assertTrue(((JSONObject) MRGSZonePlayModule.settings.get("GoogleGames")).has("enable"));
        assertSame(activity, MRGService.getInstance().getCurrentActivity());

        controller.pause().stop();
        List<String> lifecycle = new ArrayList<>();
        // Only calls that name StartActivity are kept. The expected list shows that pause adds
        // none of them and that appStop follows stop.
        for (String call : MRGSZonePlayModule.calls) {
            if (call.endsWith("StartActivity")) {
                lifecycle.add(call);
            }
        }
        assertEquals(Arrays.asList("appStart StartActivity", "start StartActivity", "stop StartActivity", "appStop StartActivity"), lifecycle);
    }
}
