/*
 * Each callback appends a short line to the static calls list, so tests can read what the instance
 * the SDK created has received. Lifecycle lines carry the activity's simple class name. The user
 * line carries the id, and the config line carries the ad revenue reporting flag. init also keeps
 * the settings map it was given in a static field.
 */
package games.my.mrgs.zone.play.internal;

import android.app.Activity;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.users.UserChangeListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test module: takes the place of a module of MRGSModules that this app does not ship, so the
 * SDK creates it by reflection like any module in the build; it records every call it gets.
 */
public class MRGSZonePlayModule extends MRGSLifecycleModule implements UserChangeListener, MRGSRemoteConfig.OnUpdateConfigListener {

    /**
     * Appends and iteration may happen on different threads without locking. Tests should clear it
     * between runs, since it is static.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * volatile so a map stored by init on any thread is seen by the test thread.
     */
    public static volatile Map<?, ?> settings;

    @Override
    public boolean init(MRGService service, MRGServiceParams params, Map paramsByClass, Map settings) {
        MRGSZonePlayModule.settings = settings;
        calls.add("init");
        return true;
    }

    @Override
    public String getName() {
        return "MRGSZonePlayModule";
    }

    @Override
    public String getVersionString() {
        return "test";
    }

    @Override
    public void onAppStart(Activity activity) {
        calls.add("appStart " + activity.getClass().getSimpleName());
    }

    @Override
    public void onStart(Activity activity) {
        calls.add("start " + activity.getClass().getSimpleName());
    }

    @Override
    public void onStop(Activity activity) {
        calls.add("stop " + activity.getClass().getSimpleName());
    }

    @Override
    public void onAppStop(Activity activity) {
        calls.add("appStop " + activity.getClass().getSimpleName());
    }

    @Override
    public void onUserChanged(String userId) {
        calls.add("user " + userId);
    }

    @Override
    public void onConfigUpdated(MRGSConfig config) {
        calls.add("config " + config.isAfAdRevenueReportingEnabled());
    }
}
