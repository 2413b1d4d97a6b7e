/*
 * Inline checks that throw IllegalArgumentException for a null or empty string; one returns the
 * value, the other takes a lazy message.
 */
package games.my.support.internal

@Throws(IllegalArgumentException::class)
inline fun requireNotEmpty(value: CharSequence?): CharSequence {
    require(value != null && value.isNotEmpty())
    return value
}

@Throws(IllegalArgumentException::class)
inline fun String?.requireNotEmptyOr(lazyMessage: () -> Any) {
    return require(!isNullOrEmpty(), lazyMessage)
}
