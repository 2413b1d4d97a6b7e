package games.my.mrgs.authentication.google.play

/** A save's description as Play Games keeps it. */
interface MRGSGpgSnapshotMetadata {
    val snapshotId: String
    val uniqueName: String
    val description: String
    val deviceName: String?
    val playedTime: Long
    val progressValue: Long
    val lastModifiedTimestamp: Long
}
