/*
 * Retries requests passing through the interceptor chain. Each request gets a user-agent and a
 * unique id header and is sent; it is resent while the response or thrown error meets the retry
 * predicates of the request's own configuration, or else of the one built from the constructor
 * block. Between attempts it sleeps for the configured delay and rewrites the id headers. Returned
 * responses are stamped with start and end times that span all attempts and sleeps.
 */
package games.my.mrgs.internal.api

import games.my.mrgs.MRGS
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.MRGSPair

class RetryRequestInterceptorV2(
    block: HttpRequestRetryConfiguration.() -> Unit = {}
) : Interceptor {

    private val retryConfig = HttpRequestRetryConfiguration().apply(block)

    override fun intercept(chain: Interceptor.Chain): HttpResponse {
        var request = chain.request()
            .withUserAgent()
            .withRequestId()
        val requestRetryConfig = chain.request().retryConfiguration ?: retryConfig
        val maxRetries = requestRetryConfig.maxRetries

        var call: HttpResponse? = null
        var cause: Throwable? = null

        var retry = 0
        val startDate = System.currentTimeMillis()

        do {
            try {
                //Call proceed repeatable, if ShouldRetry allows
                call = chain.proceed(request)
                // The limit is checked before the retry predicate. With maxRetries 3 there are at
                // most four calls, and the fourth response is returned whatever its status.
                if (retry >= maxRetries) {
                    // Max retry, return early
                    return call.newBuilder()
                        .startTimeDirty(startDate)
                        .endTimeDirty(System.currentTimeMillis())
                        .build()
                }

                if (!requestRetryConfig.shouldRetry.invoke(
                        HttpRequestRetry.ShouldRetryContext(retry),
                        chain.request(),
                        call
                    )
                ) {
                    return call
                        .newBuilder()
                        .startTimeDirty(startDate)
                        .endTimeDirty(System.currentTimeMillis())
                        .build()
                }
            } catch (e: Throwable) {
                cause = e
                // Errors past the limit, or ones the predicate rejects, are rethrown without
                // timing data. With the default configuration these are timeouts and
                // cancellations.
                if (retry >= maxRetries) {
                    throw e
                }

                if (!requestRetryConfig.shouldRetryOnException.invoke(
                        HttpRequestRetry.ShouldRetryContext(retry),
                        chain.request(),
                        e
                    )
                ) {
                    throw e
                }

            }

            retry += 1

            // retry is already incremented here, so the first delay is computed with 1. The
            // default exponential delay then gives 2000, 4000 and 8000 ms.
            val delay = requestRetryConfig.delayMillis.invoke(
                HttpRequestRetry.DelayContext(chain.request(), call, cause), retry
            )

            ThreadUtils.sleepSafe(delay)
            // After an exception with no earlier response, continue resends the same request
            // unchanged. Otherwise the last response feeds the new headers.
            request = call?.let { request.swapRequestId(it) } ?: continue
        } while (true)
    }

    private fun HttpRequest.withUserAgent(): HttpRequest {
        return newBuilder()
            .addHeader("User-Agent", "MRGSHTTPRequest")
            .build()
    }

    private fun HttpRequest.withRequestId(): HttpRequest {
        return newBuilder()
            .addHeader("mrgs-request-unique-id", MRGS.generateUniqueId())
            .build()
    }

    // Drops the old id and any earlier previous-attempt headers from this request's header list.
    // It then adds a fresh id, the old id (empty if absent), and the last response's code and
    // message.
    private fun HttpRequest.swapRequestId(response: HttpResponse): HttpRequest? {
        val requestId: MRGSPair<String, String>? =
            headers().find { it.first == "mrgs-request-unique-id" }

        if (requestId != null) {
            headers.remove(requestId)
        }
        headers.removeAll { it.first == "mrgs-previous-request-identifier" || it.first == "mrgs-previous-request-fail-reason" }

        val reason = "code: ${response.code()} message: ${response.message()}"

        return newBuilder()
            .addHeader("mrgs-request-unique-id", MRGS.generateUniqueId())
            .addHeader("mrgs-previous-request-identifier", requestId?.second ?: "")
            .addHeader("mrgs-previous-request-fail-reason", reason)
            .build()
    }

}
