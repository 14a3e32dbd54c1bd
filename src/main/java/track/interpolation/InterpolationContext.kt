/*
 * Feeds every track point, in order, to a time interpolator and a distance interpolator. It also
 * records runs of points that lack a position or an elevation, so that
 * TrackInterpolator.interpolatedAt can bridge those runs.
 */
package track.interpolation

import android.util.SparseArray
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.model.tracks.Track

class InterpolationContext(val track: Track) {
    private var openPositionGap: Gap? = null
    private var openElevationGap: Gap? = null
    val positionGaps = SparseArray<Gap>(50)
    val elevationGaps = SparseArray<Gap>(50)

    /**
     * Declared before init, so both interpolators exist by the time init feeds them points.
     */
    val timeInterpolator = TimeInterpolator(this)
    val distanceInterpolator = DistanceInterpolator(this)

    init {
        track.points.forEachIndexed { i: Int, p: TrackPoint ->
            addPoint(p, i)
        }
    }

    /**
     * All indexes in one run share a single Gap. If points 3 and 4 lack a position and point 5 has
     * one, positionGaps[3] and positionGaps[4] hold a Gap with start 2 and end 5. A run beginning
     * at index 0 gets start -1, and a run that reaches the track end keeps end -1.
     */
    fun addPoint(p: TrackPoint, i: Int) {
        timeInterpolator.indexPoint(p, i)
        distanceInterpolator.indexPoint(p, i)

        if (p.pos == null) {
            val gap =
                openPositionGap ?: Gap().also {
                    it.start = i - 1
                    openPositionGap = it
                }
            positionGaps.put(i, gap)
        } else {
            openPositionGap?.end = i
            openPositionGap = null
        }

        // an elevation of -6000.0 marks an undefined elevation
        if (p.ele == -6000.0) {
            val gap =
                openElevationGap ?: Gap().also {
                    it.start = i - 1
                    openElevationGap = it
                }
            elevationGaps.put(i, gap)
        } else {
            openElevationGap?.end = i
            openElevationGap = null
        }
    }

    class Gap {
        var start = -1
        var end = -1
    }
}
