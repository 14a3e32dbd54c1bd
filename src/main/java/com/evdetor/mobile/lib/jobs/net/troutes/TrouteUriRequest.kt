/*
 * Runs a troute query against a Uri's encoded path with .json appended and always reports the
 * route type, e.g. /users/5/routes becomes /users/5/routes.json.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import android.net.Uri
import app.routes.remote.TrouteQuery
import com.evdetor.mobile.lib.database.TrouteFilterSpec
import com.evdetor.mobile.lib.model.troutes.Troute

class TrouteUriRequest(private val uri: Uri, query: String?, spec: TrouteFilterSpec?) : TrouteQuery(query, spec) {
    override fun getPath(): String {
        return uri.encodedPath + ".json"
    }

    override fun getType(): Troute.Type = Troute.Type.Route
}
