/*
 * Implements the session-credentials call of ServerApi. It posts the session token and the auth
 * host as JSON to the project's /mygames/session/ endpoint on the IO dispatcher, then turns the
 * answer into an access token, or into null while the token is pending.
 */
package games.my.mrgs.authentication.mygames.internal.api

import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.internal.AuthToken
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import games.my.mrgs.internal.utils.getErrorMessage
import games.my.mrgs.internal.utils.makeHttpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ServerApiImp(
    private val projectId: String,
    private val host: MRGSHost
) : ServerApi {

    /**
     * POST {session_token, host} answers {"response":{"status":"pending"}}, or the credentials
     * {"response":{"access_token", "expires_at" (Unix seconds)}}. Non-2xx throws MRGSHttpException.
     */
    override suspend fun getSessionCredentials(sessionToken: String, authHost: String): MRGSAccessToken? = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("session_token", sessionToken)
            .put("host", authHost)
            .toString()
        val request = HttpRequest.Builder()
            .url(host.makeEndpoint(projectId, "/mygames/session/"))
            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body))
            .build()

        val response = makeHttpRequest(request)
        if (!response.isSuccessful()) {
            // A non-2xx status throws MRGSHttpException with the response code.
            // SessionTokenManager catches it and retries after its back-off.
            throw MRGSHttpException(response.code(), response.getErrorMessage())
        }

        // A null body, text that is not JSON or a missing "response" object also throws here.
        val answer = JSONObject(response.body()!!).getJSONObject("response")
        val accessToken = answer.optString("access_token")
        // optString yields an empty string when access_token is absent, so a pending answer maps
        // to null.
        if (accessToken.isEmpty()) {
            null
        } else {
            AuthToken.builder("mygames")
                .withAccessToken(accessToken)
                .withExpirationDate(answer.optLong("expires_at") * 1000)
                .build()
        }
    }
}
