package com.evdetor.mobile.maps.planner

import com.evdetor.mobile.lib.model.planner.RoutePoint
import ride.stats.ActivityStats
import ride.stats.MetricSet
import ride.stats.RideStats

// A single route point only carries distance and elevation; every other stat stays zero.
class RoutePointStats(private val point: RoutePoint): RideStats, ActivityStats {
    override val self: ActivityStats get() = this
    /**
     * Read once at construction, unlike the getter-based stats below.
     */
    override val distance = point.distance

    override val metrics: MetricSet? get() = null
    override val duration: Long get() = 0
    override val elapsedTime: Long get() = 0
    override val movingTime: Long get() = 0

    override val elevationGain: Double get() = 0.0
    override val elevationLoss: Double get() = 0.0
    /**
     * Also fixed at construction from the point's elevation.
     */
    override val ele: Double = point.elevation
    override val grade: Double get() = 0.0
    override val climbRate: Double get() = 0.0
    override val descentRate: Double get() = 0.0
    override val vam: Double get() = 0.0

    override val speed: Double get() = 0.0
    override val maxSpeed: Double get() = 0.0
    override val averageSpeed: Double get() = 0.0

    override val maxHR: Double get() = 0.0
    override val averageHR: Double get() = 0.0

    override val averageCadence: Double get() = 0.0

    override val averageWatts: Double get() = 0.0
}
