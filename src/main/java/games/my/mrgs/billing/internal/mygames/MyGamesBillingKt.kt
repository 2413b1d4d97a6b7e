/*
 * Exposes MyGames billing calls in callback style and runs each request as a coroutine on a
 * background dispatcher. Construction builds the billing client from the service host and the
 * shared transfer client, then passes it with the preferences store to the availability manager.
 * Region requests turn the manager's Result into a value-or-error pair and switch to the main
 * thread before calling back; this class does no such switch for the other two calls.
 */
package games.my.mrgs.billing.internal.mygames

import android.content.SharedPreferences
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSMyGamesBillingRequestRegionParams
import games.my.mrgs.billing.MRGSMyGamesBillingRequestRegionResult
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.TransferManager
import games.my.mrgs.utils.MRGSSharedPreferences
import games.my.mrgs.utils.optional.BiConsumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyGamesBillingKt {

    /**
     * Declared before the init block because init reads preferences through this holder, so the
     * lazy value is created during construction.
     */
    private val preferencesHolder = lazy { createPreferences() }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later requests can still
     * start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val plutusClient: BillingApi
    private val availabilityManager: MyGamesAvailabilityManager

    init {
        val host = (MRGService.getInstance() as MRGServiceImpl).host
        val client = TransferManager.getClient()
        plutusClient = BillingApi(
            client,
            host,
        )
        availabilityManager = MyGamesAvailabilityManager(
            plutusClient,
            preferences,
        )
    }

    private val preferences: SharedPreferences
        get() = preferencesHolder.value

    private companion object {
        private fun createPreferences(): SharedPreferences {
            return MRGSSharedPreferences.newInstance("games.my.mrgs.billing")
        }
    }

    fun isAvailableInCurrentRegion(callback: BiConsumer<Boolean, MRGSError?>) {
        scope.launch(Dispatchers.Default) {
            availabilityManager.isAvailableInCurrentRegion(callback)
        }
    }

    /**
     * Same as requestRegionAvailability with no store country code.
     */
    fun requestRegion(callback: BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError>) {
        requestRegionAvailability(null, callback)
    }

    fun checkPlutusPurchase(appId: String, marketPurchaseToken: String, resultCallback: BiConsumer<String?, Throwable?>) {
        scope.launch(Dispatchers.Default) {
            plutusClient.requestPurchaseCheck(appId, marketPurchaseToken, resultCallback)
        }
    }

    fun requestRegionAvailability(
        params: MRGSMyGamesBillingRequestRegionParams?,
        callback: BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError>,
    ) {
        scope.launch(Dispatchers.Default) {
            val result = availabilityManager.requestRegionAvailability(params?.storeCountryCode)
            // A Result holds either a value or an exception, so one of availability and error is
            // null.
            val availability = result.getOrNull()
            // Failures map to error code 0, and an exception without a message becomes "Unknown
            // error".
            val error = result.exceptionOrNull()?.let { MRGSError(0, it.message ?: "Unknown error") }
            // The callback is delivered on the main thread.
            withContext(Dispatchers.Main) {
                callback.accept(availability, error)
            }
        }
    }
}
