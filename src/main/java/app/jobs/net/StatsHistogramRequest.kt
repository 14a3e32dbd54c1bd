/*
 * Fetches a user's stats histogram for one interval. The interval and its value are sent as
 * headers, and the result is cached in a file chosen by user and interval.
 */
package app.jobs.net

import app.main.RWAppHelper
import com.evdetor.mobile.lib.model.StatsInterval
import java.io.File

class StatsHistogramRequest(private val userId: String, interval: String, intervalValue: String, val targetState: Any) : JsonRequest<StatsInterval>() {

    val startTime = System.currentTimeMillis()

    private val path = String.format("/users/%1\$s/stats_histogram.json", userId)
    /**
     * Resolved eagerly, so the app context is read as soon as the request is constructed.
     */
    private val cacheFile = StatsInterval.getCacheFile(RWAppHelper.instance, this.userId, interval, intervalValue)

    init {
        addHeader("interval", interval)
        addHeader("interval_value", intervalValue)
    }

    override fun getCacheFile(): File {
        return cacheFile
    }

    override fun getPath(): String {
        return path
    }

    override fun isCacheEnabled(): Boolean {
        return true
    }
}
