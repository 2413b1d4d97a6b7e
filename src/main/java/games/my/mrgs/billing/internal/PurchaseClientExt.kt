package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseData

/**
 * The store's purchases of a type: "inapp", "subscription", or "all" for both (the store takes
 * one type per query, so "all" asks for each and joins the lists; a failed query answers alone).
 * The list is empty on a failure.
 */
fun queryPurchasesAsync(client: PurchaseClient, type: String, callback: (IapResult, List<PurchaseData>) -> Unit) {
    if (type != "all") {
        client.queryPurchasesAsync(type) { result, purchases -> callback(result, purchases.orEmpty()) }
        return
    }
    client.queryPurchasesAsync("inapp") { inappResult, inapps ->
        if (inappResult.isFailure) {
            callback(inappResult, emptyList())
        } else {
            client.queryPurchasesAsync("subscription") { subsResult, subs ->
                callback(subsResult, if (subsResult.isFailure) emptyList() else inapps.orEmpty() + subs.orEmpty())
            }
        }
    }
}
