/*
 * Models one straight piece of a track between two positions, with its length, heading, point
 * projection and links to neighbouring segments.
 */
package com.evdetor.mobile.lib.nav

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrackPosition

class TrackSegment(
    val start: TrackPosition,
    val end: TrackPosition,
    val startIndex: Int,
    val endIndex: Int
) {
    var previous: TrackSegment? = null
        private set
    var next: TrackSegment? = null
        private set
    /**
     * Length from the two positions' cumulative distances, computed once on first use.
     */
    val length by lazy { end.dist - start.dist }
    val heading: Double
        get() {
            // 0.0 when either end lacks a position.
            return start.pos?.let { startPos ->
                end.pos?.let { startPos.headingTo(it) }
            } ?: 0.0
        }

    fun projectPoint(p: LatLng): Pair<LatLng, Double> {
        // Both ends must have positions; the result pairs the projected point with its parameter
        // along the segment.
        val startPos = start.pos!!
        val endPos = end.pos!!
        val parameter = p.parameterAlongSegment(startPos, endPos, true)
        val projected = startPos.linearInterpolateTo(endPos, parameter)
        return projected to parameter
    }

    fun linkNext(seg: TrackSegment) {
        // Makes seg the segment before this one: this.previous becomes seg and seg.next becomes
        // this.
        this.previous = seg
        seg.next = this
    }
}
