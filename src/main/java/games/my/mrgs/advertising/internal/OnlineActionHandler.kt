/*
 * Adapts transfer manager delegate callbacks to one Consumer. Both a finished and a failed upload
 * call the listener with null, so the listener learns only that the upload ended, not whether it
 * succeeded.
 */
package games.my.mrgs.advertising.internal

import games.my.mrgs.MRGSMap
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.utils.optional.Consumer

internal class OnlineActionHandler(private val listener: Consumer<Void?>) :
    MRGSTransferManager.MRGSTransferManagerDelegate {

    companion object {}

    override fun uploadFinished(key: String?, data: MRGSMap?) {
        listener.accept(null)
    }

    override fun uploadFailed(data: MRGSMap?, error: String?, extra: MRGSMap?) {
        listener.accept(null)
    }
}
