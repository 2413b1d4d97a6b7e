package games.my.mrgs.internal;

import android.app.Activity;

/** A module that wants lifecycle calls; it overrides the ones it needs. */
public abstract class MRGSLifecycleModule implements MRGSModule, MRGSLifecycleListener {

    @Override
    public void onAppStart(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onAppStop(Activity activity) {
    }
}
