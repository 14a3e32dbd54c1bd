/*
 * Wraps an ExploreError as an Outcome.Failure named after the constant, alongside an optional
 * bounds search response.
 */
package com.evdetor.mobile.model.explore

import app.ui.Outcome
import com.evdetor.mobile.lib.jobs.net.searches.ExploreSearchRequest

open class ExploreFailure(
    val reason: ExploreError,
    val boundsResponse: ExploreSearchRequest.BoundsSearchResponse?
) : Outcome.Failure(reason.name)
