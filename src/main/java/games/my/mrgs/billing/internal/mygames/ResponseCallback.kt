/*
 * Bridges a checkRegionAvailability callback into a cancellable coroutine as a Result. A transport
 * error, a missing response, a non-2xx status or bad JSON all become a failure instead of an
 * exception. A successful response has its "response" object wrapped in a
 * RegionAvailabilityResult.
 */
package games.my.mrgs.billing.internal.mygames

import games.my.mrgs.billing.internal.RegionAvailabilityResult
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import games.my.mrgs.utils.optional.BiConsumer
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject

internal class ResponseCallback(private val continuation: CancellableContinuation<Result<RegionAvailabilityResult>>) : BiConsumer<HttpResponse?, Throwable?> {
    override fun accept(response: HttpResponse?, error: Throwable?) {
        // Once the continuation is no longer active, for example because it was cancelled, the
        // response is not parsed.
        if (!continuation.isActive) return
        when {
            error != null -> continuation.resume(Result.failure(error))
            else -> try {
                // A null response with no error fails here, and the catch below turns that into a
                // failure.
                requireNotNull(response)
                if (response.isSuccessful) {
                    val responseJson = JSONObject(response.body()!!).getJSONObject("response")
                    continuation.resume(Result.success(RegionAvailabilityResult(responseJson)))
                } else {
                    throw MRGSHttpException(response.code(), "Http response error: code -${response.code()}, message - ${response.message()}")
                }
            } catch (e: Exception) {
                continuation.resume(Result.failure(e))
            }
        }
    }
}
