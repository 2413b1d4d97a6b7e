package games.my.mrgs.firebase.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.bus.CoreDelegates
import games.my.mrgs.internal.bus.data.PaymentSource
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Bridges validated purchases from the core event flow into Firebase purchase tracking.
 */
internal class FirebaseAnalyticsKt(private val analytics: FirebaseAnalyticsImpl) {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The scope is created lazily
     * on first use.
     */
    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSFirebaseAnalytics")) }

    fun initialize() {
        scope.launch(Dispatchers.Default) {
            // Only purchases validated through Google are tracked here
            CoreDelegates.onPurchaseValidated
                .filter { it.paymentSource == PaymentSource.GOOGLE }
                .collect { onNewValidatedPurchaseReceived(it) }
        }
    }

    internal fun onNewValidatedPurchaseReceived(purchase: ValidatedPurchase) {
        MRGSLog.d("MRGSFirebaseAnalytics#onNewValidatedPurchaseReceived: $purchase")

        purchase.products.forEach {
            // Products that were already validated on the client are skipped, so each purchase is
            // reported once.
            if (!it.isFirstClientValidation()) return@forEach

            val productId = it.productId
            val currency = it.currency
            val quantity = it.quantity
            val price = it.price
            // Test purchases are still reported and flagged, but with a zero amount.
            val paymentAmount = if (it.isTestPurchase) 0.0 else it.paymentAmount
            val isFirstPaymentUser = it.isFirstPaymentUser
            val isTestPurchase = it.isTestPurchase

            analytics.trackPurchase(
                productId,
                price,
                currency,
                paymentAmount,
                quantity,
                isFirstPaymentUser,
                isTestPurchase
            )
        }
    }
}
