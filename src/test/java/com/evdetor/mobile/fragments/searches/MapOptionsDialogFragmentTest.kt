package com.evdetor.mobile.fragments.searches

import android.view.View
import android.widget.RadioGroup
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import nl.snp.mobile.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J72: the Explore map's options button (among the map's own buttons) opens the options; picking Satellite loads the satellite style. */
@RunWith(RobolectricTestRunner::class)
class MapOptionsDialogFragmentTest {
    @Test
    fun exploreMapOptionsPickSatellite() {
        val server = MapsTestHost.startSignedIn()
        try {
            val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
            activity.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.explore)
            MapsTestHost.waitUntil("the Explore map") { activity.findViewById<View>(R.id.v_map_options)?.isShown == true }
            val mapView = MapsTestHost.mapView(activity.window.decorView)

            activity.findViewById<View>(R.id.v_map_options).performClick()
            var dialog: MapOptionsDialogFragment? = null
            MapsTestHost.waitUntil("the options dialog") {
                (activity.supportFragmentManager.findFragmentByTag("SearchesMapOptions") as? MapOptionsDialogFragment)
                    ?.also { dialog = it }?.dialog?.isShowing == true
            }
            MapsTestHost.waitUntil("the options grid") { "Satellite" in AppHost.texts(dialog!!.requireView()) }
            AppHost.tap(dialog!!.requireView(), "Satellite")

            MapsTestHost.waitUntil("the satellite style") {
                mapView.getMapboxMap().getStyle()?.styleURI == "mapbox://styles/mapbox/satellite-v9"
            }
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
