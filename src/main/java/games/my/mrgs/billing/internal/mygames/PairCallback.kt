/*
 * Resumes a coroutine with the raw response and error as a pair, leaving all checks and parsing to
 * the caller.
 */
package games.my.mrgs.billing.internal.mygames

import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.utils.optional.BiConsumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PairCallback(private val continuation: Continuation<Pair<HttpResponse?, Throwable?>>) : BiConsumer<HttpResponse?, Throwable?> {
    override fun accept(response: HttpResponse?, error: Throwable?) {
        continuation.resume(response to error)
    }
}
