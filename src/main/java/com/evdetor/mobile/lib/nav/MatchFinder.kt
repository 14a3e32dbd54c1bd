/*
 * Finds route positions for a point, either anywhere or only nearby.
 */
package com.evdetor.mobile.lib.nav

import com.evdetor.mobile.core.model.LatLng

interface MatchFinder {
    fun findAllMatches(p: LatLng): List<SegmentPosition>
    fun findNearMatches(p: LatLng): List<SegmentPosition>
}
