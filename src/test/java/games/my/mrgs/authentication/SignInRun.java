package games.my.mrgs.authentication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;

import com.my.ifly.AppStart;
import com.my.ifly.StartActivity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.CustomTabMainActivity;
import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.internal.api.ApiUtils;
import games.my.mrgs.stub.AuthBackend;
import games.my.mrgs.stub.BackendServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test support for the sign-in area: the app started as a launcher starts it (the SDK and its
 * modules from the settings file, the back-end stand-in), a custom-tabs browser on the device, and
 * the browser's part in the Facebook dialogs.
 */
public final class SignInRun {
    public static BackendServer backend;
    public static AuthBackend auth;

    private SignInRun() {
    }

    /** Starts the app; returns the game's activity. */
    public static Activity startApp() throws Exception {
        backend = SdkBackend.start();
        auth = AuthBackend.latest();
        AppStart.startProcess();
        // notifications were allowed before: the SDK's start asks for nothing, so the activities that
        // the sign-in starts are the next ones
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        ComponentName tabs = new ComponentName("com.android.chrome", "com.android.chrome.CustomTabsService");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, web);
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Runs the main looper (where the answers are posted) until done. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        SdkBackend.awaitIdling(done, 30_000);
    }

    /** The dialog activity that the given activity started, with its custom tab open. */
    public static ActivityController<CustomTabMainActivity> openDialog(Activity from) {
        return Robolectric.buildActivity(CustomTabMainActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** As the browser: loads the custom tab's page (at the stand-in) and hands its redirect to the app. */
    public static void browse(ActivityController<CustomTabMainActivity> dialog) throws Exception {
        Intent tab = shadowOf(dialog.get()).getNextStartedActivityForResult().intent;
        HttpURLConnection page = (HttpURLConnection) ApiUtils.route(new URL(tab.getDataString())).openConnection();
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        page.disconnect();
        dialog.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
    }

    /** The POST of the first batch action of that name, once it reached the back end. */
    public static JSONObject action(String name, String key, String value) throws Exception {
        JSONObject[] found = new JSONObject[1];
        await(() -> {
            for (JSONObject action : backend.actions()) {
                JSONObject post = action.optJSONObject("POST");
                if (action.optString("action").equals(name) && post != null && value.equals(post.optString(key))) {
                    found[0] = post;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Takes the answer of any of the area's callbacks. */
    public static final class Answer implements MRGSLoginCallback, MRGSAuthentication.UserCallback, MRGSAvatarCallback,
            MRGSSocial.FriendsCallback, MRGSSocial.GameRequestResultCallback, MRGSSocial.GameRequestCallback,
            MRGSSocial.GameRequestDeleteCallback, MRGSAchievements.MRGSAchievementListCallback,
            MRGSAchievements.MRGSShowAchievementsCallback, MRGSAchievements.MRGSAchievementCallback,
            MRGSLeaderBoards.MRGSLeaderboardListCallback, MRGSLeaderBoards.MRGSShowLeaderboardCallback,
            MRGSLeaderBoards.MRGSSubmitScoreCallback, MRGSLeaderBoards.MRGSGetScoreCallback,
            MRGSLeaderBoards.MRGSGetScoreListCallback {
        public volatile boolean done;
        public volatile Object value;
        public volatile MRGSError error;

        public void set(Object value, MRGSError error) {
            this.value = value;
            this.error = error;
            done = true;
        }

        /** Waits for the answer; fails on an error. */
        @SuppressWarnings("unchecked")
        public <T> T get() throws InterruptedException {
            await(() -> done);
            if (error != null) {
                throw new AssertionError("error " + error);
            }
            return (T) value;
        }

        public MRGSError error() throws InterruptedException {
            await(() -> done);
            return error;
        }

        @Override public void onSuccess(MRGSCredentials credentials) { set(credentials, null); }
        @Override public void onSuccess(MRGSUser user) { set(user, null); }
        @Override public void onSuccess(Bitmap avatar) { set(avatar, null); }
        @Override public void onSuccess(List list) { set(list, null); }
        @Override public void onSuccess(MRGSList requests) { set(requests, null); }
        @Override public void onSuccess() { set(null, null); }
        @Override public void onSuccess(String id) { set(id, null); }
        @Override public void onSuccess(String id, long score) { set(score, null); }
        @Override public void onSuccess(MRGSLeaderBoards.MRGSScore score) { set(score, null); }
        @Override public void onError(MRGSError error) { set(null, error); }
        @Override public void onError(String id, MRGSError error) { set(id, error); }
    }
}
