/*
 * Abstracts a billing client: once it has a listener and is started, it pushes updated receipts to
 * that listener, and queryProducts pairs receipts with their product lists.
 */
package games.my.mrgs.internal.payautotracker

import games.my.mrgs.internal.bus.data.PaymentSource

internal interface BillingClientAdapter {

    interface BillingUpdatesListener {
        fun onReceiptsUpdated(receipts: List<Receipt>)
    }

    val paymentSource: PaymentSource

    fun setListener(listener: BillingUpdatesListener)
    fun start()
    fun stop()
    suspend fun queryProducts(receipts: List<Receipt>): List<Pair<Receipt, List<Product>>>
}
