package com.evdetor.mobile.fragments.searches

import app.api.ServerRule
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.jobs.net.searches.ExploreSearchRequest
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J15: Explore's "search this area" lists the public routes inside the map's bounds (/explore.json). This sends the
 * request its view model builds for the visible bounds (SearchesViewModel.searchInBounds): opened from the Dash Explore
 * tab, the map (the Mapbox stand-in) stays at zoom 0 after its first move to the account's place and the tray lists
 * nothing yet.
 */
@RunWith(RobolectricTestRunner::class)
class SearchesFragmentTest {
    @get:Rule val rule = ServerRule()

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
    fun searchInBoundsListsOnlyTheRoutesThere() {
        val store = rule.server.store()
        val owner = store.signUp("bob@example.org", "secret12", "Bob")
        store.add("routes", route("Near loop", 45.52, -122.68), owner.id)
        store.add("routes", route("Far loop", 40.0, -100.0), owner.id)

        val request = ExploreSearchRequest(LatLngBounds(LatLng(45.56, -122.64), LatLng(45.48, -122.72)), emptyMap(), null)
        request.doWork()

        assertNull(request.error)
        assertEquals(listOf("Near loop"), request.response?.results?.map { it.name })
    }
}
