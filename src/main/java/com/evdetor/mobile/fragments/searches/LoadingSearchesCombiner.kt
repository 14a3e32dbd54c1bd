/*
 * Derives a loading flag from a search outcome and an identifier set; an Empty outcome counts as
 * loading, and other non-success outcomes do not.
 */
package com.evdetor.mobile.fragments.searches

import app.ui.Outcome
import com.evdetor.mobile.lib.jobs.net.searches.ExploreSearchRequest
import com.evdetor.mobile.lib.model.TrouteIdentifier

class LoadingSearchesCombiner {
    suspend fun combine(q: Outcome<ExploreSearchRequest.BoundsSearchResponse>, r: Set<TrouteIdentifier>): Boolean = when(q) {
        is Outcome.Success -> {
            // Gives true until every result id is in the set; null results give false, and so do
            // empty results.
            q.value.results
                ?.map { it.id }
                ?.let { ids -> !r.containsAll(ids) }
                ?: false
        }
        is Outcome.Empty -> true
        else -> false
    }
}
