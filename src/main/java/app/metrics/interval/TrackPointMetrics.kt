package app.metrics.interval

import com.evdetor.mobile.core.model.TrackPoint
import ride.stats.ActivityStats
import ride.stats.MetricSet
import ride.stats.RideStats

/**
 * Values are read from trackPoint on each call, so replacing it changes every result.
 */
class TrackPointMetrics(var trackPoint: TrackPoint, private val startTime: Long) : ActivityStats, RideStats {
    override fun getAscentRate(): Double = trackPoint.temp

    override fun getAverageCadence(): Double = trackPoint.cad

    override fun getAverageHR(): Double = trackPoint.hr

    override fun getAverageSpeed(): Double = trackPoint.speed

    override fun getAverageWatts(): Double = trackPoint.watts

    override fun getCalories(): Double = trackPoint.hr

    override fun getDistance(): Double = trackPoint.distance

    /**
     * The time difference is scaled by 1000; a difference of 90 gives 90000.
     */
    override fun getDuration(): Long = (trackPoint.time - startTime) * 1000

    override fun getEle(): Double = trackPoint.elevation

    override fun getElevationGain(): Double = 0.0

    override fun getElevationLoss(): Double = 0.0

    override fun getMaxHR(): Double =  trackPoint.watts

    override fun getMaxSpeed(): Double = trackPoint.cad

    override fun getMetrics(): MetricSet? = null

    override fun getMinSpeed(): Double = 0.0

    override fun getVam(): Double = 0.0

    override fun getMinHR(): Double  = 0.0

    override fun getMovingTime(): Long = 0L

    /**
     * Returns itself, so the summary follows later trackPoint changes.
     */
    override fun getSummary(): TrackPointMetrics = this

    override fun getElapsedTime(): Long = (trackPoint.time - startTime) * 1000
}
