/*
 * A PhotoSource that loads a user's photos by running a PhotoListJob for the stored user id. Only
 * the id is parcelled, so a recreated instance loads the photos again.
 */
package com.evdetor.mobile.activity

import android.os.Parcel
import android.os.Parcelable
import com.evdetor.mobile.lib.model.Photo
import jobs.PhotoListJob

class UserPhotos(private val userId: String): PhotoSource {
    /**
     * The job is set offline before doWork runs inside the suspend function. A null response or
     * photo list yields null.
     */
    override suspend fun loadPhotos(): List<Photo>? {
        return PhotoListJob(userId).also {
            it.setOffline(true)
        }.let {
            it.doWork()
            it.response
        }?.photos
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserPhotos> {
            override fun createFromParcel(input: Parcel): UserPhotos {
                // Reads the single string written by writeToParcel.
                return UserPhotos(input.readString()!!)
            }

            override fun newArray(size: Int): Array<UserPhotos?> {
                return arrayOfNulls(size)
            }

        }
    }
}
