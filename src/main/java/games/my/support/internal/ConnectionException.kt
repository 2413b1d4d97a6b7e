/*
 * A SocketException subtype that carries only a message string.
 */
package games.my.support.internal

import java.net.SocketException

class ConnectionException(msg: String) : SocketException(msg)
