/*
 * Runs one WebSocket connection on a dedicated handler thread, plus one reader thread per socket.
 * Connect requests, reconnects and every outgoing frame are messages handled on handlerThread, so
 * socket writes run one at a time there. The reader thread parses incoming frames, queues pong
 * replies and passes data payloads to the listener. Both threads update lastActivityTime, and a
 * ping goes out after INTERVAL without traffic. Any read error ends in disconnect, which sends a
 * close frame if the socket is still open.
 */
package games.my.support.internal

import android.os.HandlerThread
import android.os.Message
import android.os.SystemClock
import android.util.Log
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

internal class WebSocketClient(@JvmField val url: URI) {
    @JvmField
    val state = AtomicReference(ConnectionState.DISCONNECTED)

    @JvmField
    val handlerThread = HandlerThread("WSS").apply { start() }

    @JvmField
    val handler = MessageHandler(handlerThread.looper) { message -> handleMessage(message) }

    @Volatile
    @JvmField
    var socket: Socket? = null

    @JvmField
    var output: DataOutputStream? = null

    @JvmField
    var readerThread: Thread? = null

    @JvmField
    var listener: CentrifugeClientListener? = null

    @Volatile
    @JvmField
    var lastActivityTime = 0L

    /**
     * Works in two passes: connect requests and a postponed UPDATE_PONG finish in the first
     * `when`. Every other message must carry a WebsocketFrame in obj before the second `when`
     * writes it.
     */
    fun handleMessage(message: Message) {
        when (message.what) {
            CONNECT, RECONNECT -> {
                // Clearing both codes stops a CONNECT or RECONNECT that is already queued from
                // running connect again right after this one.
                handler.removeMessages(CONNECT)
                handler.removeMessages(RECONNECT)
                connect()
                return
            }

            UPDATE_PONG -> {
                val now = SystemClock.elapsedRealtime()
                val delta = now - lastActivityTime
                // Example: with the last traffic 15,000 ms ago, delta 15,000 is below 20,000, so
                // the ping is pushed back by 5,000 ms. At 20,000 ms or more, the message falls
                // through, and the ping frame in obj is written the same way as a WRITE.
                if (delta < INTERVAL) {
                    val nextPong = createMessage(handler, UPDATE_PONG, pingFrame())
                    handler.removeMessages(UPDATE_PONG)
                    handler.sendMessageDelayed(nextPong, INTERVAL - delta)
                    return
                }
            }
        }

        val frame = message.obj as? WebsocketFrame
        if (frame == null) {
            Logger.warn(TAG) { missingFrameMessage(message) }
            return
        }

        when (message.what) {
            // Used for the close frame that disconnect queues. Whether or not the write succeeds,
            // resources are closed and onDisconnected receives the write error or null.
            WRITE_FORCE -> {
                var exception: IOException? = null
                try {
                    Logger.debug(TAG) { outgoingFrameMessage(frame) }
                    frame.writeTo(output!!)
                } catch (e: IOException) {
                    exception = e
                    Logger.error(TAG, e) { sendErrorMessage(e) }
                } finally {
                    closeResources(socket)
                    listener?.onDisconnected(this@WebSocketClient, exception)
                }
            }

            WRITE, UPDATE_PONG -> {
                try {
                    Logger.debug(TAG) { outgoingMessage(frame) }
                    frame.writeTo(output!!)
                    // A successful write counts as activity and restarts the ping countdown at a
                    // full INTERVAL. No ping follows a close frame.
                    lastActivityTime = SystemClock.elapsedRealtime()
                    if (frame.opcode != Opcode.CONNECTION_CLOSE) {
                        val nextPong = createMessage(handler, UPDATE_PONG, pingFrame())
                        handler.removeMessages(UPDATE_PONG)
                        handler.sendMessageDelayed(nextPong, INTERVAL)
                    }
                } catch (e: IOException) {
                    Logger.error(TAG, e) { sendFailedMessage(e) }
                    // If the socket is still open and connected, a delayed reconnect is scheduled;
                    // a null or closed socket goes straight to disconnect with the write error.
                    val alive = socket?.run {
                        !isClosed && isConnected
                    } ?: false
                    if (alive) {
                        scheduleReconnect()
                    } else {
                        disconnect(e)
                    }
                }
            }

            else -> if (Logger.enabled) {
                Log.w("HelpSdk", "[$TAG] " + unknownEventMessage(message))
            }
        }
    }

    @Synchronized
    fun scheduleReconnect() {
        when (state.get()) {
            ConnectionState.CONNECTING, ConnectionState.RECONNECTING,
            ConnectionState.DISCONNECTED,
            -> return
            else -> Unit
        }

        Logger.debug(TAG) { reconnectCalledMessage() }
        try {
            state.set(ConnectionState.RECONNECTING)
            handler.removeCallbacksAndMessages(null)
            handler.sendMessageDelayed(createMessage(handler, RECONNECT, null), 5_000)
        } catch (e: Throwable) {
            Logger.error(TAG, e) { reconnectErrorMessage(e) }
        }
    }

    @Synchronized
    fun connect() {
        Logger.debug(TAG) { connectingMessage(this) }

        closeResources(socket)
        val socket = try {
            val created = WebsocketUtils.connect(url)
            // Socket reads block for at most 30 seconds, which is longer than INTERVAL, so a quiet
            // link sends a ping before a blocked read reaches this limit.
            created.soTimeout = 30_000
            this.socket = created
            output = DataOutputStream(BufferedOutputStream(created.getOutputStream()))
            created
        } catch (e: Throwable) {
            Logger.error(TAG, e) { socketCreateErrorMessage(e) }
            state.set(ConnectionState.DISCONNECTED)
            // this.socket holds the new socket if it was created but getOutputStream failed;
            // otherwise it is the old one, already closed above.
            this.socket?.run {
                runCatching { close() }
            }
            listener?.onDisconnected(this, e)
            return
        }

        lastActivityTime = SystemClock.elapsedRealtime()
        state.set(ConnectionState.CONNECTED)

        val readerThread = try {
            // The reader receives the local socket, so runReader can later tell whether a newer
            // connect has replaced this.socket.
            thread {
                runReader(socket, this)
            }
        } catch (e: Throwable) {
            Logger.error(TAG, e) { readerStartErrorMessage(e) }
            state.set(ConnectionState.DISCONNECTED)
            runCatching { socket.close() }
            listener?.onDisconnected(this, e)
            return
        }

        this.readerThread = readerThread

        execute2(false) {
            notifyConnected(this)
        }
    }

    @Throws(IOException::class)
    fun readFrames(stream: InputStream) {
        // Eight bytes hold the header and the 64-bit extended length; a long close reason may
        // replace this array with a larger one.
        var buf = ByteArray(8)

        var opcode: Opcode

        while (!Thread.interrupted()) {
            var readLength = WebsocketUtils.readFully(stream, buf, 0, 2)

            if (readLength < 2) {
                throw EOFException()
            }

            lastActivityTime = SystemClock.elapsedRealtime()
            // Example: header bytes 0x81 0x05 give no reserved bits, opcode 1 and payload length
            // 5. A second byte of 0x85 sets the mask bit and throws HandshakeException.
            val b0 = buf[0].toInt()
            val rsv1 = (b0 and 0x40) != 0
            val rsv2 = (b0 and 0x20) != 0
            val rsv3 = (b0 and 0x10) != 0

            val b1 = buf[1].toInt()
            val masked = (b1 and 0x80) != 0
            var payloadLength = b1 and 0x7F
            if (masked || rsv1 || rsv2 || rsv3) {
                throw HandshakeException("Corrupt data received from server")
            }

            // Only the low four bits form the opcode, so it lies in 0..15 and the Byte comparisons
            // below stay non-negative.
            val opcodeByte = (b0 and 0xF).toByte()
            Logger.debug(TAG) { controlCodeMessage(opcodeByte) }

            var payload: ByteArray = WebsocketUtils.EMPTY_BYTES

            opcode = Opcode.TEXT

            // Opcodes 8 to 15 are control frames and may carry at most 125 bytes. PING and CLOSE
            // are handled here; any other control opcode falls through and its payload is skipped.
            if (opcodeByte >= CLOSE_MESSAGE) {
                if (payloadLength > 125 || payloadLength < 0) {
                    throw IOException("Control frame exceeds allowed size")
                }

                when (opcodeByte) {
                    PING_MESSAGE -> {
                        opcode = Opcode.PONG
                        // A fresh array: the PONG is written later on the handler thread, while
                        // buf is reused at once for the next frame header.
                        payload = ByteArray(payloadLength)
                        readLength = WebsocketUtils.readFully(stream, payload, 0, payloadLength)
                        if (readLength < payloadLength) {
                            throw EOFException("Couldn't read payload for ping message")
                        }
                        sendFrame(WRITE, WebsocketFrame(opcode, payload, payloadLength))
                        continue
                    }

                    CLOSE_MESSAGE -> {
                        // The code stays 0 when the close frame carries fewer than two payload
                        // bytes.
                        var code = 0
                        if (payloadLength >= 2) {
                            payloadLength -= 2
                            // The two code bytes go into buf[1] and buf[2] behind a zeroed buf[0],
                            // and the first three bytes of buf are converted. What remains of
                            // payloadLength is the reason text.
                            readLength = WebsocketUtils.readFully(stream, buf, 1, 2)
                            if (readLength < 2) {
                                throw EOFException()
                            }
                            buf[0] = 0
                            code = WebsocketUtils.toBigInteger(3, buf).toInt()
                        }

                        if (payloadLength > 0) {
                            // A reason of up to eight bytes reuses buf; a longer one gets a new
                            // array, which also stays as buf for later frames.
                            if (payloadLength > 8) {
                                buf = ByteArray(payloadLength)
                            }

                            readLength = WebsocketUtils.readFully(stream, buf, 0, payloadLength)
                            if (readLength < payloadLength) {
                                throw ConnectionException("Couldn't read payload for close message")
                            }

                            payload = buf
                        }

                        val reason = if (payloadLength > 0) {
                            String(payload, 0, payloadLength, Charsets.UTF_8)
                        } else {
                            String(payload, Charsets.UTF_8)
                        }
                        val text = "Sever closed connection: [$code] - $reason"
                        // Code 3005 raises ExpiredSessionException and any other close raises
                        // ConnectionException, so a CLOSE frame always ends the loop.
                        if (code == 3005) {
                            throw ExpiredSessionException(text)
                        }

                        throw ConnectionException(text)
                    }
                }
            }

            val recLength: Int
            when {
                // 126 means the length is in the next two bytes, converted the same way as the
                // close code.
                payloadLength == 126 -> {
                    readLength = WebsocketUtils.readFully(stream, buf, 1, 2)
                    if (readLength < 2) {
                        throw EOFException()
                    }

                    buf[0] = 0
                    recLength = WebsocketUtils.toBigInteger(3, buf).toInt()
                }

                // 127 means an 8-byte length. A value that is negative or above Int.MAX_VALUE is
                // rejected because the payload must fit in one ByteArray.
                payloadLength == 127 -> {
                    readLength = WebsocketUtils.readFully(stream, buf, 0, 8)
                    if (readLength < 8) {
                        throw EOFException()
                    }

                    val extendedLength = WebsocketUtils.toBigInteger(8, buf).toLong()
                    if (extendedLength < 0 || extendedLength > Int.MAX_VALUE) {
                        throw IOException("Frame payload length out of range: $extendedLength")
                    }
                    recLength = extendedLength.toInt()
                }

                else -> {
                    recLength = payloadLength
                }
            }

            // Other control frames, such as a server pong (opcode 10), are thrown away by skipping
            // recLength bytes.
            if (opcodeByte >= CLOSE_MESSAGE) {
                var skipped = 0L
                while (skipped < recLength) {
                    // skip may return 0 before the end of the stream, so one byte is read instead,
                    // and -1 there means EOF; a skip larger than requested throws. Example: with 4
                    // bytes left, a skip of 0 followed by a successful read makes skipped 1.
                    var x = stream.skip(recLength - skipped)
                    if (x <= 0 || x > recLength - skipped) {
                        if (x != 0L) {
                            throw HandshakeException("Unable to skip exactly")
                        }
                        if (stream.read() == -1) {
                            throw EOFException()
                        }
                        x = 1
                    }

                    if (x > 0) {
                        skipped += x
                    }
                }
                continue
            }

            Logger.debug(TAG) { receivedDataMessage() }

            val data = ByteArray(recLength)
            readLength = WebsocketUtils.readFully(stream, data, 0, recLength)
            if (readLength < recLength) {
                throw EOFException("Couldn't read message")
            }

            execute2(false) {
                deliverData(this, data)
            }
        }
    }

    @Synchronized
    fun disconnect(e: Throwable?) {
        val disconnected = ConnectionState.DISCONNECTED

        var current: ConnectionState
        do {
            current = state.get()
            if (current === disconnected) {
                return
            }
        } while (!state.compareAndSet(current, disconnected))

        handler.removeCallbacksAndMessages(null)
        val socket = socket
        if (socket != null && !socket.isClosed && socket.isConnected) {
            @Suppress("SpellCheckingInspection") val close = WebsocketFrame(
                opcode = Opcode.CONNECTION_CLOSE,
                // Close code 1001 followed by "bye"
                payload = byteArrayOf(0x03, 0xe9.toByte(), 0x62, 0x79, 0x65),
                length = 5
            )
            sendFrame(WRITE_FORCE, close)
            return
        }

        closeResources(socket)
        listener?.onDisconnected(this, e)
    }

    /**
     * Closes output and then the socket, ignoring errors. Closing the socket makes a blocked read
     * in the reader fail, which interrupt alone would not do. readerThread is cleared before the
     * interrupt, so a second call leaves that thread alone.
     */
    fun closeResources(socket: Socket?) {
        output?.run {
            runCatching { close() }
        }

        socket?.run {
            runCatching { close() }
        }

        readerThread?.let {
            readerThread = null
            if (it.isInterrupted || !it.isAlive) {
                return
            }

            try {
                it.interrupt()
            } catch (e: Exception) {
                Logger.error(TAG, e) { stopThreadErrorMessage(e) }
            }
        }
    }

    @Synchronized
    fun retryConnect() {
        disconnect(null)

        if (handlerThread.isAlive) {
            handler.postDelayed(
                {
                    connect()
                },
                2_000
            )
        }
    }

    /**
     * Queues the frame for handleMessage under code what. Posting errors are logged rather than
     * thrown, so a caller on the reader thread keeps going.
     */
    fun sendFrame(what: Int, frame: WebsocketFrame) {
        try {
            handler.sendMessage(createMessage(handler, what, frame))
        } catch (e: Throwable) {
            Logger.error(TAG, e) { sendFrameErrorMessage(e) }
        }
    }

    private companion object {
        private const val TAG = "WSS"

        private const val CONNECT = 1
        private const val RECONNECT = 2
        private const val WRITE = 3
        private const val UPDATE_PONG = 4
        private const val WRITE_FORCE = 5

        // Time without traffic after which a ping is sent
        private const val INTERVAL = 20_000L

        private const val CLOSE_MESSAGE: Byte = 8
        private const val PING_MESSAGE: Byte = 9

        /**
         * Body of each reader thread; use closes the input stream however readFrames ends. If
         * readFrames returns after an interrupt, no disconnect happens.
         */
        private fun runReader(socket: Socket, closeable: WebSocketClient) {
            try {
                socket.getInputStream().use(closeable::readFrames)
            } catch (e: Throwable) {
                Logger.debug(TAG) { readerErrorMessage(e) }
                // A reader whose socket has already been replaced by a newer connect leaves the
                // new connection alone.
                synchronized(closeable) {
                    if (closeable.socket === socket) {
                        closeable.disconnect(e)
                    }
                }
            } finally {
                Logger.debug(TAG) { readerQuitMessage() }
            }
        }

        /**
         * A listener exception is logged and swallowed here.
         */
        private fun deliverData(closeable: WebSocketClient, data: ByteArray) {
            try {
                closeable.listener?.client?.onMessage(data)
            } catch (e: Throwable) {
                Logger.error(TAG, e) { dataListenerErrorMessage(e) }
            }
        }

        private fun notifyConnected(closeable: WebSocketClient) {
            try {
                closeable.listener?.onConnected(closeable)
            } catch (e: Throwable) {
                Logger.error(TAG, e) { connectedListenerErrorMessage(e) }
            }
        }

        private fun socketCreateErrorMessage(e: Throwable) =
            "Couldn't create socket, cause: ${e.message}"

        private fun missingFrameMessage(message: Message) =
            "#onEvent couldn't find frame for event: ${message.what}"

        private fun reconnectCalledMessage() = "Reconnect called"

        private fun sendFailedMessage(e: IOException) =
            "failed to send websocket message, cause: ${e.message}"

        private fun outgoingMessage(frame: WebsocketFrame) = "Outgoing message: $frame"

        private fun unknownEventMessage(message: Message) = "#onEvent unknown event: ${message.what}"

        private fun reconnectErrorMessage(e: Throwable) = "reconnect failed, cause: ${e.message}"

        private fun sendFrameErrorMessage(e: Throwable) = "sedFrame failed, cause: ${e.message}"

        private fun readerErrorMessage(e: Throwable) = "Socket reader thread error: $e"

        private fun connectedListenerErrorMessage(e: Throwable) =
            "listener#onConnected thrown exception: ${e.message}"

        private fun stopThreadErrorMessage(e: Exception) =
            "Couldn't stop socket read thread, cause: ${e.message}"

        private fun connectingMessage(closeable: WebSocketClient) =
            "Connecting to ${closeable.url}"

        private fun receivedDataMessage() = "Received new data from websocket"

        private fun sendErrorMessage(e: IOException) =
            "failed to send websocket message, cause: ${e.message}"

        private fun outgoingFrameMessage(frame: WebsocketFrame) = "Outgoing message: $frame"

        private fun controlCodeMessage(byte: Byte) = "Received control code: ${byte.toInt()}"

        private fun dataListenerErrorMessage(e: Throwable) =
            "listener#onDataReceived thrown exception: ${e.message}"

        private fun readerStartErrorMessage(e: Throwable) =
            "Couldn't create socket thread reader, cause: ${e.message}"

        private fun readerQuitMessage() = "Socket reader thread quit"
    }
}
