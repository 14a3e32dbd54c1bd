package com.evdetor.mobile.fragments.troutes

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.Window
import android.widget.ListView
import api.PasswordLoginRequest
import app.api.ServerRule
import app.database.TrouteDao
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.EventListActivity
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.evdetor.mobile.service.OfflineSyncService
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/**
 * J58: an invitation link (rwgps://app/events/<slug>?rsvp_code=) opens a private event's page with its routes
 * (/events/<slug>.json, the code sent along) and makes me a participant; Download all queues its routes for offline;
 * Remove me leaves.
 */
@RunWith(RobolectricTestRunner::class)
class EventRoutesFragmentTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun showsTheEventsRoutesAndJoins() {
        val bob = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        val ann = rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        ann.accountLevel = 2
        val route = rule.server.store().add("routes", JsonObject().apply { addProperty("name", "Spring loop"); addProperty("visibility", 0) }, bob.id)
        val event = rule.server.store().add("events", JsonObject().apply {
            addProperty("name", "Spring ride"); addProperty("slug", "spring-ride"); addProperty("visibility", 1); addProperty("rsvp_code", "k3y")
            add("route_ids", JsonArray().apply { add(route.get("id")) })
        }, bob.id)
        PasswordLoginRequest("ann@example.org", "secret12").doWork()

        val app = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/events/spring-ride?rsvp_code=k3y")).setPackage(app.packageName)
        assertEquals(EventListActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        val activity = Robolectric.buildActivity(EventListActivity::class.java, link).setup().get()
        val list = activity.findViewById<ListView>(R.id.list)
        rule.waitUntil { (list.adapter?.count ?: 0) > 0 }
        assertEquals("Spring loop", (list.adapter.getItem(0) as Troute).name)
        assertTrue(AppHost.texts(activity.findViewById(R.id.event_view)).contains("Spring ride"))

        val join = activity.findViewById<View>(R.id.join)
        assertTrue(event.getAsJsonArray("participant_ids").any { it.asLong == ann.id })
        assertTrue(join.visibility != View.VISIBLE)

        // With the routes loaded the menu offers Download all, which keeps the event's routes on the device and starts the
        // offline sync (Offline is a paid feature: Ann's account is on a paid plan on the server).
        rule.waitUntil { shadowOf(activity).optionsMenu?.findItem(R.id.download_all) != null }
        shadowOf(activity).clickMenuItem(R.id.download_all)
        rule.waitUntil { TrouteDao.findByRemoteId(TrouteRemoteId.make(route.get("id").asString)!!, Troute.Type.Route)?.keepOnDevice == true }
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == OfflineSyncService::class.java.name })

        // "Leave event" leaves the event (/events/<slug>/leave.json).
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(R.id.remove_me))
        rule.waitUntil { join.visibility == View.VISIBLE }
        assertFalse(event.getAsJsonArray("participant_ids").any { it.asLong == ann.id })
    }
}
