/*
 * Deletes a related route by id with a DELETE call, then asks PinRequest to refresh the route
 * type.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import app.jobs.net.ParsedRequest
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.troutes.Troute

class RelatedRoutesRequest(
    private val relatedId: String,
) : ParsedRequest() {

    override fun onFinished() {
        super.onFinished()
        // super.onFinished runs first, and the refresh happens only when the request ended without
        // error.
        if (hasNoError()) {
            PinRequest.refreshForType(Troute.Type.Route)
        }
    }

    override fun getPath(): String {
        return String.format("/related_routes/%1\$s.json", relatedId)
    }

    override fun getEndpoint(): RequestMethod.DeleteMethod {
        return RequestMethod.DeleteMethod
    }
}
