package com.evdetor.mobile.view_models

import actionhost.ActionHost
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.jobs.net.troutes.TripCardDownload
import com.evdetor.mobile.lib.model.Photo
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.evdetor.mobile.lib.util.MutableValueLiveData
import com.evdetor.mobile.lib.util.ValueLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import logging.Logger2

class ShareCardViewModel : ViewModel() {
  val troute: ValueLiveData<Troute?>
    get() = trouteData
  private val trouteData = MutableValueLiveData<Troute?>(null)

  val photo: ValueLiveData<Photo?>
    get() = photoData
  private val photoData = MutableValueLiveData<Photo?>(null)

  val photoEnabled: ValueLiveData<Boolean>
    get() = photoEnabledData
  private val photoEnabledData = MutableValueLiveData<Boolean>(true)

  private val photos = MutableValueLiveData<List<Photo>?>(null)

  val card: LiveData<TripCardDownload?>
    get() = cardData
  private val cardData = MutableValueLiveData<TripCardDownload?>(null)

  var shareState = ShareState.NonePending

  /**
   * The trip and photo ids of the current or last card request; a null photo id means a card
   * without a photo.
   */
  private var loadKey: Pair<TrouteRemoteId, String?>? = null
  private var loadJob: Job? = null

  /**
   * Every setter below calls this after updating its value.
   */
  private fun loadCard(actionHost: ActionHost) {
    val tripId = troute.value?.id
    // When photos are disabled the selected photo is ignored, so the trip card is requested alone.
    val photoId =  if(photoEnabled.value == true) photo.value?.id else null

    //If no trip, no need to load anything
    if (tripId == null) {
      //Kill any active call
      loadJob?.cancel()
      // Cleared so that selecting the same trip again starts a fresh load instead of being taken
      // as already in progress.
      loadKey = null

      //reset card
      cardData.value = null
      return
    }

    //if we are trying to load what we're already loading, quit
    if (loadKey == tripId to photoId) {
      // the current job is loading what we need! We'll get the update if we wait
      Logger2.debug("loadCard: Already loading trip $tripId with photo $photoId")
      return
    }

    //we're loading a new combo, so kill the previous one
    loadJob?.cancel()
    // Recorded before the loaded-card check, so repeat calls for a card already shown also stop at
    // the key match above.
    loadKey = tripId to photoId

    //if we have exactly what we want, no need for an update
    if (cardData.value?.let { it.tripId == tripId && it.photoPath == photoId } == true) {
      // the current state has what we want to load
      Logger2.debug("loadCard: Already loaded trip $tripId with photo $photoId")
      return
    }

    //Launch a new job and start doing the api request
    loadJob = viewModelScope.launch(Dispatchers.IO) {
      val job = TripCardDownload(tripId, photoId)
      OfflineRetryableJobAction.create(job, actionHost)
      if (!isActive) return@launch
      if (job.error == null) {
        // postValue because this runs on an IO thread; on error the previous card stays in place.
        cardData.postValue(job)
      } else {
        // Cleared so that requesting the same card again retries the download.
        if (loadKey == tripId to photoId) loadKey = null
        Logger2.error("Failed to load trip card for trip $tripId with photo id $photoId: ${job.error}")
      }
    }
  }

  fun selectPhoto(photo: Photo?, actionHost: ActionHost) {
    photoData.value = photo
    loadCard(actionHost)
  }

  fun selectTroute(troute: Troute?, actionHost: ActionHost) {
    trouteData.value = troute
    loadCard(actionHost)
  }

  fun setPhotoEnabled(value: Boolean, actionHost: ActionHost) {
    photoEnabledData.value = value
    loadCard(actionHost)
  }

  enum class ShareState {
    NonePending,
    SharePending,
    ChoiceResultNotSupported
  }
}
