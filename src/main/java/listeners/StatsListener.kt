package listeners

import com.evdetor.mobile.lib.jobs.RideStatsCalculator

/** Told of each ride stats update the logger thread receives. */
interface StatsListener {
    fun onStatsUpdate(r: RideStatsCalculator)
}
