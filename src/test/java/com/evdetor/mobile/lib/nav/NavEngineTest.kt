package com.evdetor.mobile.lib.nav

import android.app.Application
import com.evdetor.mobile.core.model.ConcreteTP
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.model.tracks.GradeSegment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Navigates a 2 km straight route north with one right turn cue at 1 km (J38, J39). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavEngineTest {
    private val metersPerDegree = 111_195.0
    private fun at(d: Double, east: Double = 0.0) = LatLng(45.0 + d / metersPerDegree, -122.0 + east / (metersPerDegree * 0.7071))

    private val track = (0..20).map { ConcreteTP(at(it * 100.0), it * 100.0) }
    private val cue = Cue(Cue.CueAction.RIGHT, "Right onto Main", 1000.0, 10, at(1000.0).longitude, at(1000.0).latitude)

    private fun engine() = NavEngine(false, track, LatLngBounds(at(2000.0), at(0.0)), listOf(cue), emptyList(), "1",
        object : NavEngine.NavDelegate {
            override fun getOptions() = NavEngine.NavOptions(true, true, true, 15.0)
            override fun createGradeTracker(segments: List<GradeSegment>, localRideId: String, cues: List<Cue>): GradeTimeEstimator? = null
            override fun shutdown() {}
        }, false)

    /** Rides north at 10 m/s from the start to `until`, one fix a second; returns each update's data. */
    private fun ride(engine: NavEngine, until: Double): List<NavData> {
        var prev: LatLng? = null
        return (0..(until / 10).toInt()).map { i ->
            val p = at(i * 10.0)
            engine.update(p, prev, 10.0, i * 10.0, 1000L * (i + 1)).also { prev = p }
        }
    }

    @Test
    fun cueGoesNearingThenAtAsTheRiderApproaches() {
        val data = ride(engine(), 1200.0)
        assertTrue(data.none { it.offCourse })
        val nearing = data.indexOfFirst { it.cueState == NavData.CueState.Nearing }
        val atCue = data.indexOfFirst { it.cueState == NavData.CueState.At }
        assertTrue("nearing before at: $nearing, $atCue", nearing in 0 until atCue)
        assertEquals(cue, data[atCue].cue)
        // Nearing comes 375..525 before the cue; At once within speed x warning time (150).
        assertTrue(data[nearing].heading in 375.0..525.0)
        assertTrue(data[atCue].heading in 0.0..150.0)
        // Past the last cue there is no current cue any more.
        assertEquals(-1, data.last().cueIndex)
    }

    @Test
    fun fixesFarOffTheRouteTurnOffCourse() {
        val engine = engine()
        ride(engine, 500.0)
        var prev = at(500.0)
        val off = (1..6).map { i ->
            val p = at(500.0, 3000.0 + i * 10.0)
            engine.update(p, prev, 10.0, 500.0 + 3000.0 + i * 10.0, 1000L * (52 + i)).also { prev = p }
        }
        // One far fix is smoothed away; a few in a row put the rider off course.
        assertFalse(off.first().offCourse)
        assertTrue(off.last().offCourse)
        assertEquals(-1.0, off.last().trackDistance, 0.0)
    }
}
