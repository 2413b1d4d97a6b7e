/*
 * Pairs an opened save's metadata with its contents.
 */
package games.my.mrgs.authentication.google.play

/** An opened save. */
interface MRGSGpgSnapshot {
    val metadata: MRGSGpgSnapshotMetadata
    val snapshotContents: MRGSGpgSnapshotContents
}
