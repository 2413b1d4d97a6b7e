/*
 * Publishes user id changes: notifyUserChanged emits the id, possibly null, into a shared flow and
 * then passes it to the tracking dispatcher and the legacy service. The two steps sit in separate
 * try blocks, so a failure in one is logged and the other still runs.
 */
package games.my.mrgs.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * replay = 1 hands the latest id to each new collector, and the extra buffer gives tryEmit room to
 * succeed without suspending.
 */
private val _onUserChangedEvent = MutableSharedFlow<String?>(replay = 1, extraBufferCapacity = 10)
val onUserChangedEvent: SharedFlow<String?> = _onUserChangedEvent.asSharedFlow()

internal fun notifyUserChanged(userId: String?) {
    try {
        _onUserChangedEvent.tryEmit(userId)
    } catch (e: Throwable) {
        MRGSLog.error("MRGSUsers couldn't notify user changes, cause:", e)
    }

    try {
        MRGSMobTrackingDispatcher.dispatchUserId(userId)
        @Suppress("DEPRECATION")
        (MRGService.getInstance() as? MRGServiceImpl)?.setCustomerUserId(userId)
    } catch (e: Throwable) {
        MRGSLog.error("MRGSUsers couldn't notify(old) user changes, cause:", e)
    }
}
