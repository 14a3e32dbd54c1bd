/*
 * OkHttp request body that streams one ride as a JSON object. writeTo loads the ride's POI cache
 * and a TrackPointStore cursor queried with lastPointId. It then writes, inside one object, the
 * wrapper's header, a track_points array built row by row in writePoints, a points_of_interest
 * array serialized by Gson, and the wrapper's footer. Progress goes to updateProgress as the
 * header, each point, the POI block and the final flush complete. The public fields are filled in
 * while writing, so callers can read them once writeTo returns.
 */
package com.evdetor.mobile.lib.model.api.serializers

import android.database.Cursor
import androidx.core.database.getDoubleOrNull
import androidx.core.database.getIntOrNull
import androidx.core.database.getLongOrNull
import app.main.RWAppHelper
import app.database.TrackPointStore
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonWriter
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.util.AbstractProgressRequestBody
import com.evdetor.mobile.lib.util.CountingWriter
import logging.Logger2
import ride.calc.DistanceCalc
import okhttp3.MediaType.Companion.toMediaType
import okio.BufferedSink
import java.io.OutputStreamWriter
import kotlin.math.roundToLong

class RideRequestBody(
    private val rideId: TrouteLocalId,
    private val lastPointId: String?,
    private val publishDistance: Boolean,
    private val wrapper: RideRequestBody.RideRequestBodyContentWrapper
) :
    AbstractProgressRequestBody() {
    /**
     * firstStamp holds the first row's timestamp, with 0 meaning not yet set. writeTo resets
     * pointCount and the progress counters but none of these stamp and distance fields.
     */
    var firstStamp = 0L
    var lastStamp = 0L
    var pointCount = 0
    var lastDist = 0.0
    var lastPointRead: String? = null

    private var itemsCompleted = 0L
    private var totalItems = 0L

    /**
     * Adds to the running count and reports the cumulative total against totalItems.
     */
    private fun onItemsCompleted(completed: Long = 1) {
        itemsCompleted += completed
        updateProgress(itemsCompleted, totalItems)
    }

    /**
     * Writes one JSON object per remaining cursor row with short keys. Column indexes are looked
     * up once, before the loop.
     */
    private fun writePoints(writer: JsonWriter, cursor: Cursor) {
        val sensor = RWAppHelper.instance.includeSensors()
        val distance = DistanceCalc(wrapper.circumference)
        val colLat = cursor.getColumnIndex("latitude")
        val colLon = cursor.getColumnIndex("longitude")
        val colAlt = cursor.getColumnIndex("altitude")
        val colTst = cursor.getColumnIndex("timestamp")
        val colHri = cursor.getColumnIndex("heart_rate")
        val colCad = cursor.getColumnIndex("cadence")
        val colTmp = cursor.getColumnIndex("temp")
        val colPow = cursor.getColumnIndex("power")
        val colSpd = cursor.getColumnIndex("speed")
        val colAcc = cursor.getColumnIndex("accuracy")
        val colWhl = cursor.getColumnIndex("wheelr")
        val colCrk = cursor.getColumnIndex("crankr")
        val colBar = cursor.getColumnIndex("baro")
        val colFlg = cursor.getColumnIndex("flags")

        while(cursor.moveToNext()) {
            writer.beginObject()

            // x and y are written only when both longitude and latitude are present. Otherwise
            // latlng stays null.
            val latlng = cursor.getDoubleOrNull(colLon)?.let { lng ->
                cursor.getDoubleOrNull(colLat)?.let { lat ->
                    writer.name("x").value(lng)
                    writer.name("y").value(lat)

                    LatLng(lat, lng)
                }
            }

            lastStamp = cursor.getLong(colTst)
            val stamp = lastStamp
            if(firstStamp == 0L) {
                firstStamp = stamp
            }
            // The stored value is divided by 1000 and rounded, so 1234567 becomes 1235.
            writer.name("t").value((stamp / 1000.0).roundToLong())

            cursor.getDoubleOrNull(colAlt)?.let { v ->
                writer.name("e").value(v)
            }

            // A flag equal to NONE's ordinal is dropped, so "fl" appears only for other flags.
            cursor.getIntOrNull(colFlg)?.let { v ->
                if(v == TrackPoint.Flag.NONE.ordinal) {
                    null
                } else {
                    v
                }
            }?.let { v ->
                writer.name("fl").value(v)
            }

            cursor.getIntOrNull(colHri)?.let { v ->
                writer.name("h").value(v)
            }

            cursor.getIntOrNull(colCad)?.let { v ->
                writer.name("c").value(v)
            }

            cursor.getDoubleOrNull(colTmp)?.let { v ->
                writer.name("T").value(v)
            }

            cursor.getIntOrNull(colPow)?.let { v ->
                writer.name("p").value(v)
            }

            cursor.getDoubleOrNull(colSpd)?.let { v ->
                writer.name("s").value(v)
            }

            // Accuracy, wheel and crank counts and baro are included only when RWAppHelper reports
            // includeSensors.
            if(sensor) {
                cursor.getDoubleOrNull(colAcc)?.let { v ->
                    writer.name("a").value(v)
                }

                cursor.getLongOrNull(colWhl)?.let { v ->
                    writer.name("wr").value(v)
                }

                cursor.getLongOrNull(colCrk)?.let { v ->
                    writer.name("cr").value(v)
                }

                cursor.getDoubleOrNull(colBar)?.let { v ->
                    writer.name("b").value(v)
                }
            }

            // Distance is updated for every row, even one without coordinates. lastDist then holds
            // the cumulative value so far.
            distance.addPoint(cursor.getLongOrNull(colWhl), latlng)
            lastDist = distance.distance
            if(publishDistance) {
                writer.name("d").value(lastDist)
            }

            // Only the final row's _id is kept.
            if(cursor.isLast) {
                lastPointRead = cursor.getString(cursor.getColumnIndex("_id"))
            }

            writer.endObject()
            onItemsCompleted()
        }
    }

    override fun writeTo(sink: BufferedSink) {
        val counter = CountingWriter(OutputStreamWriter(sink.outputStream()))
        val writer = JsonWriter(counter)

        val pois = TrouteFull.loadPOICache(rideId)
        // A null cursor gives zero points and an empty track_points array.
        val cursor = TrackPointStore.queryPoints(rideId, false, lastPointId)
        pointCount = cursor?.count ?: 0
        itemsCompleted = 0L
        // The extra 2 counts the header and the final flush. For example, 100 points and 3 POIs
        // give 105 items.
        totalItems = pointCount.toLong() + pois.size + 2
        Logger2.log("writeTo: Writing $pointCount points")
        writer.beginObject()

        wrapper.writeHeader(writer)
        onItemsCompleted()

        writer.name("track_points")
        writer.beginArray()
        // use closes the cursor once its rows are written.
        cursor?.use {
            writePoints(writer, it)
        }
        writer.endArray()

        // Write points of interest
        RWGson.gson
        writer.name("points_of_interest")
        // The TypeToken carries the List<POI?> element type, which erasure would otherwise hide
        // from Gson. The array goes into the same writer.
        RWGson.gson.toJson(pois, object : TypeToken<List<POI?>>() {}.type, writer)
        onItemsCompleted(pois.size.toLong())

        wrapper.writeFooter(writer)

        writer.endObject()
        // flush pushes any buffered output through the OutputStreamWriter into the sink before the
        // last progress step and the byte log.
        writer.flush()
        onItemsCompleted()

        Logger2.log("Wrote ${counter.count} bytes")
    }

    override fun contentType() = JSON

    /**
     * Lets callers add fields around the point data. Both hooks run while the top-level object is
     * open, so they must write name and value pairs. The default hooks write nothing, and
     * circumference defaults to -1.0, which is passed to DistanceCalc.
     */
    interface RideRequestBodyContentWrapper {
        fun writeHeader(writer: JsonWriter) {}
        fun writeFooter(writer: JsonWriter) {}
        val circumference: Double
            get() = -1.0
    }

    companion object {
        private val JSON = "application/json".toMediaType()
    }
}
