package app.jobs.net

import api.PasswordLoginRequest
import app.main.RWAppHelper
import app.resources2.AppUtils
import app.resources2.ResourceIds
import appserver.AppServer
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Stats by interval (J54): the histogram screen's request for a year gives that year's totals and a
 * bar per month, against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RWAppHelper::class)
class StatsHistogramRequestTest {
    private val server = AppServer()

    @After
    fun stop() {
        server.stop()
    }

    @Test
    fun yearHistogram() {
        val base = server.start()
        val ctx = RWAppHelper.instance
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_server_key), "custom")
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_custom_server_key), base)
        val ann = server.store().signUp("ann@example.org", "secret12", "Ann")
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        fun trip(date: String, meters: Double) = server.store().add("trips", JsonObject().apply {
            addProperty("departed_at", date)
            addProperty("distance", meters)
        }, ann.id)
        trip("2025-03-02T08:00:00Z", 20000.0)
        trip("2025-07-14T08:00:00Z", 30000.0)
        trip("2024-07-14T08:00:00Z", 99000.0)

        val request = StatsHistogramRequest(ann.id.toString(), "year", "2025", Any())
        request.doWork()
        assertNull(request.error)
        val stats = request.result2!!
        assertEquals(2L, stats.interval.trips)
        assertEquals(50000.0, stats.interval.distance, 0.1)
        assertEquals(12, stats.subIntervals.size)
    }
}
