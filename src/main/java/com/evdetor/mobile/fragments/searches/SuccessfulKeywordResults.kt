/*
 * Keeps the last successful keyword response: a new success replaces it, and other outcomes keep
 * the previous one.
 */
package com.evdetor.mobile.fragments.searches

import app.ui.Outcome
import com.evdetor.mobile.lib.jobs.net.searches.KeywordSearchRequest

class SuccessfulKeywordResults {
    suspend fun combine(
        q: KeywordSearchRequest.KeywordSearchResponse?,
        r: Outcome<KeywordSearchRequest.KeywordSearchResponse>?
    ): KeywordSearchRequest.KeywordSearchResponse? {
        return when(r) {
            is Outcome.Success -> r.value
            // A null outcome clears the response instead of keeping the previous one.
            null -> null
            else -> q
        }
    }
}
