/*
 * Implements the CRM server calls over HTTP on the IO dispatcher. The subscriptions call sends a
 * GET, and the deep-link call sends a POST with a JSON body. Both build their URL from the project
 * id through the host. Both throw MRGSHttpException with the status code and error message when
 * the response is not successful. Otherwise they parse the JSON "response" field into data
 * objects.
 */
package games.my.mrgs.authentication.crm.internal.api

import android.net.Uri
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import games.my.mrgs.internal.api.retry
import games.my.mrgs.internal.utils.getErrorMessage
import games.my.mrgs.internal.utils.makeHttpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * projectId and host are fixed per instance and are used only to build endpoint URLs.
 */
class CrmServerApiImpl(
    private val projectId: String,
    private val host: MRGSHost
) : CrmServerApi {

    override suspend fun getSubscriptions(userId: String, lang: String, sezamUserId: String?): List<NetworkSubscription> = withContext(Dispatchers.IO) {
        val endpoint = host.makeEndpoint(projectId, "/v2/subscriptions/get/")

        val url = Uri.parse(endpoint)
            .buildUpon()
            .appendQueryParameter("userId", userId)
            .appendQueryParameter("lang", lang)
            .apply {
                // isNullOrEmpty leaves out an empty id as well as a null one, so the query never
                // carries an empty sezamUserId parameter.
                if (!sezamUserId.isNullOrEmpty()) {
                    appendQueryParameter("sezamUserId", sezamUserId)
                }
            }
            .build()
            .toString()

        val request = HttpRequest.Builder()
            .url(url)
            .get()
            .build()

        val response = makeHttpRequest(request)
        // Failure is checked before parsing, so an error body is never read as data.
        if (!response.isSuccessful()) {
            throw MRGSHttpException(response.code(), response.getErrorMessage())
        }

        // A missing body fails at the non-null assertion, and malformed JSON throws JSONException;
        // either one reaches the caller.
        val body = JSONObject(response.body()!!)
        val items = body.getJSONArray("response")
        buildList {
            for (i in 0 until items.length()) {
                // Array entries that are not JSON objects are skipped; an entry without
                // subscribedAt gets 0.
                val subscription: JSONObject = items.optJSONObject(i) ?: continue

                // Entries with an unknown network type are skipped
                add(
                    NetworkSubscription(
                        network = MRGSCRMNetwork.entries.firstOrNull { it.type == subscription.optString("type") }
                            ?: continue,
                        subscribedAt = subscription.optLong("subscribedAt", 0L)
                    )
                )
            }
        }
    }

    override suspend fun createSocialDeepLink(request: SocialDeepLinkRequest): SocialDeepLink = withContext(Dispatchers.IO) {
        val url = host.makeEndpoint(projectId, "/subscriptions/social/deepLink/")
        // putOpt drops null values, so when email is null the body has no "email" key at all,
        // while type, userId and lang are always sent.
        val body = JSONObject()
            .put("type", request.network.type)
            .put("userId", request.userId)
            .put("lang", request.lang)
            .putOpt("email", request.email)
            .putOpt("accessToken", request.accessToken)
            .putOpt("country", request.country)
            .putOpt("language", request.language)
            .putOpt("platform", request.platform)
            .putOpt("session_token", request.sessionToken)
            .putOpt("customHost", request.customHost)
            .putOpt("sezamUserId", request.sezamUserId)
            .toString()
        // A retry policy for server errors is attached only to this POST; the subscriptions GET
        // has none.
        val httpRequest = HttpRequest.Builder()
            .url(url)
            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body))
            .retry { retryOnServerErrors() }
            .build()

        val response: HttpResponse = makeHttpRequest(httpRequest)
        if (!response.isSuccessful()) {
            throw MRGSHttpException(response.code(), response.getErrorMessage())
        }

        // The "response" object and its "url" field are required and throw if absent; expiresAt
        // defaults to 0 and subscribed to false.
        val responseBody = JSONObject(response.body()!!).getJSONObject("response")
        SocialDeepLink(
            url = responseBody.getString("url"),
            expiresAt = responseBody.optLong("expiresAt", 0L),
            subscribed = responseBody.optBoolean("subscribed", false),
        )
    }
}
