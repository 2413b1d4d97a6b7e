/*
 * Sends the two MyGames billing requests to the host's endpoints as JSON posts. The region check
 * is enqueued and reports the raw response whatever its status. The purchase check suspends on the
 * request and turns a non-successful status into an MRGSHttpException, so its callback gets either
 * a body or an error.
 */
package games.my.mrgs.billing.internal.mygames

import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.api.Call
import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import games.my.mrgs.internal.api.postJsonObject
import games.my.mrgs.internal.api.request
import games.my.mrgs.utils.optional.BiConsumer
import java.io.IOException

/** The back end of MyGames billing: the region check and the purchase check. */
internal class BillingApi(private val client: RestClient, private val host: MRGSHost) {

    /** Posts the country codes; the callback gets the answer, or the transport error. */
    fun checkRegionAvailability(storeCountryCode: String?, customCountryCode: String?, callback: BiConsumer<HttpResponse?, Throwable?>) {
        val request = HttpRequest {
            url(host.billingRegionAvailability())
            postJsonObject(MediaType.APPLICATION_JSON) {
                // putOpt omits a null code, so the back end receives only the codes that were
                // given.
                putOpt("storeCountryCode", storeCountryCode)
                putOpt("customCountryCode", customCountryCode)
            }
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback.accept(null, e)

            // Any HTTP status, including error statuses, reaches the callback as a response with
            // no throwable; the caller checks the status itself.
            override fun onResponse(call: Call, response: HttpResponse) = callback.accept(response, null)
        })
    }

    /** The callback gets the back end's answer (its body), or the error. */
    suspend fun requestPurchaseCheck(appId: String, marketPurchaseToken: String, callback: BiConsumer<String?, Throwable?>) {
        val response = try {
            client.request {
                url(host.billingPurchaseCheck(appId))
                postJsonObject(MediaType.APPLICATION_JSON) { put("marketPurchaseToken", marketPurchaseToken) }
            }
        } catch (e: IOException) {
            callback.accept(null, e)
            return
        }
        // For example, a 403 answer gives the callback no body and an exception carrying code 403
        // and the response message.
        if (response.isSuccessful) {
            callback.accept(response.body(), null)
        } else {
            callback.accept(null, MRGSHttpException(response.code(), "Purchase check failed: code ${response.code()}, message ${response.message()}"))
        }
    }
}
