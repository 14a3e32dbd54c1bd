package com.evdetor.mobile.lib.model.planner

import app.track.findNearestPosition
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.model.planner.util.MinMaxAccumulator
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.model.tracks.DivergenceFinder
import com.evdetor.mobile.lib.model.tracks.GradeSegment
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.lib.model.tracks.generators.GradeGenerator
import com.evdetor.mobile.lib.model.tracks.makeSpans
import logging.Logger2
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlin.math.pow
import kotlin.math.roundToLong

@Serializable
data class EditSegment(
    val points: List<RoutePoint>,
    val cues: List<Cue>,
    val color: Int,
    val routingType: RoutingType = RoutingType.CYCLING,
    @Transient val isCopy: Boolean = false,
) {
    constructor() : this(points= emptyList(), cues= emptyList(), color= 0)

    companion object {
        const val SPUR_COINCIDENT_MAX_METERS = 10.0
        const val SPUR_MAX_METERS = 75.0
    }

    /**
     * One pass over all points; bounds include every point, even those without elevation.
     */
    private val metrics: EditSegmentMetrics by lazy {
        val boundsBuilder = LatLngBounds.Builder()
        val eleStats = MinMaxAccumulator<Double>()
        val gradeStats = MinMaxAccumulator<Double>()

        val grades = GradeGenerator().also {
            it.build(points, isCopy)
        }
        val eleGain = grades.eleGain
        val eleLoss = grades.eleLoss
        val gradeSegments = grades.gradeSegments

        points.forEach {
            boundsBuilder.include(it.pos)

            // Ignore any points with no elevation data
            it.elevation.takeIf { it != INVALID_ELEVATION }?.let { elev ->
                eleStats.add(elev)
                gradeStats.add(it.grade)
            }
        }
        EditSegmentMetrics(eleGain, eleLoss, eleStats, gradeStats, boundsBuilder, gradeSegments)
    }

    /**
     * Every construction, including copy, join and split results, runs GradeGenerator here.
     */
    init {
        // compute the metrics eagerly
        metrics.eleGain
    }

    /**
     * This relies on point distances being cumulative from 0; an empty segment has length 0.
     */
    val length: Double
        get() = points.lastOrNull()?.distance ?: 0.0
    val size: Int
        get() = points.size

    val eleGain: Double get() = metrics.eleGain
    val eleLoss: Double get() = metrics.eleLoss
    val gradeSegments: ArrayList<GradeSegment> get() = metrics.gradeSegments
    val bounds: LatLngBounds get() = metrics.bounds
    val elevationMinMax: Pair<Double, Double> get() = metrics.eleMinMax
    val gradeMinMax: Pair<Double, Double> get() = metrics.gradeMinMax

    /** Get the point at the given index of this segment, if any
     * @param index  index in points list
     */
    private fun pointAt(index: Int) = points.getOrNull(index)

    /** Get the point counted from the end of this segment, if any, with its distance measured from the end
     * @param index index from last element
     */
    private fun reversePointAt(index: Int) =
        points.getOrNull(points.lastIndex - index)?.let {
            it.copy(distance = length - it.distance)
        }

    private fun round(value: Double, places: Int = 2): Double {
        val factor = 10.0.pow(places)
        return (value * factor).roundToLong() / factor
    }

    /** List of spans of surface type. */
    val surfaceTypes: List<TrackSpan<out SurfaceType>> by lazy {
        // With no points or no spans, a single unknown span covers [0, length].
        points.takeIf { it.isNotEmpty() }?.makeSpans { it.surface }.let { spans ->
            if (spans.isNullOrEmpty()) {
                listOf(TrackSpan(0.0, length, SurfaceType.unknown))
            } else {
                spans
            }
        }
    }

    fun copyWith(
        color: Int,
    ) = EditSegment(
        points,
        cues,
        color,
        routingType,
        isCopy = true,
    )

    /**
     * Keeps the low 24 bits; 0xFF336699 gives 0x336699.
     */
    val colorAsRGB: Int
        get() = color and 0x00FFFFFF

    /** Get the firstPoint, or 0/0 if there are no points */
    val firstPoint: LatLng
        get() = points.firstOrNull()?.pos ?: LatLng(0.0, 0.0)

    val lastPoint: LatLng
        get() = points.lastOrNull()?.pos ?: LatLng(0.0, 0.0)

    @Serializable(with = EditSegmentOptionsSerializer::class)
    enum class Options(i: Int) {
        MODE_CYCLING(0),
        MODE_WALKING(1),
        MODE_DRIVING(2),
        AVOID_HIGHWAYS(3),
        FOLLOW_ROADS(4),
        AVOID_TUNNELS(5),
        ROUTING_GMAPS(6),
        ROUTING_OSM(7),
        ROUTING_ARCGIS(8),
        ROUTING_GI(9),
        ROUTING_GRAPHHOPPER(16),
        AVOID_CARS_ONLY(10),
        AVOID_FERRIES(11),
        AVOID_ONEWAYS(12),
        AVOID_DIRT_ROADS(13),
        AVOID_TRAILS(14),
        AVOID_WATER(15);

        // The bit position comes from the constructor argument, not the ordinal, so reordering
        // entries keeps every mask; ROUTING_GRAPHHOPPER is 1 shl 16 = 65536.
        val mask = 1 shl i
    }

    /**
     * Not serialized; always rebuilt from routingType, and LINES carries no mode or FOLLOW_ROADS
     * flag.
     */
    @Transient
    val options = when (routingType) {
        RoutingType.WALKING -> {
            listOf(
                Options.MODE_WALKING,
                Options.FOLLOW_ROADS,
                Options.ROUTING_GRAPHHOPPER
            )
        }
        RoutingType.CYCLING -> {
            listOf(
                Options.MODE_CYCLING,
                Options.FOLLOW_ROADS,
                Options.ROUTING_GRAPHHOPPER
            )
        }
        RoutingType.DRIVING -> {
            listOf(
                Options.MODE_DRIVING,
                Options.FOLLOW_ROADS,
                Options.ROUTING_GRAPHHOPPER
            )
        }
        RoutingType.LINES -> {
            listOf(Options.ROUTING_GRAPHHOPPER)
        }
    }

    // NOTE: this only finds the nearest point on the current segment, with the index of the point before it
    fun closestPointAlong(pos: LatLng): Pair<RoutePoint, Int>? {
        var index: Int? = null
        var point: RoutePoint? = null
        // Only a projection whose fastSquareDistanceTo result is under 1000.0 is accepted; with no
        // such projection, or fewer than two points, the result is null.
        var min = 1000.0

        points.asSequence().zipWithNext().forEachIndexed { i, it ->
            val (pt0, pt1) = it
            val t = pos.parameterAlongSegment(pt0.pos, pt1.pos)

            pt0.interpolateTo(pt1, t).also { pt ->
                val d = pos.fastSquareDistanceTo(pt.pos)
                if (d < min) {
                    // The index is that of pt0, the point before the projection.
                    index = i
                    point = pt
                    min = d
                }
            }
        }

        return point?.let { pt ->
            index?.let { idx ->
                pt to idx
            }
        }
    }

    // returns the length along this segment where its end and the start of the next segment coincide, if any
    fun findSpurLength(nextSegment: EditSegment): Double? {
        val finder = DivergenceFinder(
            points.reversed().iterator(),
            nextSegment.points.iterator(),
            SPUR_COINCIDENT_MAX_METERS
        )

        val diverge = finder.process() ?: return null
        val matchLength = diverge.data.dist

        // If isFromFirst, the overlap is length minus the match distance (length 500, match 460
        // gives 40); otherwise the match distance is used as is.
        val thisMatchDist = if (diverge.isFromFirst) {
            length - matchLength
        } else {
            matchLength
        }

        // Only an overlap in (0, 75] metres counts as a spur.
        if (thisMatchDist <= 0.0 || thisMatchDist > SPUR_MAX_METERS) {
            return null
        }

        return thisMatchDist
    }

    /**
     * Convert the list of options in to a bit mask
     */
    val optionsAsBitfield: Int
        get() = options.fold(0) { a, o -> a or o.mask }

    /** Get the interpolated position at the given point
     *  @param distance The point to find
     */
    fun interpolatedAt(distance: Double, dstart: Double = 0.0): RoutePoint {
        val myDistance = distance - dstart

        // find the current point
        val (prevIdx, prevPt) = points.findNearestPosition(myDistance)

        // try to interpolate to the next point, if any
        return  (points.getOrNull(prevIdx+1)?.let { nextPt ->
            prevPt.interpolateAt(nextPt, myDistance, dstart)
        } ?: prevPt)
    }

    /**
     * Return a new segment that is the concatenation of this segment and the argument,
     * assuming that the segment has already had distances recalculated
     */
    fun join(next: EditSegment): EditSegment {
        // An empty side returns the other segment unchanged, not a copy.
        if (next.size == 0) return this
        if (size == 0) return next

        val copied = points.map(RoutePoint::copy)
        // The first point of next is dropped as the shared joint, and its distances are shifted by
        // this length.
        val addedPoints = next.points.drop(1).map { it.copy(distance = it.distance + length) }
        // Cue indexes shift by lastIndex because next's index 0 becomes this segment's last point;
        // with lastIndex 4, a cue at index 2 and 300 m moves to index 6 and length + 300.
        val updatedNext = next.cues.map { cue ->
            cue.copy(
                distance = cue.distance + length,
                trackIndex = cue.trackIndex + points.lastIndex,
            )
        }
        return EditSegment(copied + addedPoints, cues + updatedNext, color, routingType)
    }

    /**
     * Returns a sequence over route points that are within the slice range; this will also include
     * interpolated points at both ends.
     */
    fun slice(
        start: Double,
        end: Double,
    ): Sequence<RoutePoint> {
        val dstart = start.coerceAtLeast(0.0)
        val dend = end.coerceAtMost(length)

        // Bounds are clamped to [0, length] first; a range still empty after clamping logs and
        // yields nothing.
        if (dstart > length || dend < 0.0 || dstart > dend) {
            Logger2.i("slice: invalid slice bounds [$start, $end] for segment [0.0, $length]")
            return emptySequence()
        }

        val (startIdx, startPt) = points.findNearestPosition(dstart)
        val (endIdx, endPt) = points.findNearestPosition(dend)

        val startNextPt = pointAt(startIdx+1)
        val endNextPt = pointAt(endIdx+1)

        return sequence {
            // An interpolated end point is added only when the bound does not fall exactly on an
            // existing point.
            if (startNextPt != null && startNextPt.distance != dstart) {
                yield(startPt.interpolateAt(startNextPt, dstart))
            }
            // Emits the original points strictly after startIdx up to and including endIdx.
            yieldAll(points.subList(startIdx+1, endIdx+1))
            if (endNextPt != null && endPt.distance != dend) {
                yield(endPt.interpolateAt(endNextPt, dend))
            }
        }
    }

    /**
     * Returns a pair of segments, where the first is the start of the segment and second the end,
     * if `where` cannot be found on the segment, returns a pair with the original segment and `null`
     */
    fun splitAt(where: LatLng): Pair<EditSegment, EditSegment?> {
        closestPointAlong(where)?.let { (pt, prevIdx) ->
            val startSegment = EditSegment(
                points.subList(0, prevIdx+1).map(RoutePoint::copy) + pt,
                cues = let {
                    // Cues strictly before the split go to the start segment and the rest to the
                    // end segment, so each cue lands in exactly one.
                    val cueCutoffIdx = cues.indexOfLast { it.distance < pt.distance }+1
                    cues.subList(0, cueCutoffIdx)
                },
                color = color,
                routingType,
            )
            val endSegment = EditSegment(
                listOf(pt.copy(distance = 0.0)) + (prevIdx+1..points.lastIndex).map {
                    points[it].copy(distance = points[it].distance - pt.distance)
                },
                cues = run {
                    val cueCutoffIdx = cues.indexOfLast { it.distance < pt.distance }+1
                    cues.subList(cueCutoffIdx, cues.size).map {
                        it.copy(
                            distance = it.distance - pt.distance,
                            trackIndex = it.trackIndex - prevIdx,
                        )
                    }
                },
                color = color,
                routingType,
            )
            return startSegment to endSegment
        }

        return this to null
    }

    /**
     * Update and return the distances going along this segment.
     */
    fun withRecalculatedDistances(): EditSegment {
        var distance = 0.0
        var lastPoint: RoutePoint? = null
        val newPoints = points.map { pt ->
            distance += lastPoint?.pos?.distanceTo(pt.pos) ?: 0.0
            lastPoint = pt
            pt.copy(distance = distance)
        }
        // Each cue takes the distance of the point at its trackIndex, so every trackIndex must be
        // within points.
        val newCues = cues.map { cue ->
            cue.copy(distance = newPoints[cue.trackIndex].distance)
        }
        return copy(
            points = newPoints,
            cues = newCues,
        )
    }

    /**
     * Find the distance along this segment of the point closest to `where`
     */
    fun distanceAlongAt(where: LatLng): Double? {
        return closestPointAlong(where)?.first?.distance
    }
}
