/*
 * Backs the screen where a recorded troute is saved, or edited if it has already been uploaded,
 * keeping form values in step with the troute's metadata. The init block starts from the upload
 * info: it works out whether the troute is remote, which sets read-only metadata and rules out
 * publishing, then fills in defaults from the account. The UI collects the StateFlows (load state,
 * publish summary, photo status, events) and drains the channels (dialog requests, local ids,
 * permission prompts). Saving goes from onSaveClicked, through an optional Wi-Fi confirm dialog,
 * to startForegroundSave, which writes the form to the DAO and emits an UploadManager. observeHost
 * must be called before action results such as deletes and media permissions can reach this model.
 */
package com.evdetor.mobile.fragments

import android.annotation.SuppressLint
import android.net.Uri
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewModelScope
import actionhost.ActionHost
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.dialog_fragment.KeyValueChooserDialogFragment
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad
import com.evdetor.mobile.lib.jobs.uploaders.TrouteUploader as NewTrouteUploader
import com.evdetor.mobile.lib.jobs.uploaders.PhotoUploader
import com.evdetor.mobile.lib.jobs.uploaders.Uploader
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.LocalPhoto
import com.evdetor.mobile.lib.model.PushApplication
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteMetadata
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.evdetor.mobile.lib.model.troutes.TrouteUploadInfo
import com.evdetor.mobile.service.upload.UploadService
import app.database.PhotoStore
import app.database.TrouteDao
import app.troute.actions.DeleteTrouteAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import logging.Logger2
import app.ui.NetworkMonitor
import nl.snp.mobile.R
import app.permission.MediaPermissionAction
import photos.PhotoSpider
import app.upload.TrouteUploader
import app.upload.UploadManager
import app.resources2.AppUtils.getBooleanPrefRes
import app.resources2.AppUtils.getFormattedString
import app.resources2.AppUtils.getString
import app.resources2.AppUtils.writeBooleanPrefApp as putBooleanPref
import app.resources2.AppUtils.writeIntPrefApp as putIntPref
import app.resources2.AppUtils.getBooleanPref as readBooleanPrefApp

/**
 * Needs a TrouteUploadInfo, so it is built through create and its factory rather than the default
 * ViewModelProvider path.
 */
class TripSaveViewModel(uploadInfo: TrouteUploadInfo) : ViewModel() {
    /**
     * Events go out through a StateFlow, which keeps only the latest one, so a new event replaces
     * any the UI has not collected yet.
     */
    sealed class Event {
        class UploadStarted(val uploader: UploadManager) : Event()
        class TrouteReady(private val troute: Troute?) : Event()
        class ShowError(val error: String) : Event()
    }

    /**
     * The tag is what onChoicesSelected and handlePhotoConfirm later compare against to tell
     * dialogs apart.
     */
    class DialogRequest(val dialog: DialogFragment, val tag: String)
    class PhotoStatusText(val text: String, val colorRes: Int)

    /**
     * ExistingTroute is chosen only when the troute is remote; otherwise there is nothing on the
     * server to save against.
     */
    sealed class SaveTarget {
        object NoTroute : SaveTarget()
        class ExistingTroute(val troute: Troute) : SaveTarget()
    }

    /**
     * Unlimited capacity, so the trySend in updatePhotos is never refused for lack of buffer
     * space.
     */
    private val trouteLocalIdChannel = Channel<TrouteLocalId>(Channel.UNLIMITED)
    val trouteLocalIds: ReceiveChannel<TrouteLocalId> get() = trouteLocalIdChannel
    val isLocal get() = !isRemote
    val isUnsaved get() = !isRemote
    val isTrip get() = troute.isTrip
    /**
     * Publishing needs a troute that is not yet remote and at least one push application on the
     * account.
     */
    val canPublish get() = !isRemote && pushApplications.isNotEmpty()

    /** Current form values (initialized from upload info, updated by UI) */
    var title: String? = null
        set(value) { field = value; metadata.updatedTitle.value = value }
    /**
     * Written only through setVisibility, which also mirrors the value into metadata.
     */
    var visibility: Int? = null
        private set
    var gearId: String? = null
        private set
    var description: String? = null
        set(value) { field = value; metadata.updatedDescription.value = value }

    val saveButtonLabel: Int
        get() = if (isRemote) R.string.edit else R.string.save

    val saveTarget: SaveTarget
        get() = if (isRemote) SaveTarget.ExistingTroute(troute) else SaveTarget.NoTroute

    /**
     * Read from preferences on each access, so a change to the setting applies on the next
     * updatePhotos.
     */
    private val spiderPhotos: Boolean get() = getBooleanPrefRes(R.string.pref_spider_photos_key, R.bool.pref_spider_photos_default)

    private val troute: Troute
    private val localId: TrouteLocalId
    /**
     * Null unless the troute has an id, is not local and is not the Current troute; see init.
     */
    private val remoteId: TrouteRemoteId?
    private val isRemote: Boolean
    private val metadata: TrouteMetadata

    private val pushApplications: List<PushApplication>
    /**
     * Cached by updatePhotos and used by onSaveClicked to decide whether to ask about mobile data.
     */
    private var photoCount = 0
    /**
     * Once the spider job has been launched, this stays set, so updatePhotos never starts a second
     * spider.
     */
    private var photoJob: Job? = null
    /**
     * Remembers a forced refresh that came while media permission was missing, so the next
     * permitted run is treated as forced.
     */
    private var photosNeedRefresh = false
    /**
     * Makes sure the local id is sent automatically only once, the first time photos are found.
     */
    private var spiderPromptShown = false
    private var saveJob: Job? = null
    private var loadJob: Job? = null

    /**
     * Null until loadTroute sets LoadingState.
     */
    private val uiState = MutableStateFlow<UiState?>(null)
    val uiChannel: StateFlow<UiState?> get() = uiState.asStateFlow()

    /**
     * Conflated, so repeated permission prompts that come before the UI reads the channel merge
     * into one.
     */
    private val actionChannel = Channel<Unit>(Channel.CONFLATED)
    val actions: ReceiveChannel<Unit> get() = actionChannel

    private val publishSummary = MutableStateFlow("")
    val publishSummaryChannel: StateFlow<String> get() = publishSummary.asStateFlow()

    private val events = MutableStateFlow<Event?>(null)
    val eventChannel: StateFlow<Event?> get() = events.asStateFlow()

    private val photoStatus = MutableStateFlow(PhotoStatusText("", R.color.black))
    val photoStatusChannel: StateFlow<PhotoStatusText> get() = photoStatus.asStateFlow()

    private val dialogRequests = Channel<DialogRequest>(Channel.UNLIMITED)
    val dialogChannel: ReceiveChannel<DialogRequest> get() = dialogRequests

    /**
     * Keeps the host together with its collector job so that a later observeHost can cancel the
     * previous collection.
     */
    private var hostCollector: Pair<ActionHost, Job>? = null

    fun loadTroute(host: ActionHost) {
        // A second call while a load is still running is ignored, not queued.
        if (loadJob?.isActive == true) {
            Logger2.debug("loadTroute: already loading troute, bailing")
            return
        }

        uiState.value = UiState.LoadingState
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val load = TrouteLoad(troute)
            load.setCacheFirst(true)
            OfflineRetryableJobAction.create(load, host)

            val response = load.response
            // The full troute is shown only if the load reports no error; if the response is
            // missing or has no full troute, ErrorState carries the load's error, or an empty
            // string.
            val shownTroute = response?.troute?.full?.takeIf { load.hasNoError() }
            if (shownTroute != null) {
                uiState.value = UiState.LoadedState(shownTroute)
            } else {
                uiState.value = UiState.ErrorState(load.error ?: "")
            }
        }
    }

    fun observeHost(host: ActionHost) {
        // Cancel the old coroutine before starting a new one
        hostCollector?.second?.cancel()

        // Runs in viewModelScope, so the collection also ends when the ViewModel is cleared.
        val job = host.getActionEvents()
            .onEach(::onActionResult)
            .launchIn(viewModelScope)
        hostCollector = Pair(host, job)
    }

    /**
     * Completion comes back through onActionResult, which clears live logging if the deleted
     * troute is this one.
     */
    fun deleteTroute(host: ActionHost) {
        // Log that we're going to delete this trip
        RWApp.getApp().getAnalytics().logEvent("delete_ride", null)

        DeleteTrouteAction(
            host,
            troute,
            R.string.delete_current
        ).start()
    }

    /**
     * A non-null dialog means the publish chooser returned ids; a null dialog means the choices
     * are photo URI strings from the photo picker.
     */
    fun onChoicesSelected(choices: List<String>, dialog: DialogFragment?) {
        if (dialog != null) {
            // Publish choices are dropped when publishing is not allowed, such as for a remote
            // troute.
            if (dialog.tag == "LocalSaveDataStore.ChoosePublishDialog" && canPublish) {
                metadata.pushApps.value = choices
                updatePublishSummary()
            }
        } else {
            syncPhotos(choices)
            updatePhotos(false)
        }
    }

    /**
     * Returns true when the tag marked the dialog as handled here, so the caller can skip its own
     * handling.
     */
    fun handlePhotoConfirm(tag: String?): Boolean {
        if (tag == "LocalSaveDataStore.PhotoConfirmDialog") {
            startForegroundSave()
            return true
        }
        return false
    }

    /**
     * Turns on the Wi-Fi-only preference before saving, so later uploads respect it.
     */
    fun handleWifiConfirm(tag: String?): Boolean {
        if (tag == "LocalSaveDataStore.PhotoConfirmDialog") {
            putBooleanPref(getString(R.string.pref_require_wifi_key), true)
            startForegroundSave()
            return true
        }
        return false
    }

    fun onPublishClicked() {
        if (!canPublish) {
            Logger2.warn("onPublishClicked: publish not supported, bailing")
            return
        }

        // If no push apps have been chosen yet, nothing is preselected in the chooser.
        val selectedIds = metadata.pushApps.value?.toSet() ?: emptySet()
        val items = pushApplications.map { app ->
            KeyValueChooserDialogFragment.Item(
                app.name,
                app.id,
                selectedIds.contains(app.id),
            )
        }

        showDialog(
            KeyValueChooserDialogFragment.create(items, ""),
            "LocalSaveDataStore.ChoosePublishDialog"
        )
    }

    fun onSaveClicked() {
        val requireWifi = readBooleanPrefApp(getString(R.string.pref_require_wifi_key), false)
        // For example, with 11 photos, Wi-Fi not required and no Wi-Fi network, the user is asked
        // first; with 10 photos the save starts at once.
        if (photoCount > 10 && !requireWifi && !NetworkMonitor.getInstance().wifi.hasNetworks) {
            // User has photos to save, doesn't require wifi to upload, and is currently on the mobile network...
            showDialog(
                SimpleAlertDialogFragment.newFromStrings(
                    getString(R.string.photo_upload),
                    getFormattedString(R.string.photo_upload_long, photoCount),
                    getString(R.string.upload_now),
                    getString(R.string.upload_over_wifi)
                ),
                "LocalSaveDataStore.PhotoConfirmDialog"
            )
        } else {
            startForegroundSave()
        }
    }

    /**
     * A forced update means the troute id is sent even if it was sent before, and a missing
     * permission queues a prompt.
     */
    fun onPhotosClicked() {
        updatePhotos(true)
    }

    fun refreshPhotosAfterAction() {
        updatePhotos(true)
    }

    fun refreshPhotos() {
        updatePhotos(false)
    }

    fun setVisibility(visibility: Int?) {
        this.visibility = visibility
        metadata.updatedVisibility.value = visibility
    }

    fun setGearId(gearId: String?) {
        this.gearId = gearId
        metadata.updatedGearId.value = gearId
    }

    /**
     * Only ActiveJobs results are acted on, and only for delete and media-permission actions; all
     * others are ignored.
     */
    private fun onActionResult(result: Action.HandleResult) {
        if (result is Action.HandleResult.ActiveJobs) {
            when (val act = result.action) {
                is DeleteTrouteAction -> clearLiveLogging(act.troute)
                is MediaPermissionAction -> refreshPhotosAfterAction()
            }
        }
    }

    private fun showDialog(dialog: DialogFragment, tag: String) {
        dialogRequests.trySend(DialogRequest(dialog, tag))
    }

    /**
     * For example, stored A (UNSYNCED), B (LIVELOGGED) and C (IGNORED, with an id), and the user
     * picks A, C and a new URI D: B becomes TO_REMOVE, C goes back to UNSYNCED, D is saved as a
     * new UNSYNCED photo, and A is left unchanged.
     */
    private fun syncPhotos(photoStrs: List<String>) {
        val allPhotos = PhotoStore.listForTrip(localId, true).toSet()

        // Only grab unsynced photos
        val oldPhotos = allPhotos
            .filter {
                // The photos currently set for upload; these are what the new selection is
                // compared against.
                it.status == LocalPhoto.PhotoStatus.UNSYNCED ||
                        it.status == LocalPhoto.PhotoStatus.LIVELOGGED
            }

        // Fetch all new photos
        val newPhotos = photoStrs
            .map { Uri.parse(it) }
            .map { uri ->
                // Reuse the stored photo for this uri if there is one
                allPhotos.firstOrNull { it.uri == uri } ?: LocalPhoto(uri)
            }
            .toHashSet()

        // Work out which photos were removed and which were added
        val removePhotos = oldPhotos.filter { it !in newPhotos }
        val addPhotos = newPhotos.filter { it !in oldPhotos }

        // Remove or ignore any photos that the user no longer wants uploaded
        removePhotos.forEach { photo ->
            photo.local_troute_id = localId
            val photoId = photo.id
            // Photos that are already stored keep their row with a changed status; those with no
            // id are deleted.
            if (photoId != null) {
                photo.status = when (photo.status) {
                    // Live-logged photos are marked for removal, not ignored.
                    LocalPhoto.PhotoStatus.LIVELOGGED -> LocalPhoto.PhotoStatus.TO_REMOVE
                    else -> LocalPhoto.PhotoStatus.IGNORED
                }
                PhotoStore.updateStatusById(photoId, photo.status)
            } else {
                PhotoStore.deletePhoto(photo)
            }
        }

        // Then save the new photos
        addPhotos.forEach { photo ->
            val photoId = photo.id
            if (photoId != null) {
                photo.status = when (photo.status) {
                    // Re-picking a photo that was marked for removal gives it back its live-logged
                    // status and so undoes that removal.
                    LocalPhoto.PhotoStatus.TO_REMOVE -> LocalPhoto.PhotoStatus.LIVELOGGED
                    else -> LocalPhoto.PhotoStatus.UNSYNCED
                }
                PhotoStore.updateStatusById(photoId, photo.status)
            } else {
                photo.status = LocalPhoto.PhotoStatus.UNSYNCED
                photo.local_troute_id = localId

                // If this troute has been synced before, make sure we link the photo to the remote id...
                remoteId?.let { photo.parent_id = it.value; photo.parent_type = troute.type.typeName }
                PhotoStore.savePhoto(photo)
            }
        }
    }

    private fun clearLiveLogging(troute: Troute) {
        // Make sure we unset LIVE_LOGGING_STATUS if we just deleted the troute
        // that we're currently editing
        if (troute == this.troute) {
            // Reset to 0 so the deleted troute is no longer treated as being live logged;
            // TrouteReady(null) then tells the UI that nothing is left to show.
            putIntPref("com.evdetor.mobile.settings.LIVE_LOGGING_STATUS", 0)
            events.value = Event.TrouteReady(null)
        }
    }

    private fun startForegroundSave() {
        if (saveJob?.isActive == true) {
            Logger2.warn("startForegroundSave: save job already active, bailing")
            return
        }

        // The running upload service is paused so it does not work on the troute while this save
        // rewrites it.
        UploadService.runningService?.pause()

        saveJob = viewModelScope.launch(Dispatchers.IO) {
            if (isRemote) {
                // Editing a troute that has already been uploaded
                metadata.readonly = false
            } else {
                // Set the device type for the recorded trip
                metadata.deviceType.value = "phone"
            }

            // Get the most up-to-date version of this trip
            val trip = TrouteDao.findById(localId)
            // If the troute is missing, ShowError is emitted and no uploaders are built.
            if (trip == null) {
                val error = "troute with local id $localId not found"
                Logger2.error("startForegroundSave: $error")
                events.value = Event.ShowError(error)
                return@launch
            }

            // Existing troutes need a remote update
            trip.setFlag(Troute.Flag.NeedsRemoteUpdate, isRemote)

            // Writes the current form values together with the updated flags, so the uploaders
            // read the latest data.
            TrouteDao.updateRoute(
                localId,
                title,
                visibility,
                gearId,
                trip.flags
            )

            // Photo jobs depend on the troute job
            val trouteJob: Uploader = if (isRemote) {
                TrouteUploader(localId, viewModelScope)
            } else {
                NewTrouteUploader(localId, viewModelScope)
            }

            // Each photo uploader gets the troute uploader as a dependency, and the troute
            // uploader is placed first in the manager's list.
            val photoJobIds = PhotoStore.listForTrip(localId, false)
                .map { PhotoUploader(it.id, viewModelScope, trouteJob) }

            // Hand the combined upload to the UI
            val manager = UploadManager(listOf(trouteJob) + photoJobIds)
            events.value = Event.UploadStarted(manager)
        }
    }

    private fun updatePublishSummary() {
        // If no choice exists yet, the account's default apps are chosen and stored. For example,
        // apps A (default) and B give the summary "A", and an empty choice gives "None".
        val selected = metadata.pushApps.value ?: pushApplications.filter { it.isDefault }.map { it.id }.also {
            metadata.pushApps.value = it
        }
        val summary = pushApplications
            .filter { app -> app.id in selected }
            .map { it.name }
            .let { names ->
                if (names.isEmpty()) "None" else names.joinToString(", ")
            }

        publishSummary.value = summary
    }

    @SuppressLint("MissingPermission")
    private fun updatePhotos(forceRefresh: Boolean) {
        Logger2.debug("updatePhotos")

        // Without media permission, only the hint text is shown; a forced call also queues a
        // permission prompt on actionChannel.
        if (!MediaPermissionAction.isAllGranted) {
            // Tell the user that we can't find photos...
            if (forceRefresh) {
                photosNeedRefresh = true
                actionChannel.trySend(Unit)
            }
            photoStatus.value = PhotoStatusText(getString(R.string.find_my_photos), android.R.color.black)
            return
        }

        // Read and cleared before any return path below, so a pending refresh is used up exactly
        // once.
        val needsRefresh = photosNeedRefresh || forceRefresh
        photosNeedRefresh = false

        // Remove any photos that we can no longer access
        PhotoStore.listForTrip(localId, false)
            .filter { !it.exists() }
            .takeIf { it.isNotEmpty() }
            ?.let {
                Logger2.debug("updatePhotos: LocalPhotos have gone away: $it")
                PhotoStore.deletePhotos(it.map { it.id.toLong() })
            }

        val photoCount = PhotoStore.countForTrip(localId, false)
        Logger2.debug("updatePhotos: Found $photoCount unsynced photos for trip")
        this.photoCount = photoCount

        val countStr = if (photoCount > 0) getFormattedString(R.string.n_selected, photoCount) else ""
        // For example, 16 photos show yellow, 31 show red and 15 show black.
        val colorRes = when {
            photoCount > 30 -> R.color.photo_red
            photoCount > 15 -> R.color.photo_yellow
            else -> android.R.color.black
        }
        photoStatus.value = PhotoStatusText(countStr, colorRes)

        val showSpiderDialog = spiderPhotos
        // After the spider finishes, updatePhotos runs again on Main; photoJob is then set, so
        // that run takes the else branch.
        if (!isRemote && showSpiderDialog && photoJob == null) {
            // Kick off a job to load all of the photos...
            photoJob = viewModelScope.launch(Dispatchers.IO) {
                // Spider the photos for this troute
                PhotoSpider(localId).run()

                // Update the photo state on the main thread
                launch(Dispatchers.Main) {
                    updatePhotos(needsRefresh)
                }
            }
        } else if (needsRefresh || (!spiderPromptShown && photoCount > 0)) {
            spiderPromptShown = true
            trouteLocalIdChannel.trySend(localId)
        }
    }

    sealed class UiState {
        object LoadingState : UiState()
        class LoadedState(val troute: TrouteFull) : UiState()
        class ErrorState(val error: String) : UiState()
    }

    companion object {
        /**
         * ViewModelProvider returns the owner's existing instance if there is one, so info is used
         * only when the instance is first created.
         */
        fun create(owner: ViewModelStoreOwner, info: TrouteUploadInfo): TripSaveViewModel {
            return ViewModelProvider(owner,
                UploadInfoFactory(info)
            ).get(TripSaveViewModel::class.java)
        }

        /**
         * Ignores modelClass and always builds a TripSaveViewModel.
         */
        private class UploadInfoFactory(private val info: TrouteUploadInfo) : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return TripSaveViewModel(info) as T
            }
        }
    }

    /**
     * Runs after every property initializer above, so the flows and channels exist before the
     * title setter and updatePublishSummary write to them.
     */
    init {
        this.troute = uploadInfo.troute

        this.localId = uploadInfo.localId

        // Get the remote id if we have one...
        val id = troute.id
        // For example, a troute with id 42 that is not local and not Current gets remoteId 42; if
        // it is Current, it counts as not yet uploaded.
        remoteId = if (id == null || troute.isLocal || troute.status == TrouteStatus.Current) null else id
        isRemote = remoteId != null

        // If we're read-only, then set that
        this.metadata = uploadInfo.meta
        // Remote troutes start read-only; startForegroundSave lifts this when an edit is saved.
        metadata.readonly = isRemote

        // Fetch publish destinations
        pushApplications = Account.get().pushApplications
        // pushApplications must be set first, because canPublish reads it.
        if (canPublish) updatePublishSummary()

        // Start from the new or old values of the upload info
        title = uploadInfo.name.newOrOld
        gearId = uploadInfo.gearId.newOrOld
        visibility = uploadInfo.visibility.newOrOld
        description = uploadInfo.description.newOrOld

        // Fall back to the account's default gear and visibility
        if (gearId == null) {
            // setGearId is used rather than direct assignment so the default also reaches
            // metadata.
            Account.get().preferences.defaultGearId?.let { setGearId(it) }
        }

        if (visibility == null) {
            val account = Account.get()
            // Routes and trips each have their own default visibility on the account.
            setVisibility(
                if (troute.isRoute) account.defaultRouteVisibility else account.defaultTripVisibility
            )
        }
    }
}
