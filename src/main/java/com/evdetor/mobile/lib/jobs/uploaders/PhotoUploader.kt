/*
 * Uploads one stored photo, looked up by id, and turns the server's answer into an Uploader
 * result. The base class's start runs doUpload on the IO dispatcher. doUpload first resolves the
 * photo and treats a missing record or file as done. It then reads the upload-quality preference
 * and lets prepareRequest bind the request to Wi-Fi when required. While the request runs, body
 * progress is streamed into the base progress LiveData, and the HTTP outcome decides the result.
 */
package com.evdetor.mobile.lib.jobs.uploaders

import app.database.PhotoStore
import app.main.RWAppHelper
import app.resources2.AppUtils
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.lib.jobs.net.photos.UploadPhotoRequest
import com.evdetor.mobile.lib.model.LocalPhoto
import logging.Logger2
import kotlinx.coroutines.CoroutineScope
import nl.snp.mobile.R

class PhotoUploader(
    private val photoId: String,
    scope: CoroutineScope,
    dependency: Uploader? = null,
) : Uploader(scope, dependency) {
    override val singularName = RWApp.getApp().getString(R.string.photo_l)
    override val pluralName = RWApp.getApp().getString(R.string.photos_l)
    override val uploadKey = "photo-$photoId"

    companion object {
        /**
         * Reads the shared require-Wi-Fi preference, false when unset; requiresWifi defers to it
         * so every photo uploader follows the same setting.
         */
        fun isWifiRequired(): Boolean {
            val app = RWApp.getApp()
            return AppUtils.getBooleanPref(app, app.getString(R.string.pref_require_wifi_key), false)
        }
    }

    override fun requiresWifi(): Boolean {
        return isWifiRequired()
    }

    override fun doUpload() {
        val photo = PhotoStore.findById(photoId)
        // A photo no longer in the store leaves nothing to send, so it counts as done rather than
        // failing.
        if (photo == null) {
            setResult(Result.Success())
            return
        }
        // The record exists but its file does not; the record is dropped so later runs do not find
        // it again.
        if (!photo.exists()) {
            Logger2.warn("PhotoUploader: Photo has gone away: ${photo.uri}")
            PhotoStore.deletePhoto(photo)
            setResult(Result.Success())
            return
        }

        val qualityPreference = AppUtils.readIntStringPref(
            RWAppHelper.instance,
            R.string.pref_photo_upload_quality_key,
            R.string.pref_photo_upload_quality_default
        )
        // The stored preference is used as an index into the enum; an index out of range throws,
        // which start's catch reports as an Unrecoverable failure.
        val quality = UploadPhotoRequest.PhotoUploadQuality.values()[qualityPreference]
        val request = UploadPhotoRequest(photo, quality, LocalPhoto.PhotoStatus.SYNCED)
        // Will set a result if the request can't be prepared
        if (!prepareRequest(request)) {
            return
        }

        Logger2.debug("Uploading photo ${photo.id} for ${photo.parent_type} ${photo.parent_id}")
        request.requestBody?.listener = { progress ->
            this.progress.postValue(progress)
        }
        request.doWork()

        if (request.error == null) {
            // After a successful upload the uri permission held for the photo is released.
            PhotoStore.releasePhotoPermission(photo.uri)
            setResult(Result.Success())
        } else {
            val type: Result.Failure.Type
            when (request.responseCode) {
                // These client errors are treated as final, so the photo is flagged UPLOAD_ERROR
                // and the failure is Unrecoverable; any other code, e.g. 500, stays Recoverable
                // and can be retried.
                400, 401, 403, 404 -> {
                    PhotoStore.updateStatusById(photo.id, LocalPhoto.PhotoStatus.UPLOAD_ERROR)
                    type = Result.Failure.Type.Unrecoverable
                }
                else -> type = Result.Failure.Type.Recoverable
            }
            setResult(Result.Failure(type, request.error ?: ""))
        }
    }

    override fun toString(): String {
        return super.toString() + " photoId: $photoId"
    }
}
