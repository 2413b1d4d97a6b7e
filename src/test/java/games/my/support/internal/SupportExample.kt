/*
 * The HTTP part posts a JSON ticket to a server that answers 201 with the body wrapped in a reply
 * carrying id 17. Its latch is released on success or failure, so the example moves on either way
 * after at most 10 s. In the websocket part, a background thread accepts one client, reads one
 * frame and answers with a text frame that wraps it. It then waits for the client's next frame
 * before closing. The client sends on connect and disconnects on its first message. The main
 * thread waits for the disconnect and for the echo thread.
 */
package games.my.support.internal

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread

/**
 * README example: one HTTP request and one websocket session of the support client, each
 * against a server this example starts on 127.0.0.1. The client's own log (tag HelpSdk) is shown.
 * Run it with: mvn -B -q test -Dtest=SupportExample
 */
@RunWith(RobolectricTestRunner::class)
class SupportExample {
    @Test
    fun run() {
        // Routes android.util.Log output from Robolectric to standard output, so the client's log
        // is printed.
        ShadowLog.stream = System.out
        Logger.enabled = true

        println("== HTTP: POST to a local server")
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/api/tickets") { exchange ->
            val reply = "{\"id\":17,\"received\":" + exchange.requestBody.readBytes().toString(Charsets.UTF_8) + "}"
            // reply.length is used as the byte count, which holds for ASCII text.
            exchange.sendResponseHeaders(201, reply.length.toLong())
            exchange.responseBody.use { it.write(reply.toByteArray()) }
        }
        http.start()
        val done = CountDownLatch(1)
        HttpRequest3 {
            url = URL("http://127.0.0.1:${http.address.port}/api/tickets")
            setMethod(HttpMethod.POST, RequestBody("{\"subject\":\"Lost my ship\"}".toByteArray()))
        }.execute(object : Callback2 {
            override fun onSuccess(response: HttpResponse2) {
                println("== HTTP success: ${response.code} ${response.message} ${response.body}")
                done.countDown()
            }

            override fun onFailure(t: Throwable) {
                println("== HTTP failure: $t")
                done.countDown()
            }
        })
        // The await result is ignored: after 10 s the example continues regardless.
        done.await(10, SECONDS)
        http.stop(0)

        println("== websocket: a session with a local echo server")
        LoopbackWebSocketServer().use { server ->
            val echo = thread {
                // Only one connection is accepted, and use closes it when the block ends.
                server.accept().use { connection ->
                    val frame = connection.read()
                    println("== server got: ${frame.text}")
                    // Opcode 1 marks a text frame.
                    connection.write(1, "{\"echo\":${frame.text}}".toByteArray())
                    // Waiting for this frame keeps the socket open until the client has sent its
                    // close.
                    connection.read() // the client's close frame
                }
            }
            val client = WebSocketClient(server.uri)
            val closed = CountDownLatch(1)
            client.listener = object : CentrifugeClientListener {
                override val client = object : CentrifugeClient {
                    override fun onMessage(data: ByteArray) {
                        println("== client got: ${String(data)}")
                        client.disconnect(null)
                    }
                }

                override fun onConnected(webSocket: WebSocketClient) {
                    println("== connected to ${webSocket.url}")
                    // 3 selects a frame write, the code WebSocketClientTest names WRITE.
                    webSocket.sendFrame(3, jsonTextFrame(JSONObject().put("text", "hello")))
                }

                override fun onDisconnected(webSocket: WebSocketClient, t: Throwable?) {
                    println("== disconnected")
                    closed.countDown()
                }
            }
            // connect blocks until the handshake is answered, which the echo thread does.
            client.connect()
            closed.await(10, SECONDS)
            // Waits up to 10 s for the echo thread to finish its connection.
            echo.join(10_000)
            // quitSafely lets messages already due on the client's handler run before its looper
            // ends.
            client.handlerThread.quitSafely()
        }
    }
}
