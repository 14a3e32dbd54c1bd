/*
 * A Robolectric test that seeds a route with one point of interest into the ServerRule store and
 * opens the route's page from a deep link. It long-presses the POI on the page's map until the POI
 * card dialog is added, then taps its Info button. Robolectric only records the start of an
 * activity, so the test builds POIActivity itself from the recorded intent. It then checks the
 * texts shown and the photo pager, and that tapping a photo starts the full-screen photo activity.
 */
package com.evdetor.mobile.fragments.subs

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.FullScreenPhotoActivity
import com.evdetor.mobile.activity.POIActivity
import com.evdetor.mobile.activity.TrouteShowActivity
import com.evdetor.mobile.dialog_fragment.PoiDialogFragment
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.google.gson.JsonParser
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J30: a long press on a route's POI on its page's map shows the POI card; its Info button opens the POI's details
 *  (name, description, link, photos), and a photo there opens full screen. */
@RunWith(RobolectricTestRunner::class)
class PoiDetailFragmentTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun poiCardInfoOpensTheDetails() {
        val bob = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        // The two photo_ids give the pager two items, which the later count check depends on.
        val route = JsonParser.parseString("""{"name": "Church loop", "visibility": 0,
            "track_points": [{"x": 4.99, "y": 51.99, "d": 0}, {"x": 5.01, "y": 52.01, "d": 2600}],
            "points_of_interest": [{"lat": 52.008, "lng": 4.992, "name": "Water tap", "description": "Behind the church",
                "url": "https://water.example/tap", "photo_ids": ["7", "8"]}]}""").asJsonObject
        // add returns the stored record with its assigned id, and that id goes into the deep link.
        val id = rule.server.store().add("routes", route, bob.id).get("id").asString
        val page = Robolectric.buildActivity(TrouteShowActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/routes/$id"))).setup().get()
        val map = MapsTestHost.mapView(page.findViewById(R.id.trsp_map))
        val fm = page.supportFragmentManager
        val poi = Point.fromLngLat(4.992, 52.008)
        // Each poll sets the camera again and repeats the long press, because the map may not yet
        // respond when first tried; the wait ends once a fragment is added under the card's tag.
        MapsTestHost.waitUntil("the POI card") {
            // The rider moves the map to the POI and holds a finger on it.
            map.getMapboxMap().setCamera(CameraOptions.Builder().center(poi).zoom(15.0).build())
            val at = map.getMapboxMap().pixelForCoordinate(poi)
            MapsTestHost.longPress(map, at.x.toFloat(), at.y.toFloat())
            fm.findFragmentByTag("RWRouteMapFragment.ShowPOI") != null
        }
        (fm.findFragmentByTag("RWRouteMapFragment.ShowPOI") as PoiDialogFragment).dialog!!.findViewById<View>(R.id.info).performClick()
        // nextStartedActivity takes the intent that the Info tap recorded, so POIActivity is built
        // with whatever that intent carries.
        val activity = Robolectric.buildActivity(POIActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        AppHost.idle()

        val texts = AppHost.texts(activity.window.decorView)
        // The collected texts serve as the failure message, so a failure shows what the screen
        // actually held.
        assertTrue(texts.toString(), texts.containsAll(listOf("Water tap", "Behind the church", "https://water.example/tap")))
        val photos = activity.findViewById<RecyclerView>(R.id.photo_pager)
        assertEquals(2, photos.adapter?.itemCount)
        // findViewHolderForAdapterPosition returns null for items not yet laid out, so pending
        // work is run first.
        AppHost.idle()
        photos.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(FullScreenPhotoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
