/*
 * Turns a two-argument billing callback into a coroutine resume, handing result and config to the
 * waiting caller as one BillingConfigResult.
 */
package games.my.mrgs.internal.store.google

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.functions.Function2

internal class BillingConfigListener(
    private val continuation: Continuation<Any?>
) : Function2<BillingResult, BillingConfig?, Unit> {
    override fun invoke(result: BillingResult, config: BillingConfig?) {
        continuation.resume(BillingConfigResult(result, config))
    }
}
