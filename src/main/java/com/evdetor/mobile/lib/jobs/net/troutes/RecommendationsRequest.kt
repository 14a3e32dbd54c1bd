/*
 * Asks the search endpoint for recommendations for one troute, sending its id in a header named
 * after its type, with caching off.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import app.jobs.net.V3Request
import com.evdetor.mobile.lib.model.troutes.Troute

class RecommendationsRequest(troute: Troute) : V3Request<RecommendationsResponse>() {
    init {
        troute.id?.also {
            addHeader("${troute.type.typeName}_id", it.value)
        } ?: run {
            // Without an id, the request is marked failed while it is being built.
            error = "Could not determine id for $troute"
        }
    }

    override fun getPath(): String {
        return String.format("/find/search.json")
    }

    override fun isCacheEnabled(): Boolean {
        return false
    }
}
