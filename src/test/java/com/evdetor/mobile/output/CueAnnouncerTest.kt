package com.evdetor.mobile.output

import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.FrameLayout
import app.database.TrackPointStore
import app.database.TrouteDao
import app.resources2.AppUtils
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.service.LoggingNotifier
import com.evdetor.mobile.service.RWLoggingService
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.jobs.NavJob
import com.evdetor.mobile.lib.jobs.RideStatsCalculator
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.model.tracks.Metrics
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.nav.NavigationManager
import nl.snp.mobile.R
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * J40: during a ride the logging thread's CueAnnouncer speaks the navigation cues and the FixedIntervalAnnouncer
 * speaks each interval's stats, both through the shared TTSHelper. J38: the navigation notification shows the next cue.
 */
@RunWith(RobolectricTestRunner::class)
class CueAnnouncerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun spoken(): List<String> = ShadowTextToSpeech.getLastTextToSpeechInstance()
        ?.let { shadowOf(it).spokenTextList } ?: emptyList()

    private fun waitForSpeech(what: String, match: (String) -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (spoken().none(match)) {
            if (System.currentTimeMillis() > end) fail("no $what spoken in ${spoken()}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** As the logger thread starts: speech output and the announcers. The engine reports ready. */
    private fun withSpeech(ride: () -> Unit) {
        TTSHelper.subscribe(app)
        try {
            val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
            shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
            ride()
        } finally {
            TTSHelper.unsubscribe(app)
        }
    }

    /** 30 points north, then 30 west, with a left turn at the corner ("Left onto Main St"). */
    private val pts = (0..30).map { LatLng(45.0 + it * 0.0002, -122.0) } + (1..30).map { LatLng(45.006, -122.0 - it * 0.00028) }

    private fun leftTurnRoute(): NavigationManager {
        val track = Track(pts.size)
        var dist = 0.0
        pts.forEachIndexed { i, p ->
            if (i > 0) dist += pts[i - 1].distanceTo(p)
            track.addPoint(TrackPoint(p, 5f).also { it.distance = dist })
        }
        track.build()
        val left = Cue(Cue.CueAction.LEFT, "Left onto Main St", track.points[30].distance, 30, pts[30].longitude, pts[30].latitude)
        val full = TrouteFull(track, listOf(left), emptyList(), null, Metrics(), "-1")
        return NavigationManager(false, Troute(null, Troute.Type.Route, "Test route"), full, TrouteLocalId.make("7")!!)
    }

    @Test
    fun speaksTheTurnCueWhileNavigating() = withSpeech {
        CueAnnouncer(app)
        val nav = leftTurnRoute()

        var last: NavJob? = null
        var time = 1_700_000_000_000L
        var ridden = 0.0
        pts.forEachIndexed { i, p ->
            if (i > 0) ridden += pts[i - 1].distanceTo(p)
            last = NavJob(nav, last, p, time, 5.0, ridden, false).also { it.doWork() }
            time += 5_000
            shadowOf(Looper.getMainLooper()).idle()
        }
        waitForSpeech("turn cue") { it.contains("main st", ignoreCase = true) }
        nav.stopEngines()
    }

    /**
     * J38: the logging service's navigation notification (its RemoteViews) shows the cue icon, the distance to the
     * next cue and its note, once a navigation job and the ride's stats reach it under the logger thread's tag.
     */
    @Test
    fun navigationNotificationShowsTheNextCue() {
        val notifier = LoggingNotifier(Robolectric.buildService(RWLoggingService::class.java).create().get())
        notifier.startForegroundNotification()
        val tag = "com.evdetor.mobile.lib.metrics.NAV_AND_STATS"
        val now = System.currentTimeMillis()
        // A navigation job takes the previous fix's job as its start.
        val first = NavJob(leftTurnRoute(), null, pts[0], now, 5.0, 0.0, false)
        NavJob(first.navigationEngine, first, pts[1], now + 5_000, 5.0, pts[0].distanceTo(pts[1]), false).setTag(tag).enqueue()
        val trip = TrouteDao.createLocalTrip()!!
        for (i in 0..1) TrackPointStore.logPoint(trip, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = pts[i].latitude; longitude = pts[i].longitude; accuracy = 5f; time = now + i * 5_000L
        }, emptyList(), false)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        AppHost.waitUntil {
            RideStatsCalculator(trip, -1.0, true).setTag(tag).enqueue()
            Thread.sleep(50)
            notifications.getNotification(1345) != null
        }
        val shown = notifications.getNotification(1345)
        for (views in listOf(shown.contentView, shown.bigContentView)) {
            val texts = AppHost.texts(views.apply(app, FrameLayout(app)))
            assertTrue(texts.toString(), texts.size >= 2 && texts.any { it.contains("Main St") })
        }
        notifier.stopForegroundNotification()
        first.navigationEngine.stopEngines()
    }

    @Test
    fun speaksTheDistanceOfEachInterval() {
        AppUtils.writeBooleanPref(app, app.getString(R.string.pref_interval_announce_key), true)
        AppUtils.writeStringPref(app, app.getString(R.string.pref_interval_announce_type_key), "0")
        AppUtils.writeStringPref(app, app.getString(R.string.pref_interval_announce_distance_key), "1")
        AppUtils.writeStringPref(app, app.getString(R.string.pref_interval_announce_metrics_key), "[5]")
        withSpeech { rideIntervals() }
    }

    private fun rideIntervals() {
        val trip = TrouteDao.createLocalTrip()!!
        val start = System.currentTimeMillis() - 100_000
        /** Fixes about 11 m apart, a second apart, stored in the trip's points as the logger does. */
        fun ride(from: Int, to: Int) {
            for (i in from until to) {
                val fix = Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 45.5 + i * 0.0001; longitude = -122.6; accuracy = 5f; speed = 11f; time = start + i * 1000L
                }
                TrackPointStore.logPoint(trip, fix, emptyList(), false)
            }
        }
        val stats = RideStatsCalculator(trip, -1.0, true)
        FixedIntervalAnnouncer(app)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        // The logger thread's stats runs: the first reads the ride so far, later ones the new points, and one of
        // them reaches the end of a 1/4 mile interval.
        ride(0, 5)
        stats.doWork()
        ride(5, 80)
        stats.doWork()
        waitForSpeech("interval report") { it.isNotBlank() }
    }
}
