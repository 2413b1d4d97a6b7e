package games.my.support.internal

/**
 * Receives the raw bytes of every data frame the websocket reads.
 */
internal interface CentrifugeClient {
    fun onMessage(data: ByteArray)
}

/**
 * Told when the websocket connects or disconnects; client, if set, gets the data frames.
 */
internal interface CentrifugeClientListener {
    val client: CentrifugeClient?

    fun onConnected(webSocket: WebSocketClient)

    fun onDisconnected(webSocket: WebSocketClient, t: Throwable?)
}
