package games.my.mrgs.internal.lifecycle;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Watches the app's activities: the current one, and when the app starts and stops being visible. */
public abstract class LifecycleWatcher {

    private static final LifecycleWatcher INSTANCE = new ActivityLifecycleWatcher();

    public static LifecycleWatcher getInstance() {
        return INSTANCE;
    }

    /** The last created, started or resumed activity that is not destroyed yet. */
    @Nullable
    public abstract Activity getCurrentActivity();

    /** Whether an activity of the app is started (visible). */
    public abstract boolean isAppStarted();

    /** The watcher's counters, for diagnostics. */
    @NonNull
    public abstract Object dump();
}
