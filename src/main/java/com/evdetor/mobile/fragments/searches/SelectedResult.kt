/*
 * Keeps the selected bounds result only while the latest outcome is a success whose results
 * contain its id; otherwise the selection becomes null.
 */
package com.evdetor.mobile.fragments.searches

import app.ui.Outcome
import com.evdetor.mobile.lib.jobs.net.searches.ExploreSearchRequest
import com.evdetor.mobile.lib.model.searches.BoundsSearchResult

class SelectedResult {
    suspend fun combine(q: BoundsSearchResult?, r: Outcome<ExploreSearchRequest.BoundsSearchResponse>) : BoundsSearchResult? =
        q?.let { selectedResult ->
            val response: ExploreSearchRequest.BoundsSearchResponse? = (r as? Outcome.Success)?.value
            // Null or missing results count as not found.
            val selectedResultIsValid = response?.results
                ?.any { it.id == selectedResult.id }
                ?: false
            if (selectedResultIsValid) selectedResult else null
        }
}
