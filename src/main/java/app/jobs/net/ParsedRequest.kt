/*
 * Reads the response as a JSON stream. A top-level object goes to parseObject, which records an
 * "error" field and offers every other key to parseField. onFinished runs once reading ends.
 * addDeviceConfigParams adds device and app details as headers.
 */
package app.jobs.net

import android.content.pm.PackageManager
import com.evdetor.mobile.lib.jobs.net.CachedNetRequest
import com.evdetor.mobile.lib.model.Photo
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import logging.Logger2
import base.AppDispatchers
import java.io.IOException
import java.io.InputStreamReader

abstract class ParsedRequest : CachedNetRequest() {
    @Throws(IOException::class)
    override fun parseReader(isr: InputStreamReader) {
        // The request text is Photo's debug context during the parse and is cleared at the end. A
        // runtime exception closes the reader, clears the context and is rethrown.
        Photo.debugContext = buildRequest().toString()

        val reader = JsonReader(isr)

        try {
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                parseObject(reader)
            } else {
                // A top-level array or primitive is consumed without giving a result or an error.
                reader.skipValue()
            }
        } catch (e: IOException) {
            // An I/O failure becomes the error message and, unlike a runtime exception, still lets
            // onFinished run.
            error = e.localizedMessage
        } catch (e: RuntimeException) {
            reader.close()
            Photo.debugContext = null
            throw e
        }

        reader.close()
        onFinished()
        Photo.debugContext = null
    }

    fun addDeviceConfigParams() {
        val config = AppDispatchers.instance

        addHeader("device_manufacturer", config.getDeviceManufacturer())
        addHeader("device_model", config.getDeviceModel())
        addHeader("android_version", config.getAndroidVersion())

        // Only the package lookups are guarded: if one fails, the device headers stay and the
        // remaining app headers are skipped.
        try {
            addHeader("app_package", config.packageName)
            addHeader("app_version", config.getVersionName())
        } catch (e: PackageManager.NameNotFoundException) {
            Logger2.error(e, "addDeviceConfigParams: Failed to get package name")
        }
    }

    protected open fun parseObject(reader: JsonReader) {
        reader.beginObject()

        while (reader.hasNext()) {
            val key = reader.nextName()
            if (key == "error") {
                error = reader.nextString()
            } else if (key != null && !parseField(key, reader)) {
                reader.skipValue()
            }
        }

        reader.endObject()
    }

    @Throws(IOException::class)
    protected open fun parseField(key: String, reader: JsonReader): Boolean {
        // The default consumes the value itself and reports it handled, so parseObject does not
        // skip it a second time.
        reader.skipValue()
        return true
    }

    protected open fun onFinished() {}
}
