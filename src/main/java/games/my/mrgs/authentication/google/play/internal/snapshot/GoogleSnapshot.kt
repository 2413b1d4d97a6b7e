/*
 * Wraps a Play Games Snapshot as an MRGSGpgSnapshot. Each property read builds a fresh wrapper
 * around the current metadata or contents of the wrapped snapshot, so no state is held here.
 */
package games.my.mrgs.authentication.google.play.internal.snapshot

import com.google.android.gms.games.snapshot.Snapshot
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshot
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotContents
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadata

class GoogleSnapshot(private val original: Snapshot) : MRGSGpgSnapshot {

    override val metadata: MRGSGpgSnapshotMetadata
        get() = GoogleSnapshotMetadata(original.metadata)

    override val snapshotContents: MRGSGpgSnapshotContents
        get() = GoogleSnapshotContents(original.snapshotContents)
}
