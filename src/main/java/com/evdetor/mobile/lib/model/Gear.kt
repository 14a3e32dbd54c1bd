/*
 * Holds a gear item: an optional id, a display name that toString returns, and an archived flag.
 * It can be passed through a Parcel.
 */
package com.evdetor.mobile.lib.model

import android.os.Parcel
import android.os.Parcelable

class Gear(
    var id: String? = null,
    var name: String = "",
    var archived: Boolean = false,
) : Parcelable {
    @Suppress("unused") // Required by Parcelable
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Gear> = Creator()
    }

    override fun describeContents(): Int { return 0 }
    override fun toString(): String { return name }

    class Creator : Parcelable.Creator<Gear> {
        /**
         * Reads id, name and archived in the order writeToParcel writes them; name must not be
         * null, and any nonzero int means archived.
         */
        override fun createFromParcel(inp: Parcel): Gear { return Gear(inp.readString(), inp.readString()!!, inp.readInt() != 0) }
        override fun newArray(size: Int): Array<Gear?> { return arrayOfNulls(size) }
    }
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id);
        out.writeString(name);
        // The Boolean is stored as an int of 1 or 0, which createFromParcel turns back into a
        // Boolean.
        out.writeInt(if(archived) 1 else 0);
    }
}
