/*
 * Adapts Play Games SnapshotContents to MRGSGpgSnapshotContents by passing readFully straight to
 * the wrapped object.
 */
package games.my.mrgs.authentication.google.play.internal.snapshot

import com.google.android.gms.games.snapshot.SnapshotContents
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotContents

class GoogleSnapshotContents(private val original: SnapshotContents) : MRGSGpgSnapshotContents {

    override fun readFully(): ByteArray {
        return original.readFully()
    }
}
