/*
 * The HTTP methods a request can use: GET, POST or DELETE.
 */
package games.my.support.internal

internal enum class HttpMethod {
    GET,
    POST,
    DELETE
}
