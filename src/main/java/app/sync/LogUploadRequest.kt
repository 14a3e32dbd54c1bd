/*
 * Uploads one file as a multipart POST to /upload/logs under the form field "Filedata". The body
 * is built lazily when getEndpoint first runs, so addDatePrefix must be set before then, and later
 * changes have no effect. The response body is never read: the reader is closed and onFinished is
 * called.
 */
package app.sync

import android.webkit.MimeTypeMap
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import app.jobs.net.ParamsRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class LogUploadRequest(private val uploadFile: File): ParamsRequest() {
    var addDatePrefix = true

    private val multipartBody by lazy {
        val fileExtension = uploadFile.extension.lowercase(Locale.US)
        // The lookup uses the lowercased extension, and an unknown extension falls back to
        // text/plain.
        val mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
                ?: "text/plain"

        var fileNamePrefix = ""
        if (addDatePrefix) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // The uploaded name becomes the current date in yyyy-MM-dd form, a space, and then the
            // file's own name.
            fileNamePrefix += "${dateFormat.format(Date())} "
        }

        var fileName = "$fileNamePrefix${uploadFile.name}"

        val requestBody = uploadFile.asRequestBody(mediaType.toMediaType())
        MultipartBody.Builder()
            .addFormDataPart("Filedata", fileName, requestBody)
            .build()
    }

    override fun parseReader(isr: InputStreamReader) {
        isr.close()
        onFinished()
    }

    override fun getPath() = "/upload/logs"
    override fun getEndpoint(): RequestMethod = RequestMethod.PostMethod(multipartBody)
}
