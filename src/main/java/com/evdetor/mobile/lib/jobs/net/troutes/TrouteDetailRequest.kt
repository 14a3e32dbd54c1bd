/*
 * Loads a troute's full details, preferring the cache, and turns its track points and cues into
 * edit segments plus POIs, name, description and visibility. After the inherited parsing,
 * onResponseParsed hands the track and cues to SegmentBuilder, whose constructor does all the
 * work. It walks the track, collects points that have a position, and closes a segment at each
 * point carrying options or a color. Distances are rebased against the end of the previous segment
 * and cue indices against the segment's own points. A segment with inconsistent distances is
 * rebuilt with recalculated distances.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.model.planner.RoutePoint
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.lib.model.troutes.Troute
import logging.Logger2
import kotlin.math.abs

class TrouteDetailRequest(troute: Troute, private val defaultColor: Int) : TrouteLoad(troute) {
    companion object

    class TrouteDetails(
        val segments: List<EditSegment>,
        val pois: List<POI>,
        val name: String,
        val description: String,
        val visibility: Int?
    )

    /**
     * Null until a response containing a troute has been parsed.
     */
    var result: TrouteDetails? = null
        private set

    init {
        setCacheFirst(true)
    }

    /**
     * Single use: the segments are complete once the constructor returns, because the offsets and
     * pending lists carry state from one flush to the next.
     */
    private class SegmentBuilder(trackPoints: List<TrackPoint>, private val cues: List<Cue>?, private val defaultColor: Int) {
        private var trackOffset = 0 // on track
        private var cueOffset = 0 // on cues
        /**
         * Running sum of the flushed segments' last point distances, i.e. the absolute distance
         * where the current segment starts. For example, if the first segment ends at raw 500, a
         * later raw 700 becomes 200.
         */
        private var distanceOffset = 0.0

        /**
         * Set at most once per segment when a point or cue looks inconsistent, and cleared after
         * each flush.
         */
        private var recalcPending = false
        /**
         * Parallel to pendingTrackIndices: entry k of that list is the track index of
         * pendingPoints[k].
         */
        private val pendingPoints = ArrayList<RoutePoint>(10)
        private val pendingTrackIndices = ArrayList<Int>(10)

        val segments = ArrayList<EditSegment>(10)

        private fun flushSegment(point: TrackPoint, lastSegment: Boolean) {
            if (pendingPoints.isEmpty()) {
                return
            }

            // Exclusive end of the track range covered by the pending points. Cues below it belong
            // to this segment.
            val pendingEndIdx = pendingTrackIndices.last() + 1

            // Cues must be ordered by trackIndex: takeWhile stops at the first cue beyond this
            // segment, and later cues wait for the next flush.
            val takenCues = cues
                ?.drop(cueOffset)
                ?.takeWhile { it.trackIndex < pendingEndIdx }
                ?: listOf()
            val segmentCues = takenCues
                .mapIndexedNotNull { idx, cue ->
                    val pointIdx = pendingTrackIndices.indexOf(cue.trackIndex)

                    // A cue whose track index is not among the pending points (indexOf gives -1,
                    // e.g. the cue sits on a point without a position) is logged and dropped, but
                    // it still counts toward cueOffset.
                    val p = pendingPoints.getOrNull(pointIdx)
                    if (p != null) {
                        val pd = p.distance
                        val cd = cue.distance - distanceOffset
                        val diff = abs(cd - pd)

                        // Example: a cue at 530 with an offset of 500 gives 30, and against a
                        // point at 15 the difference is 15, which is over 10, so recalculation is
                        // triggered.
                        if (!recalcPending && diff > 10) {
                            Logger2.info("Triggering recalculation for seg ${segments.size}: cue $idx (cue.d: ${cue.distance}, point.d: ${pd}, diff $diff)")
                            recalcPending = true
                        }
                        // The cue is rebased to segment distance, and its trackIndex becomes the
                        // index within this segment's points.
                        cue.copy(
                            distance = cue.distance - distanceOffset,
                            trackIndex = pointIdx
                        )
                    } else {
                        Logger2.info("Invalid point index on cue at index ${cueOffset + idx}: ${cue.trackIndex}")
                        null
                    }
                }

            cueOffset += takenCues.size

            val newSegment = EditSegment(ArrayList(pendingPoints), segmentCues, point.color ?: defaultColor).run {
                if (recalcPending) {
                    withRecalculatedDistances()
                } else {
                    this
                }
            }

            recalcPending = false

            segments.add(newSegment)
            // Uses the pending points' distances as stored, not the distances of the recalculated
            // segment.
            distanceOffset += pendingPoints.lastOrNull()?.distance ?: 0.0
            trackOffset = pendingTrackIndices.last() + 1

            pendingPoints.clear()
            pendingTrackIndices.clear()

            if (!lastSegment) {
                // Except after the last segment, the boundary point is carried into the next
                // segment with distance 0, so neighbouring segments share it. trackOffset steps
                // back by one so the shared point keeps its track index.
                pendingPoints.add(segments.last().points.last().copy(distance = 0.0)) // add point to both segments
                trackOffset--
                pendingTrackIndices.add(trackOffset)
            }
        }

        init {
            Logger2.debug("generating segments")
            trackPoints.forEachIndexed { i, point ->
                val lastSegmentPoint = pendingPoints.lastOrNull()

                // Points without a position add nothing to the segment, but they can still close
                // one below.
                point.latLng?.also { pos ->
                    // a distance of -1 means the point has none
                    val pointDistance = point.distance.takeUnless { it == -1.0 }?.let {
                        // Example: a raw 700 with an offset of 500 becomes 200.
                        it - distanceOffset
                    }

                    // If this point has an invalid distance (or we think the server sent us trash) recalculate this (overall) segment
                    if (!recalcPending && (pointDistance == null || (lastSegmentPoint != null && lastSegmentPoint.distance > pointDistance))) {
                        Logger2.info("Triggering recalculation for seg ${segments.size}: point $i (d: ${pointDistance}, prev.d: ${lastSegmentPoint?.distance})")
                        recalcPending = true
                    }

                    // A missing distance is stored as 0.0, and the segment has already been marked
                    // for recalculation.
                    pendingPoints.add(
                        RoutePoint(
                            pos,
                            pointDistance ?: 0.0,
                            point.elevation,
                            0.0,
                            point.roadClass,
                            point.ghSurface,
                        )
                    )
                    pendingTrackIndices.add(i)
                }

                // On the final track point, lastSegment is true, so no shared point is carried
                // forward.
                if (point.options != null || point.color != null) {
                    flushSegment(point, i == trackPoints.size - 1)
                }
            }

            // Skipped when nothing is pending, including for an empty track, so trackPoints.last()
            // is never called on an empty list.
            if (pendingPoints.isNotEmpty()) {
                flushSegment(trackPoints.last(), true)
            }
        }
    }

    override fun onResponseParsed() {
        super.onResponseParsed()

        // Nothing is set when the response has no troute. A missing name or description becomes an
        // empty string.
        response?.troute?.also {
            val trackPoints = it.full.track.points
            val cues = it.full.cues
            result = TrouteDetails(
                SegmentBuilder(trackPoints, cues, defaultColor).segments,
                it.full.pois,
                it.troute.name ?: "",
                it.troute.description ?: "",
                it.troute.visibility,
            )
        }
    }
}
