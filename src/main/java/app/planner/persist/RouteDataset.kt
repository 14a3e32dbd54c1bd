/*
 * Turns a RouteEditor's segment list into a dataset that can be sampled at any distance along the
 * route. Each onChanged call from the editor replaces the segments and rebuilds the cumulative
 * start distances and the segment-to-index map. It then reformats the summary lines from the
 * editor's metrics and notifies registered listeners, so lookups only ever reflect the latest
 * edit. Sampling and getSegmentStart depend on segments and distances being parallel lists of
 * equal length.
 */
package app.planner.persist

import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.model.planner.RoutePoint
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.maps.planner.elevation.DatasetInterpolator
import com.evdetor.mobile.maps.planner.models.RouteEditor

class RouteDataset(private val formatter: (
    dist: Double, eleGain: Double, estimate: Double?
) -> List<String>) : DatasetInterpolator<RoutePoint>, DatasetInterpolator.ElevationRanged, RouteEditor.ChangeListener {
    private var segments: List<EditSegment> = emptyList()
    private var routeMetrics: RouteMetrics? = null

    /**
     * Start distance of each segment in segment order, always ascending; lengths 100, 250 and 50
     * give 0, 100 and 350.
     */
    private var distances = ArrayList<Double>()
    /**
     * Keyed by segment equality; if two segments compare equal, associate keeps the later index.
     */
    private var segmentIndexes : Map<EditSegment, Int> = HashMap()

    override var summaryItems = emptyList<String>()

    override val domain = DatasetInterpolator.DomainAxis.DISTANCE

    override var surfaces: List<TrackSpan<SurfaceType>> = emptyList()
        private set

    private val listeners = ArrayList<DatasetInterpolator.ChangeListener<RoutePoint>>(2)

    private fun notifyListeners() {
        listeners.forEach { it.onChanged(this) }
    }

    // Finds the last segment starting at or before d, with its start distance
    private fun segmentAt(d: Double): Pair<EditSegment, Double>? {
        val h = distances.binarySearch(d)
        // On a miss binarySearch returns -(insertion point)-1, so -h-2 is the segment before the
        // insertion point; with starts 0, 100, 350 and d = 120, h is -3 and the index is 1. A
        // negative d clamps to the first segment, and a d past the end maps to the last segment,
        // whose interpolatedAt handles it.
        val index = if (h < 0) (-h-2).coerceAtMost(distances.size-1).coerceAtLeast(0) else h
        // This is false only when there are no segments, since the index is clamped to at least 0.
        return if (index < distances.size) segments[index] to distances[index] else null
    }

    fun forEachSegment(func: (Int, EditSegment, Double) -> Unit) {
        segments.forEachIndexed { i, seg -> func(i, seg, distances[i]) }
    }

    override fun interpolatedAt(d: Double): RoutePoint? {
        val (seg, start) = segmentAt(d) ?: return null
        return seg.interpolatedAt(d, start)
    }

    override val size: Double
        get() {
            val lastSegDist = distances.lastOrNull() ?: return 0.0
            // Route length is the last segment's start plus its own length, e.g. 350 + 50 = 400;
            // with no segments it is 0.
            return lastSegDist + (segments.lastOrNull()?.length ?: return 0.0)
        }

    override fun positionAt(point: RoutePoint) = point.distance

    override val summary: String
        get() = DatasetInterpolator.DatasetHelpers.summaryText(this)

    override fun positionAtPercent(p: Double): Double {
        return DatasetInterpolator.DatasetHelpers.distanceAtPercent(this, p)
    }

    override val elevationMinMax: Pair<Double, Double>
        get() = routeMetrics?.elevationMinMax ?: (0.0 to 0.0)

    override fun registerChangeListener(l: DatasetInterpolator.ChangeListener<RoutePoint>) {
        listeners.add(l)
    }

    override fun unregisterChangeListener(l: DatasetInterpolator.ChangeListener<RoutePoint>) {
        listeners.remove(l)
    }

    override fun slice(start: Double, end: Double) = null

    override fun onChanged(editor: RouteEditor) {
        segments = editor.segments
        segmentIndexes = segments.withIndex().associate { (idx, seg) -> seg to idx }

        distances = ArrayList(segments.size)
        var dist = 0.0
        segments.forEach {
            distances.add(dist)
            dist += it.length
        }

        val metrics = editor.routeMetrics
        // RouteMetrics reports -1 when it has no estimate, so any non-positive estimate reaches
        // the formatter as null.
        summaryItems = formatter(metrics.length, metrics.eleGain, metrics.estimate.takeIf { it > 0.0 })
        routeMetrics = metrics
        surfaces = editor.surfaceTypes

        notifyListeners()
    }

    fun getSegmentStart(seg: EditSegment): Double? {
        // A segment not in the current list looks up index -1, which getOrNull turns into null.
        return distances.getOrNull(segmentIndexes[seg] ?: -1)
    }
}
