/*
 * Likes a troute by POSTing an empty form body to a path built from its type's collection and its
 * id, and reads the reply as a TrouteResponse.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import app.jobs.net.V3Request
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.api.TrouteResponse
import com.evdetor.mobile.lib.model.troutes.Troute
import okhttp3.FormBody

class TrouteLikeRequest(private val troute: Troute) : V3Request<TrouteResponse>() {
    override fun getPath(): String {
        return String.format("/%1\$s/%2\$s/like.json", troute.type.collection, troute.id)
    }

    override fun getEndpoint(): RequestMethod.PostMethod {
        // default POST body
        return RequestMethod.PostMethod(FormBody.Builder().build())
    }
}
