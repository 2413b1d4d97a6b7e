/*
 * Holds a fixed set of changes for one saved game, collected through the nested Builder. The
 * Builder starts with the file name and conflict policy and records optional fields through
 * chained setters. Each build call copies the current builder values into a new instance's fields.
 * Fields that were never set stay null, and GoogleSnapshotsClient.saveGame skips them.
 */
package games.my.mrgs.authentication.google.play.internal.snapshot

import android.graphics.Bitmap
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadataChange

/**
 * The constructor is internal, so code outside this module can get instances only through
 * Builder.build.
 */
class GoogleSnapshotMetadataChange internal constructor(builder: Builder) : MRGSGpgSnapshotMetadataChange() {

    private val uniqueName: String = builder.fileName
    private val resolutionPolicy: MRGSGpgResolutionPolicy = builder.resolutionPolicy
    private val coverImage: Bitmap? = builder.coverImage
    private val description: String? = builder.description
    private val playedTimeMillis: Long? = builder.playedTimeMillis
    private val progressValue: Long? = builder.progressValue
    /**
     * Only the array reference is stored, so later edits to the caller's array show up through
     * getContent.
     */
    private val content: ByteArray? = builder.content

    override fun getUniqueName(): String = uniqueName

    override fun getResolutionPolicy(): MRGSGpgResolutionPolicy = resolutionPolicy

    override fun getCoverImage(): Bitmap? = coverImage

    override fun getPlayedTimeMillis(): Long? = playedTimeMillis

    override fun getProgressValue(): Long? = progressValue

    override fun getDescription(): String? = description

    override fun getContent(): ByteArray? = content

    /**
     * fileName and resolutionPolicy are required when the builder is created. The read-only
     * getters below let the outer constructor read each optional value.
     */
    internal class Builder(val fileName: String, val resolutionPolicy: MRGSGpgResolutionPolicy) : MRGSGpgSnapshotMetadataChange.Builder() {

        private var coverImageValue: Bitmap? = null
        val coverImage: Bitmap?
            get() = coverImageValue

        private var descriptionValue: String? = null
        val description: String?
            get() = descriptionValue

        private var playedTimeMillisValue: Long? = null
        val playedTimeMillis: Long?
            get() = playedTimeMillisValue

        private var progressValueValue: Long? = null
        val progressValue: Long?
            get() = progressValueValue

        private var contentValue: ByteArray? = null
        val content: ByteArray?
            get() = contentValue

        override fun setCoverImage(coverImage: Bitmap): MRGSGpgSnapshotMetadataChange.Builder {
            coverImageValue = coverImage
            return this
        }

        override fun setDescription(description: String): MRGSGpgSnapshotMetadataChange.Builder {
            descriptionValue = description
            return this
        }

        override fun setPlayedTimeMillis(playedTimeMillis: Long): MRGSGpgSnapshotMetadataChange.Builder {
            playedTimeMillisValue = playedTimeMillis
            return this
        }

        override fun setProgressValue(progressValue: Long): MRGSGpgSnapshotMetadataChange.Builder {
            progressValueValue = progressValue
            return this
        }

        /**
         * Unlike the other setters, this one accepts null, which clears any earlier content so
         * that saveGame writes no bytes.
         */
        override fun seContent(content: ByteArray?): MRGSGpgSnapshotMetadataChange.Builder {
            contentValue = content
            return this
        }

        /**
         * Each call makes a new instance from the values current at that moment, so setter calls
         * made afterwards don't affect instances already built.
         */
        override fun build(): MRGSGpgSnapshotMetadataChange {
            return GoogleSnapshotMetadataChange(this)
        }
    }
}
