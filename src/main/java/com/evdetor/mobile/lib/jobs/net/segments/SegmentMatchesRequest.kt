/*
 * Fetches the matches for one segment, and the criteria picks which flag is sent. After parsing,
 * the returned list is reversed in place.
 */
package com.evdetor.mobile.lib.jobs.net.segments

import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import app.jobs.net.JsonRequest

class SegmentMatchesRequest(private val segmentId: TrouteRemoteId, private val criteria: MatchCriteria) : JsonRequest<SegmentMatchesResponse>() {
    enum class MatchCriteria {
        Best,
        Friends,
        All
    }

    override fun getPath(): String? = "/segments/${segmentId.value}/matches.json"

    init {
        // Best adds no flag, Friends adds friends=true, and All adds all=true.
        when(criteria) {
            MatchCriteria.Friends -> addHeader("friends", "true")
            MatchCriteria.All -> addHeader("all", "true")
            else -> Unit
        }
    }

    override fun onResultParsed() {
        // This reverses the server's order in place, which is why the response holds a
        // MutableList. A null result or list is left untouched.
        result?.segment_matches?.reverse()
    }
}
