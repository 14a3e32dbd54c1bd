/*
 * Returns the activity's ViewModelStore on each call, putting off the lookup until a ViewModel is
 * requested.
 */
package com.evdetor.mobile.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStore(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
