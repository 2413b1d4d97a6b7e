/*
 * Sends GET, POST and DELETE through HttpRequest3 to a JDK HttpServer on loopback. Its handler
 * records each request as one "method header body" line and answers per method: 201 "created" for
 * POST, 204 empty for DELETE, 200 "[]" otherwise. The local send() turns the Callback2 result into
 * a CompletableFuture and waits for it. Each send is followed by polling exactly one recorded
 * line, so the requests are checked in order.
 */
package games.my.support.internal

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class HttpRequest3Test {
    @Test
    fun getPostAndDeleteReachTheServerWithMethodAndBody() {
        val received = LinkedBlockingQueue<String>()
        // Port 0 takes any free port. A backlog of 0 leaves the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/tickets") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            received.add("${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Test")} $body")
            val (code, reply) = when (exchange.requestMethod) {
                "POST" -> 201 to "created"
                "DELETE" -> 204 to ""
                else -> 200 to "[]"
            }
            // -1 declares no response body, which a 204 needs. Otherwise reply.length serves as
            // the byte count, which holds for these ASCII replies.
            exchange.sendResponseHeaders(code, if (reply.isEmpty()) -1 else reply.length.toLong())
            // Closing the response body ends the exchange.
            exchange.responseBody.use { it.write(reply.toByteArray()) }
        }
        server.start()
        try {
            val url = URL("http://127.0.0.1:${server.address.port}/tickets")
            fun send(method: HttpMethod, body: String?): HttpResponse2 {
                val result = CompletableFuture<HttpResponse2>()
                HttpRequest3 {
                    this.url = url
                    // A null body passes a null RequestBody.
                    setMethod(method, body?.let { RequestBody(it.toByteArray()) })
                    headers += "X-Test" to "1"
                }.execute(object : Callback2 {
                    override fun onSuccess(response: HttpResponse2) {
                        result.complete(response)
                    }

                    override fun onFailure(t: Throwable) {
                        result.completeExceptionally(t)
                    }
                })
                // Failure resurfaces as an ExecutionException. No answer within 10 s throws
                // TimeoutException.
                return result.get(10, SECONDS)
            }

            send(HttpMethod.GET, null).let { assertEquals(200, it.code); assertEquals("[]", it.body) }
            // The GET has no body, so the recorded line ends with a space.
            assertEquals("GET 1 ", received.poll(10, SECONDS))
            send(HttpMethod.POST, "{\"text\":\"hi\"}").let { assertEquals(201, it.code); assertEquals("created", it.body) }
            assertEquals("POST 1 {\"text\":\"hi\"}", received.poll(10, SECONDS))
            send(HttpMethod.DELETE, "42").let { assertEquals(204, it.code); assertEquals("", it.body) }
            assertEquals("DELETE 1 42", received.poll(10, SECONDS))
        } finally {
            // stop(0) closes without waiting for open exchanges.
            server.stop(0)
        }
    }
}
