/*
 * Forwards each boolean it receives to the activity as its new search-enabled setting.
 */
package com.evdetor.mobile.activity

class BooleanStateHandler(private val activity: RoutePlanningActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        RoutePlanningActivity.setSearchEnabled(activity, value)
    }
}
