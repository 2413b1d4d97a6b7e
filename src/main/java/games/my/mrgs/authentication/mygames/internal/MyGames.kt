/*
 * Builds a signed MyGames Hub URL from app, user, device and page data and opens it in a browser.
 * It also passes session token work to SessionTokenManager and CRM email subscription calls to
 * MRGSCRM. openHub gathers query parameters into a case-insensitive sorted map, then waits for the
 * device id callback before signing the query and handing it to tryToOpen. A hub link saved under
 * the "openHubUri" preference is replayed through checkExistOpenPage. The isExistPageOpen flag
 * stops two replays from starting at once, and tryToOpen clears the saved link after a replay
 * launches.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import androidx.core.content.edit
import androidx.core.net.toUri

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.internal.CRMWrapper
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.authentication.mygames.internal.api.ServerApi
import games.my.mrgs.authentication.mygames.internal.api.ServerApiImp
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.utils.MRGSURLEncoder
import games.my.mrgs.utils.optional.BiConsumer

import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MyGamesKt(
    private val projectId: String,
    private val settings: MRGSMyGamesAuthParams,
    onCredentialChanged: (MRGSAccessToken?) -> Unit
) {

    /**
     * SupervisorJob keeps one failing launch from cancelling the scope, and Dispatchers.Default
     * keeps token checks off the main thread.
     */
    private val coroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSMyGamesAuth")
    )

    /**
     * Set while a saved hub link is being replayed. The compareAndSet in checkExistOpenPage lets
     * only one replay start, and tryToOpen resets the flag whether the launch succeeds or fails.
     */
    private val isExistPageOpen = AtomicBoolean(false)

    /**
     * Built once, when this object is created, so the service instance must already be an
     * MRGServiceImpl at that point or the cast throws.
     */
    private val api: ServerApi = run {
        val host = ((MRGService.getInstance() as MRGServiceImpl).host)
        ServerApiImp(projectId, host)
    }

    /**
     * Gets getAuthHost as a function reference, so the auth host is worked out from settings each
     * time it is used.
     */
    private val sessionTokenManager =
        SessionTokenManager(api, ::getAuthHost, onCredentialChanged)

    /**
     * Gives the CRM wrapper callbacks that read the current token and user from the MyGamesWrapper
     * singleton when called, store a new session token, and restart token checking.
     */
    init {
        (MRGSCRM.getInstance() as CRMWrapper).attachEmailSupport(
            settings,
            {
                (MRGSMyGames.getInstance() as MyGamesWrapper).getAccessToken()
            },
            {
                (MRGSMyGames.getInstance() as MyGamesWrapper).getCurrentUser()
            },
            { token: String ->
                setSessionToken(token)
            },
            {
                runSessionTokenChecking()
            }
        )
    }

    /**
     * Parameters that are null or empty are left out rather than sent empty. The URL is built only
     * inside the getOpenUDID callback, so nothing opens until the device id arrives.
     */
    fun openHub(
        page: MRGSMyGamesHubPage?,
        user: MRGSUser?,
        token: MRGSAccessToken?,
        placement: String? = null,
        browserPackage: String? = null
    ) {
        // Case-insensitive sorted keys fix the query order that the hash depends on, so "appId"
        // always comes before "platform" whatever order they are added in.
        val params = TreeMap<String, Any>(String.CASE_INSENSITIVE_ORDER)

        params["t"] = MRGS.timeUnix().toString()
        params["platform"] = "Android"

        // An optional cookie read from a JVM system property; if it is absent or empty, no cookie
        // parameter is sent.
        System.getProperty("mrgs.mygames.operdev").takeUnless {
            it.isNullOrEmpty()
        }?.let { cookie ->
            params["cookie"] = cookie
        }

        MRGSApplication.getInstance().run {
            params["appId"] = appId
            applicationVersion.takeUnless { it.isNullOrEmpty() }?.let {
                params["appVersion"] = it
            }
            applicationBuild.takeUnless { it.isNullOrEmpty() }?.let {
                params["appBuild"] = it.toString()
            }
        }

        MRGSUsers.getInstance().run {
            currentUserId.takeUnless { it.isNullOrEmpty() }?.let {
                params["userId"] = it
            }
            nickname.takeUnless { it.isNullOrEmpty() }?.let {
                params["nickname"] = it
            }
        }

        MRGSDevice.getInstance().run {
            country.takeUnless { it.isNullOrEmpty() }?.let {
                params["country"] = it
            }
            language.takeUnless { it.isNullOrEmpty() }?.let {
                params["language"] = it
            }
        }

        DeviceUtils.getAppsFlyerId().takeUnless { it.isNullOrEmpty() }?.let {
            params["appsflyerId"] = it
        }

        // Page params are sorted, entries with an empty key or value are dropped, and the rest are
        // joined as k=v with '&' and encoded as one "path" value; e.g. {content=news, id=7}
        // becomes content%3Dnews%26id%3D7.
        page?.let {
            val path = it.params.toSortedMap().filter { entry ->
                entry.key.isNotEmpty() && entry.value.toString().isNotEmpty()
            }.entries.joinToString(separator = "&") { (k, v) -> "$k=$v" }

            if (path.isNotEmpty()) {
                params["path"] = Uri.encode(path)
            }
        }

        placement?.takeUnless { it.isNullOrEmpty() }?.let {
            params["placement"] = MRGSURLEncoder.encodeUTF8(it)
        }

        user?.userId?.takeUnless { it.isNullOrEmpty() }?.let {
            params["mygamesUserId"] = it
        }

        // An expired token is left out instead of sent.
        token?.takeUnless { AuthUtils.isExpired(it) }?.run {
            params["mygamesAccessToken"] = accessToken
        }

        DeviceUtils.getGPStoreCountryCode().takeUnless { it.isNullOrEmpty() }?.let {
            params["storeCountryCode"] = it
        }

        // Falls back to the configured value when it has no parsable host part
        settings.host?.takeUnless { it.isEmpty() }?.also {
            params["host"] = try {
                Uri.parse(it).host!!
            } catch (e: Exception) {
                it
            }
        }

        MRGSDevice.getInstance().getOpenUDID { deviceId ->
            params["deviceId"] = deviceId

            // deviceId is added last but still sorts into place. Values go in as stored, so only
            // path and placement arrive encoded.
            val queryStr = params.entries.joinToString(separator = "&") { (k, v) -> "$k=$v" }
            // Signature over the query, the server key and the app secret
            val hash = MRGS.md5("$queryStr&${MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT)}&${
                MRGSApplication.getInstance().appSecret
            }")

            val host = (MRGService.getInstance() as MRGServiceImpl).host
            // The hash is appended after signing, so it is not part of the query it covers.
            val uri = "${host.mrgsHost}pub/mygamesHub.php?$queryStr&hash=$hash"

            tryToOpen(uri, browserPackage)
        }
    }

    /**
     * Starts the activity from the application context, which is why getRedirectIntent adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private fun tryToOpen(page: String, browserPackage: String? = null) {

        val context = MRGService.getAppContext()
        var isCustomBrowser = false

        try {
            MRGSLog.d("MRGSMyGamesAuth try to open MyGames Hub: ${page.substringBefore('?')}")
            val intent = getRedirectIntent(page.toUri())
            // Pins the intent to browserPackage only when that package is installed; otherwise the
            // system picks the handler.
            if (isBrowserPackageInstall(context!!, browserPackage)) {
                isCustomBrowser = true
                intent.setPackage(browserPackage)
                context.startActivity(intent)
            } else {
                context.startActivity(intent)
            }

            // Only a replay started by checkExistOpenPage clears the stored link, and only after
            // startActivity returns without throwing.
            if (isExistPageOpen.get()) {
                getOpenHubSharedPreferences()?.edit()?.apply {
                    remove("openHubUri")
                    apply()
                }
                isExistPageOpen.set(false)
            }

        } catch (e: ActivityNotFoundException) {
            // Retry with the default browser when the requested one can't handle the page
            if (isCustomBrowser) {
                // The retry passes no package, so isCustomBrowser stays false and there is at most
                // one retry.
                tryToOpen(page)
            } else {
                MRGSLog.error("MRGSMyGamesAuth couldn't open MyGames Hub, cause: ", e)
            }
            isExistPageOpen.set(false)
        }
    }

    /**
     * Returns a host name, not a URL. A full http(s) URL is cut to its host and returns before the
     * dev rule applies. A bare value gets the "account." prefix, and an empty one uses the default
     * account host. In the dev environment "dev-" is inserted, so host "example.org" gives
     * "account.dev-example.org".
     */
    private fun getAuthHost(): String {
        val host = settings.host
        if (!host.isNullOrEmpty() && (host.startsWith("http://") || host.startsWith("https://"))) {
            return Uri.parse(host).host!!
        }

        val mygames = if (host.isNullOrEmpty()) {
            "account.hub.example"
        } else {
            "account.$host"
        }

        if (settings.isDevEnvironment) {
            return mygames.replace(
                "account.",
                "account.dev-"
            )
        }

        return mygames
    }

    /**
     * Replays a saved hub link by reading its content, additional and browser query parameters and
     * reopening the hub as a custom page. It does nothing if there is no context, no saved link,
     * or a replay already running. A saved link without content is deleted and the flag released.
     */
    fun checkExistOpenPage(user: MRGSUser?, token: MRGSAccessToken?) {
        try {
            val sharedPreferences = getOpenHubSharedPreferences() ?: return
            val uriString = getPendingOpenHubUri() ?: return

            if (!isExistPageOpen.compareAndSet(false, true)) return

            val uri = uriString.toUri()

            val page = uri.getQueryParameter("content")
            val additional = uri.getQueryParameter("additional")
            val browser = uri.getQueryParameter("browser").also {
                MRGSLog.d("MyGamesKt#checkExistOpenPage get page: $page, additional: $additional, browser: $it")
            }

            if (page != null) {
                val params = mutableMapOf(
                    "content" to page
                )
                additional?.let { addAdditionalParams(it, params) }

                // The flag stays set here. tryToOpen clears it, together with the saved link, once
                // the launch has been attempted.
                openHub(MRGSMyGamesHubPage.customPage(params), user, token, null, browser)
            } else {
                isExistPageOpen.set(false)
                sharedPreferences.edit {
                    remove("openHubUri")
                }
            }
        } catch (e: NullPointerException) {
            // The flag is released so a later call can try again, while the saved link is kept.
            isExistPageOpen.set(false)
            MRGSLog.d("MyGamesKt#checkExistOpenPage can't get page: $e")
        }
    }

    // Accepts both plain and URL-encoded ("%26", "%3D") parameter lists
    private fun addAdditionalParams(additional: String, params: MutableMap<String, String>) {
        // Any raw '&' means a plain list. Otherwise only %3D and %26 are decoded before splitting;
        // e.g. "a%3D1%26b%3D2" gives a=1 and b=2.
        val trimmed = additional.trim()
        val paramsList = when {
            '&' in trimmed -> trimmed.split('&')
            else -> trimmed.replace("%3D", "=").split("%26")
        }

        for (param in paramsList) {
            val eqIndex = param.indexOf('=')
            // Pieces with no '=' or an empty key are skipped. A later duplicate key overwrites an
            // earlier one, and a "content" key here replaces the page itself.
            if (eqIndex > 0) {
                val key = param.substring(0, eqIndex)
                val value = param.substring(eqIndex + 1)
                params[key] = value
            }
        }
    }

    fun subscribe(
        activity: Activity,
        email: String?,
        callback: ((MRGSError) -> Unit)?
    ) {
        val params = MRGSCRM.SubscribeParams.newBuilder(MRGSCRMNetwork.MY_GAMES_EMAIL)
            .setEmail(email)
            .build()

        // The callback runs only on error, so a successful subscription is not reported back.
        MRGSCRM.getInstance().subscribe(activity, params) { error ->
            if (error != null) {
                callback?.invoke(error)
            }
        }
    }

    fun isSubscribed(callback: BiConsumer<Boolean, MRGSError?>) {
        // True when any returned subscription belongs to the MyGames email network; the error is
        // passed along unchanged.
        MRGSCRM.getInstance().isSubscribed { subscriptions, error ->
            val isSubscribed =
                subscriptions.any { it.network == MRGSCRMNetwork.MY_GAMES_EMAIL }

            callback.accept(isSubscribed, error)
        }
    }

    fun setSessionToken(token: String?) {
        sessionTokenManager.setSessionToken(token)
    }

    fun restoreAndRunSessionTokenChecking() {
        // The restore and the check both run inside the scope, so this call returns at once.
        coroutineScope.launch {
            sessionTokenManager.restoreAndRunSessionTokenChecking()
        }
    }

    fun runSessionTokenChecking() {
        coroutineScope.launch {
            sessionTokenManager.runSessionTokenChecking()
        }
    }

    fun stopSessionTokenChecking() {
        // Called directly rather than launched, unlike the two methods above, so it runs on the
        // caller's thread.
        sessionTokenManager.stopSessionTokenChecking()
    }

    private fun getOpenHubSharedPreferences(): SharedPreferences? {
        return MRGService.getAppContext()?.getSharedPreferences("openHubSharedPreferences", Context.MODE_PRIVATE)
    }

    private fun getPendingOpenHubUri(): String? {
        return getOpenHubSharedPreferences()?.getString("openHubUri", null)?.takeIf {
            it.isNotEmpty()
        }
    }

    fun hasPendingOpenPage(): Boolean {
        // getPendingOpenHubUri already turns an empty string into null, so any non-null value here
        // means a saved link exists.
        val uriString = getPendingOpenHubUri() ?: return false
        return uriString.isNotEmpty()
    }
}
