/*
 * Sentinel elevation marking a RoutePoint with no known height.
 */
package com.evdetor.mobile.lib.model.planner

const val INVALID_ELEVATION = -6000.0
