package com.evdetor.mobile.lib.nav

import androidx.appcompat.app.AlertDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.widget.FrameLayout
import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.TrouteShowActivity
import com.evdetor.mobile.activity.recording.RecordingHost
import com.evdetor.mobile.activity.recording.RouteLoggingActivity
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrackPosition
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * J38–J40: a premium rider opens a route with a left turn on its page, taps Navigate and agrees to the disclaimer; the
 * ride that starts shows the turn and speaks it as the rider nears it (fixes fed through the location provider), then,
 * with the rider far off the route, goes off course and routes back through the server (/mrp_route). A rider who
 * cancels the disclaimer starts no ride and meets the disclaimer again on the next Navigate. A rider beside a run of
 * route segments matches the nearest of them, once.
 */
@RunWith(RobolectricTestRunner::class)
class NavigationManagerTest {
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val host = RecordingHost()

    /** 40 points north from the ride's start along -122.6, about 22 m apart, then 20 west; a left turn at the corner. */
    private fun route(): JsonObject {
        val points = JsonArray()
        var d = 0.0
        for (i in 0..60) {
            val north = minOf(i, 40)
            val west = maxOf(i - 40, 0)
            if (i > 0) d += if (west > 0) 0.00028 * 78_700 else 0.0002 * 111_195
            points.add(JsonObject().apply {
                addProperty("x", -122.6 - west * 0.00028); addProperty("y", 45.5 + north * 0.0002)
                addProperty("d", d); addProperty("e", 50.0)
            })
        }
        val corner = points[40].asJsonObject
        val cues = JsonArray().apply {
            add(JsonObject().apply {
                addProperty("x", -122.6); addProperty("y", 45.508); addProperty("t", "Left")
                addProperty("n", "Left onto Canal Street"); addProperty("d", corner["d"].asDouble); addProperty("i", 40)
            })
        }
        return JsonObject().apply {
            addProperty("name", "Canal loop"); addProperty("visibility", 0)
            add("track_points", points); add("course_points", cues)
        }
    }

    /** Ann, a premium rider, is signed in; Bob's route is on the server. Returns the route's id. */
    private fun bobsRouteForAnn(): String {
        rule.server.store().signUp("ann@example.org", "secret12", "Ann").accountLevel = 2
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        return rule.server.store().add("routes", route(), rule.server.store().signUp("bob@example.org", "secret12", "Bob").id)
            .get("id").asString
    }

    private fun spoken(): List<String> = ShadowTextToSpeech.getLastTextToSpeechInstance()
        ?.let { shadowOf(it).spokenTextList } ?: emptyList()

    @Test
    fun navigatesARouteFromItsPage() {
        val id = bobsRouteForAnn()

        host.startFromLauncher { dash ->
            val page = Robolectric.buildActivity(TrouteShowActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/routes/$id")).setClass(dash, TrouteShowActivity::class.java)).setup().get()
            // The page's action row: Navigate, then "I agree" on the disclaimer.
            val navigate = page.getString(R.string.navigate)
            AppHost.waitUntil { navigate in AppHost.texts(page.window.decorView) }
            AppHost.tap(page.window.decorView, navigate)
            val title = page.getString(R.string.navigation_disclaimer_title)
            AppHost.waitUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { title in AppHost.texts(it.window!!.decorView) } == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        val screen = host.screen
        // The speech engine comes up.
        host.waitUntil("speech") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

        host.ride(45)
        host.waitUntil("the turn on the screen") {
            AppHost.texts(screen.window.decorView).any { "Canal Street" in it }
        }
        // The ride's notification shows the next cue too (its RemoteViews apply).
        val notifications = shadowOf(screen.getSystemService(NotificationManager::class.java))
        host.waitUntil("the turn in the notification") {
            notifications.allNotifications.any { n ->
                n.contentView?.let { v -> AppHost.texts(v.apply(screen.applicationContext, FrameLayout(screen.applicationContext))).any { "Canal Street" in it } } == true
            }
        }
        // The data page's fields switch to the route's: distance left.
        host.waitUntil("distance left") { screen.getString(R.string.distance_left) in AppHost.texts(screen.window.decorView) }
        // At the corner the turn is spoken.
        host.ride(37)
        host.waitUntil("the turn spoken") { spoken().any { it.contains("Canal Street", ignoreCase = true) } }

        // Fixes far east of the route put the rider off course; the Record menu's reroute routes the ride back.
        host.ride(6, lng = -122.59)
        host.waitUntil("off course") { screen.getString(R.string.off_course) in AppHost.texts(screen.window.decorView) }
        shadowOf(screen).clickMenuItem(R.id.perform_rbc)
        val routedBack = screen.getString(R.string.routed_back)
        for (i in 0 until 20) {
            host.ride(1, lng = -122.59)
            if (routedBack in AppHost.texts(screen.window.decorView)) return
        }
        fail("not routed back: ${AppHost.texts(screen.window.decorView)}")
    }

    @Test
    fun cancelledDisclaimerShowsAgain() {
        val id = bobsRouteForAnn()
        val page = Robolectric.buildActivity(TrouteShowActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/routes/$id")))
            .setup().get()
        val navigate = page.getString(R.string.navigate)
        val title = page.getString(R.string.navigation_disclaimer_title)
        fun disclaimer() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && title in AppHost.texts(it.window!!.decorView) } as AlertDialog?
        AppHost.waitUntil { navigate in AppHost.texts(page.window.decorView) }

        AppHost.tap(page.window.decorView, navigate)
        AppHost.waitUntil { disclaimer() != null }
        disclaimer()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHost.idle()
        assertNull(generateSequence { shadowOf(page.application).nextStartedActivity }
            .firstOrNull { it.component?.className == RouteLoggingActivity::class.java.name })

        // The next Navigate asks again. A tap while the cancelled action is still ending is ignored as a duplicate,
        // so the rider taps again until it asks.
        AppHost.waitUntil { disclaimer() != null || false.also { AppHost.tap(page.window.decorView, navigate) } }
    }

    @Test
    fun riderBesideARunOfSegmentsMatchesTheNearestOnce() {
        // Five points north along -122.6, about 22 m apart; the rider is 8 m east of the middle of the third segment.
        val track = (0..4).map { i ->
            object : TrackPosition {
                override val pos = LatLng(45.5 + i * 0.0002, -122.6)
                override val ele = 0.0
                override val dist = i * 22.24
            }
        }
        val segments = track.zipWithNext().mapIndexed { i, (a, b) -> TrackSegment(a, b, i, i) }
        val matches = SegmentChain.matchNearby(LatLng(45.5005, -122.5999), segments, 20f)
        assertEquals(listOf(2), matches.map { it.segment.startIndex })
    }
}
