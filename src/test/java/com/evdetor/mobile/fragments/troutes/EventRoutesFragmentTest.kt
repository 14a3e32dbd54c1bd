package com.evdetor.mobile.fragments.troutes

import android.view.View
import android.view.Window
import android.widget.ListView
import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.EventListActivity
import com.evdetor.mobile.lib.model.events.EventRemoteId
import com.evdetor.mobile.lib.model.troutes.Troute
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
import org.robolectric.fakes.RoboMenuItem

/** J58: an event's page shows the event and its routes (/events/<slug>.json); Join makes me a participant, Remove me leaves. */
@RunWith(RobolectricTestRunner::class)
class EventRoutesFragmentTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun showsTheEventsRoutesAndJoins() {
        val bob = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        val ann = rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        val route = rule.server.store().add("routes", JsonObject().apply { addProperty("name", "Spring loop"); addProperty("visibility", 0) }, bob.id)
        val event = rule.server.store().add("events", JsonObject().apply {
            addProperty("name", "Spring ride"); addProperty("slug", "spring-ride"); addProperty("visibility", 0)
            add("route_ids", JsonArray().apply { add(route.get("id")) })
        }, bob.id)
        PasswordLoginRequest("ann@example.org", "secret12").doWork()

        // An events list item opens EventListActivity.buildIntent(event id).
        val activity = Robolectric.buildActivity(EventListActivity::class.java, EventListActivity.buildIntent(EventRemoteId.make("spring-ride")!!)).setup().get()
        val list = activity.findViewById<ListView>(R.id.list)
        rule.waitUntil { (list.adapter?.count ?: 0) > 0 }
        assertEquals("Spring loop", (list.adapter.getItem(0) as Troute).name)
        assertTrue(AppHost.texts(activity.findViewById(R.id.event_view)).contains("Spring ride"))

        val join = activity.findViewById<View>(R.id.join)
        assertEquals(View.VISIBLE, join.visibility)
        join.performClick()
        rule.waitUntil { join.visibility != View.VISIBLE }
        assertTrue(event.getAsJsonArray("participant_ids").any { it.asLong == ann.id })

        // "Leave event" leaves the event (/events/<slug>/leave.json).
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(R.id.remove_me))
        rule.waitUntil { join.visibility == View.VISIBLE }
        assertFalse(event.getAsJsonArray("participant_ids").any { it.asLong == ann.id })
    }
}
