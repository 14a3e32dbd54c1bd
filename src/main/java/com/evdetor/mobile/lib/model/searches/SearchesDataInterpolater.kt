/*
 * Presents a bounds-search result as a dataset of RoutePoints indexed by distance. A lookup finds
 * the simplified-polyline point nearest a distance and blends it with the point after it. The axis
 * size and the elevation range come from the same result, and its surfaces are passed through
 * unchanged.
 */
package com.evdetor.mobile.lib.model.searches

import com.evdetor.mobile.lib.model.planner.RoutePoint
import com.evdetor.mobile.lib.model.planner.util.MinMaxAccumulator
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.maps.planner.elevation.DatasetInterpolator
import slices.DatasetSlice
import app.track.findNearestPosition

class SearchesDataInterpolater(val data: BoundsSearchResult) : DatasetInterpolator<RoutePoint>, DatasetInterpolator.ElevationRanged {
    override val domain: DatasetInterpolator.DomainAxis
        get() = DatasetInterpolator.DomainAxis.DISTANCE
    /**
     * Length of the distance axis; a result with no distance gives 0.0.
     */
    override val size: Double = data.distance ?: 0.0
    /**
     * Computed once, on first read, by scanning every elevation in the simplified polyline; if the
     * accumulator yields no range, the pair falls back to (0.0, 0.0).
     */
    override val elevationMinMax: Pair<Double, Double> by lazy {
        val accumulator = MinMaxAccumulator<Double>()
        for (point in data.simplifiedPolyline) {
            accumulator.add(point.elevation)
        }
        accumulator.getMinMax() ?: (0.0 to 0.0)
    }
    private val listeners = ArrayList<DatasetInterpolator.ChangeListener<RoutePoint>>(2)

    override fun interpolatedAt(domainValue: Double): RoutePoint {
        // Interpolate between the nearest point and the one following it, if any
        val (closestIdx, closest) = data.simplifiedPolyline.findNearestPosition(domainValue)
        var ret = closest

        // The last point has no successor, and interpolateAt may return null; in either case the
        // nearest point is returned as it is.
        val next = data.simplifiedPolyline.getOrNull(closestIdx + 1)
        if (next != null) {
            closest.interpolateAt(next, domainValue)?.let { ret = it }
        }

        return ret
    }

    /**
     * Maps a point back onto the axis through its stored distance field.
     */
    override fun positionAt(point: RoutePoint): Double {
        return point.distance
    }

    override var summaryItems: List<String> = emptyList()

    override val surfaces: List<TrackSpan<SurfaceType>>
        get() = data.surfaces

    override fun slice(start: Double, end: Double): DatasetSlice<RoutePoint>? = null

    override fun registerChangeListener(listener: DatasetInterpolator.ChangeListener<RoutePoint>) {
        listeners.add(listener)
    }

    override fun unregisterChangeListener(listener: DatasetInterpolator.ChangeListener<RoutePoint>) {
        listeners.remove(listener)
    }
}
