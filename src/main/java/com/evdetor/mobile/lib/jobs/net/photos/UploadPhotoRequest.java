/*
 * Uploads one local photo as a multipart POST to /upload/photos.json and records the id the server
 * gives it. The body is built at most once, lazily through getRequestBody, which doWork calls
 * before the base request, so an unusable photo sets error and nothing is sent. The body holds a
 * resized copy from PhotoRequestBody sized by the chosen quality, plus parent, caption, location,
 * capture date and any existing remote id. When the response contains a photo object, parseField
 * stores its id and sets the photo's status; onFinished deletes the resized temp file.
 */
package com.evdetor.mobile.lib.jobs.net.photos;

import android.os.Bundle;

import app.database.PhotoStore;
import app.main.RWAppHelper;
import app.resources2.AppUtils;
import app.resources2.ResourceIds;

import com.google.gson.stream.JsonReader;
import com.evdetor.mobile.lib.jobs.net.RequestMethod;
import com.evdetor.mobile.lib.model.LocalPhoto;
import com.evdetor.mobile.lib.model.Photo;
import com.evdetor.mobile.lib.model.api.RWGson;
import com.evdetor.mobile.lib.util.PhotoRequestBody;
import com.evdetor.mobile.lib.util.ProgressRequestBody;

import logging.Logger2;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import app.jobs.net.ParsedRequest;

public class UploadPhotoRequest extends ParsedRequest {
    private LocalPhoto photo;
    private PhotoRequestBody photoResizer;
    /**
     * Set on the first build attempt, so a failed build is not retried and getRequestBody keeps
     * returning null.
     */
    private boolean built = false;
    private ProgressRequestBody requestBody = null;
    private PhotoUploadQuality quality;
    /**
     * Status written to PhotoStore once the server returns the photo.
     */
    private LocalPhoto.PhotoStatus status;

    /**
     * Longest side in pixels, indexed by PhotoUploadQuality ordinal: Full and High give 1920,
     * Medium 1472, Low 1024.
     */
    private static final int[] maxDimensions = {
        1920, 1920, 1472, 1024
    };

    public UploadPhotoRequest(LocalPhoto photo, PhotoUploadQuality quality, LocalPhoto.PhotoStatus status) {
        this.photo = photo;
        this.quality = quality;
        this.status = status;
    }

    private MultipartBody buildMultipartBody() {
        // Logs a bad_state analytics event and sets bad_request, so the base request never sends a
        // second upload.
        if (photo.status == LocalPhoto.PhotoStatus.SYNCED) {
            // Don't re-upload a photo that is already synced
            Bundle params = new Bundle(1);
            params.putString("problem", "uploading already synced photo");
            RWAppHelper.getInstance().getAnalytics().logEvent("bad_state", params);
            error = AppUtils.getString(ResourceIds.bad_request);
            return null;
        }

        // The quality's ordinal picks the size, e.g. Medium is ordinal 2, which gives 1472.
        photoResizer = new PhotoRequestBody(photo, maxDimensions[quality.ordinal()]);
        RequestBody body = photoResizer.getRequestBody();

        // Unable to open the photo
        if (body == null) {
            error = AppUtils.getString(ResourceIds.bad_file);
            return null;
        }

        // Build multipart request
        MultipartBody.Builder builder = new MultipartBody.Builder("RWGPSAPPCONTENTBOUNDARY");

        // Add fields
        builder.addFormDataPart("parent_type", photo.parent_type);
        builder.addFormDataPart("parent_id", photo.parent_id);
        if (photo.annotation != null) {
            builder.addFormDataPart("caption", photo.annotation);
        }
        // Coordinates are sent only when longitude is not 200.0; latitude is sent along with it
        // and is not checked itself.
        if (photo.longitude != 200.0) {
            builder.addFormDataPart("lng", String.valueOf(photo.longitude));
            builder.addFormDataPart("lat", String.valueOf(photo.latitude));
        }

        // Add captured_at if it could be read
        String exifDate = photoResizer.getExifDate();
        if (exifDate != null) {
            builder.addFormDataPart("captured_at", photoResizer.getExifDate());
        }

        // If there's a remote photo id, add it
        if (photo.remote_photo_id != null) {
            builder.addFormDataPart("photo_id", photo.remote_photo_id);
        }

        // The file part is named after the last segment of the photo's URI.
        builder.addFormDataPart("Filedata", photo.uri.getLastPathSegment(), body);
        return builder.build();
    }

    @Override
    protected boolean parseField(String key, JsonReader reader) {
        // Only the photo key is handled; true marks it as consumed, and any other key returns
        // false.
        if ("photo".equals(key)) {
            Photo parsed = RWGson.getGson().fromJson(reader, Photo.class);
            String remoteId = parsed.getId();

            // The id is saved on the in-memory photo and in PhotoStore before the status is
            // updated.
            photo.remote_photo_id = remoteId;
            PhotoStore.setRemoteParentId(photo.id, remoteId);

            Logger2.debug("Processing Photo " + photo.id + " setting status");
            PhotoStore.updateStatus(photo, status);
            return true;
        }

        return false;
    }

    @Override
    protected void onFinished() {
        // Delete the resized temporary file
        if (photoResizer != null) {
          photoResizer.deleteTempFile();
        }
    }

    /**
     * Returns the same instance on every call, so getEndpoint and outside callers share the body
     * that is actually sent.
     */
    public ProgressRequestBody getRequestBody() {
        // Build if necessary
        if (requestBody == null && !built) {
            built = true;
            MultipartBody body = buildMultipartBody();
            if (body != null) {
                requestBody = new ProgressRequestBody(body);
            }
        }
        return requestBody;
    }

    @Override
    public void doWork() {
        // Build the body first, so a photo that cannot be sent sets error before the base class
        // checks it, and no POST without a body is attempted.
        if (error == null) {
            getRequestBody();
        }
        super.doWork();
    }

    @Override
    protected RequestMethod getEndpoint() {
        // A new PostMethod is made on each call, but it always wraps the single body cached by
        // getRequestBody.
        return new RequestMethod.PostMethod(getRequestBody());
    }

    @Override
    protected String getPath() {
        return "/upload/photos.json";
    }

    public LocalPhoto getPhoto() {
        return photo;
    }

    public enum PhotoUploadQuality {
        Full, High, Medium, Low
    }
}
