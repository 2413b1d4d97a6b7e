/*
 * Runs CRM subscription flows for the Telegram and MY_GAMES_EMAIL networks and checks which
 * networks a user is subscribed to. Each public call launches a coroutine on a background scope,
 * resolves a user id, and either asks the CRM server for a deep link or, for email, builds an
 * account page URL locally. Results and errors go back to callers on the main thread. Once a URL
 * is issued and the user is not yet subscribed, a SubscriptionWatcher is given a watch and run,
 * and it reports newly subscribed networks to the listener on the UI thread. The email flow reads
 * the settings, providers and callbacks stored by attachEmailSupport, so that call must come first
 * for the local URL and token callbacks to take effect.
 */
package games.my.mrgs.authentication.crm.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAuthenticationError
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.authentication.crm.internal.api.CrmServerApi
import games.my.mrgs.authentication.crm.internal.api.CrmServerApiImpl
import games.my.mrgs.authentication.crm.internal.api.NetworkSubscription
import games.my.mrgs.authentication.crm.internal.api.SocialDeepLinkRequest
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.internal.utils.isWebViewAvailable
import games.my.mrgs.authentication.mygames.internal.OnSubscribeCallback
import games.my.mrgs.authentication.mygames.internal.ui.subscription.MyGamesSubscriptionActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.getDeviceId
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * projectId is passed only to the lazily created CRM server API client.
 */
class CRM(private val projectId: String) : MRGSCRM() {

    /**
     * Volatile because the watcher callback reads it from a background coroutine while callers may
     * replace it from another thread.
     */
    @Volatile
    private var listener: OnSubscribedListener? = null

    /**
     * Supplies the token that is attached to email subscription requests, but only while AuthUtils
     * reports it as not expired.
     */
    @Volatile
    private var accessTokenProvider: (() -> MRGSAccessToken?)? = null

    /**
     * A non-empty userId from this provider is sent as the sezam user id, or ref id, in server
     * requests and watcher checks.
     */
    @Volatile
    private var currentUserProvider: (() -> MRGSUser?)? = null

    /**
     * While this is null, or its clientId is empty, the email flow cannot build a local URL and
     * falls back to a server deep link.
     */
    @Volatile
    private var emailSettings: MRGSMyGamesAuthParams? = null

    /**
     * Receives the email session token; it is called only for MY_GAMES_EMAIL.
     */
    @Volatile
    private var onEmailSessionToken: ((String) -> Unit)? = null

    /**
     * Started only for MY_GAMES_EMAIL, and in the activity flow only after Continue was pressed.
     */
    @Volatile
    private var onStartEmailSessionCheck: (() -> Unit)? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Dispatchers.Default
     * keeps network work off the main thread.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSCRM"))

    /**
     * Built on first use, so MRGService must already be initialized, and its instance must be an
     * MRGServiceImpl for the cast to succeed.
     */
    private val crmApi: CrmServerApi by lazy {
        CrmServerApiImpl(projectId, (MRGService.getInstance() as MRGServiceImpl).host)
    }

    /**
     * The providers are lambdas, so language and user id are read fresh on each check rather than
     * fixed when the watcher is created.
     */
    private val watcher: SubscriptionWatcher by lazy {
        SubscriptionWatcher(
            crmApi = crmApi,
            langProvider = { MRGSDevice.getInstance().language },
            sezamUserIdProvider = { currentUserProvider?.invoke()?.userId?.takeIf { it.isNotEmpty() } },
            onNetworksSubscribed = { subscriptions ->
                val receiver = listener
                if (receiver != null) {
                    // Listener callbacks are always posted to the UI thread, whatever thread the
                    // watcher reports from.
                    ThreadUtils.runOnUiThread {
                        receiver.onSubscribed(subscriptions)
                    }
                }
            }
        )
    }

    /**
     * Passing null stops delivery; notifications already posted still reach the old listener.
     */
    override fun setOnSubscribedListener(listener: OnSubscribedListener?) {
        MRGSLog.function()
        this.listener = listener
    }

    /**
     * Returns the URL without opening any UI, so the email token, the session check and the watch
     * all start at once rather than waiting for a Continue press.
     */
    override fun requestSubscriptionUrl(
        params: SubscriptionUrlParams,
        callback: BiConsumer<String?, MRGSError?>
    ) {
        coroutineScope.launch {
            try {
                val result = fetchSubscriptionUrl(
                    network = params.network,
                    userId = params.userId,
                    email = params.email
                )
                // The token is handed over before the session check starts, and the watch is
                // skipped when the server says the user is already subscribed.
                startEmailSessionToken(params.network, result)
                startEmailSessionCheck(params.network)
                startCrmWatch(params.network, result)
                withContext(Dispatchers.Main) {
                    callback.accept(result.url, null)
                }
            } catch (e: Exception) {
                // Any failure, including a missing user id or a server error, reaches the callback
                // as a null URL plus an error.
                MRGSLog.error("MRGSCRM#requestSubscriptionUrl failed, cause: ", e)
                withContext(Dispatchers.Main) {
                    callback.accept(null, e.toError())
                }
            }
        }
    }

    override fun subscribe(activity: Activity, params: SubscribeParams) {
        // Same flow with no consumer, so the result and any error are only logged.
        subscribe(activity, params, null)
    }

    /**
     * Fetches the URL in the background, then opens it on the main thread; the watch and token
     * steps depend on the network and happen inside openSubscription.
     */
    override fun subscribe(
        activity: Activity,
        params: SubscribeParams,
        consumer: Consumer<MRGSError?>?
    ) {
        coroutineScope.launch {
            try {
                val result = fetchSubscriptionUrl(
                    network = params.network,
                    userId = params.userId,
                    email = params.email
                )
                // Starting activities needs the main thread, hence the context switch before
                // openSubscription.
                withContext(Dispatchers.Main) {
                    openSubscription(activity, params.network, result, consumer)
                }
            } catch (e: Exception) {
                MRGSLog.error("MRGSCRM#subscribe failed, cause: ", e)
                withContext(Dispatchers.Main) {
                    consumer?.accept(e.toError())
                }
            }
        }
    }

    override fun isSubscribed(callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError?>) {
        this.isSubscribed(null, callback)
    }

    /**
     * Uses the given userId, or the current MRGS user when it is null or empty, and fails with
     * "userId is required." when neither exists.
     */
    override fun isSubscribed(
        userId: String?,
        callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError?>
    ) {
        coroutineScope.launch {
            try {
                val currentUserId = resolveUserId(userId)
                    ?: throw IllegalStateException("userId is required.")
                val runtimeUserId = currentUserProvider?.invoke()?.userId?.takeIf { it.isNotEmpty() }
                val networks = crmApi.getSubscriptions(
                    userId = currentUserId,
                    lang = MRGSDevice.getInstance().language,
                    sezamUserId = runtimeUserId
                )
                withContext(Dispatchers.Main) {
                    // Only networks with a subscription date count as subscribed.
                    val subscriptions = networks.filter { it.subscribedAt > 0 }
                        .map<NetworkSubscription, MRGSCRMSubscription> {
                            // For example, entries with subscribedAt values 0 and 1700 yield one
                            // Subscription, for the second network.
                            Subscription(it.network, it.subscribedAt)
                        }
                    callback.accept(subscriptions, null)
                }
            } catch (e: Exception) {
                MRGSLog.error("MRGSCRM#isSubscribed failed, cause: ", e)
                withContext(Dispatchers.Main) {
                    // On failure the callback still gets a non-null list, which is empty, together
                    // with the error.
                    callback.accept(emptyList(), e.toError())
                }
            }
        }
    }

    /**
     * Overwrites all five email hooks together, so calling it again replaces every earlier
     * provider and callback.
     */
    fun attachEmailSupport(
        settings: MRGSMyGamesAuthParams,
        accessTokenProvider: () -> MRGSAccessToken?,
        currentUserProvider: () -> MRGSUser?,
        onSessionToken: (String) -> Unit,
        onStartSessionCheck: () -> Unit
    ) {
        this.emailSettings = settings
        this.accessTokenProvider = accessTokenProvider
        this.currentUserProvider = currentUserProvider
        this.onEmailSessionToken = onSessionToken
        this.onStartEmailSessionCheck = onStartSessionCheck
    }

    /**
     * Lets the watcher reload its stored watches and resume checking, for example after a restart.
     */
    fun restoreAndRunChecking() {
        coroutineScope.launch {
            watcher.restoreAndRun()
        }
    }

    /**
     * Throws IllegalStateException when no user id can be resolved; callers turn this into an
     * error through toError.
     */
    private suspend fun fetchSubscriptionUrl(
        network: MRGSCRMNetwork,
        userId: String?,
        email: String?
    ): SubscriptionUrlResult {
        val resolvedUserId = resolveUserId(userId)
            ?: throw IllegalStateException("userId is required.")
        val refId = currentUserProvider?.invoke()?.userId?.takeIf { it.isNotEmpty() }
        return when (network) {
            MRGSCRMNetwork.TELEGRAM -> {
                fetchSocialDeepLink(
                    SocialDeepLinkRequest(
                        network = network,
                        userId = resolvedUserId,
                        lang = MRGSDevice.getInstance().language,
                        sezamUserId = refId
                    )
                )
            }

            // The email branch prefers a locally built URL and otherwise asks the server for a
            // deep link that carries the same session token.
            MRGSCRMNetwork.MY_GAMES_EMAIL -> {
                val sessionToken = newSessionToken(resolvedUserId)
                val localUrl = buildLocalEmailSubscriptionUrl(
                    userId = resolvedUserId,
                    email = email,
                    sessionToken = sessionToken
                )
                localUrl?.let {
                    // Local results have expiresAt 0 and subscribed false, so startCrmWatch always
                    // adds a watch for them.
                    SubscriptionUrlResult(
                        url = it,
                        userId = resolvedUserId,
                        sessionToken = sessionToken,
                        expiresAt = 0L,
                        subscribed = false
                    )
                } ?: fetchSocialDeepLink(
                    emailSocialDeepLinkRequest(
                        userId = resolvedUserId,
                        email = email,
                        sessionToken = sessionToken,
                        refId = refId
                    )
                )
            }
        }
    }

    /**
     * The result keeps the request's user id and session token, so later watch and token steps use
     * the values that were sent.
     */
    private suspend fun fetchSocialDeepLink(request: SocialDeepLinkRequest): SubscriptionUrlResult {
        val link = crmApi.createSocialDeepLink(request)
        return SubscriptionUrlResult(
            url = link.url,
            userId = request.userId,
            sessionToken = request.sessionToken,
            subscribed = link.subscribed,
            expiresAt = link.expiresAt
        )
    }

    private fun buildLocalEmailSubscriptionUrl(
        userId: String,
        email: String?,
        sessionToken: String
    ): String? {
        val settings = emailSettings ?: return null
        if (settings.clientId.isNullOrEmpty()) {
            return null
        }
        // path() replaces any path on the parsed base, and appendQueryParameter encodes each
        // value.
        val uriBuilder = Uri.parse("https://${resolveAuthHost(settings)}")
            .buildUpon()
            .path("/subscription/")
            .appendQueryParameter("client_id", settings.clientId)
            .appendQueryParameter("ingame_id", userId)
            .appendQueryParameter("lang", emailLocale())
            .appendQueryParameter("country", MRGSDevice.getInstance().country)
            .appendQueryParameter("language", MRGSDevice.getInstance().language)
            .appendQueryParameter("platform", "Android")
            .appendQueryParameter("session_token", sessionToken)
        // Email and access token are optional query parameters and are left out entirely when
        // absent or empty.
        if (!email.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("email", email)
        }
        accessTokenProvider?.invoke()?.takeIf { !AuthUtils.isExpired(it) }?.accessToken?.takeIf { it.isNotEmpty() }?.let {
            uriBuilder.appendQueryParameter("access_token", it)
        }
        return uriBuilder.build().toString()
    }

    private fun resolveAuthHost(params: MRGSMyGamesAuthParams): String {
        val host = params.host
        // A host given as a full URL is used as is.
        if (!host.isNullOrEmpty() && (host.startsWith("http://") || host.startsWith("https://"))) {
            // The !! throws when the URL has no host; callers catch this as a failed request.
            return Uri.parse(host).host!!
        }
        val baseHost = if (host.isNullOrEmpty()) "account.my.games" else "account.$host"
        return if (params.isDevEnvironment) baseHost.replace("account.", "account.dev-") else baseHost
    }

    /**
     * Builds a language_COUNTRY-style tag from the language alone: "de" gives "de_DE", and an
     * empty language falls back to "en", which gives "en_US".
     */
    private fun emailLocale(): String {
        val language = MRGSDevice.getInstance().language.takeIf { it.isNotEmpty() } ?: "en"
        return if (language == "en") {
            "en_US"
        } else {
            "${language}_${language.uppercase(Locale.getDefault())}"
        }
    }

    /**
     * Server-side counterpart of the local email URL, carrying the same device fields and session
     * token; customHost is sent only when settings give a non-empty host.
     */
    private fun emailSocialDeepLinkRequest(
        userId: String,
        email: String?,
        sessionToken: String,
        refId: String?
    ): SocialDeepLinkRequest {
        val device = MRGSDevice.getInstance()
        return SocialDeepLinkRequest(
            network = MRGSCRMNetwork.MY_GAMES_EMAIL,
            userId = userId,
            lang = device.language,
            email = email?.takeIf { it.isNotEmpty() },
            accessToken = accessTokenProvider?.invoke()?.takeIf { !AuthUtils.isExpired(it) }?.accessToken,
            country = device.country,
            language = device.language,
            platform = "Android",
            sessionToken = sessionToken,
            sezamUserId = refId,
            customHost = emailSettings?.host?.takeIf { it.isNotEmpty() }
        )
    }

    private fun startEmailSessionToken(network: MRGSCRMNetwork, result: SubscriptionUrlResult) {
        if (network == MRGSCRMNetwork.MY_GAMES_EMAIL) {
            // A null token, as a Telegram-style result would carry, is skipped silently.
            result.sessionToken?.let { onEmailSessionToken?.invoke(it) }
        }
    }

    private fun startEmailSessionCheck(network: MRGSCRMNetwork) {
        if (network == MRGSCRMNetwork.MY_GAMES_EMAIL) {
            onStartEmailSessionCheck?.invoke()
        }
    }

    /**
     * Telegram opens the link through an ACTION_VIEW intent; email opens
     * MyGamesSubscriptionActivity, whose events drive the token, watch and session check.
     */
    private fun openSubscription(
        activity: Activity,
        network: MRGSCRMNetwork,
        result: SubscriptionUrlResult,
        callback: Consumer<MRGSError?>?
    ) {
        when (network) {
            MRGSCRMNetwork.TELEGRAM -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(result.url))
                    activity.startActivity(intent)
                    // The watch starts only after startActivity succeeds, so when no app can
                    // handle the link the caller gets an error and nothing is watched.
                    startCrmWatch(network, result)
                    callback?.accept(null)
                } catch (e: Exception) {
                    MRGSLog.error("MRGSCRM couldn't open subscription url, cause: ", e)
                    callback?.accept(AuthErrors.apiError(e.message))
                }
            }

            MRGSCRMNetwork.MY_GAMES_EMAIL -> {
                // The email page needs a WebView; without one the caller gets an error and no
                // activity starts.
                if (!activity.isWebViewAvailable()) {
                    callback?.accept(AuthErrors.apiError("WebView is not available."))
                    return
                }
                MyGamesSubscriptionActivity.start(activity, result.url, object : MyGamesSubscriptionActivity.OnSubscriptionEvent {
                    // State belongs to this single activity launch, so a session check runs only
                    // if Continue was pressed during it.
                    private var wasContinuePressed = false

                    override fun onContinuePressed() {
                        wasContinuePressed = true
                        startEmailSessionToken(network, result)
                        startCrmWatch(network, result)
                    }

                    // A close by the user always reports canceled, even after Continue was
                    // pressed.
                    override fun onClosedByUser() {
                        if (wasContinuePressed) {
                            startEmailSessionCheck(network)
                        }
                        callback?.accept(AuthErrors.canceled())
                    }

                    // Same session check rule as a user close, but the result depends on the
                    // callback type.
                    override fun onClosed() {
                        if (wasContinuePressed) {
                            startEmailSessionCheck(network)
                        }
                        // Subscribe callbacks treat a plain close as a cancellation.
                        if (callback is OnSubscribeCallback) {
                            callback.accept(
                                MRGSError(
                                    MRGSAuthenticationError.USER_CANCELED.code,
                                    "User close window."
                                )
                            )
                        } else {
                            callback?.accept(null)
                        }
                    }
                })
            }
        }
    }

    /**
     * Each call adds a watch and launches another run of the watcher; already subscribed results
     * add neither.
     */
    private fun startCrmWatch(network: MRGSCRMNetwork, result: SubscriptionUrlResult) {
        if (result.subscribed) {
            return
        }
        watcher.addWatch(network, result.userId, result.expiresAt)
        coroutineScope.launch {
            watcher.run()
        }
    }

    /**
     * An explicit non-empty id wins; otherwise the current MRGS user id is used, and an empty one
     * counts as missing.
     */
    private fun resolveUserId(userId: String?): String? {
        if (!userId.isNullOrEmpty()) {
            return userId
        }
        return MRGSUsers.getInstance().currentUserId?.takeIf { it.isNotEmpty() }
    }

    // Token format: [deviceId-]randomUUID-userId
    private suspend fun newSessionToken(userId: String): String {
        val sessionToken = StringBuilder()
        // With device id "d1" and user "u9" the token looks like d1-<uuid>-u9; without a device id
        // it is <uuid>-u9.
        val deviceId = MRGSDevice.getInstance().getDeviceId()
        if (!deviceId.isNullOrEmpty()) {
            sessionToken.append(deviceId).append("-")
        }
        return sessionToken
            .append(UUID.randomUUID().toString())
            .append("-")
            .append(userId)
            .toString()
    }

    /**
     * Maps the exception to an API error built from its message; the !! asserts that AuthErrors
     * returns a non-null error.
     */
    private fun Exception.toError(): MRGSError {
        if (this is IllegalStateException && this.message == ERROR_USER_ID_REQUIRED) {
            return AuthErrors.apiError(ERROR_USER_ID_REQUIRED)!!
        }
        return AuthErrors.apiError(this.message)!!
    }

    /**
     * Carries what the later steps need: the URL to show, the user and token to watch or pass on,
     * and whether watching can be skipped.
     */
    private class SubscriptionUrlResult(
        val url: String,
        val userId: String,
        val sessionToken: String?,
        val expiresAt: Long,
        val subscribed: Boolean
    )

    private companion object {
        /**
         * Matches the message thrown by fetchSubscriptionUrl and isSubscribed when no user id can
         * be resolved.
         */
        const val ERROR_USER_ID_REQUIRED = "userId is required."
    }
}
