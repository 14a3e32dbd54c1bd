/*
 * Plans a detour from a start position back onto an existing route by calling a caller-supplied
 * router function, then tightens it. After the first route succeeds, it finds where the new
 * segment meets the original route and routes again to a point 5 m past that place. It keeps the
 * latest successful segment until that distance settles. It rejects the result as Overlength when
 * it is far longer than the straight-line gap.
 */
package com.evdetor.mobile.lib.nav.reroute

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.NavPosition
import com.evdetor.mobile.core.model.TrackPosition
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.model.tracks.DivergenceFinder
import logging.Logger2
import kotlin.math.abs
import kotlin.math.max

class RerouteEngine(
    private val routeFrom: NavPosition,
    private val desiredAngle: NavPosition?,
    private val routeTo: TrackPosition,
    private val alongRoute: List<TrackPosition>) {

    // Heading from the earlier position towards the start of the reroute, if known
    private val heading = desiredAngle?.pos?.headingTo(routeFrom.pos)

    companion object {}

    enum class FailureReason { Overlength, NoPath, Network }
    sealed class Result {
        class Success(val seg: EditSegment): Result()
        class Failure(val reason: FailureReason): Result()
    }

    /**
     * A failure on the first request is returned unchanged, and no refinement runs.
     */
    fun reroute(router: (LatLng, LatLng?, LatLng?, Double?) -> Result): Result {
        Logger2.d("process: initial routing request")
        return when (val result = router(routeFrom.pos, null, routeTo.pos, heading)) {
            is Result.Success -> finishReroute(result.seg, router)
            is Result.Failure -> result
        }
    }

    private fun finishReroute(segment: EditSegment, router: (LatLng, LatLng?, LatLng?, Double?) -> Result): Result {
        val finalSegment = rerouteUntilStable(segment, router)

        val distanceRemaining = routeTo.pos?.let { routeFrom.pos.distanceTo(it) }
        // For example, a 100 m straight-line gap accepts a 900 m segment (ratio 9) but not a 1000
        // m one. With no target position, or a gap under 25 m, the limit is 250 m.
        val lengthOverrun = finalSegment.length / max(distanceRemaining ?: 0.0, 25.0)
        return if (lengthOverrun < 10.0) {
            Result.Success(finalSegment)
        } else {
            Result.Failure(FailureReason.Overlength)
        }
    }

    private fun rerouteUntilStable(segment: EditSegment, router: (LatLng, LatLng?, LatLng?, Double?) -> Result): EditSegment {
        var finalSegment = segment
        var finalDistDelta = routeTo.dist
        var iterations = 0
        do {
            // Repeat while the divergence distance still moves, at most 4 times
            var distChange = 0.0
            // Without a divergence, distChange stays 0, so the loop ends with the current segment.
            val divergence = findDivergence(finalSegment, finalDistDelta)
            if (divergence != null) {
                val (divergencePoint, divergeDist) = divergence
                Logger2.d("process: rerouting after trimming")
                distChange = abs(finalDistDelta - divergeDist)
                val routeAttempt = rerouteFromProjection(router, divergencePoint, divergeDist)
                // A failed projection keeps the previous segment and the previous start distance.
                if (routeAttempt != null) {
                    finalDistDelta = routeAttempt.first
                }
                routeAttempt?.second?.let { finalSegment = it }
            }
            iterations++
        } while (distChange > 0.1 && iterations < 4)

        return finalSegment
    }

    /**
     * Find where the rerouted segment diverges from the original route, starting near
     * [routeStartDist], and the distance along the original route at that point.
     * Returns null if there is no divergence or the distance is not positive.
     */
    private fun findDivergence(segment: EditSegment, routeStartDist: Double): Pair<DivergenceFinder.DivergencePoint, Double>? {
        // When the value is missing, binarySearch returns -(insertion point) - 1, and abs(it + 2)
        // turns that into the index just before the insertion point. For example, distances 0, 10,
        // 20 with target 15 give -3, then index 1.
        val startIndex = alongRoute.binarySearch { it.dist.compareTo(routeStartDist) }.let { if (it < 0) abs(it + 2) else it }
        val midRouteStart = alongRoute.listIterator(startIndex)
        val divergePoint = DivergenceFinder(segment.points.asReversed().iterator(), midRouteStart).process()
        return divergePoint?.let {
            // For a point taken from the segment, the segment distance from that point to its last
            // point is added to routeStartDist to give a route distance.
            val desiredDist = if (divergePoint.isFromFirst) {
                segment.points.last().dist - divergePoint.data.dist + routeStartDist
            } else {
                divergePoint.data.dist
            }

            desiredDist.takeIf { it > 0.0 }?.let { divergePoint.data to it }
        }
    }

    private fun rerouteFromProjection(
        router: (LatLng, LatLng?, LatLng?, Double?) -> Result,
        divergencePoint: DivergenceFinder.DivergencePoint,
        desiredDist: Double): Pair<Double, EditSegment>? {
        // Project a short distance past the divergence along the original route,
        // then route from the start to that projected point.
        val searchIndex = alongRoute.binarySearch { it.dist.compareTo(desiredDist) }.let { if (it < 0) abs(it + 2) else it }
        val projectedDist = desiredDist + 5.0
        // The search starts after searchIndex, so a found index is at least 1 and index - 1 below
        // stays in range. If no post reaches projectedDist, the result is null.
        val startIndex = alongRoute.subList(searchIndex + 1, alongRoute.size)
            .indexOfFirst { pos: TrackPosition -> pos.dist >= projectedDist }
            .takeIf { it >= 0 }
            ?.let { it + searchIndex + 1 }

        val projTo = startIndex?.let { index ->
            val trackPost1 = alongRoute[index - 1]
            val trackPost2 = alongRoute[index]

            // For example, posts at 100 m and 110 m with projectedDist 105 give pct 0.5, the
            // midpoint of their positions.
            val pct = (projectedDist - trackPost1.dist) / (trackPost2.dist - trackPost1.dist)
            Logger2.d("Projecting: desired $projectedDist, start: ${trackPost1.dist} end: ${trackPost2.dist} pct: $pct")
            // If either post lacks a position, there is no target and the projection yields null.
            trackPost2.pos?.let { end ->
                trackPost1.pos?.linearInterpolateTo(end, pct)
            }
        }

        return projTo?.let { target ->
            (router(routeFrom.pos, null, target, heading) as? Result.Success)?.let { projectedDist to it.seg }
        }
    }
}
