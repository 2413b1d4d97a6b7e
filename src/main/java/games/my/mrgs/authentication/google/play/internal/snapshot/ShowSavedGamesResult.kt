/*
 * Represents the outcome of the saved-games screen as one of four statuses, each made by its own
 * factory because the constructor is private. Only a METADATA result carries a uniqueName, and
 * only a FAILED result carries an error; the other fields stay null. toString leaves out null
 * fields, so canceled() prints just the status.
 */
package games.my.mrgs.authentication.google.play.internal.snapshot

import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult

class ShowSavedGamesResult private constructor(
        override val status: MRGSGpgShowSavedGamesResult.Status,
        override val uniqueName: String? = null,
        override val error: MRGSError? = null
) : MRGSGpgShowSavedGamesResult {

    override fun toString(): String =
            "MRGSGpgShowSavedGamesResult{status=$status${uniqueName?.let { ", uniqueName=$it" } ?: ""}${error?.let { ", error=$it" } ?: ""}}"

    companion object {
        fun new(): ShowSavedGamesResult = ShowSavedGamesResult(
                MRGSGpgShowSavedGamesResult.Status.NEW, null, null
        )

        fun metadata(uniqueName: String): ShowSavedGamesResult = ShowSavedGamesResult(
                MRGSGpgShowSavedGamesResult.Status.METADATA, uniqueName, null
        )

        @JvmStatic
        fun error(error: MRGSError): ShowSavedGamesResult = ShowSavedGamesResult(
                MRGSGpgShowSavedGamesResult.Status.FAILED, null, error
        )

        fun canceled(): ShowSavedGamesResult = ShowSavedGamesResult(
                MRGSGpgShowSavedGamesResult.Status.CANCELED, null, null
        )
    }
}
