/*
 * Cancels a coroutine job when the observed lifecycle reaches ON_STOP.
 */
package com.evdetor.mobile.lib.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import kotlinx.coroutines.Job

class CoroutineLifecycleObserver : LifecycleObserver {
    private lateinit var job: Job

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun cancel() {
        // The isInitialized check stops access to an unassigned job from throwing.
        if (::job.isInitialized && job.isActive) {
            job.cancel()
        }
    }
}
