package com.evdetor.mobile.dialog_fragment

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.fragment.app.DialogFragment
import api.PasswordLoginRequest
import app.api.ServerRule
import app.resources2.AppUtils
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.recording.RecordingHost
import com.evdetor.mobile.service.upload.UploadService
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * J43: a premium rider live logging a ride with photo sync on takes a photo; the logging service sees the new photo in
 * the phone's media store, LiveLogSyncRequest stores it as a live-logged photo of the trip, and the upload service's
 * LiveLogPhotosServiceUploader posts it to /upload/photos.json for the live trip.
 */
@RunWith(RobolectricTestRunner::class)
class PhotoSyncDialogFragmentTest {
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val host = RecordingHost()

    /** The phone's media store (stand-in): the photos taken, with their id, time taken and file. */
    class PhoneGallery : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val id = uri.lastPathSegment?.toLongOrNull()
            // The app asks for photos taken since a time (datetaken >= ?), or for one photo's columns.
            val since = if (id == null) args?.firstOrNull()?.toLong() ?: 0L else 0L
            val columns = projection ?: arrayOf(MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.MediaColumns.DATA)
            return MatrixCursor(columns).apply {
                photos.filter { (id == null || it.id == id) && it.taken >= since }.forEach { p ->
                    addRow(columns.map { c ->
                        when (c) {
                            MediaStore.Images.ImageColumns._ID -> p.id
                            MediaStore.Images.ImageColumns.DATE_TAKEN -> p.taken
                            MediaStore.MediaColumns.DATA -> p.file.path
                            else -> null
                        }
                    }.toTypedArray())
                }
            }
        }
        override fun getType(uri: Uri): String = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        class Photo(val id: Long, val taken: Long, val file: File)

        companion object {
            val photos = mutableListOf<Photo>()
        }
    }

    @Test
    fun syncsAPhotoTakenDuringTheRide() {
        val store = rule.server.store()
        store.signUp("ann@example.org", "secret12", "Ann").accountLevel = 2
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        shadowOf(host.app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION")
        AppUtils.writeBooleanPref(host.app, host.app.getString(R.string.pref_live_logging_sync_photos_key), true)
        PhoneGallery.photos.clear()
        Robolectric.setupContentProvider(PhoneGallery::class.java, MediaStore.AUTHORITY)

        host.startFromLauncher()
        host.waitUntil("the ride") { host.service.get().rideInfo != null }
        host.screen.findViewById<View>(R.id.v_livelog_button).performClick()
        AppHost.idle()
        (host.screen.supportFragmentManager.findFragmentByTag("RouteLoggingActivity.LiveLogDialog") as DialogFragment)
            .requireView().findViewById<View>(R.id.toggle).performClick()
        host.ride(5)
        host.waitUntil("the live trip") { host.service.get().rideInfo?.remoteTripId != null }
        val liveTrip = host.service.get().rideInfo!!.remoteTripId!!.value

        // A photo taken now: the media store tells its observers.
        val file = File(host.app.cacheDir, "IMG_0007.jpg")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        PhoneGallery.photos += PhoneGallery.Photo(7L, System.currentTimeMillis(), file)
        shadowOf(host.app.contentResolver).registerInputStreamSupplier(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")) {
            file.inputStream()
        }
        host.app.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)

        // The service scans ten seconds later and starts the upload service, which the system then runs.
        host.ride(12)
        var upload: android.content.Intent? = null
        host.waitUntil("the upload service to be started") {
            generateSequence { shadowOf(host.app).nextStartedService }.lastOrNull { it.component?.className == UploadService::class.java.name }
                ?.let { upload = it }
            upload != null
        }
        val uploads = Robolectric.buildService(UploadService::class.java, upload).create().startCommand(0, 1)
        host.waitUntil("the photo on the server") { store.list("photos").isNotEmpty() }
        val photo = store.list("photos").single()
        assertEquals("trip", photo.get("parent_type").asString)
        assertEquals(liveTrip, photo.get("parent_id").asString)
        uploads.destroy()
    }
}
