/*
 * Places track points on a time axis measured from the first point that has a valid time. This
 * axis carries no surface spans.
 */
package track.interpolation

import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.maps.planner.elevation.DatasetInterpolator

class TimeInterpolator(common: InterpolationContext) : TrackInterpolator(common) {
    var startTime: Long? = null
        private set
    /**
     * One key covers 60 time units, so a point 150 units after the start gets the key (150 /
     * 60).toInt() = 2.
     */
    private val scaleFactor = 1.0 / 60

    override fun scale(): Double = scaleFactor

    // a time of -1 marks an undefined time
    override fun indexPoint(point: TrackPoint, i: Int) {
        // Stays null until a point with a valid time arrives. It is set before super.indexPoint
        // runs, so that point gets position 0.
        if (startTime == null) {
            startTime = if (point.time == TrackPoint.INVALID_TIME) null else point.time
        }
        super.indexPoint(point, i)
    }

    override fun rawPosition(point: TrackPoint): Double? {
        val currentStart = startTime
        if (currentStart != null) {
            return if (point.time == TrackPoint.INVALID_TIME)
                null
            else
                (point.time - currentStart).toDouble()
        }
        // Until a valid time has been seen, every point sits at position 0.
        return 0.0
    }

    override val domain = DatasetInterpolator.DomainAxis.TIME

    override val surfaces: List<TrackSpan<SurfaceType>> = emptyList()
}
