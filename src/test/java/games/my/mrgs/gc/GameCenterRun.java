package games.my.mrgs.gc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.my.ifly.AppStart;
import com.my.ifly.StartActivity;

import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.stub.BackendServer;
import games.my.mrgs.stub.GameCenterBackend;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test support: the app started against a back-end stand-in with a fresh Game Center (bound to this
 * test's app), and the Game Center screen opened over StartActivity as the game opens it.
 */
final class GameCenterRun {
    final BackendServer backend;
    final Activity game;
    ActivityController<GCActivity> screen;

    GameCenterRun() throws Exception {
        AppStart.startProcess();
        backend = SdkBackend.start();
        MRGSGameCenter.setInstance(new MRGSGameCenter(RuntimeEnvironment.getApplication(), false));
        game = Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Opens the screen by class name and waits until its cards are bound and shown (its first statistics). */
    GCActivity open() {
        start();
        await(() -> slider().getChildCount() > 0 && statistics().size() >= 3);
        return screen.get();
    }

    /** Opens the screen by class name, as the game does; its data are asked for. */
    void start() {
        game.startActivity(new Intent().setClassName(game, "games.my.mrgs.gc.GCActivity"));
        screen = Robolectric.buildActivity(GCActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    RecyclerView slider() {
        return screen.get().findViewById(R.id.slider_view);
    }

    RecyclerView avatars() {
        return screen.get().findViewById(R.id.avatar_view);
    }

    /** Every avatar and every bound card's creative is shown. */
    boolean imagesShown() {
        for (int i = 0; i < avatars().getChildCount(); i++) {
            if (avatars().getChildAt(i).getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        for (int i = 0; i < slider().getChildCount(); i++) {
            if (((ImageView) slider().getChildAt(i).findViewById(R.id.background)).getDrawable() == null) {
                return false;
            }
        }
        return avatars().getChildCount() > 0;
    }

    /** The statistics the back end received, as "action POST". */
    List<String> statistics() {
        List<String> statistics = new ArrayList<>();
        for (JSONObject statistic : backend.area(GameCenterBackend.class).statistics()) {
            statistics.add(statistic.optString("action") + " " + statistic.optJSONObject("POST"));
        }
        return statistics;
    }

    /** Hands the Facebook dialog's client the redirect with a token, as the page would. */
    void facebookRedirect(String fragment) {
        WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://auth.example/gamecenter/login.php#" + fragment, null);
        idle();
    }

    /** The Game Center's campaign checks the back end received: their POST. */
    List<JSONObject> checks() {
        List<JSONObject> checks = new ArrayList<>();
        for (JSONObject action : backend.actions()) {
            if (action.optString("action").equals("iuas_check_campaign") && action.optJSONObject("POST").optBoolean("gc")) {
                checks.add(action.optJSONObject("POST"));
            }
        }
        return checks;
    }

    /** Closes the screen and stops the back end once nothing more reaches it (the transfer manager sends every 0.5 s). */
    void stop() throws InterruptedException {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        int seen;
        do {
            seen = backend.requests().size();
            Thread.sleep(700);
        } while (seen != backend.requests().size());
        backend.stop();
    }

    /** Runs the main thread's tasks due within the next frame (animations move on). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Runs the main thread until the condition holds (10 s at most). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (idleAnd(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean idleAnd(BooleanSupplier condition) {
        idle();
        return !condition.getAsBoolean();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
