/*
 * Inflates ActivityPlanRouteBinding with the activity's layout inflater, creating a new binding on
 * every call.
 */
package com.evdetor.mobile.activity

import androidx.activity.ComponentActivity
import app.ui.binding.ActivityPlanRouteBinding

class ViewBindingInflater(private val activity: ComponentActivity) : () -> ActivityPlanRouteBinding {
    override fun invoke(): ActivityPlanRouteBinding {
        return ActivityPlanRouteBinding.inflate(activity.getLayoutInflater())
    }
}
