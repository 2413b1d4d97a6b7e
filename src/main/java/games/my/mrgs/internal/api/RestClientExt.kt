/*
 * Bridges the callback-based call API to coroutines: a request built from a builder block is
 * enqueued, and the suspended caller resumes with the response or with the IOException passed to
 * the callback.
 */
package games.my.mrgs.internal.api

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

fun HttpRequest(block: HttpRequest.Builder.() -> Unit): HttpRequest {
    val builder = HttpRequest.Builder()
    builder.block()
    return builder.build()
}

suspend fun RestClient.request(request: HttpRequest): HttpResponse {
    return suspendCancellableCoroutine { continuation ->
        newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A callback that arrives after the coroutine was cancelled is ignored instead of
                // resuming it.
                if (continuation.isActive) {
                    continuation.resumeWithException(e)
                }
            }

            override fun onResponse(call: Call, response: HttpResponse) {
                if (continuation.isActive) {
                    continuation.resume(response)
                }
            }
        })
    }
}

suspend fun RestClient.request(block: HttpRequest.Builder.() -> Unit): HttpResponse {
    return request(HttpRequest(block))
}
