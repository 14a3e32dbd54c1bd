/*
 * Estimates ride time along a route from per-grade speed statistics and refines those statistics
 * from live positions. On construction it loads a UserSummary through the SummaryStore, maps each
 * cue to its grade segment and gives every segment an estimated time plus the time of all segments
 * after it. Each onPosition call adds moving time and distance to a window. The window becomes a
 * speed sample for a grade when a segment is left or more than 200 of distance build up, after
 * which all estimates are recomputed and the call returns the time to the route end and to each
 * cue. saveSummary writes the updated statistics back.
 */
package com.evdetor.mobile.lib.nav

import com.evdetor.mobile.core.UnitConstants
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.model.tracks.GradeSegment
import com.evdetor.mobile.lib.model.tracks.UserSummary
import kotlin.math.abs
import kotlin.math.floor

class GradeTimeEstimator(
    private val segments: List<GradeSegment>,
    private val localRideId: String,
    cues: List<Cue>,
    private val delegate: SummaryStore
) {
    /**
     * Property initialisers run in declaration order, so this is loaded before the init block
     * needs it for the first estimates.
     */
    private val summary: UserSummary = delegate.loadSummary(localRideId)
    private val cueEntries: List<CueEntry>

    /**
     * -1 means no segment has been matched yet, so onPosition searches from the first segment.
     */
    private var currentSegmentIndex = -1

    private var lastDistance = 0.0
    private var windowTime = 0.0
    private var windowDistance = 0.0
    /**
     * Set while off course; the next on-course call clears the window so the off-course stretch is
     * not sampled.
     */
    private var resetPending = false

    /**
     * Stays -1 until onPosition finds a current segment; estimateRemaining subtracts from it.
     */
    private var remainingTime = -1.0
    private var cueIndex = 0

    init {
        // map each cue to the index of the grade segment it falls in
        cueEntries = cues.map {
            // Each search starts at the previous cue's segment, so cues are expected in order of
            // rising distance.
            cueIndex = findSegmentIndex(it.distance, cueIndex)
            CueEntry(cueIndex, it)
        }
        updateEstimatedTimes()
    }

    /**
     * Walks the segments from last to first so each estimatedTail is the sum of the estimated
     * times after that segment; with times 10, 20 and 30 s the tails become 50, 30 and 0.
     */
    private fun updateEstimatedTimes() = segments.reversed().fold(0.0) { sum, seg ->
        seg.estimatedTail = sum
        seg.estimateTime(summary)
        sum + seg.estimatedTime
    }

    /**
     * Time from distance to the route end: the segment's tail plus the summary's estimate for the
     * rest of this segment at its grade.
     */
    private fun estimateSegmentTime(segment: GradeSegment, distance: Double) =
        segment.estimatedTail + summary.estimate(segment.grade, segment.end - distance)

    // query current position based on grade
    fun estimateRemaining(distance: Double): Double {
        val segment = segments[findSegmentIndex(distance, 0)]
        val est = estimateSegmentTime(segment, distance)
        // Stored time from the last position to the end minus the time from distance to the end,
        // which gives the time between the two.
        return remainingTime - est
    }

    fun estimateTotalTime() =
        estimateSegmentTime(segments[0], 0.0)

    private fun addSegmentSample(grade: Int, speed: Double, duration: Int) {
        // A grade with no entry in the summary drops the sample, but the estimates are recomputed
        // either way.
        val segment = summary.segments[grade]
        segment?.addSamples(speed, duration)
        updateEstimatedTimes()
    }

    private fun resetWindow() {
        windowTime = 0.0
        windowDistance = 0.0
    }

    private fun recordSegmentGrade(grade: Int, time: Double, distance: Double) {
        // An empty window yields no sample; otherwise 210 over 40.6 s gives a speed of about 5.17
        // and a duration of 40 whole seconds.
        if (time > 0 && distance > 0) {
            val speed = distance / time
            val sampleDuration = floor(time).toInt()
            addSegmentSample(grade, speed, sampleDuration)
        }
    }

    private fun advanceSegment(distance: Double) {
        // Fast path for the common case where the position has moved into the next segment.
        val nextSegment = segments.getOrNull(currentSegmentIndex + 1)
        if (nextSegment != null && nextSegment.start <= distance && nextSegment.end > distance) {
            currentSegmentIndex += 1
        } else {
            // Otherwise search again from the current segment if the position is not behind its
            // start, else from the first segment.
            val start = if ((currentSegmentIndex > -1) &&
                (segments[currentSegmentIndex].start <= distance)
            ) {
                currentSegmentIndex
            } else {
                0
            }
            currentSegmentIndex = findSegmentIndex(distance, start)
        }
    }

    fun onPosition(
        position: Double,
        offCourse: Boolean,
        elapsed: Double
    ): UpdateResult {
        val distanceDelta = position - lastDistance
        // With elapsed 0 the speed is infinite or NaN, and both fail the check below, so that
        // delta is not counted as moving.
        val speed = distanceDelta / elapsed

        // quick sanity check on speed
        val isMoving =
            speed >= UnitConstants.MOVING_SPEED_THRESHOLD && speed < UnitConstants.FIFTY_MPH_IN_MPS
        // Updated before the off-course return so the next delta is measured from this position.
        lastDistance = position

        if (offCourse) {
            resetPending = true
            // -1 and no cue times signal that the position is off course.
            return UpdateResult(-1.0, null)
        }

        if (isMoving) {
            windowTime += elapsed
            windowDistance += distanceDelta
        }

        // apply a reset requested while off course
        if (resetPending) {
            // The window is cleared after this call's delta was added, so that delta is discarded
            // too.
            resetPending = false
            resetWindow()
        }

        var advance = true
        // record a segment grade if we've left the current segment
        if (currentSegmentIndex != -1) {
            // The current segment counts as left when the position lies outside its start and end.
            val leftSegment = segments.getOrNull(currentSegmentIndex)?.let { segment ->
                if (segment.end < position || segment.start > position) {
                    segment
                } else {
                    null
                }
            }

            if (leftSegment != null) {
                recordSegmentGrade(leftSegment.grade, windowTime, windowDistance)
                resetWindow()
            } else {
                // Still inside the current segment, so the index is kept and no search is run.
                advance = false
            }
        }

        if (advance) {
            advanceSegment(position)
        }

        // estimate the time from the current position to the end of the route
        val currentSegment = segments.getOrNull(currentSegmentIndex)
        val cueDistances = if (currentSegment != null) {
            // record a sample every 200m of travel
            if (windowDistance > 200) {
                recordSegmentGrade(currentSegment.grade, windowTime, windowDistance)
                resetWindow()
            }

            // stash it here so other calls can use this
            remainingTime = estimateSegmentTime(currentSegment, position)

            // Estimate remaining eta to each cue using current segment eta
            cueEntries.map {
                // Cues already passed give negative times.
                val timeAtCue =
                    remainingTime - estimateSegmentTime(segments[it.segmentIndex], it.cue.distance)
                timeAtCue
            }
        } else {
            null
        }

        return UpdateResult(remainingTime, cueDistances)
    }

    /**
     * Binary search on segment start; a miss returns minus the insertion point minus one, and
     * abs(it + 2) maps that to the segment before the insertion point, e.g. starts 0, 100, 200 and
     * p 150 give -3 and then 1.
     */
    private fun findSegmentIndex(p: Double, start: Int): Int =
        segments.binarySearch(fromIndex = start) { it.start.compareTo(p) }
            .let { if (it < 0) abs(it + 2) else it }


    // Store kept around so we can persist.
    fun saveSummary() {
        delegate.storeSummary(this.localRideId, summary)
    }

    /**
     * Pairs each cue with its segment index, found once at construction.
     */
    private class CueEntry(val segmentIndex: Int, val cue: Cue)

    class UpdateResult(
        val remaining: Double,
        val cueDistances: List<Double>?
    )

    interface SummaryStore {
        fun loadSummary(localRideId: String): UserSummary
        fun storeSummary(localRideId: String, summary: UserSummary)
    }

    companion object
}
