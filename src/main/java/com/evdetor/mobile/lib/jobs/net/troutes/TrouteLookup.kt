package com.evdetor.mobile.lib.jobs.net.troutes

import com.evdetor.mobile.lib.model.api.ApiExtras
import com.evdetor.mobile.lib.model.troutes.Route
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId

// Resolves a troute body that was included in the response extras
fun ApiExtras.findTroute(id: TrouteRemoteId, type: String): Troute? = (when (type.lowercase()) {
    "route" -> get<Route>(id.value)
    "trip" -> get<Troute>(id.value)
    else -> null
})?.apply { loadExtras(this@findTroute) }
