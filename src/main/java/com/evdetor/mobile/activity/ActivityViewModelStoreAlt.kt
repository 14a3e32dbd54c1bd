/*
 * Supplies the activity's ViewModelStore lazily, asking the activity for it again every time it is
 * invoked.
 */
package com.evdetor.mobile.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreAlt(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
