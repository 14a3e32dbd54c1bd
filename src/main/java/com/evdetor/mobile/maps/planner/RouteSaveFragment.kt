/*
 * Shows the screen where a planned route gets its title, description, visibility and photos, with
 * a small map preview that cannot be moved, then saves the route and reports the result. Form
 * fields and the RouteEditor held by the PlannerHost mirror each other: onChanged copies editor
 * values into the views, and saveFormFields writes the views back before a save, before opening
 * photos and on stop. A save runs editor.saveRoute off the main thread and keeps the returned
 * local id. When the account may upload routes, the upload service starts, and the result comes
 * from the dataSync callback or a 5 second fallback, whichever arrives first. showSaveResult then
 * starts either the complete action with the share URL or the deferred action.
 */
package com.evdetor.mobile.maps.planner

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.activity.RoutePlanningActivity
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.fragments.maps.RWRouteMapFragment
import com.evdetor.mobile.fragments.maps.setAllGesturesEnabled
import com.evdetor.mobile.fragments.photos.PhotoReviewFragment
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.planner.RouteUploadResponse
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.lib.util.postDelayedAction
import com.evdetor.mobile.maps.layers.EditorLayer
import com.evdetor.mobile.maps.planner.contexts.PlannerHost
import com.evdetor.mobile.maps.planner.models.RouteEditor
import com.evdetor.mobile.service.upload.RoutesServiceUploader
import com.evdetor.mobile.service.upload.UploadService
import app.ui.binding.SaveRouteBinding
import app.track.ExtraKeys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.Logger2
import app.maplayers.LatLngLayer
import app.maps.prefs.BoundsZoom
import app.maps.prefs.RouteMapViewModel
import nl.snp.mobile.R
import app.permission.MediaPermissionAction
import app.planner.RouteSaveCompleteAction
import app.planner.RouteSaveDeferredAction
import app.route.save.saveRoute
import app.selection.ItemSelectionListener
import app.ui.Padding
import app.resources2.AppUtils

/**
 * Listens to editor changes so the form follows the route, and receives photo choices through
 * ItemSelectionListener.
 */
class RouteSaveFragment: BaseFragment(), RouteEditor.ChangeListener, ItemSelectionListener {
    private var binding: SaveRouteBinding? = null
    /**
     * Local id of the route saved last; it is non-null only between a successful save and the
     * first showSaveResult call, and upload callbacks are matched against it.
     */
    private var trouteLocalId: TrouteLocalId? = null
    /**
     * Non-null while a save runs and after a successful one, which blocks further saves; see
     * performSave.
     */
    private var saveJob: Job? = null

    /**
     * The cast throws if the fragment is hosted by any other activity type.
     */
    private val planningActivity by lazy { requireActivity() as RoutePlanningActivity }

    /**
     * Registered in onStart and unregistered in onStop, so upload results that arrive while the
     * fragment is stopped are not delivered here.
     */
    private val dataSync = object: AsyncRequestHandler() {
        // looked up by name when an upload request finishes
        fun onRequestOk(event: RoutesServiceUploader.UploadRequestJob) {
            val request = event.request
            // Ignores uploads of other routes; after showSaveResult clears trouteLocalId, nothing
            // matches any more.
            if (request.localRoute.lId == trouteLocalId) {
                planningActivity.withHost {
                    // The uploaded route is passed only when the request has no error; otherwise
                    // null is passed, which leads to the deferred action.
                    showSaveResult((request.response as RouteUploadResponse?)?.route.takeIf { request.hasNoError() }, it)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        SaveRouteBinding.inflate(inflater, container, false).also {
            binding = it
        }.root

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStop() {
        dataSync.unRegister()
        planningActivity.withHost {
            it.editor.removeChangeListener(this)

            // keep the entered form values in the editor
            saveFormFields(it)
        }

        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        binding?.toolbar?.title = getString(R.string.save_route)

        planningActivity.withHost {
            it.editor.addChangeListener(this)
        }
        dataSync.register(RouteSaveFragment::class.java.name)
    }

    /**
     * Refreshes every form view from the editor, including the title and description, which
     * replaces whatever text the views held.
     */
    override fun onChanged(editor: RouteEditor) {
        val b = binding ?: return
        val metrics = editor.routeMetrics

        val timeDesc = resources.getString(R.string.estimated_time)
        b.summary.text = RouteMetricsFormatter.formatSummary(metrics.length, metrics.eleGain, editor.estimatedTime, timeDesc)

        val photoCount = editor.photos?.size
        // The photo line stays empty when the editor has no photo list or an empty one.
        b.textPhotos.text = if (photoCount != null && photoCount > 0) {
            getString(R.string.n_selected, photoCount)
        } else {
            ""
        }

        b.editTitle.setText(editor.name)
        b.editDescription.setText(editor.desc)
        val vIds = resources.getIntArray(R.array.trip_visibility_values)
        // Maps the stored visibility value to its spinner position; saveFormFields does the
        // reverse lookup.
        val index = vIds.indexOf(editor.visibility)
        b.spinVisibility.setSelection(index)
        // Elvis binds tighter than ==, so Update is hidden only when both id and localId are null;
        // for example id null with localId 7 keeps it visible.
        b.buttonUpdate.visibility = if (editor.id ?: editor.localId == null) View.GONE else View.VISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        planningActivity.withHost { host ->
            val b = binding ?: return@withHost

            setupMap(host)
            b.buttonSave.setOnClickListener { performSave(host, clearRemoteId=true) }
            b.buttonUpdate.setOnClickListener { performSave(host, clearRemoteId=false) }
            b.buttonAddImage.setOnClickListener { onAddPhotosClicked(host) }
            b.surfaceSummary.apply {
                updateSummary(host.editor.interpolator.surfaces, host.editor.interpolator.size)
                overrideTextColor = AppUtils.getColor(R.color.white)
                showIcons = false
            }

            // When the media permission request ends with every permission granted, the photo
            // review opens without a second tap.
            actionHost.getActionEvents().observe(this) {
                if (it.action is MediaPermissionAction && MediaPermissionAction.isAllGranted) {
                    openPhotoReview(host)
                }
            }
        }
    }

    override fun onItemsChosen(choices: List<String>, dialog: androidx.fragment.app.DialogFragment?) {
        planningActivity.withHost {
            // Stores a copy of the chosen paths, so later changes to the caller's list do not
            // reach the editor.
            it.editor.photos = ArrayList(choices)
        }
    }

    private fun onAddPhotosClicked(host: PlannerHost) {
        if (MediaPermissionAction.isAllGranted) {
            openPhotoReview(host)
        } else {
            // Asks for permission first; the action event observer set up in onViewCreated opens
            // the review once it is granted.
            MediaPermissionAction(actionHost).start()
        }
    }

    /**
     * Only one save can run at a time. saveJob is set below and cleared only when a save fails, so
     * after a successful save both Save and Update return early.
     */
    private fun performSave(host: PlannerHost, clearRemoteId: Boolean) {
        Logger2.debug("performSave clearRemoteId: $clearRemoteId saveJob: $saveJob")

        if (saveJob != null) {
            Logger2.debug("performSave: Already saved/saving - bailing")
            return
        }

        val b = binding ?: return
        // Form values go into the editor before the save, so the saved route carries the current
        // title, description and visibility.
        saveFormFields(host)
        // Save starts without either id, while Update keeps them, so saveRoute receives the
        // editor's existing ids only for Update.
        if (clearRemoteId) {
            host.editor.id = null
            host.editor.localId = null
        }

        host.showProgress()

        // The save runs on the IO dispatcher, and the result is handled in a child coroutine on
        // Main because it touches views and the host.
        saveJob = lifecycleScope.launch(Dispatchers.IO) {
            val id = host.editor.saveRoute(false)

            launch(Dispatchers.Main) {
                // A null id means the save failed; saveJob is reset so the user can try again.
                if (id == null) {
                    saveJob = null
                    host.hideProgress()
                    host.showError(AppUtils.getString(R.string.generic_error), false)
                    host.showToast(getString(R.string.planner_toast_save_failed))
                } else {
                    // Keep the id before clearing the editor, since the upload callback and
                    // showSaveResult depend on it.
                    trouteLocalId = id
                    host.editor.clear()
                    if (Account.get().hasPermission(Account.Permission.UploadRoutes)) {
                        UploadService.startService(requireActivity())
                        // set an action to handle any lack of callbacks
                        b.toolbar.handler.postDelayedAction(5000) { showSaveResult(null, host) }
                    } else {
                        showSaveResult(null, host)
                    }
                }
            }
        }
    }

    /**
     * Whichever of the upload callback and the delayed fallback calls first does the work; the
     * second call finds trouteLocalId null and returns.
     */
    private fun showSaveResult(troute: Troute?, host: PlannerHost) {
        if (trouteLocalId == null) return
        trouteLocalId = null

        host.hideProgress()

        // A missing route, a missing share URL or no upload at all leads to the deferred action
        // instead of the complete action.
        val url = troute?.shareURL?.let { Uri.parse(it) }
        if (url != null) {
            RouteSaveCompleteAction(
                    actionHost,
                    url,
            ).start()
        } else {
            RouteSaveDeferredAction(actionHost).start()
        }
    }

    private fun setupMap(host: PlannerHost) {
        // Without the child map fragment, no preview is set up and the rest of the screen still
        // works.
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapFragment) as? RWRouteMapFragment ?: return
        // The view model is scoped to this fragment, so its settings stay with this screen.
        val mapViewModel: RouteMapViewModel by viewModels()

        mapViewModel.trackingMode.value = RWMap.TrackingMode.Invisible
        mapViewModel.following.value = false
        mapViewModel.controlsEnabled.value = false

        mapViewModel.enqueueMapAction {
            val map = it
            map.onMapReady("RouteSaveFragment.onViewCreated") { mapView, _ ->
                mapView.setAllGesturesEnabled(false)
                mapViewModel.cameraPadding.value = Padding(5, 10, 5, 5)

                // Hides the eight listed layer types, so the preview shows only what the editor
                // layer draws beyond them.
                val layer = EditorLayer(host.editor, null).apply {
                    setLayerVisible(EditorLayer.LayerType.POI, false)
                    setLayerVisible(EditorLayer.LayerType.CUE, false)
                    setLayerVisible(EditorLayer.LayerType.CONTROL_POINT, false)
                    setLayerVisible(EditorLayer.LayerType.START_POINT, false)
                    setLayerVisible(EditorLayer.LayerType.FINISH_POINT, false)
                    setLayerVisible(EditorLayer.LayerType.SEEK_MARKER, false)
                    setLayerVisible(EditorLayer.LayerType.MILEAGE, false)
                    setLayerVisible(EditorLayer.LayerType.ARROWS, false)
                }

                map.addLayer(layer)
                layer.notifyChanged(host.editor.segments, host.editor.pois)

                // Adds the start marker at the first point of the first segment; when there are no
                // segments or points, no marker is added.
                host.editor.segments.firstOrNull()?.points?.firstOrNull()?.let {
                    LatLngLayer("save-ic-start", null, R.drawable.ic_control_planner_start).apply {
                        position = it.pos
                        map.addLayer(this)
                    }
                }

                // Adds the stop marker at the last point of the last segment, under the same empty
                // rules.
                host.editor.segments.lastOrNull()?.points?.lastOrNull()?.let {
                    LatLngLayer("save-ic-stop", null, R.drawable.ic_control_planner_stop).apply {
                        position = it.pos
                        map.addLayer(this)
                    }
                }

                // Only do this if the view has already been laid out
                if (mapView.width > 0) {
                    mapViewModel.fitBounds.trySend(BoundsZoom(host.editor.bounds))
                } else {
                    // Fitting bounds to a zero-sized view would be wrong, so this waits for the
                    // first layout with a non-zero size and then removes the listener, so the
                    // bounds are fitted only once.
                    mapView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            if (mapView.measuredWidth > 0 && mapView.measuredHeight > 0) {
                                mapView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                mapViewModel.fitBounds.trySend(BoundsZoom(host.editor.bounds))
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Returns without changes when the view is gone; the spinner position indexes
     * trip_visibility_values, so the array and the spinner entries must stay in the same order.
     */
    private fun saveFormFields(host: PlannerHost) {
        val b = binding ?: return
        host.editor.begin()
        host.editor.name = b.editTitle.text.toString()
        host.editor.desc = b.editDescription.text.toString()
        val visId = resources.getIntArray(R.array.trip_visibility_values)[b.spinVisibility.selectedItemPosition]
        host.editor.visibility = visId
        host.editor.end()
    }

    private fun openPhotoReview(host: PlannerHost) {
        val b = binding ?: return
        saveFormFields(host)

        // Reuses the review fragment found by tag if one exists, and refreshes its arguments each
        // time so it receives the editor's current photos.
        val photoFragment = parentFragmentManager.findFragmentByTag("PhotoReviewFragment") as? PhotoReviewFragment
                ?: PhotoReviewFragment.newInstance(null)
        val args = photoFragment.arguments ?: Bundle().also { photoFragment.arguments = it }
        args.putStringArrayList(ExtraKeys.PHOTOS, host.editor.photos)
        args.putString(ExtraKeys.SCREEN_NAME, this::class.java.simpleName)
        args.putBoolean(ExtraKeys.SELECTABLE, true)

        // Adds the review only when it is not already shown; the back stack entry lets Back remove
        // it with the reverse slide.
        if (!photoFragment.isAdded) {
            photoFragment.setToolbar(b.toolbar)
            parentFragmentManager.beginTransaction()
                    .setCustomAnimations(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left,
                            R.anim.slide_in_left,
                            R.anim.slide_out_right
                    )
                    .add(R.id.photosHolder, photoFragment, "PhotoReviewFragment")
                    .addToBackStack("PhotoReviewFragment")
                    .commit()
        }
    }

    companion object RouteMetricsFormatter {
        /**
         * Joins the split distance parts, the split elevation parts and the duration with single
         * spaces; when time is 0 or less the duration is empty, so the result ends with a trailing
         * space.
         */
        fun formatSummary(distance: Double, elevation: Double, time: Double, timeDesc: String): String {
            val (d1, d2) = RWConvertBase.getDistanceBigSplit(distance, RWConvertBase.RoundType.IfTen)
            val (e1, e2) = RWConvertBase.getDistanceSmallSplit(elevation, RWConvertBase.RoundType.IfTen)
            val duration = if (time > 0) {
                java.lang.String.format(timeDesc, RWConvertBase.getDuration(time.toLong(), false, false, false))
            } else {
                ""
            }
            return d1 + d2 + " " + e1 + e2 + " " + duration
        }
    }
}
