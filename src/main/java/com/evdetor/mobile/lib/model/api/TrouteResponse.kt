/*
 * Decodes a reply that holds a trip or a route; troute returns whichever is present, preferring
 * trip.
 */
package com.evdetor.mobile.lib.model.api

import com.evdetor.mobile.lib.model.misc.CombinedTroute
import com.evdetor.mobile.lib.model.troutes.Troute

class TrouteResponse(
        val trip: CombinedTroute?,
        val route: CombinedTroute?
) : V3Response() {
    val troute by lazy {
        trip ?: route
    }

    /**
     * Route is also reported when both trip and route are null.
     */
    val type by lazy {
        when {
            trip != null -> Troute.Type.Trip
            else -> Troute.Type.Route
        }
    }

    constructor() : this(null, null)
}
