package app.location

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.RelativeLayout
import app.database.TrackPointStore
import app.database.TrouteDao
import app.resources2.AppUtils
import com.evdetor.mobile.activity.recording.RecordingHost
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.views.PlaybackControls
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * J44: Playback stores the track to replay (PlaybackTrouteAction writes its id) and opens the recording screen;
 * the logger thread's location source is then RideLocationHelper, which replays the stored track as GPS fixes,
 * and the screen shows the playback controls.
 */
@RunWith(RobolectricTestRunner::class)
class RideLocationHelperTest {
    @Test
    fun replaysAStoredTrackAsTheRidersPosition() {
        val host = RecordingHost()
        // A finished local trip: 60 fixes a second apart, heading north along longitude -122.7.
        val played = TrouteDao.createLocalTrip()!!
        val start = System.currentTimeMillis() - 600_000
        for (i in 0 until 60) {
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 45.0 + i * 0.0001; longitude = -122.7; accuracy = 5f; speed = 11f; time = start + i * 1000L
            }
            TrackPointStore.logPoint(played, fix, emptyList(), false)
        }
        TrouteDao.setStatus(played, TrouteStatus.Complete)
        AppUtils.writeStringPref(host.app, "com.evdetor.mobile.settings.PLAYBACK_ID", played.toString())

        host.startFromLauncher(gps = false)
        assertTrue("a new trip records the replay", host.trip != played)
        val seen = mutableListOf<Location>()
        host.waitUntil("replayed positions") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            host.screen.tripViewModel.location.value?.let { if (seen.lastOrNull() !== it) seen += it }
            seen.map { it.latitude }.distinct().size >= 3
        }
        seen.forEach {
            assertEquals(-122.7, it.longitude, 1e-6)
            assertTrue("on the played track: ${it.latitude}", it.latitude in 45.0..45.006)
        }
        assertTrue("moving along it", seen.last().latitude > seen.first().latitude)
        assertNotNull(RideLocationHelper.getInstance())
        val info = host.screen.findViewById<RelativeLayout>(R.id.info_and_buttons)
        assertTrue((0 until info.childCount).any { info.getChildAt(it) is PlaybackControls })
        host.stop()
    }
}
