/*
 * Carries out MRGSCRM by passing every call on to one CRM. The CRM is built on first use from the
 * SDK application's app id, so no call may come before that id exists. The two extra public
 * methods let SDK code resume pending checks and add e-mail support through the same instance.
 */
package games.my.mrgs.authentication.crm.internal

import android.app.Activity
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

/**
 * MRGSCRM's instance: the CRM of the SDK's app, created on first use (after the SDK has started,
 * as it needs the app id).
 */
class CRMWrapper : MRGSCRM() {

    /**
     * Kotlin's lazy defaults to synchronized, so callers on several threads share one CRM, and a
     * failed first creation is retried on the next access.
     */
    private val crm: CRM by lazy { CRM(MRGSApplication.getInstance().appId) }

    /** Resumes watching the subscriptions still pending from an earlier run. */
    fun restoreAndRunChecking() = crm.restoreAndRunChecking()

    /**
     * This method is not part of MRGSCRM; it passes the MyGames settings and the four functions
     * unchanged to the CRM.
     */
    fun attachEmailSupport(
        settings: MRGSMyGamesAuthParams,
        accessTokenProvider: () -> MRGSAccessToken?,
        currentUserProvider: () -> MRGSUser?,
        onSessionToken: (String) -> Unit,
        onStartSessionCheck: () -> Unit
    ) = crm.attachEmailSupport(settings, accessTokenProvider, currentUserProvider, onSessionToken, onStartSessionCheck)

    /**
     * A null listener is passed on as is.
     */
    override fun setOnSubscribedListener(listener: OnSubscribedListener?) = crm.setOnSubscribedListener(listener)

    /**
     * The nullable Kotlin types match the Java signatures, where either the URL or the error can
     * be null.
     */
    override fun requestSubscriptionUrl(params: SubscriptionUrlParams, callback: BiConsumer<String?, MRGSError?>) =
        crm.requestSubscriptionUrl(params, callback)

    override fun subscribe(activity: Activity, params: SubscribeParams) = crm.subscribe(activity, params)

    override fun subscribe(activity: Activity, params: SubscribeParams, callback: Consumer<MRGSError?>?) =
        crm.subscribe(activity, params, callback)

    override fun isSubscribed(callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError?>) = crm.isSubscribed(callback)

    override fun isSubscribed(userId: String?, callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError?>) =
        crm.isSubscribed(userId, callback)
}
