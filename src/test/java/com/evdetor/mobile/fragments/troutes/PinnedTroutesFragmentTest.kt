/*
 * A Robolectric test that pins a route from its page and finds it under Library, Pinned. It seeds
 * a route in the ServerRule store, signs in and opens the page by deep link. It then taps Save,
 * taps Pin in the dialog that follows and waits until the store holds a favorite for that route.
 * Only after that does it bind the sync services and open the Library, so the Pinned list loads
 * once the pin exists.
 */
package com.evdetor.mobile.fragments.troutes

import android.content.Intent
import android.net.Uri
import android.widget.ListView
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.TrouteShowActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** J19: Bob's route pinned from its page (Save › Pin, /remember) shows under Library › Pinned (/users/<id>/favorites.json). */
@RunWith(RobolectricTestRunner::class)
class PinnedTroutesFragmentTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun aRoutePinnedOnItsPageShowsUnderPinned() {
        val bob = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        val id = rule.server.store().add("routes", JsonObject().apply { addProperty("name", "Bob's loop"); addProperty("visibility", 0) }, bob.id)
            .get("id").asString
        rule.signIn()

        val page = Robolectric.buildActivity(TrouteShowActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/routes/$id")))
            .setup().get()
        val landing = page.findViewById<android.view.View>(R.id.landing_container)
        // The Save label appears only once the page content has loaded, and the tap finds its
        // target by that text.
        rule.waitUntil { page.getString(R.string.save) in AppHost.texts(landing) }
        AppHost.tap(landing, page.getString(R.string.save))
        // Pin is offered in a dialog, so the test waits for the latest dialog to be showing before
        // tapping by text inside its window.
        rule.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        AppHost.tap(ShadowDialog.getLatestDialog().window!!.decorView, page.getString(R.string.pin))
        // Matches the store's favorites by favorited_object_id read as a string against the route
        // id.
        rule.waitUntil { rule.server.store().list("favorites").any { it.get("favorited_object_id").asString == id } }

        LibraryHost.bindSyncServices()
        val (activity, library) = LibraryHost.openLibrary()
        // Uses the PINNED ordinal as the tab index, which relies on the enum order matching the
        // tab order.
        library.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(LibraryFragment.Tabs.PINNED.ordinal)!!.select()
        AppHost.idle()
        val list = library.childFragmentManager.findFragmentById(R.id.v_fragment_content)!!.requireView().findViewById<ListView>(R.id.list)
        MapsTestHost.waitUntil("the pinned route") {
            // The list is measured and laid out at 1080x1920 on each poll so its row views exist;
            // without a layout pass the ListView has no children whose texts could be read.
            list.measure(0, 0); list.layout(0, 0, 1080, 1920)
            "Bob's loop" in AppHost.texts(list)
        }
    }
}
