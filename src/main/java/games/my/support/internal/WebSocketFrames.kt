/*
 * Builds outgoing frames: a TEXT frame holding a JSON object's UTF-8 text, and the PING frame with
 * a "ping" payload that the client's handler sends after quiet periods.
 */
package games.my.support.internal

import org.json.JSONObject
import java.nio.charset.StandardCharsets

internal fun jsonTextFrame(payload: JSONObject): WebsocketFrame {
    val dataBytes = payload.toString().toByteArray(StandardCharsets.UTF_8)
    return WebsocketFrame(
        Opcode.TEXT, dataBytes, dataBytes.size
    )
}

internal fun pingFrame(): WebsocketFrame {
    val dataBytes = "ping".toByteArray(StandardCharsets.UTF_8)
    return WebsocketFrame(
        Opcode.PING, dataBytes, dataBytes.size
    )
}
