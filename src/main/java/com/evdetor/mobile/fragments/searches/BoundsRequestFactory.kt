/*
 * Builds an explore search request for one fixed map bounds, adding the filter parameters and
 * optional keyword given at each call.
 */
package com.evdetor.mobile.fragments.searches

import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.jobs.net.searches.ExploreSearchRequest

class BoundsRequestFactory(private val bounds: LatLngBounds) {
    operator fun invoke(filterParams: Map<String, String>, keyword: String?) =
        ExploreSearchRequest(bounds, filterParams, keyword)
}
