/*
 * Seeds events in ServerRule's test server, each with an owner, participant ids, an organization
 * id and a visibility. It then opens EventListActivity from a view link and waits for its ListView
 * to fill. One test signs in as ann and expects her own event and the one she joined, after an
 * "Upcoming" header row, but not bob's private ride. The other opens an organization's link and
 * expects only that organization's event with visibility 0. Both tests also check the activity
 * title.
 */
package com.evdetor.mobile.fragments.lists

import android.content.Intent
import android.net.Uri
import android.widget.ListView
import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.activity.container.EventListActivity
import com.evdetor.mobile.lib.model.events.Event
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * J59: my events (rwgps://app/events) list the events I run or joined, grouped (/users/<id>/events.json); an
 * organization's link (rwgps://app/organizations/<id>) lists that organization's public events.
 */
@RunWith(RobolectricTestRunner::class)
class EventListFragmentTest {
    @get:Rule val rule = ServerRule()

    /**
     * Returns the stored object. org defaults to empty, and visibility defaults to 0; the
     * organization test expects its visibility 1 event to be left out.
     */
    private fun event(name: String, slug: String, owner: Long, participants: List<Long> = emptyList(), org: String = "", visibility: Int = 0) =
        rule.server.store().add("events", JsonObject().apply {
            addProperty("name", name); addProperty("slug", slug); addProperty("visibility", visibility); addProperty("organization_id", org)
            add("participant_ids", JsonArray().apply { participants.forEach { add(it) } })
        }, owner)

    @Test
    fun listsMyEvents() {
        val ann = rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        val bob = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        // Ann owns one event, joins bob's social as a participant and has no part in bob's private
        // ride, so two events should be listed.
        event("Ann's ride", "anns-ride", ann.id)
        event("Bob's social", "bobs-social", bob.id, listOf(ann.id))
        event("Bob's private ride", "bobs-private", bob.id)
        PasswordLoginRequest("ann@example.org", "secret12").doWork()

        // setPackage limits resolution to the app itself, so the assertion checks that its
        // manifest sends this link to EventListActivity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/events")).setPackage(RuntimeEnvironment.getApplication().packageName)
        // The list's link, not an event's (rwgps://app/events/<slug>, EventRoutesFragmentTest).
        assertEquals(EventListActivity::class.java.name, RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        val activity = Robolectric.buildActivity(EventListActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.list)
        // The wait ends as soon as the adapter holds any item; the assertion that follows then
        // checks the whole list.
        rule.waitUntil { (list.adapter?.count ?: 0) > 0 }

        // The first item is the group header, read through the same Event cast as the rows by its
        // name.
        assertEquals(listOf("Upcoming", "Ann's ride", "Bob's social"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as Event).name })
        assertEquals(activity.getString(R.string.my_events), activity.title)
    }

    @Test
    fun listsAnOrganizationsEvents() {
        rule.signIn()
        val bob = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        // The club's id comes back from the store, and the events are tied to the club through
        // organization_id.
        val club = rule.server.store().add("clubs", JsonObject().apply { addProperty("name", "Harbour Riders") }, bob.id).get("id").asString
        event("Club social", "club-social", bob.id, org = club)
        event("Club committee", "club-committee", bob.id, org = club, visibility = 1)
        // This event has no organization, so it must not appear under the club's link.
        event("Bob's own ride", "bobs-ride", bob.id)

        // This intent goes straight to buildActivity, so here the link is not resolved through the
        // package manager.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/organizations/$club"))
        val activity = Robolectric.buildActivity(EventListActivity::class.java, link).setup().get()
        val list = activity.findViewById<ListView>(R.id.list)
        rule.waitUntil { (list.adapter?.count ?: 0) > 0 }

        assertEquals(listOf("Upcoming", "Club social"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as Event).name })
        // The organization list takes R.string.events as its title, while my events use
        // R.string.my_events.
        assertEquals(activity.getString(R.string.events), activity.title)
    }
}
