/*
 * Suspending persistence of receipts not yet sent, which can be written, read and removed, and of
 * validated receipt ids, which callers can only add.
 */
package games.my.mrgs.internal.payautotracker

internal interface Storage {
    suspend fun prepare()
    suspend fun readUnsentReceipts(): List<Receipt>
    suspend fun removeUnsentReceipts(receipts: List<Receipt>)
    suspend fun writeUnsentReceipts(receipts: List<Receipt>)
    suspend fun readValidatedReceiptIds(): Set<String>
    suspend fun addValidatedReceiptIds(ids: Set<String>)
}
