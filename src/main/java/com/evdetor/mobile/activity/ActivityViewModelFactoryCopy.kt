/*
 * Reads the activity's default ViewModel factory on every call and never caches it, so the factory
 * is looked up only when requested.
 */
package com.evdetor.mobile.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryCopy(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
