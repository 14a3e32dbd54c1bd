/*
 * Parses routing JSON into segments that carry a compact point string and cues. parseResponse
 * yields a NewNavigationResponse. Each segment decodes its points once, on first access, and
 * toEditSegment passes them on to EditSegment.
 */
package com.evdetor.mobile.lib.model.planner

import app.storage.JsonHolder
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.model.tracks.RoadClass
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import logging.Logger2
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

open class NavigationRequestHelper {
    @Serializable
    class EncodedSegment(val points: String, val instructions: ArrayList<Cue>) {

        val decodedPoints: ArrayList<RoutePoint> by lazy {
            // Each decoded point is an IntArray, and destructuring it into six values relies on
            // the component6 extension at the end of the file.
            PolylineDecoder(points, 6).decode { (lat, lng, distance, elevation, surface, roadClass) ->
                if (distance < 0) Logger2.wtf("WTF")

                // The integers are scaled back, so a lat of 4512345 becomes 45.12345 and a
                // distance of 1250 becomes 12.5. Road class and surface are divided by 10 first,
                // and an out-of-range road class index gives null.
                RoutePoint(
                    LatLng(lat / 100_000.0, lng / 100_000.0),
                    distance / 100.0,
                    elevation / 100.0,
                    0.0,
                    RoadClass.values().getOrNull(roadClass / 10),
                    SurfaceType.byKey(surface / 10)
                )
            }
        }

        fun toEditSegment(routingType: RoutingType, i: Int) = EditSegment(decodedPoints, instructions, i, routingType)
    }

    @Serializable
    class NewNavigationResponse(val segments: ArrayList<EncodedSegment>? = null, val error: String? = null)

    companion object {
        val fieldsParam = "point_attrs" to "d,e,surface"

        @OptIn(ExperimentalSerializationApi::class)
        fun parseResponse(res: String): NewNavigationResponse? {
            return try {
                JsonHolder.json.decodeFromString<NewNavigationResponse>(res)
            } catch(e: Exception) {
                // On any parse failure, the error is logged and the caller gets null.
                Logger2.e("${e::class.simpleName}: ${e.message}")
                null
            }
        }
    }
}

// Sixth value of an encoded point
operator fun IntArray.component6(): Int = this[5]
