/*
 * Holds one option of an icon spinner setting: an id plus icon, text and subtitle resource ids. It
 * is Parcelable, so it can be written to and rebuilt from a Parcel.
 */
package com.motorola.dtv.activity.player.customsettings.model.settings

import android.os.Parcel
import android.os.Parcelable

data class IconSpinnerOptionsItem(val id: Int,
                                  val iconResId: Int,
                                  val textResId: Int,
                                  val subtitleResId: Int) : Parcelable {

    /**
     * Reads the four ints in the same order writeToParcel writes them. Changing one order without
     * the other would silently swap fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(iconResId)
        parcel.writeInt(textResId)
        parcel.writeInt(subtitleResId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IconSpinnerOptionsItem> {
        override fun createFromParcel(parcel: Parcel): IconSpinnerOptionsItem {
            return IconSpinnerOptionsItem(parcel)
        }

        override fun newArray(size: Int): Array<IconSpinnerOptionsItem?> {
            return arrayOfNulls(size)
        }
    }
}
