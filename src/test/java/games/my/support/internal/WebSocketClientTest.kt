package games.my.support.internal

import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class WebSocketClientTest {
    @Test
    fun connectsExchangesFramesAndPingsAndReconnectsAfterServerClose() {
        LoopbackWebSocketServer().use { server ->
            withConnectingClient(server.uri, retry = true) { client, events ->
                val first = server.accept()
                assertEquals("connected", events.poll(10, SECONDS))
                assertEquals(ConnectionState.CONNECTED, client.state.get())

                // A text frame each way; the client's is longer than 64 KB.
                val text = JSONObject().put("data", "x".repeat(70_000)).toString()
                client.sendFrame(WRITE, jsonTextFrame(JSONObject(text)))
                first.read().let { assertEquals(1, it.opcode); assertEquals(text, it.text) }
                first.write(1, "{\"id\":1}".toByteArray())
                assertEquals("message {\"id\":1}", events.poll(10, SECONDS))

                // A server ping is answered with its own payload, though the next frame follows at once.
                first.write(9, "ping-123".toByteArray())
                first.write(1, "{\"id\":2}".toByteArray())
                first.read().let { assertEquals(10, it.opcode); assertEquals("ping-123", it.text) }
                assertEquals("message {\"id\":2}", events.poll(10, SECONDS))

                // After two writes one ping timer is pending; 20 s without traffic send a ping.
                assertEquals(1, pendingPingTimers(client))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
                first.read().let { assertEquals(9, it.opcode); assertEquals("ping", it.text) }

                // The server goes away: the client reports it, and the listener's retry reconnects.
                first.close()
                assertEquals("disconnected", events.poll(10, SECONDS))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                // The client reports "connected" from a worker, so the server holds the socket until then.
                server.accept().use { assertEquals("connected", events.poll(10, SECONDS)) }
            }
        }
    }

    @Test
    fun staysConnectedAfterReconnectWhileConnected() {
        LoopbackWebSocketServer().use { server ->
            withConnectingClient(server.uri, retry = false) { client, events ->
                server.accept().use {
                    assertEquals("connected", events.poll(10, SECONDS))
                    val oldReader = client.readerThread!!

                    // The RECONNECT used after a write error replaces the open socket; the old
                    // reader then fails and quits, and the new connection still carries frames.
                    client.scheduleReconnect()
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
                    server.accept().use { second ->
                        assertEquals("connected", events.poll(10, SECONDS))
                        oldReader.join(10_000)
                        client.sendFrame(WRITE, jsonTextFrame(JSONObject().put("id", 3)))
                        second.read().let { assertEquals(1, it.opcode); assertEquals("{\"id\":3}", it.text) }
                        second.write(1, "{\"id\":4}".toByteArray())
                        assertEquals("message {\"id\":4}", events.poll(10, SECONDS))
                        assertEquals(ConnectionState.CONNECTED, client.state.get())
                    }
                }
            }
        }
    }

    @Test
    fun reportsARefusedUpgradeWhoseServerKeepsTheConnection() {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            withConnectingClient(URI("ws://127.0.0.1:${server.localPort}/connection/websocket"), retry = false) { client, events ->
                server.accept().use { socket ->
                    // A refusal with a short body, and the connection left open.
                    socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 6\r\n\r\ndenied".toByteArray())
                    assertEquals("disconnected", events.poll(45, SECONDS))
                    assertEquals(ConnectionState.DISCONNECTED, client.state.get())
                }
            }
        }
    }

    /**
     * Runs [block] with a client of [uri] whose listener records its events, once it has begun to
     * connect; the client is shut down after.
     */
    private fun withConnectingClient(uri: URI, retry: Boolean, block: (WebSocketClient, LinkedBlockingQueue<String>) -> Unit) {
        val client = WebSocketClient(uri)
        val events = LinkedBlockingQueue<String>()
        client.listener = recordingListener(events, retry)
        try {
            // connect() blocks until the handshake is answered, so it runs on a worker.
            execute2(false) { client.connect() }
            block(client, events)
        } finally {
            client.listener = null
            client.disconnect(null)
            client.handlerThread.quitSafely()
        }
    }

    /** Records the client's events; with retry, a disconnect also asks the client to reconnect. */
    private fun recordingListener(events: LinkedBlockingQueue<String>, retry: Boolean): CentrifugeClientListener =
        object : CentrifugeClientListener {
            override val client = object : CentrifugeClient {
                override fun onMessage(data: ByteArray) {
                    events.add("message " + String(data))
                }
            }

            override fun onConnected(webSocket: WebSocketClient) {
                events.add("connected")
            }

            override fun onDisconnected(webSocket: WebSocketClient, t: Throwable?) {
                if (retry) webSocket.retryConnect()
                events.add("disconnected")
            }
        }

    /** Counts the UPDATE_PONG messages queued on the client's handler once it is idle. */
    private fun pendingPingTimers(client: WebSocketClient): Int {
        val idle = CountDownLatch(1)
        client.handler.post { idle.countDown() }
        idle.await(10, SECONDS)
        val queue = client.handlerThread.looper.queue
        val head = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }
        val next = Message::class.java.getDeclaredField("next").apply { isAccessible = true }
        synchronized(queue) {
            return generateSequence(head.get(queue) as Message?) { next.get(it) as Message? }.count { it.what == UPDATE_PONG }
        }
    }

    private companion object {
        // WebSocketClient's private message codes
        const val WRITE = 3
        const val UPDATE_PONG = 4
    }
}
