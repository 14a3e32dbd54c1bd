/*
 * Reads and writes track points through the content provider at Authorities.POINT_CONTENT_URI,
 * with each row keyed by route_id and carrying a TrackPoint.Flag ordinal in flags. Queries go
 * through queryCursor, and each result is read inside a use block so the cursor is closed. A null
 * cursor turns into false, null or an empty list, depending on the method. logPoint builds a row
 * from the sensor providers and a location, checks its timestamp and picks a flag.
 * addAutoPausedSpan and fixBadElevations rewrite rows that are already stored.
 */
package app.database

import android.content.ContentValues
import android.location.Location
import android.net.Uri
import com.evdetor.mobile.core.UnitConstants
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.model.misc.TrouteSpiderStub
import com.evdetor.mobile.lib.model.misc.iterator
import com.evdetor.mobile.lib.model.misc.mapFirstOrNull
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.util.getLongOrNull
import com.evdetor.mobile.lib.util.getStringOrNull
import com.evdetor.mobile.lib.util.locationTimeMillis
import providers.Authorities
import logging.Logger2
import app.cursor.SafeCursor
import app.sensor.ExtendedDataProvider

object TrackPointStore: BaseResolverDao() {
    private val COLUMNS = arrayOf(
        "_id",
        "latitude",
        "longitude",
        "timestamp",
        "altitude",
        "heart_rate",
        "accuracy",
        "cadence",
        "temp",
        "power",
        "speed",
        "wheelr",
        "crankr",
        "baro",
        "flags"
    )

    private val ID_COLUMNS = arrayOf("_id")
    private val TIMESTAMP_COLUMNS = arrayOf("timestamp")
    private val BARO_COLUMNS = arrayOf("_id", "baro")
    private val DISTINCT_ROUTE_ID_COLUMNS = arrayOf("distinct route_id")

    /**
     * Matches only points flagged NONE, so auto-paused and poor-signal points are left out
     * wherever this filter is used.
     */
    private val ROUTE_FILTER = "route_id = ? AND flags == ${TrackPoint.Flag.NONE.ordinal}"
    /**
     * LIMIT 1 is appended to the selection text so that the existence check asks for a single row.
     */
    private val FIRST_ROUTE_FILTER = "$ROUTE_FILTER LIMIT 1"

    private fun queryCursor(columns: Array<String>, selection: String?, args: Array<String>, sort: String? = null): SafeCursor? {
        return query(Authorities.POINT_CONTENT_URI, columns, selection, args, sort)
    }


    @JvmStatic
    fun queryPoints(routeId: TrouteLocalId, withoutFlags: Boolean, startingAt: String?): SafeCursor? {
        // Example: with withoutFlags true and startingAt "42", the selection becomes "(route_id =
        // ? AND flags == <NONE ordinal>) AND _id > ?" with args [route id, "42"]. The parentheses
        // make _id > ? apply to the whole filter.
        var selection = if (withoutFlags) {
            ROUTE_FILTER
        } else {
            "route_id = ?"
        }

        // The argument order must follow placeholder order, with the route id first and startingAt
        // second.
        val args = mutableListOf(routeId.value)

        if (startingAt != null) {
            args.add(startingAt)
            selection = "($selection) AND _id > ?"
        }

        return queryCursor(COLUMNS, selection, args.toTypedArray(), "_id")
    }


    /**
     * A null cursor, or a null result from mapFirstOrNull, yields false.
     */
    @JvmStatic
    fun hasWheelrData(routeId: TrouteLocalId) =
        queryCursor(
            ID_COLUMNS,
            "route_id = ? AND wheelr IS NOT NULL",
            arrayOf(routeId.value)
        )?.use { cursor ->
            cursor.mapFirstOrNull { it.count > 0 }
        } ?: false


    @JvmStatic
    fun getTripTimeSegments(tripId: TrouteLocalId): List<TrouteSpiderStub.TripTimeSegment> {
        return queryCursor(
            TIMESTAMP_COLUMNS,
            "route_id = ?",
            arrayOf(tripId.value),
            "timestamp ASC"
        )?.use { cursor ->
            val columnIndex = cursor.getColumnIndex("timestamp")
            // The rows arrive sorted by ascending timestamp, so generateSegments receives the
            // times in order. The column index is looked up once, outside the per-row lambda.
            TrouteSpiderStub.generateSegments(cursor.iterator { it.getLong(columnIndex) })
        } ?: emptyList()
    }


    fun deletePoints(routeId: TrouteLocalId) {
        delete(Authorities.POINT_CONTENT_URI, "route_id = ?", arrayOf(routeId.value))
    }


    /**
     * With ascending order, the first row holds the earliest NONE-flagged timestamp. The result is
     * null when there is no cursor.
     */
    fun getFirstTimestamp(routeId: TrouteLocalId): Long? =
        queryCursor(
            TIMESTAMP_COLUMNS,
            ROUTE_FILTER,
            arrayOf(routeId.value),
            "timestamp ASC"
        )?.use { cursor ->
            cursor.mapFirstOrNull { it.getLongOrNull("timestamp") }
        }


    /**
     * Putting "distinct route_id" in the projection returns each route id once. Null ids are
     * dropped, and the whole result is null when the cursor is null.
     */
    fun getAllRouteIds() =
        queryCursor(DISTINCT_ROUTE_ID_COLUMNS, null, arrayOf())?.use { cursor ->
            cursor.iterator {
                it.getStringOrNull("route_id")?.let { id ->
                    TrouteLocalId.make(id)
                }
            }.filterNotNull()
        }


    /**
     * Moves every point of the old route to the new id and returns the number of rows updated.
     */
    fun changeRouteId(oldRouteId: TrouteLocalId, newRouteId: TrouteLocalId): Int {
        val values = ContentValues(1)
        values.put("route_id", newRouteId.value)
        return update(
            Authorities.POINT_CONTENT_URI,
            values,
            "route_id = ?",
            arrayOf(oldRouteId.value)
        )
    }


    fun hasPlainPoints(routeId: TrouteLocalId) =
        queryCursor(
            ID_COLUMNS,
            FIRST_ROUTE_FILTER,
            arrayOf(routeId.value)
        )?.use { cursor ->
            cursor.mapFirstOrNull { it.count > 0 }
        } ?: false


    /**
     * Flags every point with a timestamp in the inclusive range [start, end] as AUTO_PAUSED,
     * overwriting any earlier flag such as POOR_SIGNAL, and returns the count of changed rows.
     */
    @JvmStatic
    fun addAutoPausedSpan(routeId: TrouteLocalId, startTimestamp: Long, endTimestamp: Long) =
        update(
            Authorities.POINT_CONTENT_URI,
            ContentValues(1).apply { put("flags", TrackPoint.Flag.AUTO_PAUSED.ordinal) },
            "route_id = ? AND timestamp >= ? AND timestamp <= ?",
            arrayOf(routeId.value, startTimestamp.toString(), endTimestamp.toString())
        )


    /**
     * Each row with a baro value gets its altitude recomputed and its baro cleared, so a second
     * call skips rows it has already fixed. For example, when baro equals seaLevelPressure the
     * ratio is 1 and the altitude is 0. Updates run one row at a time and are summed.
     */
    fun fixBadElevations(seaLevelPressure: Double): Int {
        var updated = 0
        queryCursor(
            BARO_COLUMNS,
            "baro IS NOT NULL",
            arrayOf()
        )?.use { cursor ->
            for ((pointId, baro) in cursor.iterator { it.getString(0) to it.getDouble(1) }) {
                // Barometric formula: pressure relative to sea level pressure -> altitude in meters
                val altitude = (1 - Math.pow(baro / seaLevelPressure, 0.190284)) * 44307.694
                val values = ContentValues(2)
                values.putNull("baro")
                values.put("altitude", altitude)
                updated += update(Authorities.POINT_CONTENT_URI, values, "_id = ?", arrayOf(pointId))
            }
        }

        Logger2.d("updateBadElevations: updated $updated")

        return updated
    }

    @JvmStatic
    fun logPoint(routeId: TrouteLocalId, location: Location?, extendedDataProviders: List<ExtendedDataProvider>, autoPaused: Boolean): Uri? {
        val values = ContentValues(12)

        // suppliesAltitude is collected from every provider, including disabled ones, so any
        // provider that reports it can supply altitude keeps the GPS altitude out of the row.
        var suppliesAltitude = false
        for (provider in extendedDataProviders) {
            suppliesAltitude = suppliesAltitude or provider.suppliesAltitude()

            if (provider.isEnabled()) {
                provider.populate(values)
            }
        }

        if (location != null && location.hasAltitude()) {
            // GPS altitude is written only when no provider claims to supply altitude and no
            // provider has already put one.
            val altitude = if (suppliesAltitude || values.containsKey("altitude")) null else location.altitude
            altitude?.let { values.put("altitude", it) }
        }

        var timestamp = System.currentTimeMillis()
        var weakSignal = false

        // Without accuracy, the location's coordinates are ignored and the timestamp stays at the
        // current time. A fix counts as weak when its accuracy is 70 or worse.
        if (location != null && location.hasAccuracy()) {
            values.put("latitude", location.latitude)
            values.put("longitude", location.longitude)
            values.put("accuracy", location.accuracy)
            timestamp = location.locationTimeMillis()
            weakSignal = location.accuracy >= 70f
        }

        // Without both coordinates, altitude and baro are removed, but the row can still be
        // inserted with the other sensor values.
        if (!values.containsKey("latitude") || !values.containsKey("longitude")) {
            values.remove("altitude")
            values.remove("baro")
        }

        // Past timestamps give a negative age, so a fix 5000 ms old gives -5000. That age must
        // fall inside UnitConstants.getDefaultRange, or the point is dropped.
        val pointAge = timestamp - System.currentTimeMillis()
        val timestampValid = pointAge in UnitConstants.getDefaultRange()
        if (!timestampValid) {
            Logger2.d("logPoint: Dropping point with timestamp with age outside valid range ${UnitConstants.getDefaultRange()}: $pointAge")
        }

        // Only return Uri if something was inserted, otherwise return null to indicate that no point was logged
        return if (values.size() > 0 && timestampValid) {
            // The autoPaused flag takes precedence over a weak signal.
            val flag = when {
                autoPaused -> TrackPoint.Flag.AUTO_PAUSED
                weakSignal -> TrackPoint.Flag.POOR_SIGNAL
                else -> TrackPoint.Flag.NONE
            }

            // These three keys are added after the size check, so they never make an otherwise
            // empty row count as data.
            values.put("timestamp", timestamp)
            values.put("route_id", routeId.value)
            values.put("flags", flag.ordinal)

            insert(Authorities.POINT_CONTENT_URI, values)
        } else {
            null
        }
    }
}
