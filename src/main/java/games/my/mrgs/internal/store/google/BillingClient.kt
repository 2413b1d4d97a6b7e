/*
 * Wraps Google Play Billing's callback API in suspend functions for reading the store's billing
 * config. isAvailable reuses a ready connection or starts one, then waits for either the setup or
 * the disconnect callback. Only a setup result of OK counts as available. The purchase listener
 * given to the builder ignores every update.
 */
package games.my.mrgs.internal.store.google

import android.content.Context
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import games.my.mrgs.MRGSLog
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The aliases name Google's types without clashing with this package's own BillingClient class.
 */
typealias BillingResult = com.android.billingclient.api.BillingResult
typealias BillingConfig = com.android.billingclient.api.BillingConfig

/** Google Play's answer to the billing config query: the result, and the config on success. */
internal class BillingConfigResult(val result: BillingResult, val config: BillingConfig?)

/** Google Play Billing, for the store's country: it connects when asked whether it is available. */
internal class BillingClient(context: Context) {
    private val client = com.android.billingclient.api.BillingClient.newBuilder(context)
        .setListener { _, _ -> }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /** Connects if needed: true once Google Play has set billing up. */
    suspend fun isAvailable(): Boolean {
        if (client.isReady) {
            return true
        }
        // Resumes with the setup result, or with null if the service disconnects first. The
        // isActive checks stop a second callback, or one after cancellation, from resuming again,
        // which would throw.
        val result = suspendCancellableCoroutine<BillingResult?> { continuation ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (continuation.isActive) continuation.resume(result)
                }

                override fun onBillingServiceDisconnected() {
                    if (continuation.isActive) continuation.resume(null)
                }
            })
        }
        MRGSLog.d("MRGSGoogleStore(core) billing setup: ${result?.responseCode}, ${result?.debugMessage}")
        // Null (disconnected) and any code other than OK both give false.
        return result?.responseCode == com.android.billingclient.api.BillingClient.BillingResponseCode.OK
    }

    /**
     * The callback's result and config go to a BillingConfigListener built around the
     * continuation.
     */
    suspend fun getBillingConfigAsync(): BillingConfigResult = suspendCoroutine { continuation ->
        val listener = BillingConfigListener(continuation)
        client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build()) { result, config -> listener(result, config) }
    } as BillingConfigResult

    fun endConnection() = client.endConnection()
}
