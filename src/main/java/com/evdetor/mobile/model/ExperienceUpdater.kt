/*
 * Tracks whether the app has come to the foreground through the process lifecycle. register()
 * makes this object the one observed instance and removes any earlier one. ON_START sets
 * isForeground, and consumeForeground() returns the flag and clears it, so each return to the
 * foreground is reported once. consumeForeground() returns false when nothing is registered.
 */
package com.evdetor.mobile.model

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import logging.Logger2

class ExperienceUpdater : LifecycleObserver {
    var isForeground: Boolean = true

    fun register() {
        val previous = instance
        if (previous != null) {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(previous)
        }

        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        instance = this
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        Logger2.log("App Backgrounded")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        isForeground = true
    }

    companion object {
        private var instance: ExperienceUpdater? = null

        fun getInstance(): ExperienceUpdater? {
            return instance
        }

        fun consumeForeground(): Boolean {
            val result = instance?.isForeground ?: false
            instance?.apply { isForeground = false }
            return result
        }
    }
}
