/*
 * Builds an explore search request around one fixed point and map bounds, adding the filter
 * parameters and optional keyword given at each call.
 */
package com.evdetor.mobile.fragments.searches

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.jobs.net.searches.ExploreSearchRequest

class LatLngRequestFactory(private val latLng: LatLng, private val bounds: LatLngBounds) {
    operator fun invoke(filterParams: Map<String, String>, keyword: String?) =
        ExploreSearchRequest(latLng, bounds, filterParams, keyword)
}
