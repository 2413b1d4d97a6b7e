/*
 * An IOException subtype with only a message; WebsocketUtils.connect throws it when a handshake
 * check fails.
 */
package games.my.support.internal

import java.io.IOException

internal class HandshakeException(msg: String) : IOException(msg)
