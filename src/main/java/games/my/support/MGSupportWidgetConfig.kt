/*
 * Holds the settings the support widget opens with and carries them across a Parcel. writeToParcel
 * writes page, authCode, a fullscreen byte and localization in that order. The Parcel constructor
 * reads them back in the same order, so any change to one side must be mirrored in the other.
 * CREATOR is the static field that the Parcelable contract looks up.
 */
package games.my.support

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import androidx.core.os.ParcelCompat

import games.my.support.internal.WidgetConfigCreator

/**
 * Settings of the support widget: start page, auth code, fullscreen mode and localization.
 */
@SuppressLint("ParcelClassLoader")
class MGSupportWidgetConfig() : Parcelable {

    var page: MGSupportWidgetPage = MGSupportWidgetPage.HOME
    var authCode: String? = null
    var isFullscreen = false
    var localization: MGSupportLocalization? = null

    internal constructor(`in`: Parcel) : this() {
        val pageValue = ParcelCompat.readParcelable(
            `in`,
            MGSupportWidgetPage::class.java.classLoader,
            MGSupportWidgetPage::class.java
        )
        // page is never null when written, so this !! fails only on a parcel that writeToParcel
        // did not produce.
        this.page = pageValue!!
        authCode = `in`.readString()
        // The flag travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        isFullscreen = `in`.readByte().toInt() != 0
        // localization may be null, and a null written by writeParcelable reads back as null.
        localization = ParcelCompat.readParcelable(
            `in`,
            MGSupportLocalization::class.java.classLoader,
            MGSupportLocalization::class.java
        )
    }

    override fun toString(): String {
        return "MGSupportWidgetConfig{" +
            "page=" + page +
            ", authCode='" + authCode + '\'' +
            ", isFullscreen=" + isFullscreen +
            ", localization=" + localization +
            '}'.toString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(page, flags)
        dest.writeString(authCode)
        dest.writeByte((if (isFullscreen) 1 else 0).toByte())
        dest.writeParcelable(localization, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object Companion {

        @JvmField
        val CREATOR: Parcelable.Creator<MGSupportWidgetConfig> = WidgetConfigCreator()
    }
}
