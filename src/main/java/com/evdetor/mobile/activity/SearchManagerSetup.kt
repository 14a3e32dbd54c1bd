/*
 * Installs a fresh PlannerSearch on the map once it is available, replacing any manager the
 * activity already holds.
 */
package com.evdetor.mobile.activity

import androidx.appcompat.widget.SearchView
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.maps.planner.contexts.PlannerHost
import com.evdetor.mobile.maps.planner.contexts.PlannerSearch
import logging.Logger2

class SearchManagerSetup(private val activity: RoutePlanningActivity, private val host: PlannerHost, private val searchView: SearchView) : (RWMap) -> Unit {
    override fun invoke(m: RWMap) {
        val existing = RoutePlanningActivity.getSearchManager(activity)
        // The old manager is released from its host and removed from the map first, so it no
        // longer gets feature events next to the new one.
        if (existing != null) {
            Logger2.log("setupSearchManager: clearing old manager")
            existing.releaseHost()
            m.removeFeatureListener(existing)
        }
        Logger2.log("createSearchManagerIfReady: creating new manager")
        val newManager = PlannerSearch(host, searchView)
        m.addFeatureListener(newManager, true)
        // The new manager starts with the activity's current search-enabled flag and is then
        // stored back on the activity.
        newManager.setEnabled(RoutePlanningActivity.isSearchEnabled(activity))
        RoutePlanningActivity.setSearchManager(activity, newManager)
    }
}
