package games.my.mrgs.internal;

import android.app.Activity;

/** App and activity visibility, as the lifecycle watcher sees it. */
public interface MRGSLifecycleListener {

    /** The first activity of the app became visible. */
    void onAppStart(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    /** The last visible activity of the app stopped. */
    void onAppStop(Activity activity);
}
