package games.my.mrgs.authentication.google.play

import games.my.mrgs.MRGSError

/** What the player did on the saved-games screen. */
interface MRGSGpgShowSavedGamesResult {
    val status: Status

    /** The picked save's name, with METADATA. */
    val uniqueName: String?

    /** With FAILED. */
    val error: MRGSError?

    enum class Status { NEW, METADATA, FAILED, CANCELED }
}
