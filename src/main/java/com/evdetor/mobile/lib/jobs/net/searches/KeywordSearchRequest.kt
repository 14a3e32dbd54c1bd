/*
 * Requests keyword autocomplete results inside a bounding box, sending the box and the typed
 * query. Once the response is parsed, each result is stamped with the query that produced it.
 */
package com.evdetor.mobile.lib.jobs.net.searches

import androidx.annotation.Keep
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.model.api.V3MultiResultsResponse
import com.evdetor.mobile.lib.model.searches.KeywordSearchResult
import app.jobs.net.V3Request

class KeywordSearchRequest(bounds: LatLngBounds, private val query: String) : V3Request<KeywordSearchRequest.KeywordSearchResponse>() {
    init {
        // with(ExploreSearchRequest) brings the companion's formatBounds extension into scope.
        addHeader("bounding_box", with(ExploreSearchRequest) { bounds.formatBounds() })
        addHeader("q", query)
    }

    override fun getPath() = "/explore/autocomplete.json"
    override fun onResponseParsed() {
        super.onResponseParsed()
        // This runs after super's handling, so every result keeps the text it was matched against.
        response?.results?.forEach { it.query = query }
    }

    @Keep
    class KeywordSearchResponse : V3MultiResultsResponse<KeywordSearchResult>() {
        var meta: SearchesMeta? = null
            private set
    }

}
