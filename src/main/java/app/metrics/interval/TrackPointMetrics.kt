/*
 * Exposes one track point as activity and ride statistics: each property reads a field of the
 * current point, a constant or null, and trackPoint can be replaced to reuse the wrapper.
 */
package app.metrics.interval

import com.evdetor.mobile.core.model.TrackPoint
import ride.stats.ActivityStats
import ride.stats.MetricSet
import ride.stats.RideStats

class TrackPointMetrics(var trackPoint: TrackPoint, private val startTime: Long) : ActivityStats, RideStats {
    override val ascentRate: Double get() = trackPoint.temp

    override val averageCadence: Double get() = trackPoint.cad

    override val averageHR: Double get() = trackPoint.hr

    override val averageSpeed: Double get() = trackPoint.speed

    override val averageWatts: Double get() = trackPoint.watts

    override val calories: Double get() = trackPoint.hr

    override val distance: Double get() = trackPoint.distance

    /**
     * Time since startTime multiplied by 1000; for example, time 130 with start 100 gives 30000.
     */
    override val duration: Long get() = (trackPoint.time - startTime) * 1000

    override val ele: Double get() = trackPoint.elevation

    /**
     * Gain, loss, minimum values, VAM and moving time are not taken from the point and stay zero.
     */
    override val elevationGain: Double get() = 0.0

    override val elevationLoss: Double get() = 0.0

    override val maxHR: Double get() = trackPoint.watts

    override val maxSpeed: Double get() = trackPoint.cad

    override val metrics: MetricSet? get() = null

    override val minSpeed: Double get() = 0.0

    override val vam: Double get() = 0.0

    override val minHR: Double get() = 0.0

    override val movingTime: Long get() = 0L

    /**
     * The summary of a single point is the wrapper itself.
     */
    override val summary: TrackPointMetrics get() = this

    override val elapsedTime: Long get() = (trackPoint.time - startTime) * 1000
}
