/*
 * Converts bounds back into the two-point list, southwest first, that
 * SearchResultLatLng.asLatLngBounds reads, so the two convert back and forth.
 */
@file:JvmName("SearchResultLatLngKt")

package com.evdetor.mobile.lib.model.searches

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds

fun LatLngBounds.asList(): List<SearchResultLatLng> {
    return listOf(
        southwest.toSRLL(),
        northeast.toSRLL()
    )

}

private fun LatLng.toSRLL(): SearchResultLatLng = SearchResultLatLng(latitude, longitude)
