package games.my.mrgs.internal.bus

import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.flow

object CoreDelegates {

    /**
     * Delegate to listen for [ConsentStatus] result
     */
    val onConsentChanged = CoreDispatcher.onConsentChanged.asSharedFlow()

    /**
     * Delegate to listen for firebase push token
     */
    val onFirebasePushTokenChanged = CoreDispatcher.onFirebaseNewToken.asSharedFlow()

    /**
     * Delegate to listen for validated purchases
     */
    val onPurchaseValidated: Flow<ValidatedPurchase> = flow {
        CoreDispatcher.onPurchaseValidated.collect {
            // Repeats the INVALID filter applied in dispatchValidatedPurchase.
            val isPurchaseValid = it.status != ValidatedPurchase.PaymentStatus.INVALID
            if (isPurchaseValid) emit(it)
        }
    }

}
