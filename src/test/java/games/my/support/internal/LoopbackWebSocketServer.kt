/*
 * accept() reads the HTTP upgrade one byte at a time, so read() on the returned Connection starts
 * exactly at the first frame. Each frame is taken on its own: fragments are not joined, and
 * control frames such as close come back as plain Frames for the caller to judge.
 */
package games.my.support.internal

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.util.Base64

/**
 * A websocket server on 127.0.0.1 for the tests and the README example (RFC 6455 by hand):
 * accept() answers one client's handshake; its Connection reads client frames and writes
 * server frames. Every wait gives up after 10 s.
 */
class LoopbackWebSocketServer : Closeable {
    /**
     * Port 0 takes any free port on the loopback address. soTimeout makes accept throw after 10 s
     * without a client.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }

    /**
     * The path is fixed, and accept never checks which path the client asked for.
     */
    val uri: URI get() = URI("ws://127.0.0.1:${server.localPort}/connection/websocket")

    fun accept(): Connection {
        // The accepted socket gets its own 10 s timeout, which bounds every frame read.
        val socket = server.accept().apply { soTimeout = 10_000 }
        val input = DataInputStream(socket.getInputStream())
        val request = StringBuilder()
        // Reading byte by byte stops exactly after the blank line. A stream that ends first throws
        // EOFException.
        while (!request.endsWith("\r\n\r\n")) {
            request.append(input.read().takeIf { it >= 0 }?.toChar() ?: throw EOFException())
        }
        // The header name is matched case-sensitively. If it is absent, !! throws.
        val key = Regex("Sec-WebSocket-Key: (.+)\r\n").find(request)!!.groupValues[1]
        // RFC 6455 accept value: SHA-1 of the key plus the fixed GUID, Base64-encoded.
        val sha1 = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
        socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n" +
            "Connection: Upgrade\r\nSec-WebSocket-Accept: ${Base64.getEncoder().encodeToString(sha1)}\r\n\r\n").toByteArray())
        return Connection(socket, input)
    }

    override fun close() = server.close()

    class Frame(val opcode: Int, val payload: ByteArray) {
        // Decodes with the platform default charset.
        val text get() = String(payload)
    }

    class Connection(private val socket: Socket, private val input: DataInputStream) : Closeable {
        private val output = DataOutputStream(socket.getOutputStream())

        /** Reads one client frame and unmasks it. */
        fun read(): Frame {
            // b0 holds FIN and the opcode; b1 holds the mask bit and a 7-bit length.
            val b0 = input.readUnsignedByte()
            val b1 = input.readUnsignedByte()
            // 126 means a 16-bit length follows, 127 a 64-bit one. A 70_000-byte client frame
            // exceeds 65_535, so it arrives in the 64-bit form.
            val length = when (val n = b1 and 0x7F) {
                126 -> input.readUnsignedShort().toLong()
                127 -> input.readLong()
                else -> n.toLong()
            }
            // readLong is signed, so negative or oversized lengths are rejected before allocating.
            check(length in 0..Int.MAX_VALUE) { "corrupt frame length $length" }
            // The four mask bytes are read only when the mask bit is set.
            val mask = ByteArray(4).also { if (b1 and 0x80 != 0) input.readFully(it) }
            val payload = ByteArray(length.toInt()).also { input.readFully(it) }
            // Byte i is XORed with mask[i % 4].
            for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            // FIN and reserved bits are dropped. Only the opcode is kept.
            return Frame(b0 and 0x0F, payload)
        }

        /** Writes one unmasked frame, e.g. opcode 1 (text) or 9 (ping). */
        fun write(opcode: Int, payload: ByteArray) {
            // 0x80 sets FIN, so each write is a whole message. Server frames carry no mask bit.
            output.write(0x80 or opcode)
            // Up to 125 bytes fit the one-byte length. Larger payloads use marker 126 and a 16-bit
            // length, which covers up to 65_535.
            if (payload.size <= 125) {
                output.write(payload.size)
            } else {
                output.write(126)
                output.writeShort(payload.size)
            }
            output.write(payload)
            output.flush()
        }

        override fun close() = socket.close()
    }
}
