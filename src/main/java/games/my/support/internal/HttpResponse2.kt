/*
 * An HTTP reply holding its status code, an optional message, and the body text.
 */
package games.my.support.internal

internal class HttpResponse2(val code: Int, val message: String?, val body: String)
