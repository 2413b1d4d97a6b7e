/*
 * Rebuilds MGSupportWidgetConfig from a Parcel through its Parcel constructor; newArray returns an
 * array of nulls of the size asked for.
 */
package games.my.support.internal

import android.os.Parcel
import android.os.Parcelable
import games.my.support.MGSupportWidgetConfig

internal class WidgetConfigCreator : Parcelable.Creator<MGSupportWidgetConfig> {
    override fun createFromParcel(`in`: Parcel): MGSupportWidgetConfig {
        return MGSupportWidgetConfig(`in`)
    }

    override fun newArray(size: Int): Array<MGSupportWidgetConfig?> {
        return arrayOfNulls(size)
    }
}
