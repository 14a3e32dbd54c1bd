package com.evdetor.mobile.activity.recording

import android.view.View
import app.database.TrouteDao
import app.storage.RecordingStateChecks
import com.evdetor.mobile.activity.TripSaveActivity
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J35: the launcher's Record button opens the recording screen, which starts and binds the logging service; GPS fixes
 * fed to the location manager are recorded into routes.db; pause, resume and finish go through the screen's buttons
 * (its menu offers none of them).
 */
@RunWith(RobolectricTestRunner::class)
class RouteLoggingActivityTest {
    @get:Rule val host = RecordingHost()

    @Test
    fun recordsARideStartedFromTheLauncher() {
        host.startFromLauncher()
        val screen = host.screen
        // The menu shows only items its handler takes: pause, resume and finish are the screen's buttons.
        val menu = shadowOf(screen).optionsMenu
        val shown = (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }
        assertTrue(shown.isNotEmpty() && shown.none { it == R.id.playpause || it == R.id.v_end || it == R.id.v_resume })
        host.ride(10)
        host.waitUntil("recording") { screen.tripViewModel.state.value == RecordingStateChecks.Recording && host.points() >= 8 }

        // Pause: a long press on the record button; the pause prompt offers resume and finish.
        assertTrue(screen.findViewById<View>(R.id.playpause).performLongClick())
        host.waitUntil("paused") { screen.tripViewModel.state.value == RecordingStateChecks.PAUSED }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.prompt_layout).visibility)
        val beforePause = host.points()
        host.ride(5)
        assertEquals("no points while paused", beforePause, host.points())

        // Resume, ride on, then pause and finish.
        screen.findViewById<View>(R.id.v_resume).performClick()
        host.ride(10)
        host.waitUntil("recording again") {
            screen.tripViewModel.state.value == RecordingStateChecks.Recording && host.points() >= beforePause + 8
        }
        screen.findViewById<View>(R.id.playpause).performLongClick()
        host.waitUntil("paused again") { screen.tripViewModel.state.value == RecordingStateChecks.PAUSED }
        val trip = host.trip
        screen.findViewById<View>(R.id.v_end).performClick()

        assertTrue(screen.isFinishing)
        val save = shadowOf(screen).nextStartedActivity
        assertEquals(TripSaveActivity::class.java.name, save.component?.className)
        // The ride's stats are stored with the trip when the logger stops.
        host.waitUntil("the ride's distance") { (TrouteDao.findById(trip)?.distance ?: 0.0) > 150.0 }
        val distance = TrouteDao.findById(trip)!!.distance
        assertTrue("distance $distance", distance < 500.0)
    }
}
