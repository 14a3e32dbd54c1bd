package app.storage

import app.database.TrackPointStore
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.recording.RecordingHost
import nl.snp.mobile.R
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J36: a ride recorded from the launcher's Record button with auto-pause on pauses by itself when the rider stands
 * still (the screen's banner says so) and records again once the rider moves on; the standstill stays out of the
 * ride's plain points.
 */
@RunWith(RobolectricTestRunner::class)
class RecordMapContextTest {
    @get:Rule val host = RecordingHost()

    @Test
    fun autoPausesWhileStandingStillAndResumesWhenMoving() {
        host.startFromLauncher(autoPause = true)
        val screen = host.screen
        val state = { screen.tripViewModel.state.value }
        host.ride(5)
        host.waitUntil("recording") { state() == RecordingStateChecks.Recording }

        host.ride(35, speed = 0f)
        host.waitUntil("auto-paused") { state() == RecordingStateChecks.AutoPaused }
        val banner = AppHost.texts(screen.findViewById(R.id.v_banner))
        assertTrue("$banner", screen.getString(R.string.autopaused) in banner)

        host.ride(3)
        host.waitUntil("recording again") { state() == RecordingStateChecks.Recording }
        val plain = TrackPointStore.queryPoints(host.trip, true, null)!!.use { it.count }
        assertTrue("$plain of ${host.points()}", plain < host.points())
    }
}
