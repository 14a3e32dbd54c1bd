package com.evdetor.mobile.lib.nav

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrackPosition
import com.evdetor.mobile.core.model.toDegrees
import com.evdetor.mobile.core.model.toRadians
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Positions order by `along` alone, so sorting or `minOf` ranks them by that value and ignores
 * which segment they lie on.
 */
class SegmentPosition(val segment: TrackSegment, override val pos: LatLng, val along: Double, val fraction: Double): Comparable<SegmentPosition>, TrackPosition {
    /**
     * Route distance at this point, e.g. start.dist 100, length 40, fraction 0.25 gives 110.
     */
    override val dist by lazy {
        segment.start.dist + segment.length * fraction
    }
    override val ele = 0.0 // N/A

    override fun compareTo(other: SegmentPosition): Int {
        return along.compareTo(other.along)
    }

    // Heading of this segment, blended with the heading of the adjacent segment
    // when closer than MAX_BLEND_DIFF to the nearer endpoint.
    val blended: Double by lazy {
        // Distance from the nearer segment endpoint
        val degDiff: Double = (if (fraction > 0.5) segment.end else segment.start).dist.minus(dist).absoluteValue

        // Adjacent segment on the side of the nearer endpoint
        val blendSegment = if (fraction > 0.5) segment.next else segment.previous
        // The first and last segments have no neighbour on their outer end, so near that end the
        // heading stays unblended. Example: degDiff 7.5 gives weight 0.75.
        if (degDiff < MAX_BLEND_DIFF && blendSegment != null) {
            // Weight of this segment's heading: 0.5 at the endpoint, 1 at MAX_BLEND_DIFF
            val weight = (1 + degDiff / MAX_BLEND_DIFF) / 2

            // Interpolate between the two headings
            GreatCircle.interpolate(segment.heading, weight, blendSegment.heading)
        } else {
            // Entirely this segment
            segment.heading
        }
    }

    companion object GreatCircle {
        private const val MAX_BLEND_DIFF = 15.0

        /**
         * Interpolate between two angles using their sines and cosines.
         *
         * @param fromDeg Degrees angle to interpolate from
         * @param fraction Weight (0-1) given to `from`; the rest goes to `to`
         * @param toDeg Degrees angle to interpolate to
         * @return The resulting heading
         */
        private fun interpolate(fromDeg: Double, fraction: Double, toDeg: Double): Double {
            val fromRad = fromDeg.toRadians()
            val toRad = toDeg.toRadians()

            val fromCos = cos(fromRad); val fromSin = sin(fromRad)
            val toCos = cos(toRad); val toSin = sin(toRad)

            // Averaging sines and cosines rather than degrees handles the wrap at north: 350 and
            // 10 at weight 0.5 give 0, not 180.
            val cosFrac = fromCos*fraction + (1 - fraction)*toCos
            val sinFrac = fromSin*fraction + (1 - fraction)*toSin
            val lonRad = atan2(sinFrac, cosFrac)

            // atan2 returns -π..π, so the result can be negative, e.g. 350 and 340 blend to about
            // -15 rather than 345.
            return lonRad.toDegrees()
        }
    }
}
