package games.my.mrgs.internal.api

import games.my.mrgs.internal.utils.isTimeoutException
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.math.pow

open class HttpRequestRetryConfiguration {
    var maxRetries: Int = 3
    internal lateinit var shouldRetry: HttpRequestRetry.ShouldRetryContext.(HttpRequest, HttpResponse) -> Boolean
    internal lateinit var shouldRetryOnException: HttpRequestRetry.ShouldRetryContext.(HttpRequest, Throwable) -> Boolean
    internal lateinit var delayMillis: HttpRequestRetry.DelayContext.(Int) -> Long

    /**
     * The lateinit lambdas get their defaults here, so reading them never throws. The defaults
     * retry 5xx responses and retry exceptions other than timeouts and cancellation.
     */
    init {
        retryOnServerErrors()
        retryOnException()
        exponentialDelay()
    }

    /**
     * Disable retrying on failures.
     */
    fun noRetry() {
        // Zero retries make the interceptor return or rethrow after the first attempt. The delay
        // function is left unchanged.
        maxRetries = 0
        shouldRetry = { _, _ -> false }
        shouldRetryOnException = { _, _ -> false }
    }

    /**
     * Sets the condition for retrying a request based on its response.
     */
    fun retryIf(block: HttpRequestRetry.ShouldRetryContext.(HttpRequest, HttpResponse) -> Boolean) {
        shouldRetry = block
    }

    /**
     * Enable retrying on server error responses. Status code from `500` to `599` inclusive.
     *
     * @see retryIf
     */
    fun retryOnServerErrors() {
        retryIf { _, response ->
            response.code() in 500..599
        }
    }

    /**
     * Enable or disable retrying requests on HTTP timeout exceptions.
     *
     * @param onTimeout `true` if enable retrying on HTTP timeout exceptions; otherwise, `false`.
     *
     * @see retryOnExceptionIf
     */
    fun retryOnException(onTimeout: Boolean = false) {
        retryOnExceptionIf { _, cause ->
            when {
                // Timeouts are tested first, so onTimeout alone decides them. Other cancellations
                // are never retried.
                cause.isTimeoutException() -> onTimeout
                else -> cause !is CancellationException
            }
        }
    }

    fun retryOnExceptionIf(block: HttpRequestRetry.ShouldRetryContext.(HttpRequest, Throwable) -> Boolean) {
        shouldRetryOnException = block
    }

    fun delayMillis(block: HttpRequestRetry.DelayContext.(Int) -> Long) {
        delayMillis = block
    }

    /**
     * Set delay time in milliseconds before the next retry from the given backoff function. The base of the exponential
     * is 2 by default, the delay is capped at [maxDelayMs].
     */
    fun exponentialDelay(base: Double = 2.0, maxDelayMs: Long = 30_000) {
        check(base > 0)
        check(maxDelayMs > 0)
        // Whole seconds are truncated before scaling: base 2 gives 2000, 4000 and 8000 ms for
        // retries 1 to 3, and 32000 is capped to 30000 at retry 5. Base 1.5 gives 1000 at retry 1.
        delayMillis { retry -> min(base.pow(retry).toLong() * 1000, maxDelayMs) }
    }
}
