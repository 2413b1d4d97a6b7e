/*
 * Validates a Google Play purchase by building a JSON body from an InAppPurchaseEvent and POSTing
 * it to the project's validation URL on the IO dispatcher. Receipt fields, product details and
 * device, app and user metadata go into the body, and null or empty strings are left out. A
 * successful HTTP response yields the body's "response" object. An HTTP error yields its code and
 * message, and any exception raised inside the block is returned as an error with code -1 rather
 * than thrown.
 */
package games.my.mrgs.internal.payautotracker.google

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.post
import games.my.mrgs.internal.payautotracker.Api
import games.my.mrgs.internal.payautotracker.InAppPurchaseEvent
import games.my.mrgs.internal.payautotracker.ProductType
import games.my.mrgs.internal.utils.makeHttpRequest
import games.my.mrgs.internal.utils.requireNotEmpty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class GoogleApi(
    private val projectId: String,
    private val host: MRGSHost,
) : Api {

    override suspend fun validatePurchase(event: InAppPurchaseEvent): Api.ValidationResult {
        return withContext(Dispatchers.IO) {
            try {
                val receipt = event.receipt
                val body = JSONObject()

                body.put("productIds", JSONArray(receipt.productIds))

                val productDetailsArray = JSONArray()
                event.products.forEach { product ->
                    productDetailsArray.put(product.toJson())
                }
                body.put("productDetails", productDetailsArray)
                body.put("purchaseToken", receipt.purchaseToken)
                body.put("isSubscription", receipt.productType == ProductType.SUBS)
                // Integer division drops the last three digits, so 1234567 becomes 1234.
                body.put("createTime", receipt.purchaseTime / 1000)

                receipt.originalJson()?.let { body.put("transactionReceipt", it) }

                // The signature, appsflyerId and the metadata below are sent only when non-empty,
                // so null and "" both leave the key absent.
                receipt.signature().let { if (!it.isNullOrEmpty()) body.put("purchaseSignature", it) }

                event.appsflyerId.let { if (!it.isNullOrEmpty()) body.put("appsflyerId", it) }

                val device = JSONObject()
                device.put("platform", "Android")
                event.deviceId.let { if (!it.isNullOrEmpty()) device.put("deviceId", it) }
                event.localeCountryCode.let { if (!it.isNullOrEmpty()) device.put("country", it) }
                event.idfa.let { if (!it.isNullOrEmpty()) device.put("idfa", it) }
                event.idfv.let { if (!it.isNullOrEmpty()) device.put("idfv", it) }
                if (device.length() > 0) body.put("device", device)

                val app = JSONObject()
                event.appVersionName.let { if (!it.isNullOrEmpty()) app.put("version", it) }
                event.appVersionBuild.let { if (!it.isNullOrEmpty()) app.put("build", it) }
                event.installerSource.let { if (!it.isNullOrEmpty()) app.put("installerSource", it) }
                // The app object is added even when none of its fields are set, giving an empty
                // object.
                body.put("app", app)

                // The user object is created and attached only for a non-empty userId, then filled
                // through the same reference.
                event.userId.let { if (!it.isNullOrEmpty()) JSONObject().also { user -> body.put("user", user) }.put("userId", it) }

                val url = host.validateGooglePurchase(projectId)
                val request = HttpRequest {
                    url(url)
                    post(MediaType.APPLICATION_JSON, body)
                }

                val response = request.makeHttpRequest()
                if (response.isSuccessful) {
                    val responseBody = requireNotEmpty(response.body()) { "body cannot be null or empty " }
                    // A missing "response" key makes getJSONObject throw, which the catch below
                    // turns into a -1 failure.
                    val responseJson = JSONObject(responseBody).getJSONObject("response")
                    Api.ValidationResult.success(receipt, responseJson)
                } else {
                    Api.ValidationResult.failure(event.receipt, MRGSError(response.code(), response.message()))
                }
            } catch (t: Throwable) {
                // Catching Throwable turns JSON, network and all other exceptions into a failure
                // result with code -1 and the exception's message.
                MRGSLog.error("MRGSPurchaseTracker[GoogleApi]#validatePurchase failed, cause: ", t)
                Api.ValidationResult.failure(
                    event.receipt,
                    MRGSError(-1, t.message)
                )
            }
        }
    }
}
