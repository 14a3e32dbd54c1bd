/*
 * Downloads a trip's share-card image from /trips/<id>/card.jpg, writes the raw bytes to a file in
 * the app cache and also decodes them into a bitmap. Callers read cardFile and cardBitmap after
 * parseStream has run.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.evdetor.mobile.lib.jobs.net.CachedNetRequest
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import logging.Logger2
import app.main.RWAppHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class TripCardDownload(val tripId: TrouteRemoteId, val photoPath: String?) : CachedNetRequest() {
    var cardFile: File? = null
        private set
    var cardBitmap: Bitmap? = null
        private set

    init {
        if (photoPath != null) {
            // The optional photo path is sent as a request header, not as part of the URL.
            addHeader("photo", photoPath)
        }
    }

    override fun parseStream(stream: InputStream) {
        val bytes = stream.readBytes()
        try {
            val cacheDir = RWAppHelper.instance.cacheDir
            val rwCacheDir = cacheDir.resolve("share_cards")
            rwCacheDir.mkdirs()

            // Every download overwrites this same file name.
            val cardFileOut = rwCacheDir.resolve("trip_card.jpg")
            // Assigned before writing so that the catch block can delete a partly written file.
            cardFile = cardFileOut

            FileOutputStream(cardFileOut).use { out ->
                out.write(bytes)
            }
        } catch (e: IOException) {
            Logger2.error(e, "Failed to write card image to file")

            cardFile?.delete()
            cardFile = null
        }

        // Decoded from the in-memory bytes even when the file write failed, and BitmapFactory
        // returns null for data it cannot decode.
        cardBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    override fun getPath(): String = String.format("/trips/%1\$s/card.jpg", tripId)
}
