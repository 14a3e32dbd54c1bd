package app.jobs.net

import app.main.RWAppHelper
import com.evdetor.mobile.lib.model.CareerStats
import java.io.File

class CareerStatsRequest(val userId: String, interval: String?, intervalValue: String?) : JsonRequest<CareerStats>() {

    /**
     * Lazy, so the app context is read only when the cache file is first needed. Missing parent
     * directories are created at that point.
     */
    // Its getter would clash with getCacheFile() on the JVM.
    @get:JvmName("lazyCacheFile")
    private val cacheFile by lazy {
        val ctx = RWAppHelper.instance
        CareerStats.getCacheFile(ctx, this.userId, interval, intervalValue).also {
            it.parentFile?.takeIf { !it.exists() }?.mkdirs()
        }
    }

    /**
     * Taken at construction, not when the request is sent.
     */
    val startTime = System.currentTimeMillis()

    init {
        // A null interval or value adds no header.
        interval?.let { addHeader("interval", it) }
        intervalValue?.let { addHeader("interval_value", it) }
    }

    override fun getCacheFile(): File {
        return cacheFile
    }

    override fun getPath(): String {
        return String.format("/users/%1\$s/career_stats.json", userId)
    }

    override fun isCacheEnabled(): Boolean {
        return true
    }
}
