/*
 * Emits onResumeEvent when the app returns to the foreground, using activity callbacks and a
 * handler on the main looper. A pause arms a delayed check that marks the app as backgrounded only
 * if no resume arrives in time. A resume cancels that check and emits only when the app was not
 * already in the foreground, so moving between activities emits nothing. Because isInForeground
 * starts false, the first resume always emits.
 */
package games.my.mrgs.internal.payautotracker.google

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import games.my.mrgs.MRGSLog
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class AndroidLifecycleEvents : Application.ActivityLifecycleCallbacks {
    /**
     * No replay, so late collectors miss earlier resumes; tryEmit never suspends, and with 127
     * extra slots and DROP_OLDEST a slow collector loses the oldest events instead of blocking the
     * emitter.
     */
    private val _onResumeEvent = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 127,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    internal val onResumeEvent = _onResumeEvent.asSharedFlow()

    /**
     * Milliseconds between a pause and the background check; for example, a pause followed by a
     * resume 300 ms later cancels the check, so no event is emitted.
     */
    private val backgroundDelay = 500L
    private var isInForeground: Boolean = false
    private var isPaused: Boolean = false
    private val handler = Handler(Looper.getMainLooper())
    private var backgroundCheckRunnable: Runnable? = null

    override fun onActivityResumed(activity: Activity) {
        backgroundCheckRunnable?.let { handler.removeCallbacks(it) }
        backgroundCheckRunnable = null

        if (!isInForeground) {
            try {
                _onResumeEvent.tryEmit(Unit)
            } catch (t: Throwable) {
                MRGSLog.error("MRGSPurchaseTracker onActivityResumed failed: ", t)
            }
        }
        isPaused = false
        isInForeground = true
    }

    override fun onActivityPaused(activity: Activity) {
        isPaused = true
        try {
            backgroundCheckRunnable?.let { handler.removeCallbacks(it) }
            val runnable = Runnable {
                if (isInForeground && isPaused) {
                    isInForeground = false
                }
            }
            backgroundCheckRunnable = runnable
            handler.postDelayed(runnable, backgroundDelay)
        } catch (t: Throwable) {
            MRGSLog.error("MRGSPurchaseTracker onActivityPaused failed: ", t)
        }
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        // Ignore
    }

    override fun onActivityStarted(activity: Activity) {
        // Ignore
    }

    override fun onActivityStopped(activity: Activity) {
        // Ignore
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Ignore
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Ignore
    }
}
