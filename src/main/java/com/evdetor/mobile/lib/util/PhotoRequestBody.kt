/*
 * Turns a local photo into a JPEG upload body, shrinking it toward a target size first. The lazy
 * requestBody reads the image bounds and picks a power-of-two subsample factor. It then decodes
 * and scales the bitmap, writes it to a temporary JPEG in the cache directory and copies selected
 * EXIF tags onto that file. If no resized JPEG results, it falls back to the original file path,
 * then to a stream of the photo URI, and otherwise to null. The EXIF date is only set when a temp
 * JPEG is written, and deleteTempFile removes that file.
 */
package com.evdetor.mobile.lib.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import app.main.RWAppHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evdetor.mobile.lib.model.LocalPhoto
import com.evdetor.mobile.lib.model.api.InputStreamBody
import logging.Logger2
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

internal class PhotoRequestBody(
    private val photo: LocalPhoto,
    private val targetSize: Int
) {
    companion object {
        private val jpegType = "image/jpeg".toMediaTypeOrNull()!!
        /**
         * Only these GPS, date and orientation tags are carried onto the resized JPEG; any other
         * EXIF data from the original is dropped.
         */
        private val exifTags = listOf(
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_DATETIME_DIGITIZED,
        )
    }

    /**
     * Set only once a resized JPEG has been created; stays null when the body falls back to the
     * original.
     */
    private var tempFile: File? = null
    /**
     * Filled by copyExifData from DATETIME, or from GPS_DATESTAMP when DATETIME is absent.
     */
    private var exifDate: String? = null
    /**
     * Built on first access, so the image is read and the temp file written at most once per
     * instance; null when no source could be read.
     */
    val requestBody: RequestBody? by lazy { buildRequestBody() }
    /**
     * Read at construction, so RWAppHelper.instance must already be available when this class is
     * created.
     */
    private val cacheDir = appContext().cacheDir

    /**
     * Placeholder until buildRequestBody stores the real bounds; writeTempJpeg uses it only for
     * its log line.
     */
    private var size = ImageSize(1, 1)

    private fun appContext(): Context {
        return RWAppHelper.instance
    }

    private fun openPhotoStream(): InputStream? {
        return BitmapUtils.openInputStream(appContext(), photo.uri)
    }

    private fun copyExifData(path: String) {
        try {
            Logger2.log("Copying EXIF data forward")

            // Use Androidx exif to copy the exif data forward from the original file
            val exif = openPhotoStream()?.use { ExifInterface(it) } ?: return
            val newExif = ExifInterface(path)

            exifDate = exif.getAttribute(ExifInterface.TAG_DATETIME) ?: exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP)

            for (tag in exifTags) {
                val attr = exif.getAttribute(tag)
                if (attr != null) {
                    newExif.setAttribute(tag, attr)
                }
            }

            // Rewrites the JPEG at path in place; an IOException is only reported, so the body
            // still works without EXIF.
            newExif.saveAttributes()
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun readImageSize(): ImageSize {
        val options = BitmapFactory.Options()
        // Decodes only the header, which fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true

        try {
            BitmapUtils.openInputStream(appContext(), photo.uri).use {
                BitmapFactory.decodeStream(it, null, options)
            }

            return ImageSize(options.outWidth, options.outHeight)
        } catch (e: IOException) {
            // fall through to read failed
        }

        Logger2.warn("Failed to load size for photo ${photo.id} at ${photo.uri}")
        // With a 1x1 size, the shorter-side ratio is coerced to 1 and the longer side never
        // exceeds 1.05 times a target of 1 or more, so buildRequestBody skips resizing and goes
        // straight to the fallbacks.
        return ImageSize(1, 1)
    }

    private fun decodeSubsampled(inSampleSize: Int): Bitmap? {
        val options = BitmapFactory.Options()
        options.inSampleSize = inSampleSize

        // We'll retry with a increasing subsample factor until we run out
        // or it completes.
        for (i in 0..3) {
            Logger2.log("Loading photo %s with a subsample factor of %d", photo.id, options.inSampleSize)
            try {
                BitmapUtils.openInputStream(appContext(), photo.uri).use {
                    // Returns from the whole function on the first decode that fits in memory;
                    // that result can still be null if the stream does not decode.
                    return BitmapFactory.decodeStream(it, null, options)
                }
            } catch (e: OutOfMemoryError) {
                // Each retry halves both dimensions again, so four attempts try the starting
                // factor times 1, 2, 4 and 8.
                options.inSampleSize *= 2
            }
        }

        // Reached only when all four attempts ran out of memory.
        return null
    }

    private fun buildRequestBody(): RequestBody? {
        size = readImageSize()

        // Subsample by the largest power of two that keeps the smaller side at or above the target size
        val minSize = min(size.width, size.height).toDouble()
        val byteSizeFactorD = minSize / targetSize.toDouble()
        val byteSizeFactor = byteSizeFactorD.coerceAtLeast(1.0)
        // This is the largest power of two not above the ratio: for 4000x3000 at target 1000 the
        // ratio is 3.0, log2 is about 1.58, the floor is 1, so sizeFactor is 2.
        val sizeFactor = 2.0.pow(floor(log2(byteSizeFactor))).toInt()
        val expectedByteSize = max(size.width, size.height).toDouble()
        // Resizing happens when subsampling helps or the longer side is over 5% above target; for
        // 1040x1000 at target 1000, sizeFactor is 1 and the ratio is 1.04, so the result is null.
        // When not null, the value is always sizeFactor, never the ratio.
        val resizeFactor = (expectedByteSize / targetSize.toDouble()).takeIf {
            sizeFactor > 1 || it > 1.05
        }?.let { sizeFactor }

        var tmpBitmap: Bitmap? = null

        if (resizeFactor != null) {
            // Subsampling only reaches a power-of-two reduction, so downscale then brings the
            // longer side to the target.
            tmpBitmap = decodeSubsampled(resizeFactor)?.let {
                downscale(it)
            }
        }

        if (tmpBitmap != null) {
            val body = try {
                writeTempJpeg(tmpBitmap)
            } catch (e: IOException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                // A failed write falls through to sending the original file.
                null
            }
            if (body != null) {
                return body
            }
        }

        // If the resize failed, find the original file and use that.
        val original = BitmapUtils.getFilePath(photo.uri)
        if (original != null) {
            // The original is sent unchanged at full size.
            return File(original).asRequestBody(jpegType)
        }

        // If we also couldn't find the original file, try opening up the original uri
        val input: RequestBody? = openPhotoStream()?.let { InputStreamBody(jpegType, it) }
        if (input != null) {
            return input
        }

        // Oops, we're not going to be able to read this.
        deleteTempFile()

        // Null only after the resize, the original path and the URI stream have all failed.
        return null
    }

    private fun downscale(bitmap: Bitmap): Bitmap {
        // We've got our byte width small enough. Compute the scale factor, and if it's
        // less than 5%, just return what we have.
        val scaleFactor = max(bitmap.width, bitmap.height) / targetSize.toDouble()
        // For example, a 1600x1200 subsample at target 1000 gives 1.6 and is scaled to 1000x750,
        // while a factor of 1.04 keeps the bitmap as is.
        if (scaleFactor <= 1.05) {
            return bitmap
        }

        Logger2.log("Rough image load complete, scaling in memory by factor of %f", scaleFactor)

        // If scaling runs out of memory, keep the rough bitmap.
        return try {
            val scaledHeight = (bitmap.height / scaleFactor).roundToInt()
            val scaledWidth = (bitmap.width / scaleFactor).roundToInt()
            val tmpBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
            // The rough bitmap is recycled only after the scaled copy exists, so an out-of-memory
            // error leaves it intact to be returned.
            bitmap.recycle()
            tmpBitmap
        } catch (e: OutOfMemoryError) {
            Logger2.log("Ran out of memory during high quality downscale")
            bitmap
        }
    }

    private fun writeTempJpeg(bitmap: Bitmap): RequestBody {
        val f = File.createTempFile("rwgps_temp", "photo_res", cacheDir)
        tempFile = f

        // Compressed output carries no EXIF, which is why copyExifData runs afterwards.
        FileOutputStream(f).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        bitmap.recycle()

        // Must run after the output stream is closed, since it rewrites the finished file.
        copyExifData(f.path)

        return f.asRequestBody(jpegType).also {
            Logger2.log("readPhoto: Resized from ${size.width}x${size.height} "
                    + " to $targetSize^2 at 100 quality: ${it.contentLength()} bytes")
        }
    }

    fun deleteTempFile() {
        // Only the most recent temp file is tracked; nothing happens if none was written.
        tempFile?.delete()
    }

    /**
     * Null until a resized JPEG is written, and it stays null for fallback bodies.
     */
    fun getExifDate(): String? = exifDate

    private class ImageSize(val width: Int, val height: Int)
}
