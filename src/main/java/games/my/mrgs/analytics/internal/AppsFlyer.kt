/*
 * Connects MRGS SDK events to AppsFlyer once initialize is called. Coroutines collect user
 * changes, consent changes, push-token changes and validated purchases. User and device
 * identifiers are pushed to AppsFlyer as additional data, and each eligible purchase is either
 * sent as an analytics event or passed to AppsFlyer's validate-and-log call. The collectors share
 * a SupervisorJob scope, and consent updates reach whatever listener is set in
 * onConsentCollectionChangedListener at the time of each emission.
 */
package games.my.mrgs.analytics.internal

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.WorkerThread
import com.appsflyer.AFPurchaseDetails
import com.appsflyer.AFPurchaseType
import com.appsflyer.AppsFlyerInAppPurchaseValidationCallback
import com.appsflyer.AppsFlyerLib
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.analytics.MRGSAnalytics
import games.my.mrgs.analytics.MRGSAppsFlyerParams
import games.my.mrgs.internal.MRGSUsersImpl
import games.my.mrgs.internal.bus.CoreDelegates
import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.internal.bus.data.PaymentSource
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import games.my.mrgs.internal.config.MRGSRemoteConfig
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.optional.Consumer
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlin.coroutines.CoroutineContext

@Keep
internal class AppsFlyerKt : CoroutineScope {

    /**
     * A SupervisorJob is used so that an exception in one collector does not cancel the other
     * collectors in this scope.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSAppsFlyer")

    fun initialize(context: Context, appsFlyerParams: MRGSAppsFlyerParams) {
        // Additional data is pushed once at start-up, so AppsFlyer has identifiers before any user
        // change arrives. It is pushed again after each distinct user change.
        updateAdditionalParams()

        // distinctUntilChanged drops consecutive equal emissions, so the same user emitted twice
        // in a row does not send a second login event or refresh.
        launch(Dispatchers.Default) {
            (MRGSUsers.getInstance() as MRGSUsersImpl)
                .onUserChangedEvent
                .distinctUntilChanged()
                .collect {
                    onUserChanged()
                    updateAdditionalParams()
                }
        }

        launch(Dispatchers.Default) {
            // The listener is read at each emission. A status that arrives while the listener is
            // null is dropped by this collector.
            CoreDelegates.onConsentChanged.collect { status ->
                onConsentCollectionChangedListener?.accept(status)
            }
        }

        // The flag is checked only here, once per initialize, so turning it on later does not
        // start token forwarding.
        if (appsFlyerParams.isUninstallMeasurementEnabled) {
            launch(Dispatchers.Default) {
                CoreDelegates.onFirebasePushTokenChanged.collect { token ->
                    MRGSLog.d("MRGSAppsFlyer#updateServerUninstallToken: $token")
                    AppsFlyerLib.getInstance().updateServerUninstallToken(context, token)
                }
            }
        }

        if (appsFlyerParams.isForwardPaymentsEnabled) {
            // The diagnostic flag is recorded before the collector starts, whether or not any
            // purchase ever arrives.
            MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic::class.java)
                .forwardPaymentsEnabled()
            launch(Dispatchers.Default) {
                CoreDelegates.onPurchaseValidated
                    .filter { it.shouldSendToAppsflyer }
                    .collect(::onNewValidatedPurchaseReceived)
            }
        }
    }

    var onConsentCollectionChangedListener: Consumer<ConsentStatus>? = null

    @WorkerThread
    private fun onUserChanged() {
        // When there is no current user, no login event is sent.
        MRGSUsers.getInstance().currentUserId?.let { userId ->
            @Suppress("DEPRECATION")
            MRGSAnalytics.getInstance()
                .sendEvent("mrgs_user_login", mapOf("mrgs_user_id" to userId))
        }
    }

    @WorkerThread
    private fun updateAdditionalParams() {
        // The parameter map is built inside the async device-id callback, and a key is added only
        // when its value is non-null. For example, with a null device id, a user "u1" and only
        // GAID available, the map holds mrgs_user_id and advertising_id.
        DeviceUtils.getDeviceIdAsync { deviceId ->
            val params = LinkedHashMap<String, String?>()
            if (deviceId != null) {
                params["mrgs_device_id"] = deviceId
            }
            MRGSUsers.getInstance().currentUserId?.let {
                params["mrgs_user_id"] = it
            }
            if (DeviceUtils.isGaidAvailable()) {
                DeviceUtils.getGaidInfo()?.id?.let {
                    params["advertising_id"] = it
                }
            }
            if (DeviceUtils.isAsidAvailable()) {
                DeviceUtils.getAsidInfo()?.id?.let {
                    params["appset_id"] = it
                }
            }
            if (DeviceUtils.isOaidAvailable()) {
                DeviceUtils.getOaidInfo()?.id?.let {
                    params["oaid"] = it
                }
            }
            if (DeviceUtils.isOdidAvailable()) {
                DeviceUtils.getOdidInfo()?.id?.let {
                    params["odid"] = it
                }
            }
            if (DeviceUtils.isAfidAvailable()) {
                DeviceUtils.getAfidInfo()?.id?.let {
                    params["amazon_advertising_id"] = it
                }
            }
            AppsFlyerLib.getInstance().setAdditionalData(params)
        }
    }

    @WorkerThread
    private fun onNewValidatedPurchaseReceived(purchase: ValidatedPurchase) {
        MRGSLog.d("MRGSAppsFlyer#onNewValidatedPurchaseReceived: $purchase")
        // AppsFlyer validation is used only when a remote config has loaded, its flag is true, and
        // the payment came from Google. A null config or any other source falls through to plain
        // events.
        if (MRGSRemoteConfig.getInstance().latestConfig?.isAfValidateAndLogInAppPurchaseEnabled == true
            && purchase.paymentSource == PaymentSource.GOOGLE) {
            validateAndLogInAppPurchase(purchase)
        } else {
            sendPurchaseEvent(purchase)
        }
    }

    @WorkerThread
    private fun sendPurchaseEvent(purchase: ValidatedPurchase) {
        val orderId = purchase.orderId
        for (product in purchase.products) {
            // Products that are not on their first client validation are skipped, so a purchase
            // that is validated again is not counted twice.
            if (!product.isFirstClientValidation()) {
                continue
            }

            val appsflyer = AppsFlyerLib.getInstance()
            // The currency code is set again for each product, because products in one purchase
            // may differ in currency.
            appsflyer.setCurrencyCode(product.currency)
            val eventValues = LinkedHashMap<String, Any>()
            eventValues["af_order_id"] = orderId
            // Revenue is zeroed for test and trial purchases. For example, a 4.99 trial product is
            // reported with af_revenue 0.0, while af_currency still carries its currency.
            eventValues["af_revenue"] = if (!product.isTestPurchase && !product.isTrialPeriod) product.price else 0.0
            eventValues["af_currency"] = product.currency
            // A subscription sends af_start_trial or af_subscribe depending on the trial flag. Any
            // other product sends af_purchase with its id and quantity.
            if (product.isSubscription) {
                eventValues["af_subscription_id"] = product.productId
                if (product.isTrialPeriod) {
                    eventValues["trial_method"] = purchase.paymentSource.source
                    eventValues["trial_method_identifier"] = orderId
                    @Suppress("DEPRECATION")
                    MRGSAnalytics.getInstance().sendEvent("af_start_trial", eventValues)
                } else {
                    eventValues["subscription_method"] = purchase.paymentSource.source
                    eventValues["new_subscription"] = product.isNewSubscription
                    @Suppress("DEPRECATION")
                    MRGSAnalytics.getInstance().sendEvent("af_subscribe", eventValues)
                }
            } else {
                eventValues["af_content_id"] = product.productId
                eventValues["af_quantity"] = product.quantity
                @Suppress("DEPRECATION")
                MRGSAnalytics.getInstance().sendEvent("af_purchase", eventValues)
            }
        }
    }

    @WorkerThread
    private fun validateAndLogInAppPurchase(purchase: ValidatedPurchase) {
        // Only the first product is passed to AppsFlyer on this path. Any further products in the
        // purchase are not sent by it.
        val product = purchase.products.firstOrNull()
        if (product == null) {
            MRGSLog.d("MRGSAppsFlyer#validateAndLogInAppPurchase: products are empty, skip.")
            return
        }
        if (!product.isFirstClientValidation()) {
            MRGSLog.d("MRGSAppsFlyer#validateAndLogInAppPurchase: already validated, skip.")
            return
        }

        val purchaseType = if (product.isSubscription)
            AFPurchaseType.SUBSCRIPTION
        else
            AFPurchaseType.ONE_TIME_PURCHASE

        // Delegates to the public overload with no extra values and no callback, so the result is
        // only logged.
        validateAndLogInAppPurchase(AFPurchaseDetails(
            purchaseType,
            purchase.purchaseToken,
            product.productId
        ))
    }

    /**
     * Validate purchase.
     */
    fun validateAndLogInAppPurchase(
        details: AFPurchaseDetails,
        extraEventValues: Map<String, Any>? = null,
        callback: AppsFlyerInAppPurchaseValidationCallback? = null
    ) {
        MRGSLog.d("MRGSAppsFlyer#validateAndLogInAppPurchase: details - $details, extras - $extraEventValues, callback: $callback")
        // The event values are built inside the async UDID callback, so the AppsFlyer call happens
        // only after the UDID lookup returns.
        MRGSDevice.getInstance().getOpenUDID { udid ->
            val eventValues = (extraEventValues?.toMutableMap() ?: mutableMapOf()).also { values ->
                values["sender"] = "client"
                udid?.let { values["mrgs_device_id"] = it }
                // An empty user id is treated like a missing one and is left out.
                MRGSUsers.getInstance().currentUserId
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { values["mrgs_user_id"] = it }
            }
            val af = AppsFlyerLib.getInstance()
            af.validateAndLogInAppPurchase(details, eventValues, object : AppsFlyerInAppPurchaseValidationCallback {
                override fun onInAppPurchaseValidationFinished(validationResult: Map<*, *>) {
                    MRGSLog.d("MRGSAppsFlyer#onInAppPurchaseValidationFinished: $validationResult")
                    // With a null callback the result is only logged. Otherwise it is forwarded on
                    // the UI thread, so callers can touch UI state directly.
                    callback?.let {
                        ThreadUtils.runOnUiThread {
                            it.onInAppPurchaseValidationFinished(validationResult)
                        }
                    }
                }

                override fun onInAppPurchaseValidationError(validationError: Map<*, *>) {
                    MRGSLog.d("MRGSAppsFlyer#onInAppPurchaseValidationError: $validationError")
                    // Errors follow the same path as successes: logged, then posted to the UI
                    // thread only when a callback was supplied.
                    callback?.let {
                        ThreadUtils.runOnUiThread {
                            it.onInAppPurchaseValidationError(validationError)
                        }
                    }
                }
            })
        }
    }
}
