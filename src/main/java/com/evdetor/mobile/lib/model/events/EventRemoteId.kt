/*
 * Wraps an event slug string as a typed id that can go through Android Parcels. writeToParcel
 * stores only value, and CREATOR reads it back through the private constructor, so the two must
 * stay in step.
 */
package com.evdetor.mobile.lib.model.events

import android.os.Parcel
import android.os.Parcelable
import com.evdetor.mobile.lib.model.ids.BaseId
import com.evdetor.mobile.lib.model.ids.IdTypeAdapter
import com.evdetor.mobile.lib.model.ids.SlugMaker

class EventRemoteId private constructor(override val value: String) : BaseId(), Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.value)
    }

    /**
     * The constructor is private, so this factory lambda and CREATOR are the only ways to create
     * instances.
     */
    companion object : SlugMaker<EventRemoteId>({ EventRemoteId(it) }) {
        @JvmField
        val CREATOR: Parcelable.Creator<EventRemoteId> = object : Parcelable.Creator<EventRemoteId> {
            override fun createFromParcel(source: Parcel): EventRemoteId = EventRemoteId(source.readString())
            override fun newArray(size: Int): Array<EventRemoteId?> = arrayOfNulls(size)
        }
    }

    /**
     * Ties the shared id adapter to this companion for this type.
     */
    class TypeAdapter : IdTypeAdapter<EventRemoteId, EventRemoteId.Companion>(EventRemoteId.Companion)
}
