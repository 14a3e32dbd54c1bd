/*
 * Drives the screen that saves a recorded or existing route, picked by a local id in the fragment
 * arguments. onCreate loads the upload info, builds the TripSaveViewModel and subscribes to its
 * flows and channels. onViewCreated and onStart then wire the form, the buttons and the embedded
 * map to that model. Load states draw the route on the map, while save events close the activity,
 * show an error or switch to an upload modal fed by UploadManager LiveData. Every later callback
 * returns early when onCreate could not create the model. View access goes through a nullable
 * binding that onDestroyView clears.
 */
package com.evdetor.mobile.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.activity.TripSaveActivity
import com.evdetor.mobile.activity.recording.RouteLoggingActivity
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.fragments.TripSaveViewModel.Event
import com.evdetor.mobile.fragments.TripSaveViewModel.UiState
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.fragments.maps.RWRouteMapFragment
import com.evdetor.mobile.fragments.maps.setAllGesturesEnabled
import com.evdetor.mobile.fragments.photos.PhotoReviewFragment
import com.evdetor.mobile.lib.jobs.uploaders.TrouteUploader
import com.evdetor.mobile.lib.jobs.uploaders.Uploader
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.Gear
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteUploadInfo
import com.evdetor.mobile.lib.util.InputMethods
import com.evdetor.mobile.maps.layers.PolylineLayer
import com.evdetor.mobile.maps.planner.RouteSaveFragment
import com.evdetor.mobile.views.FormSpinnerView
import app.ui.binding.SaveTripBinding
import app.track.ExtraKeys
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import logging.Logger2
import app.maps.prefs.BoundsZoom
import app.maplayers.LatLngLayer
import nl.snp.mobile.R
import app.permission.MediaPermissionAction
import app.selection.ItemSelectionListener
import app.ui.Padding
import app.resources2.AppUtils
import app.upload.UploadManager
import kotlin.math.roundToInt

/**
 * Implements ItemSelectionListener so that chooser and notifying dialogs can report back to this
 * fragment, which passes the results to the model.
 */
class TripSaveFragment : BaseFragment(), ItemSelectionListener {

    /**
     * Assigned only in onCreate, and only when upload info exists for the id. Every later entry
     * point checks isInitialized before using it.
     */
    private lateinit var model: TripSaveViewModel
    /**
     * Nulled in onDestroyView. Observers tied to the fragment's lifecycle can outlive the view, so
     * they reach the binding through ?. calls.
     */
    private var binding: SaveTripBinding? = null
    /**
     * Set once the view model reports that an upload has started. The modal, retry and finish
     * handlers all read it from here.
     */
    private var uploadModel: UploadManager? = null
    /**
     * The pending delayed modal refresh, used by updateProgressDebounced to drop extra progress
     * updates.
     */
    private var progressJob: Job? = null

    private fun openTroute(troute: Troute) {
        val activity = requireActivity()
        val intent = troute.viewIntent

        // navigateUpTo returning false means up navigation did not take place, so the route's view
        // intent is started directly and this activity finishes with the slide-down exit.
        if (!activity.navigateUpTo(intent)) {
            startActivity(intent)
            finishActivity(true)
        }
    }

    /**
     * Resumes recording and finishes this screen with an animation. Used by the back press for an
     * unsaved trip and by the resume menu item.
     */
    private fun openRouteLogging() {
        RouteLoggingActivity.startRide(activity)
        finishActivity(true)
    }

    private fun showPhotos(trouteLId: TrouteLocalId) {
        Logger2.d("showPhotos: trouteLId: ${trouteLId.value}")
        // The fragment tag is both the listener key handed to the review fragment and the
        // back-stack entry name, so popping that entry returns here.
        val listenerKey = tag
        val bundle = Bundle(1).apply {
            putString(ExtraKeys.LISTENER_TAG, listenerKey)
        }

        // Reuse a review fragment that is already present
        val photoReviewFragment =
            parentFragmentManager.findFragmentByTag(PHOTO_REVIEW_TAG) as PhotoReviewFragment?
                ?: PhotoReviewFragment.newInstance(trouteLId, bundle)

        // Replaces the shared content container rather than adding to it, with slide animations
        // for both entering and popping.
        parentFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right
            )
            .replace(R.id.v_fragment_content, photoReviewFragment, PHOTO_REVIEW_TAG)
            .addToBackStack(listenerKey)
            .commit()
    }

    private fun showListenerDialog(dialog: DialogFragment, tag: String) {
        // Keeps any arguments the dialog already has and only adds the listener tag, creating a
        // bundle when there is none.
        val args = dialog.arguments ?: Bundle(1).also { dialog.arguments = it }
        args.putString("com.evdetor.mobile.dialog_fragment.LISTENER", this.tag)
        dialog.show(parentFragmentManager, tag)
    }

    /**
     * Registered in onCreate with this fragment as lifecycle owner, so it only takes part in back
     * handling while the fragment is started.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Back never just pops. With no route yet it returns to recording, otherwise it opens
            // the existing route.
            when (val target = model.saveTarget) {
                is TripSaveViewModel.SaveTarget.NoTroute -> openRouteLogging()
                is TripSaveViewModel.SaveTarget.ExistingTroute -> openTroute(target.troute)
            }
        }
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_save_trip, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.v_resume -> {
                openRouteLogging()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = SaveTripBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onStart() {
        super.onStart()

        // Both guards cover the case where onCreate finished the activity without a model but the
        // view lifecycle still runs.
        if (!::model.isInitialized) return
        val binding = binding ?: return
        binding.title.bind(model::title)
        binding.description.bind(model::description)
        // Spinner position is mapped through the trip_visibility_values array, so the stored value
        // is the array entry, not the index.
        binding.visibility.bind(object : FormSpinnerView.Binder() {
            private val values = resources.getIntArray(R.array.trip_visibility_values)
            override val name = "visibility"

            override fun matches(item: Any?, position: Int): Boolean =
                values.getOrNull(position) == model.visibility

            override fun onSelected(item: Any?, position: Int) {
                // An index outside the array, for example position 5 with four values, stores
                // visibility 0.
                model.setVisibility(values.getOrNull(position) ?: 0)
            }
        })

        // The gear spinner is bound only for trips. onViewCreated hides it otherwise.
        if (model.isTrip) {
            binding.gear.bind(object : FormSpinnerView.Binder() {
                override val name = "gearId"

                override fun matches(item: Any?, position: Int): Boolean =
                    item is Gear && item.id == model.gearId

                override fun onSelected(item: Any?, position: Int) {
                    model.setGearId((item as? Gear)?.id)
                }
            })
        }

        // Photo status is refreshed on every start so that it reflects photos changed elsewhere,
        // such as in the review fragment.
        model.refreshPhotos()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        if (!::model.isInitialized) {
            Logger2.d("onViewCreated: no model, bailing")
            return
        }

        val binding = binding
        if (binding == null) {
            Logger2.d("onViewCreated: no binding, bailing")
            return
        }

        // Buttons are wired by method reference. deleteButton calls deleteTroute, photosButton
        // refreshes photos, and the publish row and its input both open the publish flow.
        binding.scrollView.scrollPast = binding.summary

        binding.publish.isVisible = model.canPublish
        binding.deleteButton.isVisible = model.isUnsaved

        binding.publish.setOnClickListener(::onEditTitleClick)
        binding.publish.input.setOnClickListener(::onEditVisibilityClick)
        binding.photosButton.setOnClickListener(::onDiscardClick)
        binding.deleteButton.setOnClickListener(::onShareClick)
        binding.saveButton.setOnClickListener(::onUploadClick)

        // Map setup hides the heatmaps, stops following, hides the tracking marker and disables
        // all gestures, so the map only previews the route.
        getMapFragment()?.let { mapFragment ->
            mapFragment.setHasOptionsMenu(false)
            mapFragment.viewModel.mapController.showHeatmap.setOverride(false)
            mapFragment.viewModel.mapController.showPersonalHeatmap.setOverride(false)
            mapFragment.viewModel.cameraPadding.value = Padding.ofDp(5, 10, 5, 5)
            mapFragment.viewModel.following.value = false
            mapFragment.viewModel.trackingMode.value = RWMap.TrackingMode.Invisible
            mapFragment.viewModel.enqueueMapAction { m ->
                m.onMapReady("TripSaveFragment.setupMap") { mv, _ ->
                    mv.setAllGesturesEnabled(false)
                }
            }
        }

        if (model.isTrip) {
            val gears = Account.get().visibleGears
            // A placeholder Gear with a null id is put first, so selecting position 0 calls
            // setGearId(null) and clears the gear.
            binding.gear.setItems(listOf(Gear(null, "", false)) + gears)
            binding.gear.visibility = View.VISIBLE
        } else {
            binding.gear.visibility = View.GONE
        }

        // Loading starts only after the map and form are set up, because the LoadedState handler
        // draws onto the map fragment.
        model.loadTroute(actionHost)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing argument or an id with no database row both leave model uninitialized and lead
        // to the error branch below.
        val trouteLocalId = requireArguments().getParcelable<TrouteLocalId>(ARG_TROUTE_LOCAL_ID)
        val uploadInfo = trouteLocalId?.let { TrouteUploadInfo.loadFromDB(trouteLocalId) }

        if (uploadInfo != null) {
            model = TripSaveViewModel.create(this, uploadInfo)
        }

        // The model is created before super.onCreate runs, so it already exists during the base
        // class's own setup.
        super.onCreate(savedInstanceState)

        // Records the failure, shows a generic toast and finishes the activity instead of showing
        // an empty form.
        if (!::model.isInitialized) {
            Logger2.error("onCreate: Could not find troute with local id $trouteLocalId")
            FirebaseCrashlytics.getInstance().recordException(Exception("INVALID LOCAL TROUTE ID"))
            Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_LONG)
                .show()
            activity?.finish()
            return
        }

        // The resume menu item is only offered for local trips, and only non-local ones show the
        // up arrow in TripSaveActivity.
        setHasOptionsMenu(model.isLocal)

        activity?.apply {
            setTitle(model.saveButtonLabel)

            if (this is TripSaveActivity) {
                supportActionBar?.setDisplayHomeAsUpEnabled(!model.isLocal)
            }
        }

        // State flows are observed for the fragment's whole lifecycle. One-off channels further
        // down are drained only while resumed, so dialogs and fragment transactions are not
        // started while the fragment is paused.
        observeFlow(model.uiChannel, ::onLoadStateChanged)
        observeFlow(model.eventChannel, ::onSaveStateChanged)
        observeFlow(model.publishSummaryChannel) {
            binding?.publish?.text = it
        }
        observeFlow(model.photoStatusChannel) {
            binding?.photosText?.text = it.text
            binding?.photosText?.setTextColor(AppUtils.getColor(it.colorRes))
        }

        receiveWhileResumed(model.dialogChannel) { showListenerDialog(it.dialog, it.tag) }
        receiveWhileResumed(model.trouteLocalIds, ::showPhotos)
        receiveWhileResumed(model.actions) {
            MediaPermissionAction(actionHost).start()
        }

        model.observeHost(actionHost)

        // Passing this as owner removes the callback automatically when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * asLiveData runs in lifecycleScope's context, and the LiveData is observed with the fragment,
     * not its view, as owner.
     */
    private fun <T> observeFlow(flow: Flow<T>, observer: (T) -> Unit): LiveData<T> {
        val data = flow.asLiveData(lifecycleScope.coroutineContext)
        data.observe(this) { observer(it) }
        return data
    }

    // Handles items from the channel only while the fragment is resumed
    private fun <T> receiveWhileResumed(
        channel: ReceiveChannel<T>,
        block: suspend (T) -> Unit
    ): Job =
        lifecycleScope.launch {
            // Leaving RESUMED cancels the loop and the next resume starts a new one, so items wait
            // in the channel while paused rather than being handled.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                for (item in channel) {
                    block(item)
                }
            }
        }

    /**
     * RESULT_OK is set on every exit path through here, including the unrecoverable-error path in
     * updateUploaderModal.
     */
    private fun finishActivity(animate: Boolean = false) {
        val activity = requireActivity()
        activity.setResult(Activity.RESULT_OK)
        if (animate) {
            activity.overridePendingTransition(0, R.anim.slide_out_down)
        }
        activity.finish()
    }

    private fun closeOnSave() {
        finishActivity()
    }

    private fun getMapFragment() =
        childFragmentManager.findFragmentById(R.id.mapFragment) as RWRouteMapFragment?

    private fun onLoadStateChanged(state: UiState?) {
        Logger2.d("onLoadStateChanged: ${state?.javaClass?.simpleName}")
        var isLoading = false

        // Only LoadingState shows the progress dialog. Null, loaded and error states all hide it.
        when (state) {
            null -> { }
            is UiState.LoadingState -> isLoading = true
            is UiState.LoadedState -> onTrouteLoaded(state.troute)
            is UiState.ErrorState -> onTrouteLoadError(state.error)
        }

        if (isLoading) {
            showProgress(MAP_LOADING_DIALOG_TAG)
        } else {
            hideProgress(MAP_LOADING_DIALOG_TAG)
        }
    }

    private fun onSaveStateChanged(state: Event?) {
        Logger2.d("onSaveStateChanged: ${state?.javaClass?.simpleName}")
        when (state) {
            is Event.TrouteReady -> closeOnSave()
            is Event.ShowError -> onTrouteSaveError(state.error)
            is Event.UploadStarted -> bindUploadModel(state.uploader)
            else -> { }
        }

        // The dialog is hidden after every save event, including null and unhandled ones.
        hideProgress(MAP_LOADING_DIALOG_TAG)
    }

    private fun onEditTitleClick(view: View) {
        model.onPublishClicked()
    }

    private fun onEditVisibilityClick(view: View) {
        model.onPublishClicked()
    }

    override fun onItemsChosen(choices: List<String>, dialog: DialogFragment?) {
        model.onChoicesSelected(choices, dialog)
    }

    override fun onPositiveClick(ndf: NotifyingDialogFragment) {
        // The model gets the first chance at a positive click and the base class only sees dialogs
        // it reports as unhandled. Negative clicks go to handleWifiConfirm in the same way.
        if (!model.handlePhotoConfirm(ndf.tag)) {
            super.onPositiveClick(ndf)
        }
    }

    override fun onNegativeClick(ndf: NotifyingDialogFragment) {
        if (!model.handleWifiConfirm(ndf.tag)) {
            super.onNegativeClick(ndf)
        }
    }

    private fun onShareClick(view: View) {
        model.deleteTroute(actionHost)
    }

    private fun onDiscardClick(view: View) {
        model.refreshPhotos()
    }

    private fun onUploadClick(view: View) {
        model.onSaveClicked()
    }

    private fun onTrouteLoaded(trouteFull: TrouteFull) {
        val mapFragment = getMapFragment() ?: return
        val mapModel = mapFragment.viewModel

        // A load error removes the map fragment, so a later successful load attaches it again
        // before drawing.
        if (!mapFragment.isAdded) {
            childFragmentManager.beginTransaction()
                .attach(mapFragment)
                .commit()
        }

        // Missing metrics count as 0.0, so a route with no distance or elevation still gets a
        // summary line.
        val metrics = trouteFull.metrics
        binding?.summary?.text = RouteSaveFragment.formatSummary(
            metrics.distance ?: 0.0,
            metrics.eleGain ?: 0.0,
            metrics.movingTime?.toDouble() ?: 0.0,
            resources.getString(R.string.moving_time_lc),
        )

        // Points without a position are skipped. With none left, no start or finish marker is
        // made, but the empty track layer is still added.
        val mapRoute = trouteFull.track.points.mapNotNull { it.pos }
        val mapBounds = trouteFull.track.bounds
        val trackLayer = PolylineLayer("$MAP_LAYER_PREFIX-track", null, mapRoute)
        val startLayer = mapRoute.firstOrNull()?.let { startPos ->
            LatLngLayer("$MAP_LAYER_PREFIX-start", null, R.drawable.ic_control_planner_start).also {
                it.position = startPos
            }
        }
        val finishLayer = mapRoute.lastOrNull()?.let { endPos ->
            LatLngLayer("$MAP_LAYER_PREFIX-finish", null, R.drawable.ic_control_planner_stop).also {
                it.position = endPos
            }
        }

        mapModel.cameraPadding.value = Padding.uniform(50)
        // Padding is set before the bounds are sent. Bounds that are not well formed are skipped
        // and the camera stays where it is. trySend does not suspend.
        mapBounds.takeIf { it.isWellFormed() }?.let {
            mapModel.fitBounds.trySend(BoundsZoom(it))
        }
        // Layers are added once the map is ready. Their ids share MAP_LAYER_PREFIX with suffixes
        // -track, -start and -finish.
        mapModel.enqueueMapAction { m ->
            m.onMapReady("TripSaveFragment.onTrouteLoadSuccess") { _, _ ->
                m.addLayer(trackLayer)
                startLayer?.let(m::addLayer)
                finishLayer?.let(m::addLayer)
            }
        }
    }

    private fun onTrouteLoadError(error: String) {
        Logger2.i("onTrouteLoadError: $error")

        getMapFragment()?.let { m ->
            if (m.isAdded) {
                childFragmentManager
                    .beginTransaction()
                    .remove(m)
                    .commit()
            }
        }
    }

    private fun onTrouteSaveError(error: String) {
        Logger2.d("onTrouteSaveError: $error")
        Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show()
    }

    private fun bindUploadModel(uploader: UploadManager) {
        uploadModel = uploader

        // On a wear build or without upload permission, no modal is shown. The upload is handed
        // off at once and the screen closes without opening the route.
        if (RWApp.IS_WEAR || !Account.get().hasPermission(Account.Permission.UploadTrips)) {
            finishAfterUpload(false)
            return
        }

        // The menu is removed and the keyboard hidden so that the modal covers the form.
        uploader.resume()
        setHasOptionsMenu(false)

        binding?.uploadModal?.apply {
            visibility = View.VISIBLE

            // Hide the soft keyboard
            val imm = InputMethods.getInputMethodManager()
            imm?.hideSoftInputFromWindow(windowToken, 0)
        }

        // Progress changes are throttled, while status and summary changes redraw the modal at
        // once.
        uploader.getProgress().observe(this) { updateProgressDebounced() }
        uploader.getStatus().observe(this) { updateUploaderModal() }
        uploader.getSummary().observe(this) { updateUploaderModal() }
    }

    private fun finishAfterUpload(showTroute: Boolean) {
        // Several paths call this, including the modal buttons and a completed summary. Once the
        // activity is finishing, later calls do nothing, so the handoff and route launch happen
        // only once.
        if (requireActivity().isFinishing) {
            return
        }

        uploadModel?.handoffToService()

        if (showTroute) {
            // The first TrouteSuccess in the summary picks the route to open. If there is none,
            // only a log line is written.
            val troute = uploadModel?.getSummary()?.value?.all
                ?.asSequence()
                ?.mapNotNull { it as? TrouteUploader.TrouteSuccess }
                ?.firstOrNull()
                ?.troute
            if (troute != null) {
                Logger2.d("Launching route detail activity for $troute")
                requireActivity().startActivity(troute.viewIntent)
            } else {
                Logger2.i("No troute uploaded successfully")
            }
        }

        finishActivity()
    }

    private fun onRetryClick(view: View) {
        finishAfterUpload(true)
    }

    private fun onLaterClick(view: View) {
        finishAfterUpload(false)
    }

    /**
     * Drops the wifi-only restriction before retrying the failed items.
     */
    private fun syncPhotosNow(view: View) {
        uploadModel?.let {
            it.setWifiOnly(false)
            it.retryFailed()
        }
    }

    private fun onTryAgainClick(view: View) {
        uploadModel?.retryFailed()
    }

    private fun onDismissClick(view: View) {
        finishAfterUpload(false)
    }

    /**
     * Recomputes the whole modal from the uploader's current LiveData values whenever any of them
     * changes.
     */
    private fun updateUploaderModal() {
        if (requireActivity().isFinishing) {
            return
        }

        val binding = binding ?: return

        val uploader = uploadModel
        val summary = uploader?.getSummary()?.value
        // True only when the upload has ended with at least one failure. That state swaps the
        // progress bar for the error views.
        val isComplete = summary != null && summary.isComplete && summary.hasFailure
        // Any unrecoverable failure closes the activity right away, without handing off to the
        // service.
        val hadUnrecoverableErr = summary?.all
            ?.any { it is Uploader.Result.Failure && it.type == Uploader.Result.Failure.Type.Unrecoverable }
            ?: false
        if (hadUnrecoverableErr) {
            Logger2.i("updateUploaderModal: finishing activity due to unrecoverable error")
            finishActivity(false)
            return
        }

        val progress = uploader?.getProgress()?.value
        // overallFraction is scaled and rounded, for example 0.456 gives 46. No progress value
        // gives 0.
        val progressPct = progress?.let { (it.overallFraction() * 100).roundToInt() } ?: 0
        val progressStatus = uploader?.getStatus()?.value ?: ""
        // True when any failure has type NeedsWifi. It selects the message and both buttons below.
        val canUploadOnlyWhileCharging = summary?.all?.any {
            (it is Uploader.Result.Failure) && (it.type == Uploader.Result.Failure.Type.NeedsWifi)
        } ?: false

        binding.run {
            uploadErrorText.setText(
                if (canUploadOnlyWhileCharging) {
                    R.string.foreground_upload_no_wifi
                } else {
                    R.string.foreground_upload_error
                }
            )

            uploadProgress.progress = progressPct
            uploadDescription.text = progressStatus

            // With a NeedsWifi failure, the primary button finishes and opens the route. Otherwise
            // it finishes without opening it.
            uploadPrimary.run {
                if (canUploadOnlyWhileCharging) {
                    setText(android.R.string.ok)
                    setOnClickListener(this@TripSaveFragment::onRetryClick)
                } else {
                    setText(R.string.retry_later)
                    setOnClickListener(this@TripSaveFragment::onLaterClick)
                }
            }

            // After a failed finish, the secondary button offers a sync that drops wifi-only or a
            // plain retry. While uploading, it offers dismiss.
            uploadSecondary.run {
                if (isComplete) {
                    if (canUploadOnlyWhileCharging) {
                        setText(R.string.sync_photos_now)
                        setOnClickListener(this@TripSaveFragment::syncPhotosNow)
                    } else {
                        setText(R.string.try_again)
                        setOnClickListener(this@TripSaveFragment::onTryAgainClick)
                    }
                } else {
                    setText(R.string.dismiss)
                    setOnClickListener(this@TripSaveFragment::onDismissClick)
                }
            }

            uploadProgress.isVisible = !isComplete
            uploadDescription.isVisible = !isComplete
            uploadPrimary.isVisible = isComplete
            uploadErrorText.isVisible = isComplete
            uploadErrorIcon.isVisible = isComplete
        }

        // A finished upload with no failures leaves the screen and opens the uploaded route.
        if (summary != null && summary.isComplete && !summary.hasFailure) {
            finishAfterUpload(true)
        }
    }

    private fun updateProgressDebounced() {
        val job = progressJob
        // A new refresh is scheduled only when none is pending. Updates at 0, 100 and 200 ms give
        // a single refresh at 250 ms, which reads the latest progress.
        if (job == null || job.isCompleted) {
            // Refresh the upload modal at most once per 250 ms
            progressJob = lifecycleScope.launch {
                delay(250)
                updateUploaderModal()
            }
        }
    }

    /**
     * PHOTO_REVIEW_TAG is the fragment tag reused by showPhotos, and MAP_LOADING_DIALOG_TAG names
     * the progress dialog shown and hidden by the state handlers.
     */
    companion object {
        private const val ARG_TROUTE_LOCAL_ID = "TripSaveFragment.trouteLocalId"
        private const val MAP_LOADING_DIALOG_TAG = "TripSaveFragment.mapLoading"
        private const val PHOTO_REVIEW_TAG = "TripSaveFragment.photoReview"
        private const val MAP_LAYER_PREFIX = "trip-save-ic"
    }
}
