/*
 * Runs the activity's route setup for the given editor inside a coroutine.
 */
package com.evdetor.mobile.activity

import com.evdetor.mobile.maps.planner.models.RouteEditor

class RouteSetupJob(private val activity: RoutePlanningActivity, private val editor: RouteEditor) {
    suspend fun execute() {
        RoutePlanningActivity.runRouteSetup(activity, editor)
    }
}
