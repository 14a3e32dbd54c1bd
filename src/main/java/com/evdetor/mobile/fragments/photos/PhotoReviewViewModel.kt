/*
 * Loads MediaStore images once per view model on the IO dispatcher, splitting them into photos
 * taken within padded time windows of a troute's track ("ride") and all other photos. It then
 * builds an initial selection from stored live-logged and unsynced photos plus caller hints. State
 * is kept in five StateFlows (selected, live-logged, manual, ride and all) and exposed read-only
 * to observers. loadPhotos must run first for the ride and all sets to fill. Manual photos get
 * their permission re-taken when selected and released in onCleared when left unselected.
 */
package com.evdetor.mobile.fragments.photos

import android.content.ContentResolver
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cache.troute.TrouteCacheFiles
import app.database.PhotoStore
import app.database.TrackPointStore
import app.database.TrouteDao
import app.main.RWAppHelper
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad
import com.evdetor.mobile.lib.model.LocalPhoto
import com.evdetor.mobile.lib.model.misc.TrouteSpiderStub
import com.evdetor.mobile.lib.model.misc.map
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import logging.Logger2
import media.CursorBinder

class PhotoReviewViewModel : ViewModel() {
    /**
     * Both selections share one args array, so each must use the same placeholders: otherWhere
     * wraps segmentsWhere in NOT, and the no-segment case has no placeholders and empty args.
     */
    private class PhotoQuery(val args: Array<String>, val segmentsWhere: String, val otherWhere: String)

    private val selectedUris = MutableStateFlow(emptySet<Uri>())
    val selectedFlow = selectedUris.asStateFlow()

    private val liveLoggedUris = MutableStateFlow(emptySet<Uri>())
    val liveLoggedFlow = liveLoggedUris.asStateFlow()

    /**
     * Updates always replace the value with a new set via +, so observers never see a set change
     * in place.
     */
    private val manualUris = MutableStateFlow<Set<Uri>>(mutableSetOf())
    val manualFlow = manualUris.asStateFlow()

    private val rideUris = MutableStateFlow<Set<Uri>>(mutableSetOf())
    val rideFlow = rideUris.asStateFlow()

    private val allUris = MutableStateFlow<Set<Uri>>(mutableSetOf())
    val allFlow = allUris.asStateFlow()

    private var loadJob: Job? = null
    /**
     * loadJob is set once and never reset, so only the first call per view model loads anything,
     * even if that job has already finished.
     */
    fun loadPhotos(localId: TrouteLocalId?, selected: List<Uri>?) {
        Logger2.log("loadPhotos localId ${localId?.value}, selected: $selected")
        if (loadJob != null) {
            Logger2.log("loadPhotos: already loaded photos, bailing")
            return
        }

        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val resolver = RWAppHelper.instance.contentResolver
            val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN)

            val timeSegs = localId.timeSegmentsForTroute()
            val query = buildPhotoQuery(timeSegs)

            // The two queries run one after the other in this coroutine, so allUris is filled
            // before onRidePhotosLoaded subtracts it when deciding which selected photos are
            // manual.
            resolver.queryPhotos(collection, projection, query, "${MediaStore.Images.ImageColumns.DATE_TAKEN} DESC", query.otherWhere, ::onAllPhotosLoaded)
            resolver.queryPhotos(collection, projection, query, "${MediaStore.Images.ImageColumns.DATE_TAKEN} DESC", query.segmentsWhere) { allRideUris ->
                onRidePhotosLoaded(allRideUris, localId, selected)
            }
        }
    }

    private fun buildPhotoQuery(timeSegs: List<TrouteSpiderStub.TripTimeSegment>): PhotoQuery{
        // filter out any segments (except the only segment) that are less than 10 seconds
        val validSegs = timeSegs.filter { timeSegs.size == 1 || it.end - it.start > 10000 }
        Logger2.log("getPhotoQueryForTimeSegments: validSegs: $validSegs")

        // 900,000 ms is added on each side, so a segment from 10:00 to 10:30 matches photos taken
        // 9:45 to 10:45.
        val padding = 1000L * 60 * 15 // 15 minutes

        // Each segment yields two args, padded start then padded end, in the same order as the
        // placeholder pairs in the where clause.
        val args = validSegs.asSequence()
            .map { listOf(it.start - padding, it.end + padding) }
            .flatten()
            .map(Long::toString)
            .toList()
            .toTypedArray()

        val (segmentsWhere, otherWhere) = when {
            validSegs.isNotEmpty() -> {
                // Two segments give "(datetaken >= ? AND datetaken <= ?) OR (...)" with four args;
                // datetaken is the MediaStore DATE_TAKEN column in milliseconds.
                val where = List(validSegs.size) { "(datetaken >= ? AND datetaken <= ?)" }.joinToString(" OR ")
                Pair(where, "NOT ($where)")
            }
            else -> Pair("1 == 0", "")
        }

        return PhotoQuery(args, segmentsWhere, otherWhere)
    }

    /**
     * Returns no segments for a null id or an id with no stored troute, and then no photo matches
     * the ride selection.
     */
    private fun TrouteLocalId?.timeSegmentsForTroute(): List<TrouteSpiderStub.TripTimeSegment> {
        val troute = this?.let(TrouteDao::findById)
        Logger2.log("getTimeSegsForTroute: localId: ${this?.value}, troute: $troute")
        if (this == null || troute == null) {
            Logger2.log("getTimeSegsForTroute: no points for invalid localId")
            return emptyList()
        }
        return when {
            // Troutes in these statuses have their own track points stored locally, so segments
            // come from those points rather than a download.
            troute.status == TrouteStatus.Current || troute.status == TrouteStatus.Complete || troute.status == TrouteStatus.AwaitingUpload -> {
                Logger2.log("getTimeSegsForTroute: loading segments from local points")
                TrackPointStore.getTripTimeSegments(this)
            }
            troute.type == Troute.Type.Trip -> {
                val cache = when {
                    // Only an already cached trip is loaded; otherwise cache is null and an empty
                    // timestamp list reaches generateSegments.
                    TrouteCacheFiles.isCached(troute) -> {
                        val load = TrouteLoad(troute)
                        // Offline mode or cache-first is chosen per the app's offline state, and
                        // the response is read right after doWork.
                        if (RWAppHelper.isOffline) {
                            load.setOffline(true)
                        } else {
                            load.setCacheFirst(true)
                        }
                        load.doWork()
                        load.response
                    }
                    else -> null
                }

                val full = cache?.troute?.full
                Logger2.log("getTimeSegsForTroute: loading segments from cached troute: ${full?.track?.size()} points")
                val points = full?.track?.points ?: emptyList()
                // Points with time -1 are dropped, and the rest are scaled by 1000 into the
                // millisecond units compared against datetaken.
                val timestamps = points.filter { it.time != -1L }.map { it.time * 1000 }
                TrouteSpiderStub.generateSegments(timestamps)
            }
            else -> {
                Logger2.log("getTimeSegsForTroute: inapplicable troute config")
                return emptyList()
            }
        }
    }

    private
    /**
     * onLoaded runs only when the resolver returns a cursor; with a null cursor the target flow
     * keeps its old value. use closes the cursor after the URIs are read.
     */
    fun ContentResolver.queryPhotos(collection: Uri, projection: Array<String>, photoQuery: PhotoQuery, sortOrder: String, selection: String, onLoaded: (List<Uri>) -> Unit) {
        query(collection, projection, selection, photoQuery.args, sortOrder)
            ?.use { cursor ->
                val binder = CursorBinder.create()
                binder.bind(cursor)

                cursor.map { binder.readUri(it) }
            }?.let(onLoaded)
    }

    /**
     * A new set is built, so the flow does not hold the caller's list.
     */
    private fun onAllPhotosLoaded(allRideUris: List<Uri>) {
        Logger2.log("onAllPhotosLoaded: ${allRideUris.size} entries")
        allUris.value = mutableSetOf<Uri>().apply {
            addAll(allRideUris)
        }
    }

    private fun onRidePhotosLoaded(ridePhotos: List<Uri>, localId: TrouteLocalId?, selected: List<Uri>?) {
        Logger2.log("onRidePhotosLoaded: found ${ridePhotos.size} possible ride photos: $ridePhotos")

        // ensure a copy is made so we don't have a reference to the mutable list
        rideUris.value = mutableSetOf<Uri>().apply {
            addAll(ridePhotos)
        }

        val toSelect = mutableListOf<Uri>()
        // stored photos can only be looked up for a known troute
        if (localId != null) {
            // The live-logged set replaces liveLoggedUris outright and is also added to the photos
            // to select.
            PhotoStore.listUrisForTrip(localId, LocalPhoto.PhotoStatus.LIVELOGGED)
                .map { Uri.parse(it) }
                .toSet()
                .also {
                    Logger2.log("onRidePhotosLoaded: selecting ${it.size} live-logged photos: $it")
                    // keep track of all live-logged photos
                    liveLoggedUris.value = it
                }
                .also(toSelect::addAll)
            PhotoStore.listUrisForTrip(localId, LocalPhoto.PhotoStatus.UNSYNCED)
                .map { Uri.parse(it) }
                .toSet()
                .also { Logger2.log("onRidePhotosLoaded: selecting ${it.size} unsynced photos: $it") }
                .also(toSelect::addAll)
        }
        selected
            ?.also { Logger2.log("onRidePhotosLoaded: selecting hinted photos: $it") }
            ?.also(toSelect::addAll)

        // any photo to select that is not a ride photo, a manual photo or another known photo
        // is considered a manual photo
        (toSelect - rideFlow.value - manualFlow.value - allFlow.value)
            .ifEmpty { null }
            ?.also {
                Logger2.log("onRidePhotosLoaded: adding selected photos not in ride as manual: $it")
                manualUris.update { m -> m + it }
            }

        // Passing the whole list lets selectPhotos re-take permission for any of these that are
        // now manual.
        selectPhotos(toSelect)
    }

    /**
     * For example, with ride photos {a, b} and selection {a, b, c}, this deselects a and b; with
     * only a selected, it selects both. An empty ride set counts as fully selected, so nothing
     * changes.
     */
    fun toggleSelectAll() {
        Logger2.log("toggleSelectAll")
        // Note: use the current ride photos as the basis to determine the action
        rideFlow.value.also {
            if (selectedFlow.value.containsAll(it)) {
                deselectPhotos(it)
            } else {
                selectPhotos(it)
            }
        }
    }

    /**
     * Only photos outside the ride windows are removed; ride and manual selections stay.
     */
    fun clearAllSection() {
        Logger2.log("clearAllSection")
        deselectPhotos(allFlow.value)
    }

    private fun selectPhotos(uris: Collection<Uri>) {
        Logger2.log("selectPhotos: $uris")
        // This chain only logs which of the requested photos are already selected; it does not
        // change state.
        selectedUris.value
                .intersect(uris)
                .takeIf(Set<Uri>::isNotEmpty)
                ?.also { Logger2.log("selectPhotos: currently selected: $it") }

        // re-take read/persist permission for manual photos
        manualFlow.value
                .intersect(uris)
                .takeIf(Set<Uri>::isNotEmpty)
                ?.also { Logger2.log("selectPhotos: persisting permissions for $it") }
                ?.forEach {
                    PhotoStore.takePhotoPermission(it)
                }

        // update applies the union atomically, and URIs already selected simply stay selected.
        selectedUris.update { it + uris }
    }

    private fun deselectPhotos(uris: Collection<Uri>) {
        Logger2.log("deselectPhotos: total: ${uris.size}, currently selected: ${selectedUris.value.intersect(uris)}")
        selectedUris.update { it - uris }
    }

    /**
     * Toggles a single photo based on the current selection.
     */
    fun onPhotoClicked(uri: Uri) {
        Logger2.log("onPhotoClicked: $uri")
        if (selectedFlow.value.contains(uri)) {
            deselectPhotos(listOf(uri))
        } else {
            selectPhotos(listOf(uri))
        }
    }

    /**
     * Adding to the manual set first makes selectPhotos see these URIs as manual and take their
     * permission.
     */
    fun onManualPhotosAdded(uris: List<Uri>) {
        Logger2.log("onManualPhotosAdded: $uris")
        manualUris.update { it + uris }
        selectPhotos(uris)
    }

    /**
     * Manual photos still selected keep their permission; only the unselected ones are released.
     */
    override fun onCleared() {
        super.onCleared()
        // Only release read permissions on unselected manual photos.
        (manualFlow.value - selectedFlow.value)
            .ifEmpty { null }
            ?.also { Logger2.log("onCleared: releasing permissions unselected manual photos: $it") }
            ?.forEach { PhotoStore.releasePhotoPermission(it) }
    }

    companion object
}
