package cannedjobs

import com.evdetor.mobile.lib.jobs.net.CachedNetRequest
import com.evdetor.mobile.lib.model.CareerStats
import com.evdetor.mobile.lib.model.StatsInterval
import com.evdetor.mobile.lib.model.api.RWGson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.InputStreamReader

/**
 * Serves bundled sample stats from a raw JSON resource instead of the network. The parsed JSON is
 * read as career stats (StatsView) or as a stats interval (UserStatsManager); requestParams is
 * handed back unchanged to the caller.
 */
class CannedRequestJob(private val rawResId: Int, val requestParams: Any? = null) : CachedNetRequest() {
    private var json: JsonElement? = null

    val stats: CareerStats
        get() = json?.let { RWGson.gson.fromJson(it, CareerStats::class.java) } ?: CareerStats()

    val statsInterval: StatsInterval?
        get() = json?.let { RWGson.gson.fromJson(it, StatsInterval::class.java) }

    override fun getRawResId(): Int = rawResId

    override fun getPath(): String = ""

    override fun parseReader(reader: InputStreamReader) {
        json = JsonParser.parseReader(reader)
    }
}
