/*
 * start prepares storage, tracks the receipts left unsent, and only then subscribes to billing,
 * all in one coroutine on the given scope. Every batch, whether stored or reported by billing,
 * goes through track, and the mutex runs these one at a time. A receipt's id enters the validated
 * set, and the receipt leaves the unsent list, only after the back end returns a response. A
 * failed call leaves it stored as unsent. The companion's start builds the Google storage, billing
 * and API parts around one scope.
 */
package games.my.mrgs.internal.payautotracker

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.internal.DeviceImpl
import games.my.mrgs.internal.MRGSApplicationImpl
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import games.my.mrgs.internal.payautotracker.google.GoogleApi
import games.my.mrgs.internal.payautotracker.google.GoogleBillingAdapter
import games.my.mrgs.internal.payautotracker.google.GoogleStorage
import games.my.mrgs.internal.utils.DeviceUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Automatic purchase tracking: each purchase that the store's billing reports goes once to the
 * back end for validation. A receipt is kept (unsent) until the back end has answered it, and the
 * receipts an earlier run left unsent are sent at the start. The validated purchases go to the
 * SDK's bus, which hands on the valid ones.
 */
internal class PurchaseTracker(
    private val billing: BillingClientAdapter,
    private val storage: Storage,
    private val api: Api,
    private val scope: CoroutineScope,
) : BillingClientAdapter.BillingUpdatesListener {

    /**
     * Serializes track across the coroutines launched by start and by onReceiptsUpdated.
     */
    private val mutex = Mutex()

    fun start() {
        scope.launch {
            storage.prepare()
            // The listener is set only after this finishes, so stored receipts are handled before
            // any billing update.
            track(storage.readUnsentReceipts())
            billing.setListener(this@PurchaseTracker)
            billing.start()
        }
    }

    override fun onReceiptsUpdated(receipts: List<Receipt>) {
        // Each batch gets its own coroutine; the mutex queues it behind any batch still being
        // validated.
        scope.launch { track(receipts) }
    }

    private suspend fun track(receipts: List<Receipt>) = mutex.withLock {
        val validated = storage.readValidatedReceiptIds()
        // Drops already validated ids, so repeated reports are harmless: for a batch of A and B
        // where A was validated earlier, only B goes on.
        val fresh = receipts.filter { it.id !in validated }
        if (fresh.isEmpty()) {
            return@withLock
        }
        // Saved before any network call, so a crash during validation leaves these receipts to be
        // sent again at the next start.
        storage.writeUnsentReceipts(fresh)
        for ((receipt, products) in billing.queryProducts(fresh)) {
            val result = api.validatePurchase(InAppPurchaseEvent(products, receipt) {
                appsflyerId = DeviceUtils.getAppsFlyerId()
                userId = MRGSUsers.getInstance().currentUserId
                deviceId = DeviceImpl.getInstance().deviceId
                idfa = DeviceUtils.getAdvertisingId()
                idfv = DeviceUtils.getVendorId()
                localeCountryCode = DeviceImpl.getInstance().country
                installerSource = MRGSApplicationImpl.getInstance().installerAppPackage
                appVersionName = MRGSApplicationImpl.getInstance().applicationVersion
                appVersionBuild = MRGSApplicationImpl.getInstance().applicationBuild
            })
            val response = result.serverResponse
            // A missing response skips only this receipt; the rest of the loop still runs.
            if (response == null) {
                MRGSLog.d("MRGSPurchaseTracker: receipt ${receipt.id} not validated, kept unsent: ${result.error}")
                continue
            }
            // Recorded before dispatch, so a failure while dispatching cannot cause the same
            // receipt to be validated again.
            storage.addValidatedReceiptIds(setOf(receipt.id))
            storage.removeUnsentReceipts(listOf(receipt))
            try {
                // An exception from building or dispatching the purchase, including
                // response.toString(), is logged and the loop moves to the next receipt.
                CoreDispatcher.dispatchValidatedPurchase(
                    ValidatedPurchase(billing.paymentSource, receipt.orderId().orEmpty(), receipt.purchaseToken, response.toString())
                )
            } catch (e: Exception) {
                MRGSLog.error("MRGSPurchaseTracker: couldn't read the validation of ${receipt.id}, cause: ", e)
            }
        }
    }

    companion object {
        /** Tracks the purchases of Google Play's billing. */
        @JvmStatic
        fun start(context: Context, appId: String, host: MRGSHost): PurchaseTracker {
            // SupervisorJob keeps one failed coroutine from cancelling the scope, so later billing
            // updates still run.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            val key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).toByteArray()
            val storage = GoogleStorage(File(context.cacheDir, "mrgs_purchase_tracker"), key)
            // The tracker is already started when it is returned.
            return PurchaseTracker(GoogleBillingAdapter(context, scope), storage, GoogleApi(appId, host), scope).also { it.start() }
        }
    }
}
