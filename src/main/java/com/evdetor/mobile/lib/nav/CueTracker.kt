/*
 * Turns a snapped route position into a NavData snapshot holding the current cue, distances and a
 * cue state. buildNavData first calls updateProgress, which writes the accepted snapped position
 * and the current cue index into the shared NavState. It then derives distances from that state
 * and picks a cue state from fixed distance thresholds and the delegate's options. The flags
 * finalCueReached, cueSkipPending and offRoute persist across calls and can be set from outside.
 * The binary search needs cues sorted by ascending, non-null distance.
 */
package com.evdetor.mobile.lib.nav

import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.nav.NavEngine.NavOptions

class CueTracker(private val state: NavEngine.NavState,
                 private val cues: List<Cue>,
                 private val routeLength: Double,
                 private val delegate: NavEngine.NavDelegate,
                 private val isFinalTrip: Boolean) {
    /**
     * Once set, this stays true until setFinalCueReached(false), and it bypasses the Advance,
     * Nearing and At logic.
     */
    private var finalCueReached = false
    /**
     * While true it blocks the finish check; buildNavData clears it as soon as a segment index
     * other than -1 is found.
     */
    private var cueSkipPending = false

    private var offRoute = false
    /**
     * Starts at -2 so it matches no segment index, including the -1 used when past all cues.
     */
    private var lastCueIndex = -2
    /**
     * Holds state.routeDistance at the last segment index change; the 10 and 5 thresholds compare
     * against it.
     */
    private var lastAdvanceTime = 0.0

    /**
     * Returns the index of the first cue whose distance is greater than pos, or -1 when pos is at
     * or past the last cue or the list is empty. E.g. distances [100, 250, 400] and pos 260: mid 1
     * (260 > 250, go right), then mid 2, where 400 > 260 and 250 <= 260, so it returns 2.
     */
    private fun findCueIndex(pos: Double): Int {
        // Binary search to limit the amount of searching we do for large numbers of cues.
        var min =0
        var max = cues.size - 1

        var mid: Int = min + (max - min) / 2
        while (min <= max) {
            val distance = cues.get(mid).distance!!
            if (pos > distance) {
                min = mid + 1;
            } else if (mid > 0 && (cues.get(mid - 1).distance!! <= pos) && distance > pos) {
                return mid;
            } else if (mid == 0 && distance > pos) {
                return mid;
            } else {
                max = mid - 1
            }

            mid = min + (max - min) / 2
        }

        return -1
    }

    private fun updateProgress(position: SegmentPosition?) {
        if (position == null) {
            return
        }
        // A new snap is kept only if it is no more than 0.8 behind the current one; with no
        // current snap, max is 0. E.g. current 100.0: 99.5 is kept (>= 99.2) and 99.0 is dropped.
        val max: Double = (state.snapped?.dist ?: 0.8 ) - 0.8
        state.snapped = if (position.dist >= max) {
            position
        } else {
            state.snapped
        }

        if (state.rerouting && position.along < 50.0 && state.snapped != null) {
            state.averageSpeed = state.routeDistance - position.dist
        }

        // It searches again only when no segment is chosen or the position has left the span from
        // the previous cue distance (0 for the first cue) to the current one.
        if (state.segmentIndex == -1 || position.dist >= cues.get(state.segmentIndex).distance!! ||
            position.dist <= (cues.getOrNull(state.segmentIndex - 1)?.distance ?: 0.0)) {
            val newSegmentIndex = findCueIndex(position.dist)

            // A one-index backward step is ignored when not previously on route and within 10 of
            // the last change; any other result is applied and its time recorded.
            if (newSegmentIndex < state.segmentIndex && !state.wasOnRoute &&
                state.routeDistance - lastAdvanceTime <= 10.0 &&
                state.segmentIndex - newSegmentIndex < 2
            ) {
                // Don't update this if we're still near the same index and the previous was less than 10s ago
            } else {
                state.segmentIndex = newSegmentIndex
                lastAdvanceTime = state.routeDistance
            }
        }
    }

    /**
     * updateProgress must run first, because everything below reads state.snapped and
     * state.segmentIndex.
     */
    fun buildNavData(position: SegmentPosition?): NavData {
        updateProgress(position)
        val current = cues.getOrNull(state.segmentIndex)
        val pos = distanceAlongRoute
        // With no current cue (index -1), dist is 0.
        val dist: Double = (current?.distance ?: pos) - pos
        val data = NavData(current, state.segmentIndex, dist, pos, state.snapped?.pos, currentLevel, isFinalTrip)
        data.trackDistance = if (state.shouldReroute()) {
            -1.0
        } else {
            routeLength - pos
        }

        if (cueSkipPending && state.segmentIndex != -1) {
            cueSkipPending = false
        }

        // Handle finishing the route
        if (finalCueReached ||
            state.segmentIndex == -1 && (routeLength - pos < 75.0) &&
            !cueSkipPending &&
            state.routeDistance > (routeLength * 0.2)
        ) {
            // E.g. routeLength 5000 finishes only with pos > 4925 and routeDistance > 1000.
            finalCueReached = true
            data.cueState = if (isFinalTrip) {
                NavData.CueState.None
            } else {
                NavData.CueState.Final
            }
            data.cueIndex = 0
        }

        // Handle adding data when rerouting
        if (state.shouldReroute()) {
            data.offCourse = true
            data.distanceToNext = state.lastMoveDistance
            data.cueDistance = state.heading ?: -400.0
            data.distanceFromStart = state.offset
            // atFinish carries the flag set by setOffRoute.
            data.atFinish = offRoute
        // Handle adding data based on current and next cue
        } else if (!finalCueReached) {
            offRoute = false
            // advanceDistance is compared with dist below; e.g. advanceDistance 200 and dist 150
            // gives At.
            val advanceDistance = settings.speed * state.smoothedSpeed
            // True when At was already recorded for this index, so At repeats and Advance and
            // Nearing are skipped.
            val cueChanged = lastCueIndex == state.segmentIndex
            val arriveCondition = dist > 0 && dist <= advanceDistance
            var previousDistance: Double = pos

            // previousDistance becomes the distance since the previous cue, or pos itself at the
            // first cue.
            previousCue()?.let{
                previousDistance -= previousCue()!!.distance!!
            }
            val advancedPastPreviousCue = previousDistance >= 75.0 && previousDistance < 225.0
            // Advance needs 75 to 225 past the previous cue and more than 810 to the next one.
            if (!cueChanged && settings.hasFix && advanceDistance < 700 && advancedPastPreviousCue && dist > 810.0) {
                data.cueState = NavData.CueState.Advance
            }

            if (!cueChanged && settings.navigating &&
                advanceDistance < 375 && dist > 375 && dist < 525) {
                data.cueState = NavData.CueState.Nearing
            }

            if (cueChanged || arriveCondition) {
                if (!cueChanged) {
                    lastCueIndex = state.segmentIndex
                }
                data.cueState = NavData.CueState.At
                val nextCue = nextCue()
                // When stale and the next cue lies within 150 of the current one, the next cue
                // becomes the active cue.
                if (settings.stale && nextCue != null && nextCue!!.distance!! - current!!.distance!! < 150.0) {
                    data.activeCue = nextCue
                }
            }
        }

        // Default to no cue state
        if (data.cueIndex < 0) {
            data.cueState = NavData.CueState.None
        }

        // Once we advance past the first cue, always show cue distance
        if (!finalCueReached && data.cueIndex == 0 && state.routeDistance - lastAdvanceTime < 5) {
            // Inside 5 of the last index change, cue index 0 shows no cue state unless the finish
            // was reached.
            data.cueState = NavData.CueState.None
        }

        return data
    }

    private fun nextCue(): Cue? {
        return cues.getOrNull(state.segmentIndex + 1)
    }

    private fun previousCue(): Cue? {
        return cues.getOrNull(state.segmentIndex - 1)
    }

    /**
     * Read from the delegate on every access, so option changes apply on the next call.
     */
    private val settings: NavOptions
        get() = delegate.getOptions()

    private val distanceAlongRoute: Double
        get() {
            return state.snapped?.dist ?: 0.0
        }

    private val currentLevel: Int
        get() {
            val snapped = state.snapped
            // The level is the snapped segment's endIndex, or 0 without a snap.
            val segment = snapped?.segment ?: return 0
            return segment.endIndex
        }

    fun setOffRoute(offRoute: Boolean) {
        this.offRoute = offRoute
    }

    fun setFinalCueReached(finalCueReached: Boolean) {
        this.finalCueReached = finalCueReached
    }

    fun setCueSkipPending(cueSkipPending: Boolean) {
        this.cueSkipPending = cueSkipPending
    }

    companion object
}
