/*
 * Names the four states that a connection can be in.
 */
package games.my.support.internal

internal enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
