/*
 * setValue skips values equal to the current one, so observers are only notified when the value
 * actually changes.
 */
package com.evdetor.mobile.lib.util

import androidx.lifecycle.MutableLiveData

class DistinctLiveData<T>(fromValue: T) : MutableLiveData<T>(fromValue) {
    override fun setValue(value: T) {
        if (value != this.value) super.setValue(value)
    }
}
