package games.my.support.internal

/**
 * Websocket frame opcodes (RFC 6455), value goes into the low bits of the first frame byte.
 */
internal enum class Opcode(val value: Int) {
    TEXT(1),
    CONNECTION_CLOSE(8),
    PING(9),
    PONG(10)
}
