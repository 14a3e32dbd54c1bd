/*
 * Drives an AsyncRequestHandler from a Lifecycle: it starts observing at construction, registers
 * with the executor on registerEvent (ON_RESUME by default) and unregisters on unregisterEvent
 * (ON_PAUSE by default).
 */
package com.evdetor.mobile.core.async.jobs

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.evdetor.mobile.core.async.AsyncRequestHandler

open class SimpleLifecycleDataSync(
  lifecycle: Lifecycle,
  tag: String? = null,
  private val registerEvent: Lifecycle.Event = Lifecycle.Event.ON_RESUME,
  private val unregisterEvent: Lifecycle.Event = Lifecycle.Event.ON_PAUSE
) : AsyncRequestHandler(), LifecycleObserver {

  init {
    this.tag = tag
    lifecycle.addObserver(this)
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
  fun onLifecycleEvent(source: LifecycleOwner, event: Lifecycle.Event) {
    // The two checks are independent, so if both events are the same, one event registers and then
    // at once unregisters.
    if (registerEvent == event) {
      register()
    }

    if (unregisterEvent == event) {
      unRegister()
    }
  }

}
