/*
 * Lazily supplies the activity's default ViewModel factory, fetching it from the activity anew on
 * each invocation.
 */
package com.evdetor.mobile.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryFallback(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
