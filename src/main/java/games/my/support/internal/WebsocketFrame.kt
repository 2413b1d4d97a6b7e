/*
 * Holds one outgoing WebSocket frame and writes it in wire order. The order is a header byte with
 * FIN and the opcode, then the mask bit with a 7-bit, 16-bit or 64-bit big-endian length, then a
 * four-byte masking key field, then the first length bytes of payload.
 */
package games.my.support.internal

import java.io.DataOutputStream

internal class WebsocketFrame(
    val opcode: Opcode,
    val payload: ByteArray,
    val length: Int
) {

    fun writeTo(output: DataOutputStream) {
        var b0 = 0
        b0 = b0 or opcode.value
        // FIN is always set, so every frame is sent as a complete, unfragmented message.
        b0 = b0 or (1 shl 7)
        output.write(b0)

        // Lengths up to 125 fit in the 7-bit field. Up to 65535 they use the marker 126 plus two
        // bytes, and larger lengths use 127 plus eight bytes.
        val byteBufferSize = if (length <= 125) {
            1
        } else if (length <= 65535) {
            2
        } else {
            8
        }

        val payloadLengthBuf = ByteArray(byteBufferSize)
        var length = length
        for (i in payloadLengthBuf.indices) {
            // Fills the buffer big-endian: for length 300 the two bytes are 0x01 and 0x2C, written
            // after 0xFE (126 with the mask bit).
            payloadLengthBuf[i] = (length.toLong() ushr (payloadLengthBuf.size - 1 - i) * 8).toByte()
        }
        when (payloadLengthBuf.size) {
            1 -> {
                val b1 = 1 shl 7
                val b = b1 or payloadLengthBuf[0].toInt()
                output.write(b)
            }

            2 -> {
                val b1 = 126 or (1 shl 7)
                output.write(b1)
                output.write(payloadLengthBuf)
            }

            8 -> {
                val b1 = 127 or (1 shl 7)
                output.write(b1)
                output.write(payloadLengthBuf)
            }
        }
        val maskingBits = 0
        output.writeInt(maskingBits)
        output.write(payload, 0, length)
        output.flush()
    }

    override fun toString(): String {
        // Only TEXT payloads are decoded for the log, using the platform default charset and the
        // whole array rather than just length bytes.
        return "WebsocketFrame(opcode=$opcode, payload=${if (opcode == Opcode.TEXT) String(payload) else "omitted"}, length=$length)"
    }
}
