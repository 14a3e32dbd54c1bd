package com.evdetor.mobile.fragments.searches

import app.maps.prefs.BoundsZoom
import app.ui.Outcome
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J15: on the Dash's Explore tab, "search this area" lists the public routes inside the map's bounds (/explore.json). */
@RunWith(RobolectricTestRunner::class)
class SearchesFragmentTest {
    private fun route(name: String, lat: Double, lng: Double) = JsonObject().apply {
        addProperty("type", "route")
        addProperty("name", name)
        addProperty("visibility", 0)
        addProperty("distance", 12000.0)
        addProperty("first_lat", lat); addProperty("first_lng", lng)
        addProperty("sw_lat", lat - 0.01); addProperty("sw_lng", lng - 0.01)
        addProperty("ne_lat", lat + 0.01); addProperty("ne_lng", lng + 0.01)
    }

    @Test
    fun searchThisAreaListsTheRoutesInTheBounds() {
        val server = MapsTestHost.startSignedIn()
        try {
            val owner = server.store().signUp("bob@example.org", "secret12", "Bob")
            server.store().add("routes", route("Near loop", 45.52, -122.68), owner.id)
            server.store().add("routes", route("Far loop", 40.0, -100.0), owner.id)

            val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
            activity.findViewById<android.view.View>(R.id.explore).performClick()
            MapsTestHost.waitUntil("the Explore tab") {
                (activity.supportFragmentManager.findFragmentByTag("SearchesFragment") as? SearchesFragment)?.binding != null
            }
            val fragment = activity.supportFragmentManager.findFragmentByTag("SearchesFragment") as SearchesFragment

            fragment.exploreViewModel.fitBounds.trySend(BoundsZoom(LatLngBounds(LatLng(45.56, -122.64), LatLng(45.48, -122.72))))
            MapsTestHost.waitUntil("the map over the near route") {
                fragment.searchesViewModel.currentBounds.value?.contains(LatLng(45.52, -122.68)) == true
            }
            fragment.binding!!.search.performClick()

            var names = emptyList<String?>()
            MapsTestHost.waitUntil("the search results") {
                val response = fragment.searchesViewModel.searchResponse.value as? Outcome.Success
                names = response?.value?.results.orEmpty().map { it.name }
                "Near loop" in names
            }
            assertEquals(listOf("Near loop"), names)
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
