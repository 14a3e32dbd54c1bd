/*
 * Represents one sampled point on a planned route: position, distance along the route, elevation,
 * grade, and road and surface tags, read through TrackPosition and WriteableTrackGrade. The
 * exposed dist adds the mutable reference offset to the stored distance. interpolateAt turns a
 * target distance into a fraction and passes it to interpolateTo, which builds the in-between
 * point. equals and hashCode use only the six constructor fields.
 */
package com.evdetor.mobile.lib.model.planner

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrackPosition
import com.evdetor.mobile.core.model.WriteableTrackGrade
import com.evdetor.mobile.lib.model.tracks.RoadClass
import com.evdetor.mobile.lib.model.tracks.SurfaceRules
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import kotlinx.serialization.Serializable

@Serializable
data class RoutePoint(
    override val pos: LatLng,
    val distance: Double,
    var elevation: Double = INVALID_ELEVATION,
    override var grade: Double = 0.0,
    val roadClass: RoadClass? = null,
    val ghSurface: SurfaceType? = null,
) : TrackPosition, WriteableTrackGrade {
    override val ele: Double
        get() = elevation
    /**
     * For example, distance 1200 with reference 5000 gives dist 6200.
     */
    override val dist: Double
        get() = distance + reference

    // Falls back to rule-based matching when the routed surface is missing or unspecific
    val surface: SurfaceType by lazy {
        ghSurface?.takeIf { it != SurfaceType.s_other }
            ?: SurfaceRules.match(pos, roadClass) ?: SurfaceType.s_other
    }

    /**
     * Not a constructor field, so equals, hashCode and interpolated points ignore it; new points
     * start at 0.
     */
    var reference: Double = 0.0

    fun interpolateAt(other: RoutePoint, dist: Double, from: Double = 0.0): RoutePoint {
        // For example, distances 100 and 300 with dist 150 give t = 0.25; a dist outside that span
        // gives t outside 0..1.
        val t = (dist - distance) / (other.distance - distance)
        return interpolateTo(other, t, from)
    }

    fun interpolateTo(other: RoutePoint, t: Double, from: Double = 0.0): RoutePoint {
        // Built from distance, not dist, so reference is left out; from adds its own offset.
        val nextDistance = from + distance + t * (other.distance - distance)
        val nextGrade = grade * (1 - t) + other.grade * t
        // The sentinel carries through: if either end lacks elevation, so does the result.
        val nextElevation = if (elevation != INVALID_ELEVATION && other.elevation != INVALID_ELEVATION) {
            elevation + (other.elevation - elevation) * t
        } else {
            INVALID_ELEVATION
        }

        return RoutePoint(
            pos.linearInterpolateTo(other.pos, t),
            nextDistance,
            nextElevation,
            nextGrade,
            roadClass,
            ghSurface
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RoutePoint) return false
        if (pos != other.pos) return false
        if (!distance.equals(other.distance)) return false
        if (!elevation.equals(other.elevation)) return false
        if (!grade.equals(other.grade)) return false
        if (roadClass != other.roadClass) return false
        if (ghSurface != other.ghSurface) return false
        return true
    }

    override fun hashCode(): Int {
        var result = pos.hashCode()
        result = 31 * result + distance.hashCode()
        result = 31 * result + elevation.hashCode()
        result = 31 * result + grade.hashCode()
        result = 31 * result + (roadClass?.hashCode() ?: 0)
        result = 31 * result + (ghSurface?.hashCode() ?: 0)
        return result
    }
}
