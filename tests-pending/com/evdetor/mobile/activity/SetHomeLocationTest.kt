package com.evdetor.mobile.activity

import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.lib.model.Account
import nl.snp.mobile.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J89: a long press on the map moves the home marker; Save sends it to the account (POST /set_preference.json). */
@RunWith(RobolectricTestRunner::class)
class SetHomeLocationTest {
    @Test
    fun longPressThenSaveStoresTheHomeLocation() {
        val server = MapsTestHost.startSignedIn()
        try {
            val before = Account.get().latLng
            val activity = Robolectric.buildActivity(SetHomeLocation::class.java).setup().get()
            val mapView = MapsTestHost.mapView(activity.window.decorView)
            MapsTestHost.waitUntil("the map on home") { mapView.width > 0 && mapView.getMapboxMap().cameraState.zoom == 16.0 }
            MapsTestHost.longPress(mapView, mapView.width * 0.25f, mapView.height * 0.75f)

            activity.findViewById<android.view.View>(R.id.save).performClick()
            assertTrue(activity.isFinishing)
            val user = server.store().user(Account.get().id.toLong())!!
            MapsTestHost.waitUntil("the home location on the server") { user.profile.has("lat") && user.profile.has("lng") }
            // The press was left of and below the centre, so home moved west and south of where it was.
            assertTrue(user.profile.get("lng").asDouble < before.longitude)
            assertTrue(user.profile.get("lat").asDouble < before.latitude)
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
