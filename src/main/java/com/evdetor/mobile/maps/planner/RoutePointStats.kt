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
    override val distance: Double get() = point.distance

    override val metrics: MetricSet? get() = null
    override val duration: Long get() = 0
    override val elapsedTime: Long get() = 0
    override val movingTime: Long get() = 0

    override val elevationGain: Double get() = 0.0
    override val elevationLoss: Double get() = 0.0
    /**
     * Also read from the point's elevation on each call.
     */
    override val ele: Double get() = point.elevation
    val grade: Double get() = 0.0
    val climbRate: Double get() = 0.0
    val descentRate: Double get() = 0.0
    override val vam: Double get() = 0.0

    val speed: Double get() = 0.0
    override val maxSpeed: Double get() = 0.0
    override val averageSpeed: Double get() = 0.0

    override val maxHR: Double get() = 0.0
    override val averageHR: Double get() = 0.0

    override val averageCadence: Double get() = 0.0

    override val averageWatts: Double get() = 0.0

    override val summary: ActivityStats get() = this
    override val minSpeed: Double get() = 0.0
    override val minHR: Double get() = 0.0
    override val calories: Double get() = 0.0
    override val ascentRate: Double get() = 0.0
}
