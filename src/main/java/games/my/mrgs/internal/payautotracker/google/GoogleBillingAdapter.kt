/*
 * Tracks the user's Google Play purchases and resolves product details for them by wrapping a Play
 * Billing client. start() opens the billing connection and subscribes to activity-resume events. A
 * successful setup, each resume and each purchase update all lead to checkPurchases. That call
 * queries in-app and subscription purchases in parallel and hands the combined receipts to the
 * registered listener. queryProducts groups the receipts' product ids by type, fetches details in
 * two concurrent requests and pairs each receipt with the products found. A mutex makes purchase
 * checks run one at a time, and an atomic flag keeps repeated start or stop calls from acting
 * twice.
 */
package games.my.mrgs.internal.payautotracker.google

import android.app.Application
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.bus.data.PaymentSource
import games.my.mrgs.internal.payautotracker.BillingClientAdapter
import games.my.mrgs.internal.payautotracker.ProductType
import games.my.mrgs.internal.payautotracker.Receipt

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private typealias GooglePurchase = Purchase

/**
 * The adapter is its own connection-state listener and is passed to startConnection in start().
 */
internal class GoogleBillingAdapter(
    context: Context,
    private val scope: CoroutineScope
) : BillingClientAdapter, BillingClientStateListener {

    override val paymentSource = PaymentSource.GOOGLE

    /**
     * It is registered with the Application in init, so it sees activity callbacks for the whole
     * process; its onResumeEvent flow is collected only while the adapter is started.
     */
    private val androidLifecycleEvents = AndroidLifecycleEvents()
    /**
     * Holds the coroutine collecting resume events, so stop() can cancel it.
     */
    private var resumeJob: Job? = null
    private var listener: BillingClientAdapter.BillingUpdatesListener? = null

    /**
     * True means stopped; it starts true so the first start() wins its compareAndSet.
     */
    private val isStopped = AtomicBoolean(true)
    /**
     * Checks can be triggered close together by setup, resumes and updates; this lock queues them
     * so the listener gets one result set at a time.
     */
    private val checkPurchasesMutex = Mutex()

    /**
     * Every purchase update is routed to a full recheck rather than used directly. Pending
     * one-time purchases are enabled, and automatic service reconnection is on, while
     * onBillingServiceDisconnected here only logs.
     */
    internal val billingClient: BillingClient =
        BillingClient.newBuilder(context)
            .setListener { billingResult, purchases ->
                onPurchasesUpdated(billingResult, purchases)
            }
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts().build()
            )
            .enableAutoServiceReconnection()
            .build()

    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(androidLifecycleEvents)
    }

    override fun setListener(listener: BillingClientAdapter.BillingUpdatesListener) {
        this.listener = listener
    }

    override fun start() {
        // A second start() while running does nothing; a start() after stop() reconnects and
        // subscribes again.
        if (isStopped.compareAndSet(true, false)) {
            MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#start")
            billingClient.startConnection(this)
            // Collection runs in the caller's scope on the Default dispatcher; each resume event
            // triggers a purchase check.
            resumeJob = scope.launch(Dispatchers.Default) {
                androidLifecycleEvents.onResumeEvent.collect {
                    onActivityResumed()
                }
            }
        }
    }

    override fun stop() {
        // Only a running adapter is stopped; the resume collector is cancelled before the
        // connection ends, so no new resume-triggered checks start.
        if (isStopped.compareAndSet(false, true)) {
            MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#stop")
            resumeJob?.cancel()
            resumeJob = null
            billingClient.endConnection()
        }
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#onBillingSetupFinished: " + result)
        // Only an OK setup runs the initial check; other response codes are just logged.
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            checkPurchases()
        }
    }

    override fun onBillingServiceDisconnected() {
        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#onBillingServiceDisconnected")
    }

    internal fun onActivityResumed() {
        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#onActivityResumed")
        checkPurchases()
    }

    /**
     * Each call launches its own coroutine, and the mutex runs them in order, so three triggers
     * give three sequential queries. If no listener is set when the lock is taken, nothing is
     * queried.
     */
    private fun checkPurchases() {
        scope.launch(Dispatchers.Default) {
            checkPurchasesMutex.withLock {
                listener?.let { listener ->
                    val purchases = queryPurchasesAsync()
                    listener.onReceiptsUpdated(purchases)
                }
            }
        }
    }

    /**
     * Both queries run concurrently as children of this IO context, and the result lists in-app
     * receipts first, then subscriptions. A failed response yields an empty list for that type,
     * which looks the same as having no purchases.
     */
    private suspend fun queryPurchasesAsync(): List<Receipt> = withContext(Dispatchers.IO) {
        val inAppPurchases = async {
            MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#queryPurchases [INAPP]")

            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()

            // Turns the callback into a suspension; the isActive check skips resuming a
            // continuation that was already cancelled.
            suspendCancellableCoroutine<List<Receipt>> { continuation ->
                billingClient.queryPurchasesAsync(params, object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(
                        billingResult: BillingResult,
                        purchases: MutableList<GooglePurchase>
                    ) {
                        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#queryPurchases [INAPP]: $billingResult, purchases: ${purchases.size}}")

                        val receipts = mutableListOf<Receipt>()

                        // A non-OK code or an empty list leaves receipts empty; each purchase
                        // otherwise becomes one receipt tagged INAPP.
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases.isNotEmpty()) {
                            for (purchase in purchases) {
                                receipts.add(GoogleReceipt(purchase, ProductType.INAPP))
                            }
                        }

                        if (continuation.isActive) {
                            continuation.resume(receipts)
                        }
                    }
                })
            }
        }
        // Mirrors the in-app query but asks for SUBS and tags its receipts SUBS.
        val subsPurchases = async {
            MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#queryPurchases [SUBS]")

            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()

            suspendCancellableCoroutine<List<Receipt>> { continuation ->
                billingClient.queryPurchasesAsync(params, object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(
                        billingResult: BillingResult,
                        purchases: MutableList<GooglePurchase>
                    ) {
                        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#queryPurchases [SUBS]: $billingResult, purchases: ${purchases.size}}")

                        val receipts = mutableListOf<Receipt>()

                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases.isNotEmpty()) {
                            for (purchase in purchases) {
                                receipts.add(GoogleReceipt(purchase, ProductType.SUBS))
                            }
                        }

                        if (continuation.isActive) {
                            continuation.resume(receipts)
                        }
                    }
                })
            }
        }

        // For example, two in-app purchases and one subscription give three receipts, with the two
        // in-app receipts first.
        inAppPurchases.await() + subsPurchases.await()
    }

    /**
     * The result and purchase list are only logged; any update, including a failed or cancelled
     * one, triggers a fresh full query.
     */
    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<GooglePurchase>?) {
        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling], onPurchasesUpdated: $billingResult, purchases: ${purchases?.size}")
        checkPurchases()
    }

    /**
     * Ids are deduplicated per type, so each type needs at most one request. For example,
     * A(INAPP,[x]), B(INAPP,[x,y]) and C(SUBS,[s]) give requests [x,y] and [s], then A→[x],
     * B→[x,y], C→[s]. Ids without returned details are dropped, so a receipt can pair with an
     * empty list; receipt order is kept.
     */
    override suspend fun queryProducts(receipts: List<Receipt>): List<Pair<Receipt, List<GoogleProduct>>> {
        return withContext(Dispatchers.IO) {
            if (receipts.isEmpty()) {
                return@withContext emptyList()
            }

            coroutineScope {
                val inappsDeferred = async {
                    val productIds = receipts
                        .filter { it.productType == ProductType.INAPP }
                        .flatMap { it.productIds }
                        .distinct()

                    val productList = productIds.map { productId ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(ProductType.INAPP.toGoogleProductType())
                            .build()
                    }

                    queryProductDetails(productList)
                }
                val subsDeferred = async {
                    val productIds = receipts
                        .filter { it.productType == ProductType.SUBS }
                        .flatMap { it.productIds }
                        .distinct()

                    val productList = productIds.map { productId ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(ProductType.SUBS.toGoogleProductType())
                            .build()
                    }

                    queryProductDetails(productList)
                }

                val allDetails = inappsDeferred.await() + subsDeferred.await()
                // associateBy keeps the last entry for a repeated id, so if one id came back under
                // both types, the subscription details (listed later) win.
                val detailsById = allDetails.associateBy { it.productId }

                receipts.map { receipt ->
                    val products = receipt.productIds.mapNotNull { productId ->
                        detailsById[productId]?.let { GoogleProduct(it) }
                    }
                    receipt to products
                }
            }
        }
    }

    /**
     * An empty list returns at once without any request. Otherwise the details list is returned
     * whatever the response code, and it is only logged.
     */
    internal suspend fun queryProductDetails(productList: List<QueryProductDetailsParams.Product>): List<ProductDetails> {
        return withContext(Dispatchers.IO) {
            if (productList.isEmpty()) {
                return@withContext emptyList()
            }

            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

            suspendCancellableCoroutine { continuation ->
                billingClient.queryProductDetailsAsync(
                    params,
                    object : ProductDetailsResponseListener {
                        override fun onProductDetailsResponse(
                            billingResult: BillingResult,
                            productDetailsResult: QueryProductDetailsResult
                        ) {
                            MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#queryProducts: $billingResult, details: $productDetailsResult")
                            // Guards against resuming a continuation that was cancelled while the
                            // request was in flight.
                            if (continuation.isActive) {
                                continuation.resume(productDetailsResult.productDetailsList)
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * The when covers both ProductType values, mapping each to the billing library's matching type
     * string.
     */
    private fun ProductType.toGoogleProductType(): String {
        return when (this) {
            ProductType.INAPP -> BillingClient.ProductType.INAPP
            ProductType.SUBS -> BillingClient.ProductType.SUBS
        }
    }
}
