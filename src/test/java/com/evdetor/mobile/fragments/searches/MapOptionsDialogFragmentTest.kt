/*
 * Starts the test server through MapsTestHost and raises ann's account level so that terrain is
 * offered. It opens the Dash's Explore tab and waits for its map options button, whose tap shows
 * MapOptionsDialogFragment. Picking Satellite must change the Mapbox style URI. Show terrain,
 * scrolled into view at the end of the grid, must add a terrain whose source is a raster DEM at
 * the Mapbox terrain tiles. The server is stopped in finally, so a failed step does not leave it
 * running.
 */
package com.evdetor.mobile.fragments.searches

import android.view.View
import android.widget.RadioGroup
import api.PasswordLoginRequest
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.views.MapOptionsView
import com.mapbox.maps.extension.style.sources.generated.RasterDemSource
import com.mapbox.maps.extension.style.sources.getSource
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * J72: the Explore map's options button (among the map's own buttons) opens the options; picking Satellite loads the
 * satellite style, and Show terrain (offered to admins) adds the terrain with its elevation tiles.
 */
@RunWith(RobolectricTestRunner::class)
class MapOptionsDialogFragmentTest {
    @Test
    fun exploreMapOptionsPickSatelliteAndTerrain() {
        val server = MapsTestHost.startSignedIn()
        try {
            // Ann is an admin, to whom the options offer Show terrain.
            server.store().logIn("ann@example.org", "secret12").accountLevel = 11
            // The login comes after the level change, so the account the app receives carries the
            // raised level.
            PasswordLoginRequest("ann@example.org", "secret12").doWork()
            val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
            activity.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.explore)
            // isShown is true only when the view and all its ancestors are visible, so this waits
            // for the Explore tab's map to be on screen.
            MapsTestHost.waitUntil("the Explore map") { activity.findViewById<View>(R.id.v_map_options)?.isShown == true }
            val mapView = MapsTestHost.mapView(activity.window.decorView)

            activity.findViewById<View>(R.id.v_map_options).performClick()
            // The dialog is captured inside the wait once the fragment tagged SearchesMapOptions
            // is found showing.
            var dialog: MapOptionsDialogFragment? = null
            MapsTestHost.waitUntil("the options dialog") {
                (activity.supportFragmentManager.findFragmentByTag("SearchesMapOptions") as? MapOptionsDialogFragment)
                    ?.also { dialog = it }?.dialog?.isShowing == true
            }
            // The options grid fills after the dialog shows, so the test waits for the Satellite
            // entry before tapping it.
            MapsTestHost.waitUntil("the options grid") { "Satellite" in AppHost.texts(dialog!!.requireView()) }
            AppHost.tap(dialog!!.requireView(), "Satellite")

            MapsTestHost.waitUntil("the satellite style") {
                mapView.getMapboxMap().getStyle()?.styleURI == "mapbox://styles/mapbox/satellite-v9"
            }

            // The toggles are at the grid's end, below the map types.
            val grid = dialog!!.requireView().findViewById<MapOptionsView>(R.id.v_map_options_overlay)
            // Scrolling to the last position makes the grid bind the toggle rows, so their texts
            // can be found.
            grid.scrollToPosition(grid.adapter!!.itemCount - 1)
            MapsTestHost.waitUntil("the terrain toggle") { "Show terrain" in AppHost.texts(grid) }
            AppHost.tap(grid, "Show terrain")
            MapsTestHost.waitUntil("the terrain") { mapView.getMapboxMap().getStyle()?.terrain != null }
            // The cast fails if the terrain source under that id is not a RasterDemSource.
            val dem = mapView.getMapboxMap().getStyle()!!.getSource("TERRAIN_SOURCE") as RasterDemSource
            assertEquals("mapbox://mapbox.mapbox-terrain-dem-v1", dem.url)
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
