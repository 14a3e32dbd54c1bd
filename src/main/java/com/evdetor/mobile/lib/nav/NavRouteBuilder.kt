/*
 * Declares a chained builder that collects a route's name, segment chain, bounds, segments, route
 * matches and position; each setter and build return a builder. The companion holds an optional
 * shared instance.
 */
package com.evdetor.mobile.lib.nav

import com.evdetor.mobile.core.model.LatLngBounds

interface NavRouteBuilder {
    fun withName(name: String): NavRouteBuilder
    fun withChain(chain: SegmentChain): NavRouteBuilder
    fun withBounds(bounds: LatLngBounds): NavRouteBuilder
    fun withSegments(segments: List<TrackSegment>): NavRouteBuilder
    fun withRouteMatches(routeMatches: List<SegmentPosition>?): NavRouteBuilder
    fun withPosition(position: SegmentPosition): NavRouteBuilder

    fun build(): NavRouteBuilder

    companion object {
        private var instance: NavRouteBuilder? = null

        /**
         * Returns null until the instance is assigned.
         */
        fun getInstance(): NavRouteBuilder? {
            return instance
        }
    }
}
