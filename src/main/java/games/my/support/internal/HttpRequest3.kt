/*
 * Builds one HTTP request from an HttpRequest2 builder lambda, runs it over HttpURLConnection and
 * reports the outcome to a Callback2. The constructor applies the lambda once and copies the
 * settings into read-only fields. execute hands executeRequest to ThreadUtils2. executeRequest
 * opens and configures the connection, picks the body media type by method and calls
 * performRequest. performRequest writes any body, waits at most 30 s for the status code, reads
 * the body as UTF-8 and logs both directions under the "HTTP" tag. Each run of executeRequest
 * calls exactly one of onFailure or onSuccess.
 */
package games.my.support.internal

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

internal class HttpRequest3(builder: HttpRequest2.() -> Unit) {
    private val url: URL
    private val method: HttpMethod
    private val mediaType: MediaType2?
    private val headers: List<Pair<String, String>>
    private val body: RequestBody?

    init {
        val request = HttpRequest2()
        request.builder()

        // Construction fails with IllegalArgumentException when the builder leaves url unset;
        // contentType and body may stay null.
        url = requireNotNull(request.url)
        method = request.method
        mediaType = request.contentType
        // toList takes a snapshot, so the builder's header collection is not shared with this
        // request.
        headers = request.headers.toList()
        body = request.body
    }

    /**
     * Returns after handing the work to ThreadUtils2; the callback is invoked from that runnable,
     * not from this call.
     */
    fun execute(callback: Callback2) {
        ThreadUtils2.execute(false, Runnable {
            executeRequest(this, callback)
        })
    }

    /**
     * type is applied only when a body is set; without a body the request carries just the headers
     * set in executeRequest.
     */
    private fun performRequest(connection: HttpURLConnection, type: MediaType2): HttpResponse2 {
        // Properties are read before the output stream is opened, because HttpURLConnection throws
        // IllegalStateException for getRequestProperties once connected; they are re-read after
        // Content-Type is added so the log includes it.
        var requestProps = connection.requestProperties
        val requestBody = body

        if (requestBody != null) {
            connection.doOutput = true
            connection.addRequestProperty("Content-Type", type.toString())
            requestProps = connection.requestProperties

            // Writes exactly requestBody.length bytes from the start of bytes; closing the stream
            // ends the body, and a close failure is ignored.
            connection.outputStream.write(requestBody.bytes, 0, requestBody.length)
            val outputStream = connection.outputStream
            runCatching { outputStream.close() }
        }

        logRequest(connection, requestProps)

        // The status code is fetched as a separate task so this thread can give up after 30 s; get
        // then throws TimeoutException, or ExecutionException for a failed read, and both reach
        // onFailure through executeRequest.
        val responseTask = FutureTask {
            responseCode(connection)
        }
        ThreadUtils2.execute(false, responseTask)
        val responseCode = responseTask.get(30_000, TimeUnit.MILLISECONDS)
        // HttpURLConnection returns -1 when the reply is not valid HTTP.
        if (responseCode == -1) {
            throw IOException("Could not retrieve response code from HttpUrlConnection.")
        }

        val responseMessage = connection.responseMessage
        // 2xx codes read inputStream; every other code reads errorStream, which is null when
        // there is no body.
        val responseStream = when (responseCode) {
            in 200..299 -> connection.inputStream
            else -> connection.errorStream
        }
        // A null stream and an empty body both yield ""; use closes the reader after reading.
        val responseBody = responseStream?.bufferedReader(Charsets.UTF_8)?.use {
            it.readText()
        } ?: ""

        logResponse(connection, responseBody)

        return HttpResponse2(responseCode, responseMessage, responseBody)
    }

    /**
     * Logs the request line, the captured headers, a blank separator, the body and an end marker,
     * in that order.
     */
    private fun logRequest(
        connection: HttpURLConnection,
        requestProps: Map<String, List<String>>?
    ) {
        Logger2.t("HTTP") {
            formatRequestLine(connection)
        }

        requestProps?.entries?.forEach {
            Logger2.t("HTTP") { headerLogLine(it) }
        }

        Logger2.t("HTTP") { logSeparator() }

        // The body is copied into a ByteArrayOutputStream only to decode it with the platform
        // default charset for the log.
        body?.let { reqData ->
            ByteArrayOutputStream().use {
                it.write(reqData.bytes, 0, reqData.length)
                Logger2.t("HTTP") { bodyToString(it) }
            }
        }

        Logger2.t("HTTP") { logRequestEnd(connection) }
    }

    companion object {
        /**
         * Any Throwable from setup or performRequest goes to onFailure, including the
         * requireNotNull for a POST with neither body nor media type. disconnect runs in finally
         * before either callback. onSuccess is called outside the try, so an exception it throws
         * is not turned into an onFailure call.
         */
        private fun executeRequest(request: HttpRequest3, callback: Callback2) {
            var connection: HttpURLConnection? = null
            val response: HttpResponse2
            try {
                val httpConnection = (request.url.openConnection() as HttpURLConnection).apply {
                    // Uses the process-wide redirect default; both timeouts are 30 s and caches
                    // are off.
                    instanceFollowRedirects = HttpURLConnection.getFollowRedirects()
                    connectTimeout = 30_000
                    readTimeout = 30_000
                    useCaches = false
                    requestMethod = request.method.toString()

                    // addRequestProperty appends rather than replaces, so a caller's own
                    // Connection header becomes a second value next to close.
                    addRequestProperty("Connection", "close")

                    request.headers.forEach {
                        addRequestProperty(it.first, it.second)
                    }
                }
                connection = httpConnection
                response = when (request.method) {
                    HttpMethod.GET -> {
                        request.performRequest(httpConnection, MediaTypes.TEXT_PLAIN)
                    }

                    HttpMethod.POST -> {
                        // A body always goes out as JSON, whatever mediaType says. Without a body,
                        // mediaType must be set: a bodiless POST with contentType null fails here.
                        val type = if (request.body != null) MediaTypes.APPLICATION_JSON else request.mediaType
                        requireNotNull(type)
                        request.performRequest(httpConnection, type)
                    }

                    HttpMethod.DELETE -> {
                        request.performRequest(httpConnection, MediaTypes.TEXT_PLAIN)
                    }

                    else -> {
                        // Methods other than GET, POST and DELETE are rejected before any request
                        // bytes are written.
                        throw IOException("Unknown request method: ${request.method}")
                    }
                }
            } catch (t: Throwable) {
                callback.onFailure(t)
                return
            } finally {
                connection?.let {
                    runCatching { it.disconnect() }
                }
            }
            callback.onSuccess(response)
        }

        private fun logRequestEnd(connection: HttpURLConnection) =
            "--> END ${connection.requestMethod}"

        private fun logResponseStatus(connection: HttpURLConnection) =
            "<-- ${connection.responseCode} ${connection.responseMessage ?: ""} ${connection.url}"

        private fun responseCode(connection: HttpURLConnection) =
            connection.responseCode

        private fun logSeparator() = " "

        private fun logSpace() = " "

        private fun formatHeader(it: Map.Entry<String, List<String>>) =
            "${it.key}: ${it.value}"

        private fun headerLogLine(it: Map.Entry<String, List<String>>) =
            "${it.key}: ${it.value}"

        private fun formatRequestLine(connection: HttpURLConnection) =
            "--> ${connection.requestMethod} ${connection.url}"

        private fun logResponseEnd() = "<-- END HTTP"

        private fun bodyToString(it: ByteArrayOutputStream) = it.toString()

        private fun identity(it: String) = it

        /**
         * Entries with a null key are skipped; HttpURLConnection stores the status line under that
         * key.
         */
        private fun logResponse(connection: HttpURLConnection, responseBody: String?) {
            Logger2.t("HTTP") { logResponseStatus(connection) }

            connection.headerFields.entries.forEach {
                if (it.key != null) {
                    Logger2.t("HTTP") { formatHeader(it) }
                }
            }

            Logger2.t("HTTP") { logSpace() }

            responseBody?.let {
                Logger2.t("HTTP") { identity(it) }
            }

            Logger2.t("HTTP") { logResponseEnd() }
        }
    }
}
