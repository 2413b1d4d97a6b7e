package games.my.mrgs.authentication.mygames.internal.api

import games.my.mrgs.authentication.MRGSAccessToken

/** The SDK back end's MyGames session calls. */
interface ServerApi {

    /**
     * The MyGames credentials of an e-mail session token once the account site has linked it to
     * an account (the player confirmed the subscription there); null while it is pending.
     */
    suspend fun getSessionCredentials(sessionToken: String, authHost: String): MRGSAccessToken?
}
