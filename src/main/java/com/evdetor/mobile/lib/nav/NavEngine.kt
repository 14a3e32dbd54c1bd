/*
 * Drives turn-by-turn navigation for one track from a stream of location updates. update records
 * each fix in a distance window and derives speed and heading from the previous point. It then
 * matches the fix to the route through RouteMatcher, feeds along-track distance and a heading
 * penalty to the off-course tracker, and asks CueTracker for the NavData it returns. When the
 * delegate supplies a GradeTimeEstimator, that estimator adds time estimates. NavState is handed
 * to both the matcher and the cue tracker, so all three read and change the same state.
 */
package com.evdetor.mobile.lib.nav

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.core.model.LinkedList
import com.evdetor.mobile.core.model.NavPosition
import com.evdetor.mobile.core.model.TrackPosition
import com.evdetor.mobile.core.model.signedAngleTo
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.model.tracks.GradeSegment
import smoothing.Smoother
import kotlin.math.abs
import kotlin.math.min

class NavEngine(private val closedTrack: Boolean,
                val trackPoints: List<TrackPosition>,
                bounds: LatLngBounds,
                val cues: List<Cue>,
                gradeSegments: List<GradeSegment>,
                localTripId: String,
                private val delegate: NavDelegate,
                private val autoAdvance: Boolean) {

    /**
     * Milliseconds of the last update that had a previous point; used to get the elapsed interval.
     */
    private var lastUpdateTime = 0L
    var gradeTracker: GradeTimeEstimator? = delegate.createGradeTracker(gradeSegments, localTripId, cues)
        private set
    private val state = NavState()
    private val matcher = RouteMatcher(state, trackPoints, bounds, closedTrack)
    private val cueTracker = CueTracker(state, cues, matcher.length, delegate, autoAdvance)
    private val smoother = Smoother(5)

    class NavState {
        var positions = PositionWindow(20.0)
        var routeDistance = 0.0
        var speed = 0.0
        var smoothedSpeed = 0.0
        var heading: Double? = null
        var offset = 0.0
        var lastMoveDistance = 0.0

        val rerouteParams = OffCourseTracker(4, 30.0, 7.5)

        val turnParams = DistanceVmbTracker(4,
            DistanceVmbTracker.Pair(30.0, 0.7), DistanceVmbTracker.Pair(45.0, 0.7))
        // Same object as rerouteParams, so updates made through activeParams drive shouldReroute.
        val activeParams = rerouteParams
        var wasOnRoute = false
        var rerouting = false
        var averageSpeed = 0.0
        var snapped: SegmentPosition? = null

        // Only set while not off course; chooseRoutePosition snaps back to the start only while
        // this is null.
        var lastMatch: SegmentPosition? = null

        var segmentIndex = -1

        fun shouldReroute(): Boolean {
            return activeParams.isOffCourse()
        }
    }

    class NavOptions(val hasFix: Boolean,
                     val navigating: Boolean,
                     val stale: Boolean,
                     val speed: Double)

    interface NavDelegate {
        fun getOptions(): NavOptions
        fun createGradeTracker(
            segments: List<GradeSegment>,
            localRideId: String,
            cues: List<Cue>): GradeTimeEstimator?
        fun shutdown()
    }

    // the oldest position in the window, if we've been moving since then
    fun findStablePosition() : NavPosition? {
        val oldest = state.positions.getOldest() ?: return null
        val latest = state.positions.getLatest()
        // Timestamps are in milliseconds; with a single stored position this is 0, the speed below
        // is NaN and the result is null.
        val time = (latest.time - oldest.time) / 1000.0f

        // get moving
        val speed = (latest.dist - oldest.dist) / time
        // Requires at least 2 distance units per second across the window.
        if (speed >= 2)
            return oldest
        return null
    }

    fun chooseRoutePosition(): TrackPosition? {
        // use the snapped match or find a match
        val match = state.snapped ?: matcher.index.findAllMatches(getCurrentPosition().pos).firstOrNull()

        // snap back to the start point because we haven't moved far enough
        if (state.lastMatch == null) {
            // getCurrentPosition reads the newest window entry, so this is meant to run after
            // update has added one.
            val location = getCurrentPosition()
            val start = trackPoints.getOrNull(0)

            val fallbackDistance = 1000.0
            val distanceToMatch = match?.pos?.let { location.pos.distanceTo(it) } ?: fallbackDistance
            val distanceToStart = start?.pos?.let { location.pos.distanceTo(it) } ?: fallbackDistance
            val nearStartPoint = location.dist < 250
            // Snap back when the match is not much closer than the start: 60 from the match and
            // 100 from the start give 0.6, above 0.4, so with under 250 travelled the start is
            // returned; a missing match or start counts as 1000.
            val snapBack = (distanceToMatch / distanceToStart) > 0.4

            if (nearStartPoint && snapBack) {
                return start
            }
        }
        return match
    }

    fun update(newPoint: LatLng, lng: LatLng?, speed: Double, distance: Double, time: Long): NavData {
        // add position
        state.positions.addPosition(NavPosition(newPoint, distance, time))

        state.speed = speed
        state.routeDistance = distance

        // determine TURN vmb parameters
        var moving = false
        var currSpeed = 0.0
        // Speed and heading are computed only when the previous point lng is given; otherwise
        // elapsed is 0.
        val elapsed = lng?.let {
            val posElapsed = (time - lastUpdateTime) / 1000.0f
            currSpeed = it.distanceTo(newPoint) / posElapsed
            // Moving needs more than 2 and a value within 5 of the smoothed speed: with smoothed 4
            // and current 12 it fails, the heading is cleared, and 12 is clamped to 9 before
            // smoothing.
            moving = currSpeed > 2.0f && abs(currSpeed - state.smoothedSpeed) < 5.0f
            // update state
            if (moving) {
                // compute the heading between two points when moving
                state.heading = it.headingTo(newPoint)
            } else {
                // reset animated heading when not moving
                state.heading = null
            }

            // update state
            state.smoothedSpeed = smoother.smooth(time, currSpeed.coerceIn(2.0, state.smoothedSpeed + 5.0))
            lastUpdateTime = time
            posElapsed } ?: 0.0f

        // compute reroute vmb parameter
        state.rerouting = false
        val segmentMatch = matcher.match(newPoint, lng, currSpeed)
        if (segmentMatch == null) {
            // no segment match
            state.activeParams.update(39.0, 9.75, 45.0)
        } else {
            // heading relative to the matched segment
            val curHeading = state.heading?.let { signedAngleTo(segmentMatch.blended, it) } ?: 0.0

            // no penalty close to the start of the route or when not moving
            val endDistance = min(segmentMatch.segment.start.dist, distance)
            val nearEnd = endDistance < 50
            // Otherwise speed is scaled by heading error over 90 degrees, so 6 at 45 degrees gives
            // 3.0; non-finite results become 0.
            val penalty = if (nearEnd || !moving) {
                0.0
            } else {
                (currSpeed * (curHeading / 90.0)).takeIf { it.isFinite() } ?: 0.0
            }
            state.activeParams.update(segmentMatch.along, penalty, curHeading)
        }

        val navData = cueTracker.buildNavData(segmentMatch)

        // only keep the match while not off course
        if (!state.shouldReroute()) {
            state.lastMatch = segmentMatch
        }

        // update grade
        val grade = gradeTracker
        // Runs after buildNavData because it passes that result's offCourse flag, which makes the
        // estimator discard its sample window.
        if(grade != null) {
            navData.nearest = grade.onPosition(
                navData.accuracy, navData.offCourse, elapsed.toDouble()
            )

            navData.crossTrackDistance = grade.estimateTotalTime()
        }

        return navData
    }

    fun resetTracking() {
        cueTracker.setCueSkipPending(true)
        cueTracker.setFinalCueReached(false)
    }

    fun stop() {
        // Grade statistics are saved before the delegate is shut down.
        gradeTracker?.saveSummary()
        delegate.shutdown()
    }

    fun pause() {
        cueTracker.setOffRoute(true)
    }

    /**
     * Null when the matcher holds no segments.
     */
    fun getFirstMatch(): TrackSegment? {
        return matcher.segments.firstOrNull()
    }

    fun getCurrentPosition(): NavPosition {
        return state.positions.getLatest()
    }

    /**
     * Keeps recent positions whose distance lies within windowLength of the newest one.
     */
    class PositionWindow(private val windowLength: Double) {
        private val positions = LinkedList<NavPosition>()

        fun addPosition(pos: NavPosition) {
            positions.add(pos)
            // With length 20 and distances 0, 8 and 15, adding 26 removes 0 and keeps 8, a span of
            // 18.
            while (pos.dist - positions.getFirst().dist > windowLength) {
                positions.removeFirst()
            }
        }

        fun getLatest(): NavPosition { return positions.getLast() }
        /**
         * Null when no position has been added.
         */
        fun getOldest(): NavPosition? { return positions.getFirstOrNull() }
    }

    companion object {}
}
