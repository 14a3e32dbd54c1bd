/*
 * Parcelable origin whose suspending loadPhotos may return null instead of photos.
 */
package com.evdetor.mobile.activity

import android.os.Parcelable
import com.evdetor.mobile.lib.model.Photo

interface PhotoSource : Parcelable {
    suspend fun loadPhotos(): List<Photo>?
}
