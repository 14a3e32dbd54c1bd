/*
 * Records named trip events with a timestamp in seconds and an optional JSON-encoded map, and
 * reads them back per trip as a single JSON array. getEventsJson sorts rows by timestamp ascending
 * and turns each into a map with the keys timestamp, name and data through nested function
 * objects. It returns null when the trip has no events.
 */
package app.database

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.provider.TripEventsContract
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.misc.iterator
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId

object EventDao : BaseResolverDao() {
    private val columns = arrayOf(
        "timestamp",
        "event_name",
        "event_data",
    )

    @JvmStatic
    fun insertEvent(name: String, info: Map<String, String>?, rideId: TrouteLocalId): Uri? {
        val values = ContentValues(4)
        values.put("event_name", name)
        values.put("trip_id", rideId.value)
        // Milliseconds are divided down to whole seconds, e.g. 1700000000123 becomes 1700000000.
        values.put("timestamp", System.currentTimeMillis() / 1000)
        // With no info, event_data stays unset, and the row is read back without a "data" key.
        if (info != null)
            values.put("event_data", RWGson.gson.toJson(info))
        return insert(TripEventsContract.contentUri, values)
    }

    fun deleteEventsForTrip(rideId: TrouteLocalId): Int {
        return delete(TripEventsContract.contentUri,
            "trip_id = ? ",
            arrayOf(rideId.value)
        )
    }

    fun getEventsJson(rideId: TrouteLocalId): String? {
        return query(TripEventsContract.contentUri,
            columns,
            "trip_id = ? ",
            arrayOf(rideId.value),
            "timestamp ASC ")
            ?.use(EventRowsFromCursor)
            ?.takeIf { it.isNotEmpty() }
            ?.let(RWGson.gson::toJson)
    }

    /**
     * Reads columns by position 0, 1 and 2, so the order of the columns array must stay timestamp,
     * event_name, event_data.
     */
    private object EventRowsFromCursor : (Cursor) -> List<HashMap<String, String>> {
        object EventRowFromCursor : (Cursor) -> HashMap<String, String> {
            override fun invoke(it: Cursor): HashMap<String, String> {
                val map = HashMap<String, String>(3)
                // The timestamp is kept as a string of seconds so that every map value is a
                // String.
                map["timestamp"] = it.getLong(0).toString()
                map["name"] = it.getString(1)

                if (!it.isNull(2)) {
                    val theData = it.getString(2)
                    map["data"] = theData
                }

                return map
            }
        }

        override fun invoke(it: Cursor): List<HashMap<String, String>> {
            return it.iterator(EventRowFromCursor)
                .toList()
        }
    }
}
