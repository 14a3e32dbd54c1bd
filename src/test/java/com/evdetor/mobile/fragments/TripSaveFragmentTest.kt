package com.evdetor.mobile.fragments

import android.location.Location
import android.view.View
import api.PasswordLoginRequest
import app.storage.RecordingStateChecks
import app.api.ServerRule
import app.database.TrouteDao
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.TripSaveActivity
import com.evdetor.mobile.activity.recording.RecordingHost
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.provider.RoutesProvider
import com.evdetor.mobile.views.FormFieldView
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J34: a finished ride is saved with a title and uploaded to /trips.json; one with an empty title goes up too; the save screen shows its moving time. */
@RunWith(RobolectricTestRunner::class)
class TripSaveFragmentTest {
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val host = RecordingHost()

    /** A finished ride on the phone, as the recorder leaves it (a local trip with its points). */
    private fun finishedRide() = TrouteDao.createLocalTrip()!!.also { id ->
        var last: TrackPoint? = null
        val points = ArrayList((0 until 4).map { i ->
            TrackPoint(Location("gps").apply { latitude = 52.0; longitude = 5.0 + i * 0.01; time = 1_700_000_000_000 + i * 60_000L }, last)
                .also { last = it }
        })
        RoutesProvider.insertWearPoints(id, points)
        TrouteDao.updateWithDefaults(id)
    }

    private fun save(title: String) {
        val activity = Robolectric.buildActivity(TripSaveActivity::class.java, TripSaveActivity.createIntent(finishedRide())).setup().get()
        activity.findViewById<FormFieldView>(R.id.title).input.setText(title)
        activity.findViewById<View>(R.id.saveButton).performClick()
    }

    @Test
    fun savesTheRideWithItsTitle() {
        rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        PasswordLoginRequest("ann@example.org", "secret12").doWork()

        save("Dike loop")
        rule.waitUntil { rule.server.store().list("trips").any { it.get("name").asString == "Dike loop" } }
        // An empty title is no reason to stop: the ride goes up with its name blank (TripSaveRequest writes it as
        // it is) and the server names it.
        save("")
        rule.waitUntil { rule.server.store().list("trips").size == 2 }
        assertEquals(listOf("Dike loop", "Ride"), rule.server.store().list("trips").map { it.get("name").asString })
    }

    /** Record › Finish opens the save screen, whose summary line gives the ride's moving time. */
    @Test
    fun showsTheMovingTimeOfTheFinishedRide() {
        host.startFromLauncher()
        val screen = host.screen
        // The recorder stamps points with the clock as it takes them: a second's pause in the fixes makes the ride
        // last more than a second of moving time.
        host.ride(5)
        Thread.sleep(1100)
        host.ride(5)
        host.waitUntil("recording") { host.points() >= 8 }
        screen.findViewById<View>(R.id.playpause).performLongClick()
        host.waitUntil("paused") { screen.tripViewModel.state.value == RecordingStateChecks.PAUSED }
        screen.findViewById<View>(R.id.v_end).performClick()
        val saveScreen = Robolectric.buildActivity(TripSaveActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        host.waitUntil("the moving time") { AppHost.texts(saveScreen.window.decorView).any { it.endsWith(" moving time") } }
    }
}
