package com.evdetor.mobile.maps.layers

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import app.maps.prefs.RouteMapViewModel
import com.evdetor.mobile.activity.TrouteShowActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.google.gson.JsonParser
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * J71: a route opened on the route page is drawn on its map: its track, start and end markers and (once shown in the
 * map options) its cues are layers in the map's style; its arrows are spaced along its length.
 */
@RunWith(RobolectricTestRunner::class)
class TrouteLayerTest {
    @Test
    fun routePageDrawsTheRouteOnItsMap() {
        val server = MapsTestHost.startSignedIn()
        try {
            val bob = server.store().signUp("bob@example.org", "secret12", "Bob")
            val route = JsonParser.parseString("""{"name": "Canal loop", "visibility": 0,
                "track_points": [{"x": 5.0, "y": 52.0, "d": 0, "e": 1}, {"x": 5.0, "y": 52.01, "d": 1112, "e": 2},
                                 {"x": 5.01, "y": 52.01, "d": 1796, "e": 3}],
                "course_points": [{"x": 5.0, "y": 52.01, "t": "Right", "n": "Turn right", "d": 1112, "i": 1}]}""").asJsonObject
            val id = server.store().add("routes", route, bob.id).get("id").asString

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/routes/$id"))
                .setClass(RuntimeEnvironment.getApplication(), TrouteShowActivity::class.java)
            val activity = Robolectric.buildActivity(TrouteShowActivity::class.java, intent).setup().get()
            val map = MapsTestHost.mapView(activity.window.decorView).getMapboxMap()
            // Cues are off until the rider turns them on in the map options.
            ViewModelProvider(activity)[RouteMapViewModel::class.java].mapController.showCues.save(true)

            val wanted = listOf("-track", "-start", "-stop", "-cues")
            MapsTestHost.waitUntil("the route's layers in the style") {
                val layers = map.getStyle()?.styleLayers?.map { it.id }.orEmpty()
                wanted.all { part -> layers.any { it.contains(part) } }
            }

            // The arrow shown at every zoom lies 1/1.85 along the route: at 971 m of 1796, on the first leg north.
            var arrows: GeoJsonSource? = null
            MapsTestHost.waitUntil("the route's arrows") {
                val style = map.getStyle()
                arrows = style?.styleSources?.firstOrNull { it.id.endsWith("-arr-source") }?.let { style.getSource(it.id) as GeoJsonSource }
                arrows?.features().orEmpty().isNotEmpty()
            }
            val top = arrows!!.features().single { it.getNumberProperty("rw.p.z").toInt() == 0 }
            assertEquals(52.0 + 0.01 * (1796 / 1.85) / 1112, (top.geometry() as Point).latitude(), 1e-5)
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
