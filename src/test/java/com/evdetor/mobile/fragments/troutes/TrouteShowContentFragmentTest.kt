/*
 * A Robolectric test that checks a route page's landing strip and content page both list the
 * route's photos, and that the content toolbar shows the route's name. It seeds a route and two
 * photos in the ServerRule store, then writes the photo ids onto the route. Next it opens the page
 * by deep link and waits for both photo adapters to hold two items. Finally it taps the first
 * landing photo and expects the full-screen photo activity to start.
 */
package com.evdetor.mobile.fragments.troutes

import android.content.Intent
import android.net.Uri
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.activity.FullScreenPhotoActivity
import com.evdetor.mobile.activity.TrouteShowActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J24: the route page's landing and content pages show the route's photos (its photo_ids) and name; a landing photo opens full screen. */
@RunWith(RobolectricTestRunner::class)
class TrouteShowContentFragmentTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun showsThePhotosOnBothPages() {
        val ann = rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        val route = JsonObject().apply { addProperty("name", "Coast loop"); addProperty("visibility", 0) }
        val id = rule.server.store().add("routes", route, ann.id).get("id").asString
        // As the server keeps an uploaded photo: the photo, and its id in the route's photo_ids.
        val photoIds = JsonArray()
        // Each photo is stored with parent_type route and the route's id as parent; the ids are
        // collected in the order Dunes, then Pier.
        for (caption in listOf("Dunes", "Pier")) {
            photoIds.add(rule.server.store().add("photos", JsonObject().apply {
                addProperty("parent_type", "route"); addProperty("parent_id", id); addProperty("caption", caption)
            }, ann.id).get("id"))
        }
        // The route is updated only after both photos are stored, so every id in photo_ids names a
        // stored photo.
        rule.server.store().update(rule.server.store().get("routes", id), JsonObject().apply { add("photo_ids", photoIds) })

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/routes/$id"))
        val activity = Robolectric.buildActivity(TrouteShowActivity::class.java, intent).setup().get()
        val landing = activity.findViewById<RecyclerView>(R.id.v_landing_photos)
        val content = activity.findViewById<RecyclerView>(R.id.photos)
        // Both adapters must report two items in the same poll.
        rule.waitUntil { landing.adapter?.itemCount == 2 && content.adapter?.itemCount == 2 }
        // Finds the content fragment by its type among the activity's fragments; first throws if
        // none is present.
        val toolbar = activity.supportFragmentManager.fragments.first { it is TrouteShowContentFragment }
            .requireView().findViewById<Toolbar>(R.id.toolBar)
        assertEquals("Coast loop", toolbar.title)

        // Two photos share the landing strip's width: the second shows beside the first.
        rule.waitUntil { landing.findViewHolderForAdapterPosition(1)?.itemView?.let { it.left < landing.width } == true }
        landing.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // nextStartedActivity returns the intent that the tap recorded, and its component names
        // the activity that was started.
        assertEquals(FullScreenPhotoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
