package com.evdetor.mobile.lib.nav

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.core.model.TrackPosition
import com.evdetor.mobile.core.model.minAngleTo
import kotlin.math.absoluteValue

class RouteMatcher(private val state: NavEngine.NavState, track: List<TrackPosition>, bounds: LatLngBounds, useHeading: Boolean) {
    companion object {
        private const val OFF_COURSE_DIST_METERS = 20.0f
        private const val OFF_COURSE_GRIND_METERS = 20.0f

        private const val VECTOR_DIST_MAX_ANGLE: Float = 75.0f
    }

    // Line segments between consecutive located track positions, and a
    // spatial index over them.
    val segments: ArrayList<TrackSegment> = ArrayList(track.size)
    val index = SpatialCueIndex(bounds.grow(1000.0))

    init {
        // Split the track positions into linked line segments and add them to the index.
        var prev: TrackPosition? = null
        var prevSegment: TrackSegment? = null
        // Positions without a location are skipped, so a segment can join positions that are not
        // adjacent in the track.
        track.forEachIndexed { i, pos ->
            val hintId = segments.size
            // hintId is the index this segment will have in `segments`.
            if (pos.pos != null) {
                if (prev != null) {
                    val segment = TrackSegment(prev, pos, hintId, i - 1)
                    if (prevSegment != null) segment.linkNext(prevSegment)
                    segments.add(segment)
                    index.addCue(segment)
                    prevSegment = segment
                }
                prev = pos
            }
        }
    }

    /**
     * Zero when fewer than two track positions have a location.
     */
    val length = segments.lastOrNull()?.end?.dist ?: 0.0


    /**
     * Match the current track position to the route.
     *
     * @param newPoint New position
     * @param prevPoint Previous position
     * @param headingInst Passed on to candidate selection
     */
    fun match(newPoint: LatLng, prevPoint: LatLng?, headingInst: Double): SegmentPosition? {
        var candidates: List<SegmentPosition> = ArrayList()

        // Check if we are still near the current position
        state.wasOnRoute = false
        state.snapped?.also { snapped ->
            if (!state.shouldReroute()) {
                // Search for on course matches
                val start = (snapped.segment.startIndex - 3).coerceAtLeast(0)
                val end = (snapped.segment.startIndex + 10).coerceAtMost(segments.size)
                val nearSegments = segments.subList(start, end)
                candidates = SegmentChain.matchNearby(newPoint, nearSegments, OFF_COURSE_DIST_METERS).toMutableList()
                NavRouteBuilder.getInstance()?.apply {
                    withName("OnCourseSearch")
                    withSegments(nearSegments)
                    withRouteMatches(candidates)
                    build()
                }
            }
            state.offset = newPoint.distanceTo(snapped.pos)
            state.lastMoveDistance = newPoint.headingTo(snapped.pos)
        }

        // If nothing was found near the current position, search the spatial index for matches
        if (candidates.isEmpty()) {
            candidates = index.findNearMatches(newPoint)
            NavRouteBuilder.getInstance()?.apply {
                withName("OffCourseSearch")
                withRouteMatches(candidates)
                build()
            }
            state.wasOnRoute = true
        }

        // Candidates up to the first one further along than the limit
        val closeCandidates = takeNearby(candidates, OFF_COURSE_GRIND_METERS).also {
            NavRouteBuilder.getInstance()?.apply {
                withName("Evaluate Close Points")
                withRouteMatches(it)
                build()
            }
        }
        // Without any close candidate, take the first of all candidates
        val firstCandidate = closeCandidates.getOrNull(0)
        // After an index search with nothing within the limit, the first candidate is returned
        // without heading or distance filtering.
        if (state.wasOnRoute && firstCandidate == null) {
            candidates.getOrNull(0)?.let {
                NavRouteBuilder.getInstance()?.apply {
                    withName("Off-course bailout")
                    withPosition(it)
                    build()
                }
                return it
            }
        }

        // Pick from the close candidates, falling back to all candidates
        return pickCandidate(closeCandidates, state, headingInst) ?: run {
            NavRouteBuilder.getInstance()?.apply {
                withName("Evaluate Far Points")
                withRouteMatches(candidates)
                build()
            }

            pickCandidate(candidates, state, headingInst)
        }
    }

    private fun pickCandidate(list: List<SegmentPosition>, navState: NavEngine.NavState, headingInst: Double) : SegmentPosition? {
        // Rerouting is allowed only when exactly one candidate reaches selection.
        navState.rerouting = list.size == 1

        val candidates = filterByHeading(navState.heading, list, headingInst).also {
            NavRouteBuilder.getInstance()?.apply {
                withName("FilterByVector")
                withRouteMatches(it)
                build()
            }
        }

        // One heading survivor is returned directly. Otherwise the candidate nearest the expected
        // route distance wins.
        return if (candidates.size == 1) {
            candidates[0]
        } else {
            filterByDistance(candidates)
        }
    }

    // Drop candidates whose segment heading differs from the given heading by
    // VECTOR_DIST_MAX_ANGLE or more; without a heading, all candidates pass.
    private fun filterByHeading(heading: Double?, list: List<SegmentPosition>, headingInst: Double): List<SegmentPosition> {
        return list.filter { candidate ->
            val angle = heading?.minAngleTo(candidate.segment.heading)?.toFloat() ?: 0f
            angle < VECTOR_DIST_MAX_ANGLE
        }
    }

    private fun filterByDistance(list: List<SegmentPosition>): SegmentPosition? {
        // Pick the candidate closest to the last route distance, adjusted by
        // the average speed.
        val lastRouteDistance = state.routeDistance - state.averageSpeed
        // Example: routeDistance 500 and averageSpeed 5 give 495. Candidates at 490 and 520 pick
        // 490.
        return list.minByOrNull { (it.dist - lastRouteDistance).absoluteValue }.also {
            if (it != null) NavRouteBuilder.getInstance()?.apply {
                withName("FilterByDistance")
                withPosition(it)
                build()
            }
        }
    }

    private fun takeNearby(list: List<SegmentPosition>, limit: Float): List<SegmentPosition> {
        // Keeps the prefix before the first candidate beyond the limit. It is empty if the first
        // is already beyond, and the whole list if none are. Example: along 3, 12, 25 with limit
        // 20 keeps 3 and 12. This is the set within the limit only if the list is ordered by
        // `along`.
        val nearbyCount = list.indexOfFirst { it.along > limit }
        return when {
            nearbyCount > 0 -> list.subList(0, nearbyCount)
            nearbyCount == 0 -> ArrayList<SegmentPosition>(0)
            else -> list
        }
    }
}
