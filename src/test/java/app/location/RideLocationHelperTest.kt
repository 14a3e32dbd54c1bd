package app.location

import android.location.Location
import android.widget.RelativeLayout
import api.PasswordLoginRequest
import app.api.ServerRule
import app.troute.actions.PlaybackTrouteAction
import com.evdetor.mobile.activity.recording.RecordingHost
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.evdetor.mobile.views.PlaybackControls
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J44: an admin's trip › Playback (PlaybackTrouteAction) loads the trip, stores it as the track to replay and opens the
 * recording screen; the logger thread's location source is then RideLocationHelper, which replays the trip as GPS
 * fixes, and the screen shows the playback controls.
 */
@RunWith(RobolectricTestRunner::class)
class RideLocationHelperTest {
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val host = RecordingHost()

    @Test
    fun replaysATripAsTheRidersPosition() {
        val ann = rule.signIn()
        ann.accountLevel = 11
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        // Ann's trip on the server: 60 fixes a second apart, heading north along longitude -122.7.
        val start = System.currentTimeMillis() / 1000 - 600
        val points = JsonArray()
        for (i in 0 until 60) points.add(JsonObject().apply {
            addProperty("x", -122.7); addProperty("y", 45.0 + i * 0.0001); addProperty("e", 50.0); addProperty("t", start + i)
        })
        val trip = rule.server.store().add("trips", JsonObject().apply {
            addProperty("name", "Morning ride"); addProperty("type", "trip"); add("track_points", points)
        }, ann.id)
        val troute = Troute(TrouteRemoteId.make(trip.get("id").asString), Troute.Type.Trip, "Morning ride")

        host.startFromLauncher(gps = false) { dash -> PlaybackTrouteAction(dash.getActionHost(), troute).start() }
        val seen = mutableListOf<Location>()
        host.waitUntil("replayed positions") {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            host.screen.tripViewModel.location.value?.let { if (seen.lastOrNull() !== it) seen += it }
            seen.map { it.latitude }.distinct().size >= 3
        }
        seen.forEach {
            assertEquals(-122.7, it.longitude, 1e-6)
            assertTrue("on the played trip: ${it.latitude}", it.latitude in 45.0..45.006)
        }
        assertTrue("moving along it", seen.last().latitude > seen.first().latitude)
        assertNotNull(RideLocationHelper.getInstance())
        val info = host.screen.findViewById<RelativeLayout>(R.id.info_and_buttons)
        assertTrue((0 until info.childCount).any { info.getChildAt(it) is PlaybackControls })
    }
}
