package games.my.mrgs.authentication.mygames.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.utils.optional.Consumer

/** A subscribe callback that also takes a plain close of the page as a cancellation. */
interface OnSubscribeCallback : Consumer<MRGSError?>
