/*
 * Exposes Play Games SnapshotMetadata through the MRGSGpgSnapshotMetadata interface. Every
 * property forwards to the wrapped object on each read, so values are never cached here.
 */
package games.my.mrgs.authentication.google.play.internal.snapshot

import com.google.android.gms.games.snapshot.SnapshotMetadata
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadata

class GoogleSnapshotMetadata(private val original: SnapshotMetadata) : MRGSGpgSnapshotMetadata {

    override val snapshotId: String
        get() = original.snapshotId

    override val uniqueName: String
        get() = original.uniqueName

    override val description: String
        get() = original.description

    override val deviceName: String?
        get() = original.deviceName

    override val playedTime: Long
        get() = original.playedTime

    override val progressValue: Long
        get() = original.progressValue

    override val lastModifiedTimestamp: Long
        get() = original.lastModifiedTimestamp

    /**
     * Embeds the wrapped object's own toString, so the exact text depends on the Play Games class.
     */
    override fun toString(): String {
        return "MRGSGpgSnapshotMetadata(metadata=$original)"
    }
}
