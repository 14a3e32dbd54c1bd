/*
 * Holds one route or trip from a bounded-area search, as read by Gson through the SerializedName
 * keys. The derived views are lazy. simplifiedPolyline decodes the compact polyline string once
 * into RoutePoints, and arrows, mileage, bounds and surfaces each read that list on first access.
 * Fields must therefore be filled before any lazy value is read, because later changes to the var
 * fields do not update values already computed.
 */
package com.evdetor.mobile.lib.model.searches

import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.lib.model.Photo
import com.evdetor.mobile.lib.model.TrouteIdentifier
import com.evdetor.mobile.lib.model.planner.PolylineDecoder
import com.evdetor.mobile.lib.model.planner.RoutePoint
import com.evdetor.mobile.lib.model.tracks.RoadClass
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import com.evdetor.mobile.lib.model.tracks.TrackArrow
import com.evdetor.mobile.lib.model.tracks.TrackMileage
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.lib.model.tracks.makeSpans
import com.evdetor.mobile.lib.model.tracks.generators.ArrowGenerator
import com.evdetor.mobile.lib.model.tracks.generators.MileageGenerator
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.evdetor.mobile.lib.model.troutes.TrouteTimeInfo
import java.util.Date

class BoundsSearchResult(
        @SerializedName("id")
        private var rawId: String?,

        @SerializedName("type")
        private var rawType: Troute.Type? = null,

        @SerializedName("simplified_polyline")
        private var rawSimplifiedPolyline: String? = null,

        @SerializedName("user_id")
        var userId: String? = null,

        @SerializedName("name")
        var name: String? = null,

        @SerializedName("distance")
        var distance: Double? = null,

        @SerializedName("elevation_gain")
        var elevationGain: Double? = null,

        @SerializedName("privacy_code")
        var privacyCode: String? = null,

        @SerializedName("locality")
        var locality: String? = null,

        @SerializedName("administrative_area")
        var administrativeArea: String? = null,

        @SerializedName("country_code")
        var countryCode: String? = null,

        @SerializedName("photo_ids")
        private val photoIds: List<String>? = null,

        @SerializedName("track_type")
        val trackType: TrackType? = null,

        @SerializedName("terrain")
        val terrain: TerrainType? = null,

        @SerializedName("difficulty")
        val difficulty: DifficultyType? = null,

        @SerializedName("surface")
        val surfaceComposition: SurfaceComposition? = null,

        @SerializedName("created_at")
        var createdAt: Date? = null,

        @SerializedName("updated_at")
        var updatedAt: Date? = null,

        @SerializedName("departed_at")
        var departedAt: Date? = null,

        @SerializedName("duration")
        var duration: Int? = null
) {
    // Leaves every field null, so type falls back to Route and simplifiedPolyline decodes to an
    // empty list.
    constructor() : this(null)

    val simplifiedPolyline: List<RoutePoint> by lazy {
        // A null polyline string yields an empty list rather than an error.
        rawSimplifiedPolyline?.let {
            // Trips carry 4 values per point, routes add surface and road class
            val dataCount = when (type) {
                Troute.Type.Trip -> 4
                else -> 6
            }
            // Each point's integers are scaled back to real values. With latLngScale 100000,
            // 3774910 becomes 37.7491 degrees, and with distScale 100, 12345 becomes 123.45. The
            // fifth RoutePoint argument is always 0.0 here.
            PolylineDecoder(it, dataCount).decode { values ->
                RoutePoint(
                    LatLng(values[0] / latLngScale, values[1] / latLngScale),
                    values[2] / distScale,
                    values[3] / distScale,
                    0.0,
                    roadClass = values.getOrNull(5)?.let { value -> RoadClass.values().getOrNull(value / classScale) },
                    ghSurface = values.getOrNull(4)?.let { value -> SurfaceType.byKey(value / classScale) }
                )
            }
        } ?: emptyList()
    }

    val arrows: List<TrackArrow> by lazy {
        ArrowGenerator().also {
            // The total distance, or 0.0 when it is missing, is set before any point is added.
            it.setup(distance ?: 0.0)
            for (point in simplifiedPolyline) {
                it.addPoint(point)
            }
        }.markers
    }

    val mileage: List<TrackMileage> by lazy {
        MileageGenerator(RWConvertBase.metric).also {
            for (point in simplifiedPolyline) {
                it.addPoint(point)
            }
        }.markers
    }

    val bounds: LatLngBounds by lazy {
        LatLngBounds.Builder().also {
            for (point in simplifiedPolyline) {
                it.include(point.pos)
            }
        }.build()
    }

    val surfaces: List<TrackSpan<SurfaceType>> by lazy {
        // Points without a surface, which include every trip point, are dropped first, so the
        // non-null assertion cannot fail.
        simplifiedPolyline.filter { it.ghSurface != null }.makeSpans { it.ghSurface!! }
    }

    val interpolater: SearchesDataInterpolater by lazy {
        SearchesDataInterpolater(this)
    }

    val constructedLocal: String by lazy {
        // Blank parts and the literal text "null" are skipped. For example, locality "Oslo", no
        // area and country "NO" give "Oslo, NO".
        listOf(locality, administrativeArea, countryCode)
            .filter { !it.isNullOrBlank() && it != "null" }
            .joinToString(", ")
    }

    val photos: List<Photo>? by lazy {
        photoIds?.map {
            Photo(id = it, checksum = null)
        }
    }

    val timeInfo: TrouteTimeInfo? by lazy {
        TrouteTimeInfo.make(type, createdAt, updatedAt, departedAt)
    }

    // Recomputed on each read. It is null when there is no raw id or when TrouteRemoteId.make
    // returns null.
    val id: TrouteIdentifier?
        get() = rawId?.let { TrouteRemoteId.make(it) }?.let {
            TrouteIdentifier(
                id = it,
                type = type,
                privacyCode = privacyCode
            )
        }

    val type: Troute.Type
        get() = rawType ?: Troute.Type.Route

    companion object {
        /**
         * These are the polyline divisors. The third and fourth values are divided by 100,
         * coordinates by 100000, and surface and road class codes by 10.
         */
        const val distScale = 100.0
        const val latLngScale = 100000.0
        const val classScale = 10
    }
}
