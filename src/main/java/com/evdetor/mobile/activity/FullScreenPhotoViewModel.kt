/*
 * Keeps the state of a full-screen photo viewer: it reads launch data from an intent once, loads
 * the photo list in the background, and exposes the selected photo, menu choices, loading state
 * and controls visibility as state flows. currentPhoto is derived from the photo list and
 * currentIndex, and menuOptions combines it with the delete and set-cover flags and the
 * highlighted photo id. Delete and highlight requests run actions on viewModelScope. When a delete
 * action reports ActiveJobs, a PhotoDeleteJob is sent to the observer, whose onPhotoDeleteEvent
 * callback removes that photo id from the list. The observer is registered at construction and
 * unregistered in onCleared.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.actions.misc.DeletePhotoAction
import app.actions.misc.SetHighlightedPhotoAction
import app.jobs2.PhotoDeleteJob
import app.track.ExtraKeys
import actionhost.ActionHost
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.model.Photo
import logging.Logger2
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class FullScreenPhotoViewModel : ViewModel() {

    private val controlsVisible = MutableStateFlow(false)
    val controlsVisibleFlow = controlsVisible.asStateFlow()

    private val events = Channel<Unit>(Channel.CONFLATED)
    val eventFlow: ReceiveChannel<Unit> = events

    private val loading = MutableStateFlow(false)
    val loadingFlow = loading.asStateFlow()

    private val photos = MutableStateFlow(emptyList<Photo>())
    val photosFlow = photos.asStateFlow()

    /**
     * Writable from outside and not checked against the list; an out-of-range value simply makes
     * currentPhoto null.
     */
    val currentIndex = MutableStateFlow(0)
    private val currentPhotoId = MutableStateFlow<String?>(null)
    val currentPhotoIdFlow = currentPhotoId.asStateFlow()

    class CurrentPhoto(val photo: Photo, val index: Int, val count: Int)

    /**
     * getOrNull yields null before the list loads or when the index is out of range, e.g. 3 photos
     * at index 5. Eager sharing keeps .value current without collectors, which the delete and
     * highlight methods rely on.
     */
    val currentPhoto: StateFlow<CurrentPhoto?> = combine(photosFlow, currentIndex) { photos, index ->
        photos.getOrNull(index)?.let {
            CurrentPhoto(it, index, photos.size)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    data class MenuOptions(
        val showViewActivity: Boolean = false,
        val showDelete: Boolean = false,
        val showSetCover: Boolean = false,
    )

    private val showSetCover = MutableStateFlow(false)
    private val showDelete = MutableStateFlow(false)

    /**
     * Example: both flags true and the current photo already highlighted gives showSetCover false,
     * and showViewActivity is false because the set-cover flag is on.
     */
    val menuOptions = combine(currentPhoto, showSetCover, showDelete, currentPhotoIdFlow) { info, showSetCover, showDelete, currentPhotoId ->
        val showViewActivity = !showSetCover && info?.photo?.parent != null
        val showSetCoverOption = showDelete && showSetCover && currentPhotoId != info?.photo?.id

        MenuOptions(showViewActivity, showDelete, showSetCoverOption)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, MenuOptions())

    private val photoDeleteObserver = object : AsyncRequestHandler() {
        fun onPhotoDeleteEvent(e: PhotoDeleteJob) {
            removePhoto(e.photoId)
        }
    }.apply { register(ExtraKeys.PHOTO_DELETE_EVENT) }

    override fun onCleared() {
        super.onCleared()
        photoDeleteObserver.unRegister()
    }

    fun deleteCurrentPhoto(host: ActionHost) {
        // Returns quietly when there is no current photo or the intent did not allow delete.
        val photoId = currentPhoto.value?.photo?.id ?: return
        val showDelete = showDelete.value
        if (!showDelete) return

        viewModelScope.launch {
            val result = DeletePhotoAction(host, photoId).handle()
            // Only an ActiveJobs result queues the delete job; other results leave the list
            // unchanged.
            when(result) {
                is Action.HandleResult.ActiveJobs -> photoDeleteObserver.doRequest(PhotoDeleteJob(photoId))
                else -> {}
            }
        }
    }

    fun highlightCurrentPhoto(host: ActionHost) {
        val photoId = currentPhoto.value?.photo?.id ?: return
        val showSetCover = showSetCover.value
        if (!showSetCover) return

        viewModelScope.launch {
            val result = SetHighlightedPhotoAction(host, photoId).handle()
            // Recording the id hides the set-cover option for this photo through menuOptions.
            when(result) {
                is Action.HandleResult.ActiveJobs -> currentPhotoId.value = photoId
                else -> {}
            }
        }
    }

    private var intentRead: Boolean = false
    fun maybeReadIntent(intent: Intent) {
        // The flag is set before the null check, so a missing extra also counts as read and later
        // calls cannot reset flags, index or photos.
        if (intentRead) return
        intentRead = true

        val info: PhotoActivityInfo? = intent.getParcelableExtra(ExtraKeys.EXTRA_DATA)
        if (info == null) return

        showDelete.value = info.isFlagged
        showSetCover.value = info.isSelected
        currentPhotoId.value = info.caption
        // Set before the photos arrive, so currentPhoto stays null until the load finishes.
        this.currentIndex.value = info.position

        loading.value = true
        viewModelScope.launch {
            val photos = info.source.loadPhotos()
            // A failed load leaves the list empty.
            if (photos != null) {
                this@FullScreenPhotoViewModel.photos.value = photos
            } else {
                Logger2.i("maybeReadIntent: Failed to load photos from $info")
            }

            loading.value = false
        }
    }

    fun removePhoto(photoId: String) {
        // Removes every entry with this id; an unknown id leaves the list as it was.
        val updated = photos.value.filter {
            it.id != photoId
        }
        // The channel is conflated, so trySend keeps this until a receiver collects it.
        if (updated.isEmpty()) {
            events.trySend(Unit)
        }

        this@FullScreenPhotoViewModel.photos.value = updated
        // Clamps to the new last index, e.g. deleting from 3 photos at index 2 gives index 1; an
        // emptied list gives -1, so currentPhoto becomes null.
        currentIndex.value = currentIndex.value.coerceAtMost(photos.value.lastIndex)
    }

    fun toggleControlsVisible() {
        controlsVisible.value = !controlsVisible.value
    }
}
