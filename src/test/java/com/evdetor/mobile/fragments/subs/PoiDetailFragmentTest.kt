package com.evdetor.mobile.fragments.subs

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.FullScreenPhotoActivity
import com.evdetor.mobile.activity.POIActivity
import com.evdetor.mobile.lib.model.tracks.POI
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J30: a map POI opens on its details screen with its name, description, link and photos; a photo opens full screen. */
@RunWith(RobolectricTestRunner::class)
class PoiDetailFragmentTest {
    @Test
    fun showsThePoi() {
        // The map screens launch it from their activity (RWRouteMapFragment, RouteLoggingActivity).
        val map = Robolectric.buildActivity(Activity::class.java).setup().get()
        val poi = POI(52.0, 5.0, n = "Water tap", d = "Behind the church", url = "https://water.example/tap", pids = listOf("7", "8"))
        POIActivity.launch(map, poi)
        val activity = Robolectric.buildActivity(POIActivity::class.java, shadowOf(map).nextStartedActivity).setup().get()
        AppHost.idle()

        val texts = AppHost.texts(activity.window.decorView)
        assertTrue(texts.containsAll(listOf("Water tap", "Behind the church", "https://water.example/tap")))
        val photos = activity.findViewById<RecyclerView>(R.id.photo_pager)
        assertEquals(2, photos.adapter?.itemCount)
        AppHost.idle()
        photos.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(FullScreenPhotoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
