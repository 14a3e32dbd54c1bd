/*
 * Holds consecutive track segments as one chain and finds where a point projects onto them.
 * Segments join only in index order. Both lookups project the point onto every segment, keep
 * projections within a distance threshold and group matches from neighbouring segments by their
 * along parameter.
 */
package com.evdetor.mobile.lib.nav

import com.evdetor.mobile.core.model.LatLng

class SegmentChain(s: TrackSegment) : MatchFinder {
    /**
     * Never empty, since it starts with s, so last() in appendSegment always has an element.
     */
    val segments: MutableList<TrackSegment> = ArrayList<TrackSegment>(4).apply { add(s) }

    fun appendSegment(s: TrackSegment): Boolean {
        // Accepts s only when its startIndex directly follows the last segment's; otherwise it
        // returns false and leaves the chain unchanged.
        if (segments.last().startIndex + 1 == s.startIndex) {
            segments.add(s)
            return true
        }

        return false
    }

    override fun findAllMatches(p: LatLng): List<SegmentPosition> {
        // A threshold this large lets every projection count.
        return matchNearby(p, segments, 10_000_000.0F)
    }

    override fun findNearMatches(p: LatLng): List<SegmentPosition> {
        return matchNearby(p, segments, 800.0F)
    }

    val segmentCount: Int
        get() = segments.size

    companion object {
        fun matchNearby(p: LatLng, segments: List<TrackSegment>, threshold: Float): List<SegmentPosition> {
            val finalResults = ArrayList<SegmentPosition>()
            val intermediateResults = ArrayList<SegmentPosition>(4)
            var lastProgressMatch: SegmentPosition? = null
            for (s in segments) {
                // Quickly get match
                val (positionOnSegment, along) = s.projectPoint(p)

                // Compute the actual distance to track
                val distance = p.distanceTo(positionOnSegment)
                if (distance <= threshold) {
                    val match = SegmentPosition(s, positionOnSegment, distance, along)
                    // Within a run, a larger previous along restarts the pending group with this
                    // match, an equal one adds it, and a smaller one flushes the pending group to
                    // the results.
                    if (lastProgressMatch != null) {
                        val dir = Math.signum(lastProgressMatch.along - match.along)
                        if (dir == 1.0) {
                            intermediateResults.clear()
                            intermediateResults.add(match)
                        } else if (dir == 0.0) {
                            intermediateResults.add(match)
                        } else if (dir == -1.0) {
                            finalResults.addAll(intermediateResults)
                            intermediateResults.clear()
                        }
                    } else {
                        intermediateResults.add(match)
                    }

                    lastProgressMatch = match
                } else {
                    // A segment beyond the threshold ends the run and flushes the pending group.
                    finalResults.addAll(intermediateResults)
                    intermediateResults.clear()
                    lastProgressMatch = null
                }
            }

            // Flushes the group still pending after the last segment.
            finalResults.addAll(intermediateResults)
            return finalResults
        }

    }
}
