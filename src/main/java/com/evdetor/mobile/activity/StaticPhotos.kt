/*
 * A PhotoSource backed by a fixed list, whose loadPhotos returns that list without loading
 * anything. It is parcelled as a count followed by each photo, and CREATOR reads them back in the
 * same order.
 */
package com.evdetor.mobile.activity

import android.os.Parcel
import android.os.Parcelable
import com.evdetor.mobile.lib.model.Photo

class StaticPhotos(private val photos: ArrayList<Photo>): PhotoSource {
    /**
     * Copies any List into the ArrayList the primary constructor needs.
     */
    constructor(photos: List<Photo>) : this(ArrayList<Photo>(photos))

    override suspend fun loadPhotos(): List<Photo>? = photos

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(photos.size)
        photos.forEach { photo ->
            dest.writeParcelable(photo, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StaticPhotos> {
            override fun createFromParcel(input: Parcel): StaticPhotos {
                // The count written first sizes the list and bounds the read loop.
                val size = input.readInt()
                val photos = ArrayList<Photo>(size)
                for (i in 0 until size) {
                    photos.add(input.readParcelable(StaticPhotos::class.java.classLoader))
                }
                return StaticPhotos(photos)
            }

            override fun newArray(size: Int): Array<StaticPhotos?> {
                return arrayOfNulls(size)
            }

        }
    }
}
