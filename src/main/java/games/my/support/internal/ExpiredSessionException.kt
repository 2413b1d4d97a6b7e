package games.my.support.internal

import java.net.SocketException

/**
 * The server closed the connection with code 3005: the session has expired.
 */
class ExpiredSessionException(msg: String) : SocketException(msg)
