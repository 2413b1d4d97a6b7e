package games.my.support.internal

/**
 * The first length bytes of bytes are sent as the request body.
 */
internal class RequestBody(val bytes: ByteArray, val length: Int = bytes.size)
