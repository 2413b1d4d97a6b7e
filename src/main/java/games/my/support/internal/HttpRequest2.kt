/*
 * Holds the settings for one outgoing HTTP request: the URL, method, optional body, a fixed JSON
 * content type and a list of header name/value pairs. setMethod sets the method and body together
 * and checks that they fit each other.
 */
package games.my.support.internal

import java.net.URL

@Suppress("MemberVisibilityCanBePrivate")
internal class HttpRequest2 {
    @JvmField
    internal var url: URL? = null

    @JvmField
    internal var method: HttpMethod = HttpMethod.GET

    @JvmField
    internal var body: RequestBody? = null

    @JvmField
    internal val contentType: MediaType2 = MediaTypes.APPLICATION_JSON

    @JvmField
    internal val headers = ArrayList<Pair<String, String>>()

    internal fun setMethod(method: HttpMethod, body: RequestBody?) {
        val methodName = method.toString()
        require(methodName.isNotEmpty()) { "method.length() == 0" }

        // GET or HEAD with a body throws IllegalArgumentException, and so does POST without one;
        // any other method name accepts either case. Nothing is assigned when a check fails.
        require(!(body != null && (methodName == "GET" || methodName == "HEAD"))) { "method " + method + " must not have a request body." }
        require(!(body == null && methodName == "POST")) { "method " + method + " must have a request body." }

        this.method = method
        this.body = body
    }
}
