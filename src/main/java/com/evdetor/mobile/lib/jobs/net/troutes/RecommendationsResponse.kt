/*
 * Holds a recommendations reply whose trip or route container lists id/type references, and
 * resolves those references to Troute objects through the response extras.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import androidx.annotation.Keep
import com.evdetor.mobile.lib.model.api.V3Response
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId

@Keep class RecommendationsResponse : V3Response() {
    @Keep
    private class ObjectId {
        var id: TrouteRemoteId? = null
        var privacyCode: String? = null
            private set
        var type: String? = null
            private set
    }

    @Keep
    private class Container {
        var recommendations: List<ObjectId>? = null
    }

    private var route: Container? = null

    private var trip: Container? = null

    fun getTroutes(): List<Troute>? {
        val extras = this.extras ?: return null
        // When both containers are present, trip takes precedence over route.
        val container = (trip ?: route) ?: return null
        val recommendations = container.recommendations ?: return null

        return recommendations.mapNotNull { recommendation ->
            val id = recommendation.id
            val type = recommendation.type

            // Entries that lack an id or a type, or that extras cannot resolve, are dropped by
            // mapNotNull. A missing extras, container or list makes the whole result null.
            if (id == null || type == null) null
            else extras.findTroute(id, type)
        }
    }
}
