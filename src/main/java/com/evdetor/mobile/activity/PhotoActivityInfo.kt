/*
 * Carries a photo source and per-photo display state between components as a Parcelable.
 * writeToParcel and createFromParcel must use the same field order, and the two flags travel as
 * ints, 1 for true and 0 for false.
 */
package com.evdetor.mobile.activity

import android.os.Parcel
import android.os.Parcelable

class PhotoActivityInfo @JvmOverloads constructor(
    val source: PhotoSource,
    val position: Int = 0,
    val isFlagged: Boolean = false,
    val caption: String? = null,
    val isSelected: Boolean = false
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(source, flags)
        out.writeInt(position)
        out.writeInt(if (isFlagged) 1 else 0)
        out.writeString(caption)
        out.writeInt(if (isSelected) 1 else 0)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<PhotoActivityInfo> = PhotoActivityInfoCreator()
    }

    class PhotoActivityInfoCreator : Parcelable.Creator<PhotoActivityInfo> {
        /**
         * Reads fields in the order writeToParcel wrote them. The source uses this class's loader,
         * and the non-null assertion makes a missing source throw.
         */
        override fun createFromParcel(parcel: Parcel): PhotoActivityInfo {
            return PhotoActivityInfo(
                parcel.readParcelable(PhotoActivityInfo::class.java.classLoader)!!,
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<PhotoActivityInfo?> {
            return arrayOfNulls(size)
        }
    }
}
