package games.my.mrgs.internal.utils

import games.my.mrgs.internal.TransferManager
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Milliseconds from the start to the end of the exchange, retries included.
 */
fun HttpResponse.tookTimeDirty(): Float = (endTimeDirty - startTimeDirty).toFloat()

fun Throwable.isTimeoutException(): Boolean =
    this is SocketTimeoutException || this is TimeoutException || this is TimeoutCancellationException

/**
 * Sends the request through the SDK's client and blocks until the answer.
 */
fun makeHttpRequest(request: HttpRequest): HttpResponse = TransferManager.getClient().newCall(request).execute()

@JvmName("makeHttpRequestOf")
fun HttpRequest.makeHttpRequest(): HttpResponse = makeHttpRequest(this)

fun HttpResponse.getErrorMessage(): String = "code: ${code()} message: ${message()} body: ${body()}"
