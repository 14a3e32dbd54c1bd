package com.evdetor.mobile.fragments.troutes

import android.widget.ListView
import android.widget.RadioGroup
import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.lib.jobs.net.troutes.PinRequest
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J19: a route pinned on the server (/remember) shows under Library › Pinned (/users/<id>/favorites.json). */
@RunWith(RobolectricTestRunner::class)
class PinnedTroutesFragmentTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun pinnedTabListsMyPinnedRoutes() {
        val bob = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        val id = rule.server.store().add("routes", JsonObject().apply { addProperty("name", "Bob's loop"); addProperty("visibility", 0) }, bob.id)
            .get("id").asString
        rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        val pin = PinRequest(Troute(TrouteRemoteId.make(id)).apply { type = Troute.Type.Route })
        pin.doWork()
        assertNull(pin.error)

        LibraryHost.bindSyncServices()
        val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        activity.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.library)
        AppHost.idle()
        val library = activity.supportFragmentManager.findFragmentById(R.id.fragment_content) as LibraryFragment
        library.highlightTab(LibraryFragment.Tabs.PINNED.ordinal)
        AppHost.idle()
        val pinned = library.childFragmentManager.findFragmentById(R.id.v_fragment_content) as PinnedTroutesFragment
        val list = pinned.requireView().findViewById<ListView>(R.id.list)
        rule.waitUntil { (list.adapter?.count ?: 0) > 0 }
        assertEquals(1, list.adapter.count)
        assertEquals("Bob's loop", (list.adapter.getItem(0) as Troute).name)
    }
}
