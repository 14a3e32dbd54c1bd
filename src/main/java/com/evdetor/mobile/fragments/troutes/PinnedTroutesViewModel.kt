/*
 * Listens, for as long as this ViewModel lives, for RouteTypeJob requests registered under
 * RouteTypeJob.tag. Each successful one posts a one-shot SingleEvent(true) to pinnedChanges so
 * observers can reload pinned items. The registration is dropped in onCleared.
 */
package com.evdetor.mobile.fragments.troutes

import androidx.lifecycle.ViewModel
import app.jobs2.RouteTypeJob
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.util.MutableValueLiveData
import com.evdetor.mobile.view_models.SingleEvent
import logging.Logger2

class PinnedTroutesViewModel : ViewModel() {
  val pinnedChanges = MutableValueLiveData<SingleEvent<Boolean>?>(null)

  private val sync = object : AsyncRequestHandler() {
    fun onRequestOk(job: RouteTypeJob) {
      Logger2.d("onRequestOk: PinnedItemsChangedEvent ${job.type}")
      pinnedChanges.postValue(SingleEvent(true))
    }
  }

  init {
    sync.register(RouteTypeJob.tag)
  }

  override fun onCleared() {
    super.onCleared()
    sync.unRegister()
  }
}
