/*
 * Loads the editor delegate and route editor from the map model, stores both on the activity, and
 * returns the loaded result as Any.
 */
package com.evdetor.mobile.activity

import app.planner.persist.RouteEditorDelegate

class RouteEditorLoader(private val activity: RoutePlanningActivity) {
    fun load(): Any {
        val result = RouteEditorDelegate.load(RoutePlanningActivity.getMapModel(activity))
        RoutePlanningActivity.setEditorDelegate(activity, result.first)
        RoutePlanningActivity.setRouteEditor(activity, result.second)
        return result
    }
}
