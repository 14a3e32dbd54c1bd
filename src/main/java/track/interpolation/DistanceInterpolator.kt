/*
 * Places track points on a distance axis using each point's dist field, and exposes the track's
 * surface spans for that axis.
 */
package track.interpolation

import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.maps.planner.elevation.DatasetInterpolator

class DistanceInterpolator(common: InterpolationContext) : TrackInterpolator(common) {
    /**
     * One key covers 200 distance units, so a dist of 1000.0 gives the key (1000.0 *
     * 0.005).toInt() = 5.
     */
    private val scaleFactor = 0.005
    override fun scale(): Double = scaleFactor

    // a distance of -1.0 marks an undefined distance
    override fun rawPosition(point: TrackPoint): Double? =
        if (point.dist == TrackPoint.INVALID_METRIC) null else point.dist

    override val domain = DatasetInterpolator.DomainAxis.DISTANCE

    override val surfaces: List<TrackSpan<SurfaceType>>
        get() = common.track.surfaceTypes
}
