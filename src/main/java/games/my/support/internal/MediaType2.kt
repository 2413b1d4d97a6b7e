package games.my.support.internal

/**
 * A Content-Type value; toString gives it as sent.
 */
internal class MediaType2(private val value: String) {
    override fun toString(): String = value
}

internal object MediaTypes {
    @JvmField
    val APPLICATION_JSON = MediaType2("application/json; charset=utf-8")

    @JvmField
    val TEXT_PLAIN = MediaType2("text/plain; charset=utf-8")
}
