/*
 * Gets an HttpResponse2 when a call succeeds, or a Throwable when it fails.
 */
package games.my.support.internal

internal interface Callback2 {
    fun onSuccess(response: HttpResponse2)

    fun onFailure(t: Throwable)
}
