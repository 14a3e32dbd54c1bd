/*
 * Turns a finished explore search request into an outcome: success when its response holds
 * results, otherwise an explore failure that carries the response and a reason.
 */
package com.evdetor.mobile.fragments.searches

import base.AppDispatchers
import app.ui.Outcome
import com.evdetor.mobile.lib.jobs.net.searches.ExploreSearchRequest
import com.evdetor.mobile.model.explore.ExploreError
import com.evdetor.mobile.model.explore.ExploreFailure

object BoundsSearchMapper {
    operator fun invoke(request: ExploreSearchRequest): Outcome<ExploreSearchRequest.BoundsSearchResponse> =
        request.response.let { resp ->
            if (resp != null && !resp.results.isNullOrEmpty()) {
                Outcome.Success(resp)
            } else when {
                // Offline takes priority over the request's connection error flag, and NoResults
                // means no results despite a working connection.
                AppDispatchers.instance.isOffline() -> ExploreFailure(ExploreError.Offline, resp)
                request.connectionError -> ExploreFailure(ExploreError.Network, resp)
                else -> ExploreFailure(ExploreError.NoResults, resp)
            }
        }
}
