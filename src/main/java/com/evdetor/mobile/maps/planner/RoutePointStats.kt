package com.evdetor.mobile.maps.planner

import com.evdetor.mobile.lib.model.planner.RoutePoint
import ride.stats.ActivityStats
import ride.stats.MetricSet
import ride.stats.RideStats

// A single route point only carries distance and elevation; every other stat stays zero.
class RoutePointStats(private val point: RoutePoint): RideStats, ActivityStats {
    val self: ActivityStats get() = this
    /**
     * Read from the point on each call.
     */
    override fun getDistance(): Double = point.distance

    override fun getMetrics(): MetricSet? = null
    override fun getDuration(): Long = 0
    override fun getElapsedTime(): Long = 0
    override fun getMovingTime(): Long = 0

    override fun getElevationGain(): Double = 0.0
    override fun getElevationLoss(): Double = 0.0
    /**
     * Also read from the point's elevation on each call.
     */
    override fun getEle(): Double = point.elevation
    val grade: Double get() = 0.0
    val climbRate: Double get() = 0.0
    val descentRate: Double get() = 0.0
    override fun getVam(): Double = 0.0

    val speed: Double get() = 0.0
    override fun getMaxSpeed(): Double = 0.0
    override fun getAverageSpeed(): Double = 0.0

    override fun getMaxHR(): Double = 0.0
    override fun getAverageHR(): Double = 0.0

    override fun getAverageCadence(): Double = 0.0

    override fun getAverageWatts(): Double = 0.0

    override fun getSummary(): ActivityStats = this
    override fun getMinSpeed(): Double = 0.0
    override fun getMinHR(): Double = 0.0
    override fun getCalories(): Double = 0.0
    override fun getAscentRate(): Double = 0.0
}
