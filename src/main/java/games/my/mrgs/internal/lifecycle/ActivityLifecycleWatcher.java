/*
 * Counts created, started and resumed activities under the instance lock. It turns the started
 * count's move from 0 to 1 into onAppStart and its move from 1 to 0 into onAppStop. Those
 * MRGServiceImpl calls are made after the lock is released. When the watcher is attached late, the
 * first callback it gets tells SelfDiagnostics how many events it missed. A stop that arrives with
 * no recorded start is dropped, so the counters never go negative.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Follows the activities through Application's callbacks. The first started activity starts the
 * app, the last stopped one stops it; each change goes to MRGServiceImpl, which hands it on to
 * the modules.
 */
public final class ActivityLifecycleWatcher extends LifecycleWatcher implements Application.ActivityLifecycleCallbacks {

    /**
     * Weak, so the watcher never keeps a finished activity alive; get() can return null after
     * collection even before onActivityDestroyed runs.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);
    /**
     * Activities between a start (real or replayed) and their stop; isAppStarted is true while
     * this is above zero.
     */
    private int startedCount;
    private int createdCount;
    private int resumedCount;
    private Application registered;
    /**
     * Set by the first lifecycle event after registration; onActivityResumed reads it to tell that
     * the activity's start was missed.
     */
    private boolean firstEventSeen;

    ActivityLifecycleWatcher() {
    }

    public synchronized void registerActivityLifecycle(Application application) {
        // Compared by reference: a second call with the same Application does nothing, so
        // callbacks are never registered twice for it.
        if (registered != application) {
            // a new Application (a new process, or a test's) starts with no activity seen
            registered = application;
            current = new WeakReference<>(null);
            startedCount = createdCount = resumedCount = 0;
            firstEventSeen = false;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    @Nullable
    @Override
    public synchronized Activity getCurrentActivity() {
        return current.get();
    }

    @Override
    public synchronized boolean isAppStarted() {
        return startedCount > 0;
    }

    @NonNull
    @Override
    public synchronized Object dump() {
        Map<String, Object> dump = new HashMap<>();
        dump.put("registered", registered != null);
        dump.put("created", createdCount);
        dump.put("started", startedCount);
        dump.put("resumed", resumedCount);
        Activity activity = current.get();
        dump.put("current", activity != null ? activity.getClass().getName() : "none");
        return dump;
    }

    /** Records, for the first event the watcher gets, how many earlier events it missed. */
    private void firstEvent(int missed) {
        // Callers hold the instance lock, which keeps this check-and-set atomic and reports to
        // SelfDiagnostics at most once per registration.
        if (firstEventSeen) {
            return;
        }
        firstEventSeen = true;
        // The argument is 0 from a create, 1 from a start and 2 from a start replayed on resume.
        // For example, registering between an activity's onStart and onResume makes
        // onActivityResumed the first event, which reports 2.
        if (missed == 0) {
            SelfDiagnostics.core.noMissedEvent();
        } else if (missed == 1) {
            SelfDiagnostics.core.missedOneEvent();
        } else {
            SelfDiagnostics.core.missedTwoEvents();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        synchronized (this) {
            // Creation is the earliest callback, so seeing it first means nothing was missed.
            firstEvent(0);
            createdCount++;
            current = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        started(activity, 1);
    }

    private void started(Activity activity, int missed) {
        boolean appStart;
        synchronized (this) {
            firstEvent(missed);
            current = new WeakReference<>(activity);
            // The zero test and the increment share the lock, so two concurrent starts cannot both
            // see zero and both trigger onAppStart.
            appStart = startedCount == 0;
            startedCount++;
        }
        MRGServiceImpl service = MRGServiceImpl.getInstance();
        // onAppStart runs before onStart, so modules see the app start before the activity's own
        // start.
        if (appStart) {
            service.onAppStart(activity);
        }
        service.onStart(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        boolean missedStart;
        synchronized (this) {
            // Read under the lock, but acted on after it is released.
            missedStart = !firstEventSeen;
        }
        if (missedStart) {
            // registered while the activity was already started: its start is replayed
            started(activity, 2);
        }
        synchronized (this) {
            resumedCount++;
            current = new WeakReference<>(activity);
        }
        SelfDiagnostics.core.onActivityResumeCalled();
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        boolean appStop;
        synchronized (this) {
            // Registered after the activity started, so this stop has no matching start: it is
            // reported and ignored rather than driving the count below zero.
            if (startedCount == 0) {
                SelfDiagnostics.core.missedEventBlocked();
                return;
            }
            startedCount--;
            appStop = startedCount == 0;
        }
        MRGServiceImpl service = MRGServiceImpl.getInstance();
        // onStop runs before onAppStop, the reverse of the start order.
        service.onStop(activity);
        if (appStop) {
            service.onAppStop(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        synchronized (this) {
            // Clears the reference only if it still points at this activity, so a newer current
            // activity is kept.
            if (current.get() == activity) {
                current = new WeakReference<>(null);
            }
        }
    }
}
