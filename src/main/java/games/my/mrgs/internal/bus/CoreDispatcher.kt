/*
 * Holds the shared flows that receive consent statuses, Firebase push tokens and validated
 * purchases through non-suspending dispatch calls, which CoreDelegates exposes read-only.
 */
package games.my.mrgs.internal.bus

import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

object CoreDispatcher {

    private val overflow = BufferOverflow.DROP_OLDEST

    /**
     * Replay 1 gives late collectors the latest value, and DROP_OLDEST keeps tryEmit from failing
     * when five buffered values already wait.
     */
    internal val onConsentChanged = MutableSharedFlow<ConsentStatus>(1, 5, overflow)
    internal val onFirebaseNewToken = MutableSharedFlow<String>(1, 5, overflow)
    /**
     * No replay, so purchases dispatched while nothing collects are lost.
     */
    internal val onPurchaseValidated = MutableSharedFlow<ValidatedPurchase>(0, 25, overflow)

    fun dispatchConsentStatus(status: ConsentStatus) { onConsentChanged.tryEmit(status) }
    fun dispatchFirebasePushToken(pushToken: String) { onFirebaseNewToken.tryEmit(pushToken) }
    fun dispatchValidatedPurchase(purchase: ValidatedPurchase) {
        val isPurchaseValid = purchase.status != ValidatedPurchase.PaymentStatus.INVALID
        // INVALID purchases never enter the flow.
        if (isPurchaseValid) onPurchaseValidated.tryEmit(purchase)
    }

}
