/*
 * Sends an unlike for a troute as a POST with an empty form body to
 * /<collection>/<id>/unlike.json, taking the collection from the troute's type, and parses the
 * reply as a TrouteResponse.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.api.TrouteResponse
import com.evdetor.mobile.lib.model.troutes.Troute
import okhttp3.FormBody
import app.jobs.net.V3Request

class TrouteUnlike(private val troute: Troute) : V3Request<TrouteResponse>() {
    override fun getEndpoint(): RequestMethod = RequestMethod.PostMethod(FormBody.Builder().build())

    override fun getPath(): String = String.format("/%1\$s/%2\$s/unlike.json", troute.type.collection, troute.id)
}
