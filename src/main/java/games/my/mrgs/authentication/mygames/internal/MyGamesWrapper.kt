/*
 * Concrete MRGSMyGames that forwards each call to a MyGamesKt created by start, passing along the
 * current user and the access token it keeps. start must run before any public method; until then
 * base() throws IllegalStateException. The token field is written by the callback handed to
 * MyGamesKt and read on later calls. Both fields are volatile, so a value set on one thread is
 * visible to calls on another.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

/**
 * MRGSMyGames's instance: holds the MyGames part started by the authentication module and the
 * MyGames access token that the session-token check hands over.
 */
class MyGamesWrapper : MRGSMyGames() {

    @Volatile
    private var myGames: MyGamesKt? = null

    @Volatile
    private var accessToken: MRGSAccessToken? = null

    private fun base(): MyGamesKt = myGames ?: error("MRGSMyGames: the authentication module has no MyGames settings.")

    fun start(projectId: String, settings: MRGSMyGamesAuthParams) {
        // The session-token check is resumed right after creation. A second call to start replaces
        // the held instance.
        myGames = MyGamesKt(projectId, settings) { token -> accessToken = token }.also {
            it.restoreAndRunSessionTokenChecking()
        }
    }

    fun getAccessToken(): MRGSAccessToken? = accessToken

    /** The MyGames user comes with a MyGames login, which this build does not have. */
    fun getCurrentUser(): MRGSUser? = null

    /**
     * The user passed along is always null, because getCurrentUser returns null. The token is
     * whatever the callback last stored, or null.
     */
    override fun openHub(page: MRGSMyGamesHubPage?, placement: String?, browserPackage: String?) =
        base().openHub(page, getCurrentUser(), accessToken, placement, browserPackage)

    override fun hasPendingOpenPage(): Boolean = base().hasPendingOpenPage()

    override fun checkExistOpenPage() = base().checkExistOpenPage(getCurrentUser(), accessToken)

    override fun subscribe(activity: Activity, email: String?, errorCallback: Consumer<MRGSError>?) =
        base().subscribe(activity, email, errorCallback?.let { callback -> { error: MRGSError -> callback.accept(error) } })

    override fun isSubscribed(callback: BiConsumer<Boolean, MRGSError?>) = base().isSubscribed(callback)
}
