/*
 * Drives trip playback through the UI and checks the positions it feeds to the recording screen.
 * startPlayback puts a 60-fix trip on the server, logs Ann in, opens the trip's page from the
 * launcher's dashboard and taps Playback in its menu. Each test then steps the main looper one
 * second at a time and reads the screen's tripViewModel location. One test follows the replay as
 * it moves. The other pauses, seeks to the middle and checks the interpolated fix.
 */
package app.location

import android.location.Location
import android.widget.RelativeLayout
import android.widget.SeekBar
import api.PasswordLoginRequest
import app.api.ServerRule
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import app.ui.Outcome
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.TrouteShowActivity
import com.evdetor.mobile.activity.TrouteShowViewModel
import org.robolectric.Robolectric
import com.evdetor.mobile.activity.recording.RecordingHost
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
 * J44: an admin's trip page › menu › Playback (PlaybackTrouteAction) loads the trip, stores it as the track to replay and opens the
 * recording screen; the logger thread's location source is then RideLocationHelper, which replays the trip as GPS
 * fixes, and the screen shows the playback controls.
 */
@RunWith(RobolectricTestRunner::class)
class RideLocationHelperTest {
    /**
     * ServerRule has order 0, so it wraps RecordingHost and the server is up before the recording
     * setup starts.
     */
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val host = RecordingHost()

    @Test
    fun replaysATripAsTheRidersPosition() {
        startPlayback()
        val seen = mutableListOf<Location>()
        host.waitUntil("replayed positions") {
            // Each pass advances the main looper's clock by one second, which lets the replay move
            // on to later fixes.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            // The identity check adds each new Location object once, however often the same value
            // is read.
            host.screen.tripViewModel.location.value?.let { if (seen.lastOrNull() !== it) seen += it }
            // Three distinct latitudes prove the position moved across more than one fix.
            seen.map { it.latitude }.distinct().size >= 3
        }
        seen.forEach {
            assertEquals(-122.7, it.longitude, 1e-6)
            // The trip's latitudes run from 45.0 to 45.0059 (59 steps of 0.0001), so every fix
            // must fall in this range.
            assertTrue("on the played trip: ${it.latitude}", it.latitude in 45.0..45.006)
        }
        assertTrue("moving along it", seen.last().latitude > seen.first().latitude)
        assertNotNull(RideLocationHelper.getInstance())
        val info = host.screen.findViewById<RelativeLayout>(R.id.info_and_buttons)
        // Only the direct children of info_and_buttons are searched for the controls.
        assertTrue((0 until info.childCount).any { info.getChildAt(it) is PlaybackControls })
    }

    @Test
    fun aSeekWhilePausedLandsOnTheChosenPoint() {
        startPlayback()
        val info = host.screen.findViewById<RelativeLayout>(R.id.info_and_buttons)
        host.waitUntil("the playback controls") {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            (0 until info.childCount).any { info.getChildAt(it) is PlaybackControls }
        }
        val controls = (0 until info.childCount).map { info.getChildAt(it) }.filterIsInstance<PlaybackControls>().single()
        // Pause, then drag the bar to its middle: half way through the trip's 59 seconds.
        controls.findViewById<View>(R.id.v_playpause).performClick()
        val seek = controls.findViewById<SeekBar>(R.id.v_seek)
        // The last argument marks the change as the user's, as a real drag would, and stopping the
        // touch then applies the seek.
        controls.onProgressChanged(seek, seek.max / 2, true)
        controls.onStopTrackingTouch(seek)
        var fix: Location? = null
        host.waitUntil("the paused position") {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            fix = host.screen.tripViewModel.location.value
            // Waits until the position has passed 45.002, so the value read comes from after the
            // seek.
            fix!!.latitude > 45.002
        }
        // Half of the trip's 59 seconds is 29.5 s, between fixes 29 and 30. Interpolating gives
        // 45.0 + 29.5 × 0.0001 = 45.00295.
        assertEquals(45.0 + 29.5 * 0.0001, fix!!.latitude, 1e-7)
        assertEquals(seek.max / 2, seek.progress)
    }

    /** Ann's trip (60 fixes a second apart, heading north from 45.0 along -122.7) replayed from its page's menu › Playback. */
    private fun startPlayback() {
        val ann = rule.signIn()
        // Ann's level is raised on the server before the password log-in, so the account the app
        // loads carries it.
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
        val id = trip.get("id").asString

        // The trip's page (its link), its menu button, then Playback in the menu.
        host.startFromLauncher(gps = false) { dash ->
            val page = Robolectric.buildActivity(TrouteShowActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/trips/$id")).setClass(dash, TrouteShowActivity::class.java)).setup().get()
            val model = ViewModelProvider(page)[TrouteShowViewModel::class.java]
            // Waits until the page's trip has loaded successfully before opening its menu.
            AppHost.waitUntil { model.trouteFlow.value is Outcome.Success }
            page.findViewById<View>(R.id.button_menu).performClick()
            AppHost.waitUntil { page.supportFragmentManager.findFragmentByTag("UserActionsDialogFragment")?.view != null }
            val menu = page.supportFragmentManager.findFragmentByTag("UserActionsDialogFragment")!!.requireView()
            // Exactly one row must carry the Playback label, because single fails the test
            // otherwise.
            val rows = menu.findViewById<ViewGroup>(R.id.v_actions_container)
            (0 until rows.childCount).map { rows.getChildAt(it) }
                .single { page.getString(R.string.start_playback) in AppHost.texts(it) }.performClick()
        }
    }
}
