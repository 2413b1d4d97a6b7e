/*
 * Records which SDK startup steps have happened as boolean flags and, for core initialization,
 * session tracking and applicationRun, runs a watchdog: a start call posts a delayed check and a
 * later call cancels it. If a check fires first, the listener receives the test, a reason and a
 * snapshot map of all flags. Flags are only set to true and never reset. A completion reported
 * before its start cancels nothing, so the check posted afterward still fires.
 */
package games.my.mrgs.internal.diagnostics

import android.os.Handler
import android.os.Looper
import games.my.mrgs.internal.diagnostics.SelfDiagnostics.Tests
import games.my.mrgs.internal.lifecycle.LifecycleWatcher

internal class CoreDiagnostic(
    private val onTestFailedListener: (diagnostic: SelfDiagnostics.Tests, reason: String, device: MutableMap<String, Any?>) -> Unit
) {
    // init provider
    private var isInitProviderCalled = false
    private var isInitProviderCalledWithApp = false
    private var isInitProviderInitializedWatcher = false
    // session watcher
    private var noWatcherMissedEvent = false
    /**
     * No watchdog checks the session watcher flags; they only appear in the report map.
     */
    private var hasWatcherMissedOneEvent = false
    private var hasWatcherMissedTwoEvents = false
    private var hasWatcherMissedEventBlocked = false
    // core initialization
    private var isCoreInitializationCalled = false
    private var isCoreInitializationFinished = false
    // session tracking
    private var isSubscribeOnLifecycleCalled = false
    private var isOnAppStartCalled = false
    private var isOnActivityResumeCalled = false
    // application run
    private var isApplicationRunCalled = false
    private var isApplicationRunWithDeviceIdCalled = false
    private var isApplicationRunRequestCalled = false
    private var isApplicationRunResponseSuccess = false
    private var isApplicationRunResponseFailed = false

    /**
     * Handler on the main looper, so every check Runnable and the failure listener run on the main
     * thread.
     */
    private val checkRunner = Handler(Looper.getMainLooper())
    // Kept as single Runnable instances so removeCallbacks can match the posted ones
    private val testCoreInitialization = Runnable { testCoreInitializationFailed() }
    private val testSubscribeOnLifecycle = Runnable { testSubscribeOnLifecycleFailed() }
    private val testApplicationRun = Runnable { testApplicationRunFailed() }

    /**
     * Builds a fresh map on each call, grouped by stage; the dump entry comes from the lifecycle
     * watcher at the moment of collection, not when the flags were set.
     */
    private fun collectDiagnostic(): MutableMap<String, Any?> = mutableMapOf(
        "init_provider" to mutableMapOf<String, Any>(
            "init_called" to isInitProviderCalled,
            "with_application" to isInitProviderCalledWithApp,
            "session_watcher_initialization_called" to isInitProviderInitializedWatcher
        ),
        "session_watcher" to mutableMapOf<String, Any>(
            "no_missed_event" to noWatcherMissedEvent,
            "missed_one_event" to hasWatcherMissedOneEvent,
            "missed_two_events" to hasWatcherMissedTwoEvents,
            "missed_event_blocked" to hasWatcherMissedEventBlocked,
            "dump" to LifecycleWatcher.getInstance().dump()
        ),
        "core" to mutableMapOf<String, Any>(
            "initialization_called" to isCoreInitializationCalled,
            "initialization_finished" to isCoreInitializationFinished,
            "session_tracking_subscribed" to isSubscribeOnLifecycleCalled,
            "on_app_start_called" to isOnAppStartCalled,
            "on_activity_resume_called" to isOnActivityResumeCalled
        ),
        "application_run" to mutableMapOf<String, Any>(
            "called" to isApplicationRunCalled,
            "with_device_id" to isApplicationRunWithDeviceIdCalled,
            "request_called" to isApplicationRunRequestCalled,
            "response_success" to isApplicationRunResponseSuccess,
            "response_failed" to isApplicationRunResponseFailed
        )
    )

    // init provider
    fun onInitProviderCalled() {
        isInitProviderCalled = true
    }

    fun onInitProviderCalledWithApp() {
        isInitProviderCalledWithApp = true

    }

    fun initProviderInitializedWatcher() {
        isInitProviderInitializedWatcher = true
    }

    fun noMissedEvent() {
        noWatcherMissedEvent = true
    }

    fun missedOneEvent() {
        hasWatcherMissedOneEvent = true
    }

    fun missedTwoEvents() {
        hasWatcherMissedTwoEvents = true
    }

    fun missedEventBlocked() {
        hasWatcherMissedEventBlocked = true
    }

    // core initialization
    fun onCoreInitializationCalled() {
        isCoreInitializationCalled = true
        // Each call posts another copy of the check; removeCallbacks in
        // onCoreInitializationFinished clears every pending copy of this Runnable.
        checkRunner.postDelayed(testCoreInitialization, Tests.CORE_INITIALIZATION.checkTime)
    }

    fun onCoreInitializationFinished() {
        isCoreInitializationFinished = true
        // Finishing after the delay is too late, because the failure has already been reported,
        // though the flag still turns true for later snapshots.
        checkRunner.removeCallbacks(testCoreInitialization)
    }

    private fun testCoreInitializationFailed() {
        onTestFailedListener.invoke(Tests.CORE_INITIALIZATION, "core initialization was not finished", collectDiagnostic())
    }

    // tracking session
    fun onSubscribeOnLifecycleCalled() {
        isSubscribeOnLifecycleCalled = true
        // Only onAppStartCalled cancels this check; onActivityResumeCalled records its flag but
        // does not stop it.
        checkRunner.postDelayed(testSubscribeOnLifecycle, Tests.TRACKING_SESSIONS.checkTime)
    }

    fun onAppStartCalled() {
        isOnAppStartCalled = true
        checkRunner.removeCallbacks(testSubscribeOnLifecycle)
    }

    fun onActivityResumeCalled() {
        isOnActivityResumeCalled = true
    }

    private fun testSubscribeOnLifecycleFailed() {
        onTestFailedListener.invoke(Tests.TRACKING_SESSIONS, "tracking session is broken", collectDiagnostic())
    }

    // application run
    fun onApplicationRunCalled() {
        // The guard makes only the first call arm the check, so repeat calls neither post
        // duplicates nor restart the delay.
        if (!isApplicationRunCalled) {
            isApplicationRunCalled = true
            checkRunner.postDelayed(testApplicationRun, Tests.APPLICATION_RUN.checkTime)
        }
    }

    fun onApplicationRunWithDeviceIdCalled() {
        isApplicationRunWithDeviceIdCalled = true
    }

    fun onApplicationRunRequestCalled() {
        // Only the first request cancels the check; the with-device-id call does not count as a
        // request here.
        if (!isApplicationRunRequestCalled) {
            isApplicationRunRequestCalled = true
            checkRunner.removeCallbacks(testApplicationRun)
        }
    }

    /**
     * The posted Runnable calls this with no argument, so its report has no server response; a
     * non-null, non-empty string would be added as an extra top-level key.
     */
    private fun testApplicationRunFailed(lastRequestResponse: String? = null) {
        val map = collectDiagnostic()

        lastRequestResponse?.let {
            if (it.isNotEmpty()) {
                map["application_run_server_response"] = it
            }
        }

        onTestFailedListener.invoke(Tests.APPLICATION_RUN, "applicationRun was not sent", map)
    }
}
