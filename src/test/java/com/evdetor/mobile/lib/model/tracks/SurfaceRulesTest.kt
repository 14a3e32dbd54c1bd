package com.evdetor.mobile.lib.model.tracks

import app.api.ServerRule
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.google.gson.JsonParser
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J76: four seconds after start the app fetches the surface-type rules from its server (GET /surface_types.json on
 * the server the app's setting names); they replace the built-in ones that colour a track's road classes.
 */
@RunWith(RobolectricTestRunner::class)
class SurfaceRulesTest {
    @get:Rule
    val rule = ServerRule()

    @Test
    fun rulesFromTheServerReplaceTheBuiltInOnes() {
        val pos = LatLng(52.0, 5.0)
        val road = RoadClass.byIndex(1)!!
        val rules = JsonParser.parseString("""{"bbox": [-90, -180, 90, 180], "map": {"1": 70}}""").asJsonObject
        rule.server.store().add("surface_rules", rules, 0)

        MapsTestHost.waitUntil("the server's rules") { SurfaceRules.match(pos, road) == SurfaceType.unpaved_unknown }
    }
}
