package com.evdetor.mobile.service

import app.api.AuthTokenRequest
import app.api.ServerRule
import android.view.View
import androidx.fragment.app.DialogFragment
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.recording.RecordingHost
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J41: a premium rider recording a ride turns Live log on; the logger thread's LiveLogger posts the ride to
 * /users/<id>/live.json, and the server's live trip gets the points and the app its remote trip id.
 */
@RunWith(RobolectricTestRunner::class)
class LiveLoggerTest {
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val host = RecordingHost()

    @Test
    fun postsTheRideToTheLiveLog() {
        val store = rule.server.store()
        val user = store.signUp("ann@example.org", "secret12", "Ann")
        user.accountLevel = 2
        AuthTokenRequest(store.newToken(user)).doWork()
        host.startFromLauncher()
        host.waitUntil("the ride") { host.service.get().rideInfo != null }

        // Record › Live log: the live log button opens the live log settings; enable.
        host.screen.findViewById<View>(R.id.v_livelog_button).performClick()
        AppHost.idle()
        val dialog = host.screen.supportFragmentManager.findFragmentByTag("RouteLoggingActivity.LiveLogDialog") as DialogFragment
        dialog.requireView().findViewById<View>(R.id.toggle).performClick()
        host.ride(5)
        host.waitUntil("a live log on the server") { store.list("live_logs").isNotEmpty() && host.service.get().rideInfo?.remoteTripId != null }
        val log: JsonObject = store.list("live_logs").single()
        val trip = store.get("trips", log.get("trip_id").asString)!!
        assertEquals(log.get("trip_id").asString, host.service.get().rideInfo!!.remoteTripId!!.value.toString())
        assertTrue("points sent: $trip", trip.getAsJsonArray("track_points").size() > 0)
        assertTrue(host.service.get().isLoggerActive)
    }
}
