/*
 * Describes one drawer menu entry and makes it Parcelable. writeToParcel writes its four fields in
 * a fixed order, and CREATOR reads them back in that same order.
 */
package com.evdetor.mobile.lib.model

import android.os.Parcel
import android.os.Parcelable

data class BasicDrawerItem(
    val name: String = "None",
    val target: String = "https://home.example",
    val icon: String = "no_image",
    val fragment: Boolean = false,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(target)
        out.writeString(icon)
        // The Boolean is sent as an Int: 1 for true, 0 for false. On reading, any nonzero value
        // becomes true.
        out.writeInt(if (fragment) 1 else 0)
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<BasicDrawerItem> = object : Parcelable.Creator<BasicDrawerItem> {
            override fun createFromParcel(parcel: Parcel): BasicDrawerItem {
                // Reads must follow the write order name, target, icon, fragment, or the fields
                // get swapped. The !! assertions throw if a string slot holds null.
                return BasicDrawerItem(
                    name = parcel.readString()!!,
                    target = parcel.readString()!!,
                    icon = parcel.readString()!!,
                    fragment = parcel.readInt() != 0,
                )
            }

            override fun newArray(size: Int): Array<BasicDrawerItem?> = arrayOfNulls(size)
        }
    }
}
