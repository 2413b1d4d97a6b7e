/*
 * A language tag for the support widget that can be passed through a Parcel. writeToParcel writes
 * the tag as a single string, and CREATOR reads it back through the private constructor. This
 * works only if both sides use the same single-field layout.
 */
package games.my.support

import android.os.Parcel
import android.os.Parcelable

/**
 * Language of the support widget, as a language tag such as "en" or "pt-BR".
 */
class MGSupportLocalization(val language: String) : Parcelable {

    /**
     * requireNotNull throws IllegalArgumentException if the parcel holds a null string where the
     * tag should be.
     */
    private constructor(`in`: Parcel) : this(requireNotNull(`in`.readString()))

    override fun toString(): String {
        return "MGSupportLocalization{language='$language'}"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(language)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object Companion {

        @JvmField
        val CREATOR: Parcelable.Creator<MGSupportLocalization> =
            object : Parcelable.Creator<MGSupportLocalization> {
                override fun createFromParcel(`in`: Parcel): MGSupportLocalization {
                    return MGSupportLocalization(`in`)
                }

                override fun newArray(size: Int): Array<MGSupportLocalization?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
