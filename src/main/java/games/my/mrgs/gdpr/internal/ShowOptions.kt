/*
 * Carries the dialog's settings across a Parcel. writeToParcel and CREATOR must read and write the
 * same fields in the same order.
 */
package games.my.mrgs.gdpr.internal

import android.os.Parcel
import android.os.Parcelable

/** What the agreement dialog shows; it travels to the dialog fragment as an argument. */
internal class ShowOptions(
    val projectId: String,
    val fileName: String,
    publisherUpdateVersion: String,
    val backgroundColor: Int,
    externalLinksInWebViewAllowed: Boolean,
    val host: String?,
    val localization: Localization?,
) : Parcelable {

    /** The publisher named on the page. */
    val publisher: String = publisherUpdateVersion
    val isExternalLinksInWebViewAllowed: Boolean = externalLinksInWebViewAllowed

    /**
     * The order here must match the reads in createFromParcel, because a Parcel has no field
     * names.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(projectId)
        dest.writeString(fileName)
        dest.writeString(publisher)
        dest.writeInt(backgroundColor)
        // The boolean goes as 1 or 0, and the reader takes only 1 as true.
        dest.writeInt(if (isExternalLinksInWebViewAllowed) 1 else 0)
        dest.writeString(host)
        // Only the JSON string is written, or null when there is no localization, and the reader
        // rebuilds Localization from it.
        dest.writeString(localization?.json)
    }

    override fun describeContents() = 0

    override fun toString() =
        "ShowOptions(projectId=$projectId, fileName=$fileName, publisher=$publisher, host=$host, " +
                "externalLinksInWebViewAllowed=$isExternalLinksInWebViewAllowed, localization=${localization?.json})"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ShowOptions> {
            // The first three strings use !!, so a null projectId, fileName or publisher fails
            // when the object is read back. The third string goes into publisherUpdateVersion,
            // which becomes publisher.
            override fun createFromParcel(source: Parcel) = ShowOptions(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readInt(),
                source.readInt() == 1,
                source.readString(),
                source.readString()?.let { Localization(it) },
            )

            override fun newArray(size: Int) = arrayOfNulls<ShowOptions>(size)
        }
    }
}
