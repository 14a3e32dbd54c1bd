package app.jobs.net

import app.api.ServerRule
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Stats by interval (J54): the histogram screen's request for a year gives that year's totals and a
 * bar per month, against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class StatsHistogramRequestTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun yearHistogram() {
        val ann = rule.signIn()
        fun trip(date: String, meters: Double) = rule.server.store().add("trips", JsonObject().apply {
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
