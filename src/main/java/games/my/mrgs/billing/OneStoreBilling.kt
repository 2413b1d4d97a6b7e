/*
 * Builds a billing provider on the store SDK's PurchaseClient: it connects to the service, caches
 * product details, launches purchases and turns store callbacks into delegate notifications. A
 * purchase goes from launchPurchase through onPurchasesUpdated and proceedPurchase to
 * handlePurchaseComplete. That step either replays a stored transaction record or queues a receipt
 * check in sendReceipt. The server answer comes back in requestSuccess or requestFail, and a
 * successful answer re-queries the store, then consumes or acknowledges the purchase before
 * success is reported. Work requested before the connection is ready waits in pendingActions and
 * is posted to the UI thread once onSetupFinished fires. Volatile flags stop duplicate connection
 * attempts and overlapping restores.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.gaa.sdk.auth.GaaSignInClient
import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.Collector
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PayloadStorage
import games.my.mrgs.billing.internal.TransactionStorage
import games.my.mrgs.billing.internal.ValidationResultV2
import games.my.mrgs.billing.internal.StoreProduct
import games.my.mrgs.billing.internal.TransactionRecord
import games.my.mrgs.billing.internal.queryPurchasesAsync
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional

import java.util.ArrayList
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

/**
 * Acts as its own listener for purchase updates, connection state and the receipt validation
 * answers in requestSuccess and requestFail, so every store and validation callback lands in this
 * one object.
 */
class OneStoreBilling : MRGSBilling(), BillingProvider, PurchasesUpdatedListener,
    BillingRequestCallback, OnPurchaseValidationListener, PurchaseClientStateListener {

    /**
     * True only after the last setup result reported success; cleared on disconnect, and read
     * together with purchaseClient.isReady by isServiceReady.
     */
    @Volatile
    private var connected = false

    /**
     * Set when a connection attempt is queued and cleared by onSetupFinished or
     * onServiceDisconnected, so connectToService does not start a second attempt meanwhile.
     */
    @Volatile
    private var connecting = false

    /**
     * Set while the update-or-install flow is pending after setup code 11; connectToService
     * refuses to connect until that flow's callback clears it.
     */
    @Volatile
    private var updatingService = false

    /**
     * True from restoreTransaction until the restore list is emptied or its query fails;
     * finishCurrentPurchase only counts down pendingPurchases while this is set.
     */
    @Volatile
    private var restoringTransactions = false

    /**
     * When set, every successful products response triggers restoreTransaction after the delegate
     * has been notified.
     */
    private var autoRestore = false

    /**
     * Single thread on which startConnection runs, so connection attempts are serialized off the
     * calling thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Work deferred by runWhenReady until a setup result arrives; the queue is drained after each
     * one.
     */
    private val pendingActions = ConcurrentLinkedQueue<Runnable>()
    /**
     * Purchases found by the running restore; one entry is removed per finished purchase, and the
     * restore completes when the queue becomes empty.
     */
    private val pendingPurchases = ConcurrentLinkedQueue<PurchaseData>()
    /**
     * Product cache keyed by SKU and filled by requestProductsInfo; purchases of SKUs missing from
     * it fail as invalid or unknown.
     */
    private val products = ConcurrentHashMap<String, StoreProduct>()
    /**
     * Holds the developer payload per SKU from launchPurchase, so later results and receipts can
     * carry it.
     */
    private val payloadStorage = PayloadStorage()
    /**
     * Records of validated and acknowledged purchases, keyed by order id and user, given a clock
     * that reads the service's server time; handlePurchaseComplete uses them to skip re-sending a
     * receipt.
     */
    private val transactionStorage = TransactionStorage { MRGService.getInstance().serverTime.toLong() }
    /**
     * SKUs whose receipts are in flight; sendReceipt skips any SKU already listed, and the
     * validation answers remove it again.
     */
    private val pendingSkus = Collections.synchronizedList(ArrayList<String>())

    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty()
    /**
     * Latest purchase request, used to name the product when a store callback arrives without
     * purchase data, as on cancel or error.
     */
    private var currentRequest = Optional.empty<MRGSBankPurchaseRequest>()
    /**
     * Store code from getStoreInfoAsync, sent with every receipt; it stays empty until that query
     * succeeds.
     */
    private var marketCode = ""

    private val purchaseClient: PurchaseClient
    private val signInClient: GaaSignInClient

    /**
     * Builds the purchase client with this object as its purchases listener; no connection opens
     * until onStart or startConnection.
     */
    init {
        MRGSLog.d("OneStoreBilling init")
        val context = MRGService.getAppContext()
        purchaseClient = PurchaseClient.newBuilder(context).setListener(this).build()
        signInClient = GaaSignInClient.getClient(context)
    }

    /**
     * Clears both flags so the next connectToService or runWhenReady call starts a new connection.
     */
    override fun onServiceDisconnected() {
        MRGSLog.d("OneStoreBilling onBillingServiceDisconnected")
        connecting = false
        connected = false
    }

    /**
     * Records the setup result, then branches on the response code: 0 fetches the store code, 11
     * marks an update in progress and schedules the update-or-install flow, and 10 starts sign-in
     * on the UI thread when an activity exists. Pending actions are drained whatever the result,
     * so queued work also runs after a failed setup.
     */
    override fun onSetupFinished(iapResult: IapResult) {
        connecting = false
        connected = iapResult.isSuccess
        when (iapResult.responseCode) {
            0 -> {
                MRGSLog.d("OneStoreBilling onBillingSetupFinished")
                queryStoreInfo()
            }
            11 -> {
                updatingService = true
                retryAfterUpdate()
            }
            10 -> {
                MRGSLog.d("OneStoreBilling start user sign in.")
                val activity = MRGService.getInstance().currentActivity
                if (activity != null) {
                    MRGSThreadUtil.runOnUiThread { launchSignIn(activity) }
                } else {
                    MRGSLog.d("Current activity is null can't launch sign in flow!")
                }
            }
            else -> {
                MRGSLog.d("OneStoreBilling can not connect to billing service, responseCode: ${iapResult.responseCode}, message: ${iapResult.message}")
            }
        }

        drainPendingActions()
    }

    override fun isBillingAvailable(context: Context?): Boolean {
        return isServiceReady()
    }

    /**
     * Returns a new list, so later cache changes do not alter what the caller holds.
     */
    override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.function()
        return ArrayList(products.values)
    }

    override fun redeemPromoCode(code: String?) {
        MRGSLog.function()
        MRGSLog.d("OneStoreBilling Not supported")
    }

    override fun getBillingName(): String {
        return "onestore"
    }

    /**
     * Both connection entry points share connectToService, which ignores calls while connected,
     * connecting or updating.
     */
    override fun onStart() {
        MRGSLog.function()
        connectToService()
    }

    override fun startConnection() {
        connectToService()
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable(delegate)
    }

    override fun autoRestoreTransactions(autoRestore: Boolean) {
        MRGSLog.d("OneStoreBilling autoRestoreTransactions is ${if (autoRestore) "enabled" else "disabled"}")
        this.autoRestore = autoRestore
    }

    /**
     * Returns early unless the service is ready, products are cached and no restore is running;
     * the cache matters because each restored purchase is looked up there. The purchase query is
     * posted through runWhenReady and then moved to a background thread.
     */
    override fun restoreTransaction() {
        MRGSLog.function()
        (MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java) as BillingDiagnostic).restoreTransactions()

        if (!isServiceReady()) {
            MRGSLog.d("OneStoreBilling is not available!")
            return
        }

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }

        if (restoringTransactions) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }

        // Set before queuing, so a second call returns early until queryPurchases ends the
        // restore.
        restoringTransactions = true
        runWhenReady { MRGSThreadUtil.invokeInBackground { queryPurchases() } }
    }

    override fun getProductInfo(productIdentifier: String?): StoreProduct? {
        return findProduct(productIdentifier).orElse(null)
    }

    /**
     * Success hands any purchases to proceedPurchases; response code 1 is handled as a user
     * cancel; any other code is reported as a failure per returned purchase, or for the current
     * request when none came back, and code 10 gets the not-logged-in message.
     */
    override fun onPurchasesUpdated(iapResult: IapResult, purchases: List<PurchaseData>?) {
        if (iapResult.isSuccess) {
            BillingMetrics.logPurchasedEvent()
            purchases?.let { proceedPurchases(it) }
            return
        }

        if (iapResult.responseCode == 1) {
            BillingMetrics.logCanceledEvent()
            handleUserCanceled()
            return
        }

        BillingMetrics.logFailedEvent()
        val message = if (iapResult.responseCode == 10)
            NOT_LOGGED_IN_MESSAGE
        else
            iapResult.message

        proceedPurchasesError(Optional.ofNullable(purchases), iapResult.responseCode, message)
    }

    /**
     * A validated product still in the cache leaves pendingSkus and goes on to the store query
     * that consumes or acknowledges it. An unknown SKU clears every pending SKU and reports error
     * 3; for example, validation of "gem_pack" with an empty cache ends up here.
     */
    override fun requestSuccess(validationResult: ValidationResultV2, originalParams: MRGSMap) {
        MRGSLog.d("OneStoreBilling requestSuccess answer: ${validationResult.message}")
        val productId = validationResult.productId
        val product = findProduct(productId).orElse(null)

        if (product != null) {
            pendingSkus.remove(productId)
            queryPurchaseStatus(product, validationResult)
            return
        }

        val error = MRGSBillingError.MRGSBillingError(
            3,
            "Unknown sku: $productId"
        )
        pendingSkus.clear()
        reportPurchaseError(error, BillingProduct(productId))
    }

    /**
     * Without a product id in the answer, the current request's product is used. A cached product
     * is removed from pendingSkus alone; otherwise every pending SKU is cleared so no stale entry
     * blocks a later receipt.
     */
    override fun requestFail(
        errorCode: Int,
        errorText: String?,
        fallbackProductId: String?,
        params: MRGSMap?
    ) {
        var productId = fallbackProductId

        if (productId == null)
            productId = currentRequest.get().productId.orEmpty()

        val product = findProduct(productId)

        if (product.isPresent)
            pendingSkus.remove(product.get().sku)
        else
            pendingSkus.clear()

        val infoProduct = if (product.isPresent) product.get() else null
        val error = MRGSBillingError.MRGSBillingError(errorCode, errorText)
        reportPurchaseError(error, infoProduct)
    }

    /**
     * Forwards with an empty developer payload.
     */
    override fun buyItem(productIdentifier: String?) {
        buyItem(productIdentifier, "")
    }

    /**
     * A null SKU is reported as error 3 with no product; otherwise the SKU and payload are wrapped
     * in a purchase request.
     */
    override fun buyItem(productIdentifier: String?, developerPayload: String?) {
        MRGSLog.function()
        if (productIdentifier == null) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "Sku can not be null"
            )
            reportPurchaseError(error, null)
            return
        }

        buyItem(MRGSBankPurchaseRequest(productIdentifier, developerPayload))
    }

    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        if (request == null) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "MRGSBankPurchaseRequest can not be null"
            )
            reportPurchaseError(error, null)
            return
        }

        launchPurchase(request)
    }

    override fun openSubscriptionManager(activity: Activity) {
        MRGSLog.function()
        purchaseClient.launchManageSubscription(activity, null)
    }

    override fun isBillingAvailable(context: Context, callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        callback?.onAvailable(isServiceReady())
    }

    /**
     * An empty request fails at once with error 3. Otherwise, once connected, the collector
     * queries details, each returned product is cached by SKU and the response is dispatched; a
     * failed query goes to the delegate as a products error.
     */
    override fun requestProductsInfo(productsRequest: MRGSBankProductsRequest?) {
        MRGSLog.function()
        (MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java) as BillingDiagnostic).loadProducts()

        if (productsRequest!!.isEmpty) {
            val invalidRequestResponse = BankProductsResponse.newInstance(
                MRGSBillingError.MRGSBillingError(
                    3,
                    "productsRequest with empty products"
                )
            )
            reportProductsError(invalidRequestResponse)
            return
        }

        runWhenReady {
            ProductDetailsCollector(purchaseClient, productsRequest).collect(object : Collector.ResultCallback {
                override fun onSuccess(products: List<StoreProduct>) {
                    for (product in products) {
                        addProduct(product)
                    }
                    dispatchProductsResponse(BankProductsResponse.newInstance(productsRequest, products))
                }

                override fun onFailed(error: MRGSError) {
                    reportProductsError(BankProductsResponse.newInstance(error))
                }
            })
        }
    }

    /**
     * Null or uncached SKUs give an empty Optional rather than an error.
     */
    private fun findProduct(sku: String?): Optional<StoreProduct> {
        MRGSLog.function()

        if (sku == null || !products.containsKey(sku)) {
            MRGSLog.d("getProductInfoInternal item is null")
            return Optional.empty()
        }

        val product = products[sku]
        MRGSLog.d("getProductInfoInternal item is: $product")
        return Optional.ofNullable(product)
    }

    /**
     * Returns early while connected, while an attempt is in flight or while the update flow runs;
     * otherwise it marks connecting and starts the connection on the executor, whose result
     * arrives in onSetupFinished.
     */
    private fun connectToService() {
        MRGSLog.d("OneStoreBilling connectToService: connected=$connected connecting=$connecting updatingService=$updatingService")
        if (connected || connecting || updatingService) {
            return
        }

        connecting = true
        MRGSLog.d("OneStoreBilling startConnection")
        executor.execute { purchaseClient.startConnection(this) }
    }

    /**
     * On failure marketCode keeps its previous value, which starts empty.
     */
    private fun queryStoreInfo() {
        purchaseClient.getStoreInfoAsync { result, storeCode ->
            if (result.isSuccess) {
                MRGSLog.d("OneStoreBilling store code: $storeCode")
                marketCode = storeCode
                return@getStoreInfoAsync
            }

            MRGSLog.d("OneStoreBilling can't get store code, responseCode: ${result.responseCode}, ${result.message}")
        }
    }

    /**
     * Both must hold: connected comes from the setup and disconnect callbacks, and isReady from
     * the client itself.
     */
    private fun isServiceReady(): Boolean {
        MRGSLog.d("isBillingAvailable: ${connected && purchaseClient.isReady}")
        return connected && purchaseClient.isReady
    }

    /**
     * Captures the activity now and waits DELAY_MILLIS (2.5 s) on the main looper before launching
     * the update-or-install flow; the captured activity is passed on even when null.
     */
    private fun retryAfterUpdate() {
        val activity = MRGService.getInstance().currentActivity
        Handler(Looper.getMainLooper()).postDelayed(
            { launchUpdateOrInstall(activity) },
            DELAY_MILLIS
        )
    }

    /**
     * Takes a snapshot of the queued actions, clears the queue and posts each snapshot action to
     * the UI thread in queue order.
     */
    private fun drainPendingActions() {
        val actions = LinkedList(pendingActions)
        pendingActions.clear()
        while (!actions.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(actions.poll())
        }
    }

    /**
     * Builds a cancel result with code 0. When a request is known, the result gets that request's
     * SKU, its cached product (or a bare product for an uncached SKU) and its payload. Unlike
     * failures, a cancel does not call finishCurrentPurchase.
     */
    private fun handleUserCanceled() {
        MRGSLog.function()
        val bankError = MRGSBillingError.MRGSBillingError(
            0,
            "User canceled purchase"
        )

        val bankPurchaseResult = BankPurchaseResult("", BillingProduct(""), bankError, null)
        if (currentRequest.isPresent) {
            val productId = currentRequest.get().productId
            bankPurchaseResult.productIdentifier = productId
            bankPurchaseResult.purchaseItem = getProductInfo(productId) ?: BillingProduct(productId)
            bankPurchaseResult.developerPayload =
                currentRequest.get().developerPayload.orElse(null)
        } else {
            MRGSLog.d("User canceled purchase, but currentPurchaseRequest not present")
        }

        notifyCancelledPurchase(bankPurchaseResult)
    }

    /**
     * A successful sign-in only queries the store code again; no connection attempt is started
     * here.
     */
    private fun launchSignIn(activity: Activity) {
        signInClient.launchSignInFlow(activity) { signInResult ->
            if (signInResult.isSuccessful) {
                queryStoreInfo()
                return@launchSignInFlow
            }

            MRGSLog.d("OneStoreBilling user not logged in in ONEstore!")
        }
    }

    /**
     * The flow's callback clears updatingService first so connectToService can proceed; success
     * reconnects, and failure ends the client's connection.
     */
    private fun launchUpdateOrInstall(activity: Activity?) {
        MRGSLog.d("OneStoreBilling launch update or install oneStore services.")
        purchaseClient.launchUpdateOrInstallFlow(activity) {
            updatingService = false
            if (it.isSuccess) {
                MRGSLog.d("OneStoreBilling updating success.")
                connectToService()
                return@launchUpdateOrInstallFlow
            }

            MRGSLog.d("OneStoreBilling can not update or install oneStore services, responseCode: ${it.responseCode}, message: ${it.message}")
            purchaseClient.endConnection()
        }
    }

    /**
     * Consumes a validated consumable; only a successful consume reports the purchase as
     * successful, otherwise the store's code and message are reported as a purchase error.
     */
    private fun consumePurchase(product: StoreProduct, data: PurchaseData, result: ValidationResultV2) {
        val consumeParams = ConsumeParams.newBuilder().setPurchaseData(data).build()
        purchaseClient.consumeAsync(consumeParams) { iapResult, _ ->
            if (iapResult.isSuccess) {
                notifySuccessfulPurchase(buildPurchaseResult(product, data, result))
                return@consumeAsync
            }

            reportPurchaseError(MRGSBillingError.OneStoreError(iapResult.responseCode, iapResult.message), product)
        }
    }

    /**
     * Outside a restore this does nothing. During a restore each finished purchase, success or
     * failure, removes one entry, and an empty queue ends the restore and notifies the delegate;
     * with three restored purchases, completion fires after the third result.
     */
    private fun finishCurrentPurchase() {
        if (restoringTransactions) {
            pendingPurchases.poll()

            if (pendingPurchases.isEmpty()) {
                restoringTransactions = false
                notifyRestoreCompleted()
            }
        }
    }

    /**
     * Uncached SKUs fail with error 3. A purchase whose order id and current user already have a
     * stored transaction record is reported as successful from that record with no server
     * validation; any other purchase goes to sendReceipt.
     */
    private fun handlePurchaseComplete(data: PurchaseData) {
        MRGSLog.function()
        val sku = data.productId
        val product = findProduct(sku)

        if (!product.isPresent) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "OneStoreBilling purchaseComplete failed, cause. Couldn't find product in cache."
            )
            reportPurchaseError(error, getProductInfo(sku))
            return
        }

        val billingProduct = product.get()
        val productInfo = billingProduct.productInfo()
        // A SKU with no stored payload uses an empty string.
        val payload = payloadStorage.getPayload(sku).orElse("")
        val purchaseInfo = data.originalJson
        val signature = data.signature

        logPurchaseInfo(productInfo, purchaseInfo, signature, payload)

        val orderId = data.orderId
        val userId = MRGSUsers.getInstance().currentUserId
        val transactionRecord = transactionStorage.find(orderId, userId)
        if (transactionRecord != null) {
            val validationResult = ValidationResultV2(transactionRecord)
            notifySuccessfulPurchase(buildPurchaseResult(billingProduct, data, validationResult))
            return
        }
        sendReceipt(data, billingProduct, payload)
    }

    /**
     * The delegate call and the restore bookkeeping both run on the UI thread, in that order.
     */
    private fun notifySuccessfulPurchase(result: MRGSBankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) delegate.get().onReceiveSuccessfulPurchase(result)
            finishCurrentPurchase()
        }
    }

    private fun reportFailedPurchase(result: MRGSBankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) delegate.get().onReceiveFailedPurchase(result)
            finishCurrentPurchase()
        }
    }

    private fun reportProductsError(response: MRGSBankProductsResponse) {
        MRGSThreadUtil.runOnUiThread { notifyProductsError(response) }
    }

    /**
     * Stores the request first so cancel and error callbacks can name it. It then checks, in
     * order, a cached SKU, a signed-in user, a current activity and a payload of at most 200
     * bytes, and reports the first check that fails. A request that passes has its payload saved
     * under the SKU and opens the store's purchase screen, and the outcome returns through
     * onPurchasesUpdated.
     */
    private fun launchPurchase(purchaseRequest: MRGSBankPurchaseRequest) {
        currentRequest = Optional.of(purchaseRequest)
        val productId = purchaseRequest.productId
        val product = getProductInfo(productId)
        if (product == null) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "Invalid SKU: $productId"
            )
            val billingProduct = BillingProduct(productId)
            reportPurchaseError(error, billingProduct)
            return
        }

        val userIdOptional = MRGSUsers.getInstance().currentUserIdOptional
        if (!userIdOptional.isPresent) {
            val error = MRGSBillingError.unknownUser()
            reportPurchaseError(error, product)
            return
        }

        val activity = MRGService.getInstance().currentActivity
        if (activity == null) {
            val error = MRGSBillingError.OneStoreError(
                1,
                "[MRGS] BuyItem: activity is null"
            )
            reportPurchaseError(error, product)
            return
        }

        val developerPayload = purchaseRequest.developerPayload.orElse(null)
        // Counts encoded bytes, not characters: 100 two-byte characters make 200 bytes and pass,
        // while 101 make 202 and fail.
        if (developerPayload != null && developerPayload.toByteArray().size > 200) {
            val error = MRGSBillingError.MRGSBillingError(
                1,
                "[MRGS] BuyItem: developerPayload length exceeded (MAX 200)"
            )
            reportPurchaseError(error, product)
            return
        }

        // Saved before the flow starts, so handlePurchaseComplete and error reports can recover
        // the payload by SKU.
        payloadStorage.putPayload(product.sku, developerPayload)
        val purchaseFlowParams = PurchaseFlowParams.newBuilder()
            .setProductId(product.sku)
            .setProductType(product.storeProductType())
            .setQuantity(purchaseRequest.quantity)
            .setDeveloperPayload(developerPayload)
            .setGameUserId(userIdOptional.get()).build()

        MRGSLog.d("OneStoreBilling launch purchase flow.")
        purchaseClient.launchPurchaseFlow(activity, purchaseFlowParams)
    }

    /**
     * After server validation, re-queries the store on a background thread for purchases of the
     * product's type, to get the purchase object needed to consume or acknowledge.
     */
    private fun queryPurchaseStatus(product: StoreProduct, result: ValidationResultV2) {
        MRGSThreadUtil.invokeInBackground {
            // Cached products use "subs" for subscriptions while this query takes "subscription";
            // every other type is queried as "inapp".
            val productType = if (product.type == "subs") "subscription" else "inapp"
            purchaseClient.queryPurchasesAsync(productType) { iapResult, purchases ->
                if (iapResult.isFailure) {
                    val responseCode = iapResult.responseCode
                    val error = MRGSBillingError.OneStoreError(
                        responseCode,
                        "OneStoreBilling#consumePurchase failed, cause: storeCode - $responseCode message - ${iapResult.message}"
                    )
                    reportPurchaseError(error, product)
                    return@queryPurchasesAsync
                }

                // Find the store purchase that belongs to the validated product
                val data = purchases!!.firstOrNull { it.productId == product.sku }
                // Only the first purchase with a matching SKU is used; if there is none, error 1
                // is reported.
                if (data == null) {
                    val error = MRGSBillingError.MRGSBillingError(
                        1,
                        "OneStoreBilling#consumePurchase failed, cause: couldn't find purchase for: ${product.sku}"
                    )
                    reportPurchaseError(error, product)
                    return@queryPurchasesAsync
                }

                // "cons" products are consumed; every other type is acknowledged instead.
                if (product.type == "cons") {
                    consumePurchase(product, data, result)
                    return@queryPurchasesAsync
                }

                completePurchase(product, data, result)
            }
        }
    }

    /**
     * Saves a transaction record only once the purchase is acknowledged, either already or after
     * acknowledgeAsync succeeds; that record later lets handlePurchaseComplete skip validation. A
     * missing order id or user is stored as an empty string.
     */
    private fun completePurchase(product: StoreProduct, data: PurchaseData, result: ValidationResultV2) {
        val orderId = data.orderId ?: ""
        val customerId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
        val transactionRecord = TransactionRecord(orderId, customerId, result.originalJson)
        if (data.isAcknowledged) {
            transactionStorage.save(transactionRecord)
            notifySuccessfulPurchase(buildPurchaseResult(product, data, result))
            return
        }

        val acknowledgeParams = AcknowledgeParams.newBuilder().setPurchaseData(data).build()
        purchaseClient.acknowledgeAsync(acknowledgeParams) { iapResult, _ ->
            if (iapResult.isSuccess) {
                transactionStorage.save(transactionRecord)
                notifySuccessfulPurchase(buildPurchaseResult(product, data, result))
                return@acknowledgeAsync
            }

            reportPurchaseError(MRGSBillingError.OneStoreError(iapResult.responseCode, iapResult.message), product)
        }
    }

    /**
     * Copies order id, raw JSON, signature, quantity and purchase time into a transaction and lets
     * BillingUtils merge validation data in when given; the payload comes from the store's
     * purchase data, not from payloadStorage.
     */
    private fun buildPurchaseResult(
        product: MRGSBillingProduct,
        data: PurchaseData,
        validationResult: ValidationResultV2? = null,
    ): BankPurchaseResult {
        val transaction = BankTransaction().apply {
            setTransactionId(data.orderId)
            setRawPurchaseResult(data.originalJson)
            setSignature(data.signature)
            setQuantity(data.quantity)
            setOriginalPurchaseTime(data.purchaseTime)
        }

        if (validationResult != null)
            BillingUtils.mergeTransactionData(transaction, validationResult)

        val developerPayload = data.developerPayload
        return BankPurchaseResult(product, transaction, developerPayload)
    }

    /**
     * Logs and sends the error text, then reports a failed result with the product's SKU (empty
     * for null), a transaction built for it, and the payload stored under that SKU or an empty
     * string. It goes through reportFailedPurchase, so it also advances a running restore.
     */
    private fun reportPurchaseError(error: MRGSError, product: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log("requestFail", "Answer from server ${error.errorText}", product)
        MRGSPayLog.instance().sendToServer(error.errorText)
        val productId = product?.sku ?: ""
        val transaction = buildTransaction(product)
        val payload = payloadStorage.getPayload(product?.sku)
        reportFailedPurchase(BankPurchaseResult(productId, product, transaction, error, payload.orElse("")))
    }

    private fun addProduct(product: StoreProduct) {
        MRGSLog.function()
        MRGSLog.d("add item sku: ${product.sku}; item: $product")
        products[product.sku] = product
        MRGSLog.d("size: ${products.size}")
    }

    /**
     * Runs the action on the UI thread at once when the service is ready; otherwise it queues the
     * action and starts connecting, so the action runs after the next setup result.
     */
    private fun runWhenReady(action: Runnable) {
        if (isServiceReady()) {
            MRGSThreadUtil.runOnUiThread(action)
            return
        }

        pendingActions.add(action)
        connectToService()
    }

    /**
     * Copies the list before moving to a background thread, then handles each purchase in order on
     * that thread.
     */
    private fun proceedPurchases(purchases: List<PurchaseData>) {
        MRGSLog.function()
        val purchaseList = LinkedList(purchases)
        MRGSThreadUtil.invokeInBackground {
            for (purchase in purchaseList) {
                proceedPurchase(purchase)
            }
        }
    }

    /**
     * Purchase state 0 counts as completed; any other state is reported as an error with code 0
     * and the state in its message.
     */
    private fun proceedPurchase(data: PurchaseData) {
        MRGSLog.function()
        if (data.purchaseState == 0) {
            handlePurchaseComplete(data)
            return
        }

        val error = MRGSBillingError.OneStoreError(0, "proceedPurchase state: ${data.purchaseState}")
        val product = getProductInfo(data.productId) ?: BillingProduct(data.productId)
        reportPurchaseError(error, product)
    }

    private fun logPurchaseInfo(productInfo: String, dataInfo: String, dataSignature: String, payload: String) {
        MRGSLog.d("purchaseInfo = $dataInfo")
        MRGSLog.d("dataSignature = $dataSignature")
        MRGSLog.d("productInfo = $productInfo")
        MRGSLog.d("payload = $payload")
    }

    /**
     * Does nothing while the SKU already has a receipt in flight. Otherwise it packs signature,
     * raw JSON and market code as the JSON receipt, adds product, price and user details, marks
     * the SKU pending and hands the request to the transfer buffer; the answer arrives in
     * requestSuccess or requestFail.
     */
    private fun sendReceipt(data: PurchaseData, purchase: StoreProduct, developerPayload: String) {
        if (!pendingSkus.contains(data.productId)) {
            val paramsToSend = MRGSMap()
                .addObject("signature", data.signature)
                .addObject("data", data.originalJson)
                .addObject("marketCode", marketCode)
            val json = MRGSJson.stringWithMap(paramsToSend)
            val build = MRGSRequest.BankCheckReceipt(false)

            // A positive micros price with a known currency is converted to units, so 1990000
            // micros becomes 1.99; otherwise the product's price field is sent instead.
            val priceMicros = purchase.priceMicros.toLong()
            if (priceMicros > 0L && purchase.currency.isNotEmpty()) {
                build.setPrice(priceMicros * 1E-6, purchase.currency)
            } else {
                build.setPrice(purchase.price)
            }

            build.setProductTitle(purchase.title)
                .setProductSku(purchase.sku)
                .setTransactionReceipt(json)
                .setDeveloperPayload(developerPayload)
                .setTransactionId(data.orderId)
                .setQuantity(data.quantity)
                .setBilling("onestore")
                .setAnalyticsPriceMicros(purchase.priceMicros)
                .setAnalyticsPriceCurrency(purchase.currency)

            // For consumables the user read back from the stored payload comes first, falling back
            // to the current user and then to an empty string.
            if (purchase.type == "cons") {
                build.setUserId(payloadStorage.retrieveUserFromPayload(purchase.sku).orElse(
                    MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                ))
            } else {
                build.setUserId(MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
            }

            build.setProductType(purchase.type)
            MRGSLog.d("billing params2Send = ${build.build()}")
            pendingSkus.add(purchase.sku)
            MRGSTransferManager.addToSendingBuffer(build)
            MRGSLog.d("Product info was send")
        }
    }

    /**
     * Queries purchases of all types. A failed query ends the restore without notifying
     * completion, and an empty list notifies completion at once. Otherwise every purchase is
     * queued and processed, and each result counts down pendingPurchases through
     * finishCurrentPurchase.
     */
    private fun queryPurchases() {
        pendingPurchases.clear()
        queryPurchasesAsync(purchaseClient, "all") { result, purchases ->
            if (result.isFailure) {
                restoringTransactions = false
                MRGSLog.d("OneStoreBilling restoreTransaction error, cause: ${result.message}")
                return@queryPurchasesAsync
            }

            if (purchases.isEmpty()) {
                MRGSLog.d("restoreTransaction list is empty")
                restoringTransactions = false
                notifyRestoreCompleted()
                return@queryPurchasesAsync
            }

            pendingPurchases.addAll(purchases)
            for (purchase in pendingPurchases) {
                proceedPurchase(purchase)
            }
        }
    }

    private fun notifyCancelledPurchase(result: MRGSBankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) delegate.get().onReceiveCancelledPurchase(result)
        }
    }

    /**
     * With purchase data, each purchase gets its own error, with its product taken from the cache
     * or built from its SKU. Without data, a single error names the current request's product, or
     * an empty SKU when there is no request.
     */
    private fun proceedPurchasesError(purchases: Optional<List<PurchaseData>>?, responseCode: Int, message: String?) {
        MRGSLog.function()
        MRGSLog.error("proceedPurchasesError: $message")

        if (purchases != null && purchases.isPresent) {
            for (purchase in purchases.get()) {
                val error = MRGSBillingError.OneStoreError(responseCode, message)
                val product = findProduct(purchase.productId)
                val item = if (product.isPresent) product.get() else BillingProduct(purchase.productId)
                reportPurchaseError(error, item)
            }

            return
        }

        val productId = if (currentRequest.isPresent) currentRequest.get().productId else ""
        val product = findProduct(productId)
        val item = if (product.isPresent) product.get() else BillingProduct(productId)
        val error = MRGSBillingError.OneStoreError(responseCode, message)
        reportPurchaseError(error, item)
    }

    private fun notifyProductsError(response: MRGSBankProductsResponse) {
        if (delegate.isPresent) delegate.get().onReceiveProductsError(response)
    }

    /**
     * After the delegate receives the products, autoRestore starts a restore on the UI thread; the
     * cache is filled by then, so restoreTransaction can proceed.
     */
    private fun dispatchProductsResponse(response: MRGSBankProductsResponse) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) delegate.get().onReceiveProductsResponse(response)
            if (autoRestore) restoreTransaction()
        }
    }

    private fun notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) delegate.get().onTransactionsRestoreCompleted()
        }
    }

    /**
     * Turns one products request into a single detail query for all of its SKUs and pairs each
     * returned detail with the payload the request gave for that SKU; if a SKU appears twice in
     * the request, associate keeps the last payload.
     */
    private class ProductDetailsCollector(
        val billingClient: PurchaseClient,
        request: MRGSBankProductsRequest
    ) : Collector {

        private val products = ArrayList<StoreProduct>(request.items.size)
        private val payloadBySku = request.items.associate { it.first to it.second }

        override fun collect(callback: Collector.ResultCallback) {
            val params = ProductDetailsParams.newBuilder()
                .setProductIdList(payloadBySku.keys.toList())
                .setProductType("all")
                .build()

            billingClient.queryProductDetailsAsync(params) { result, details ->
                if (result.isSuccess) {
                    for (detail in details!!) {
                        val payload = payloadBySku[detail.productId]!!
                        products += StoreProduct(detail, payload)
                    }

                    callback.onSuccess(products)
                    return@queryProductDetailsAsync
                }

                MRGSLog.d("Can't get product details from store: ${result.responseCode} - ${result.message}")
                // Code 10 gets the not-logged-in message; every other failure is reported with
                // code 1 and the store's message.
                callback.onFailed(
                    if (result.responseCode == 10)
                        MRGSBillingError.OneStoreError(result.responseCode, NOT_LOGGED_IN_MESSAGE)
                    else
                        MRGSBillingError.OneStoreError(1, result.message)
                )
            }
        }
    }

    companion object {

        private const val TAG = "OneStoreBilling"
        /**
         * Wait in milliseconds before the update-or-install flow is launched after setup code 11.
         */
        private const val DELAY_MILLIS = 2500L
        private const val NOT_LOGGED_IN_MESSAGE = "User is not logged in to the ONEstore. Please login to store!"

        /**
         * Each call builds a new instance with its own client, caches and flags, not a shared
         * singleton.
         */
        @JvmStatic
        fun getInstance(): OneStoreBilling = OneStoreBilling()
    }
}
