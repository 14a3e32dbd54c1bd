/*
 * Builds a request to the explore endpoint from one of three inputs: a bounding box, a point with
 * finger bounds, or a next-page Uri. Each filter entry and the optional query are added through
 * addHeader. After parsing, the request reads three getters on every result. The response type
 * carries the search meta and looks up the user for a result in its extras.
 */
package com.evdetor.mobile.lib.jobs.net.searches

import android.net.Uri
import androidx.annotation.Keep
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.model.api.V3MultiResultsResponse
import com.evdetor.mobile.lib.model.searches.BoundsSearchResult
import com.evdetor.mobile.lib.model.users.RWUser
import app.jobs.net.V3Request

class ExploreSearchRequest private constructor(private val path: String) : V3Request<ExploreSearchRequest.BoundsSearchResponse>() {
    constructor(bounds: LatLngBounds, filterParams: Map<String, String>, query: String?) : this("/explore.json", filterParams, query) {
        // The box is formatted by formatBounds from the companion, so it uses the same layout as
        // KeywordSearchRequest.
        addHeader("bounding_box", bounds.formatBounds())
    }

    /**
     * The point goes out as separate lat and lng values, and the finger bounds use the same
     * four-number layout.
     */
    constructor(through: LatLng, finger: LatLngBounds, filterParams: Map<String, String>, query: String?) : this("/explore.json", filterParams, query) {
        addHeader("lat", through.latitude.toString())
        addHeader("lng", through.longitude.toString())
        addHeader("finger", finger.formatBounds())
    }

    /**
     * This runs before the calling constructor's body, so filters and q are added before
     * bounding_box, lat, lng or finger.
     */
    private constructor(pathIn: String, filterParams: Map<String, String>, query: String?) : this(pathIn) {
        for (entry in filterParams.entries) {
            addHeader(entry.key, entry.value)
        }
        if (query != null) {
            addHeader("q", query)
        }
    }

    /**
     * A Uri with no path falls back to "/explore.json", and a parameter with no value is added as
     * "".
     */
    constructor(next: Uri) : this(next.path ?: "/explore.json") {
        for (key in next.queryParameterNames) {
            addHeader(key, next.getQueryParameter(key) ?: "")
        }
    }

    override fun getPath() = path
    override fun onResponseParsed() {
        response?.results?.forEach { bounds ->
            // Read only for the getters' side effects on each result.
            bounds.surfaces
            bounds.arrows
            bounds.mileage
        }
    }

    @Keep
    class BoundsSearchResponse : V3MultiResultsResponse<BoundsSearchResult>() {
        var meta: SearchesMeta? = null
            private set

        /**
         * Returns null when the result has no userId, when the extras hold no user map, or when
         * the entry for that id is not an RWUser.
         */
        fun userForResult(result: BoundsSearchResult): RWUser? = result.userId?.let { userId ->
            (extras?.extras?.get(RWUser::class.java) as HashMap<String, Any?>?)?.get(userId) as? RWUser
        }
    }

    companion object BoundsFormatter {
        /**
         * Order is southwest lat, southwest lng, northeast lat, northeast lng, so sw (1.0, 2.0)
         * and ne (3.0, 4.0) give "1.0,2.0,3.0,4.0".
         */
        fun LatLngBounds.formatBounds(): String = "${southwest.latitude},${southwest.longitude},${northeast.latitude},${northeast.longitude}"
    }
}
