/*
 * Holds another rider's last known position and time, plus optional user and photo ids. latLng and
 * photoURL are worked out lazily on first access. alpha fades with the age of t. The Parcel read
 * and write orders match field for field.
 */
package com.evdetor.mobile.lib.model

import android.os.Parcel
import android.os.Parcelable
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.model.users.RWUser

class OtherRider(
    var user_id: String? = null,
    var photo_id: String? = null,
    var name: String? = null,
    val x: Double = 0.0,
    val y: Double = 0.0,
    var t: Long = 0
) : Parcelable {
    /**
     * y is passed as the first LatLng argument and x as the second.
     */
    val latLng: LatLng by lazy { LatLng(y, x) }
    val photoURL: String? by lazy {
        // A photo id of "0" counts as no photo, so the code falls back to
        // RWUser.defaultProfilePhoto with user_id; the result is null only when both ids are
        // missing.
        photo_id?.takeIf { it != "0" }?.let {
            Photo(it, null).centiUrl
        } ?: user_id?.let {
            RWUser.defaultProfilePhoto(it)
        }
    }

    /**
     * Here t is taken as epoch seconds, and dt is the age in units of 600 seconds. At 300 s old,
     * dt is 0.5 and alpha is 0.625. By 600 s, alpha has reached the 0.25 floor. A future t gives a
     * negative dt, which the cap holds at 1.
     */
    val alpha: Float get() {
        val dt = (System.currentTimeMillis() / 1000 - t).toFloat()/600f
        return (1.0f - (dt * 0.75f)).coerceAtMost(1.0f).coerceAtLeast(0.25f)
    }

    class Creator: Parcelable.Creator<OtherRider> {
        /**
         * These reads must follow the order in writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel) = OtherRider(
            user_id = parcel.readString(),
            photo_id = parcel.readString(),
            name = parcel.readString(),
            x = parcel.readDouble(),
            y = parcel.readDouble(),
            t = parcel.readLong()
        )

        override fun newArray(size: Int) = arrayOfNulls<OtherRider>(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(user_id)
        out.writeString(photo_id)
        out.writeString(name)
        out.writeDouble(x)
        out.writeDouble(y)
        out.writeLong(t)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OtherRider> = Creator()
    }
}
