package stats

import androidx.annotation.RawRes
import app.main.RWAppHelper
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import org.json.JSONObject

/**
 * The ride that the recording intro shows: ride stats built from track points bundled as a raw
 * resource rather than from a recorded trip. The resource holds
 * {"points": [{"lat": .., "lng": .., "ele": .., "time": ms, "hr": .., "cad": .., "speed": ..}, ...]};
 * every field but lat and lng may be left out.
 */
class RideStatsCalculator(@RawRes private val rawResId: Int) :
    com.evdetor.mobile.lib.jobs.RideStatsCalculator(TrouteLocalId.make(Long.MAX_VALUE)!!, -1.0, false) {

    private var first: LatLng? = null

    fun load() {
        val text = RWAppHelper.instance.resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
        val points = JSONObject(text).optJSONArray("points") ?: return
        for (i in 0 until points.length()) {
            val p = points.getJSONObject(i)
            val pos = LatLng(p.getDouble("lat"), p.getDouble("lng"))
            val point = TrackPoint(pos, 5f).apply {
                elevation = p.optDouble("ele", -6000.0)
                time = p.optLong("time", 0L)
                hr = p.optDouble("hr", TrackPoint.INVALID_METRIC)
                cad = p.optDouble("cad", TrackPoint.INVALID_METRIC)
                speed = p.optDouble("speed", TrackPoint.INVALID_METRIC)
            }
            if (first == null) first = pos
            accruePoint(point, null)
        }
    }

    fun firstLocation(): LatLng? = first
}
