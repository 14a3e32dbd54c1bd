/*
 * Shows a Mapbox map that draws the shared route view model's active tracks and keeps four
 * overlays in step with that model: route position, next cue, seek cursor and highlighted mileage.
 * Map work is queued with viewModel.enqueueMapAction and run when the view's mapActions observer
 * passes each action the RWMap built in onViewCreated, so actions queued in onCreate run only once
 * a view exists. onCreate registers observers that live as long as the fragment (loading progress,
 * loaded route, locate mode), while onViewCreated registers view-scoped ones for positions,
 * selections and track changes. Long presses on POI features open a dialog whose positive click
 * can launch the POI screen.
 */
package com.evdetor.mobile.fragments.maps

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.viewModels
import com.mapbox.maps.MapView
import com.evdetor.mobile.activity.POIActivity
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.PoiDialogFragment
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.lib.model.tracks.TrackMileage
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.lib.util.observeChannel
import com.evdetor.mobile.managers.TrouteFragmentMenuManager
import com.evdetor.mobile.service.OfflineSyncService
import com.evdetor.mobile.view_models.maps.MapModelTroutes
import app.maplayers.LatLngLayer
import app.maplayers.MileageLayer
import app.maps.prefs.BoundsZoom
import app.maps.prefs.RouteMapViewModel
import app.ui.binding.MapBinding
import logging.Logger2
import nl.snp.mobile.R
import kotlinx.coroutines.flow.debounce

class RWRouteMapFragment : BaseFragment() {
    companion object

    /**
     * Scoped to the parent fragment when there is one, else the activity, so other fragments under
     * the same owner share this state and map action queue.
     */
    val viewModel: RouteMapViewModel by viewModels({ parentFragment ?: requireActivity() })

    private var binding : MapBinding? = null
    private var menuManager: TrouteFragmentMenuManager? = null
    /**
     * Set from the layout in onInflate before the view is created; when false, the seek, cue and
     * selection observers are never registered.
     */
    private var showTrackControls: Boolean = true

    private var map: RWMap? = null

    private var dialogListener: Bundle? = null

    /**
     * These overlays are created once per fragment instance and reused on each new map; the set
     * methods check isAttached before adding or removing them.
     */
    private val routeMarker = LatLngLayer("rwmap-point", null, R.drawable.marker_on_route, true)
    private val cueMarker   = LatLngLayer("rwmap-ncue",  null, R.drawable.marker_generic, false)
    private val seekMarker  = LatLngLayer("rwmap-seek",  null, R.drawable.marker_cursor, true)
    private val highlightLayer = MileageLayer("rwmap-hilight-miles", null)

    private var savedBundle : Bundle? = null

    /**
     * On every resume, a host activity that implements RouteMapAttachListener is handed this
     * fragment.
     */
    override fun onResume() {
        super.onResume()
        (activity as? RouteMapAttachListener)?.attachFragment(this)
    }

    /* leaves locate mode on back press while it is active */
    private val backPressCallback = object : OnBackPressedCallback(false) {
        // The callback starts disabled, and onCreate ties isEnabled to locating, so back presses
        // are taken only while locating is true.
        override fun handleOnBackPressed() {
            viewModel.locating.value = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_map_mapbox, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = MapBinding.bind(view)
        val rwmap = RWMap(this, actionHost, view.findViewById<View>(R.id.v_map_view) as MapView)
        rwmap.debugDumpLayers()
        // Tracks already active when the view is created are added directly, and later changes
        // arrive through trackChanges.
        for (ts in viewModel.troutes.trackValues.getActiveTracks()) {
            rwmap.addLayer(ts.layer)
        }

        // Bound to the view lifecycle, so queued actions run only against the map of the current
        // view.
        viewModel.mapActions.observeChannel(viewLifecycleOwner) { action ->
            action(rwmap)
        }
        // setHighlightedRegion adds highlightLayer through this field rather than the queue, so
        // that add is skipped while no view exists.
        map = rwmap

        dialogListener = null

        if (showTrackControls) {
            viewModel.centerPoint.observe(viewLifecycleOwner) { pos -> setSeekPos(pos) }
            viewModel.nextCuePos.observe(viewLifecycleOwner) { pos -> setCueMarker(pos) }
            viewModel.trackSelection.observe(viewLifecycleOwner) { setHighlightedRegion(it) }
        }

        viewModel.troutes.trackChanges.observe(viewLifecycleOwner) { change ->
            onLayerChanged(change)
        }

        viewModel.userLocation.observe(viewLifecycleOwner) { pos -> setRouteMarker(pos) }

        viewModel.resetEvents.observeChannel(viewLifecycleOwner) {
            map?.removeOrphanLayers()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedBundle = savedInstanceState

        menuManager = TrouteFragmentMenuManager(this, actionHost)

        // Queued rather than called directly, because no map exists yet during onCreate.
        viewModel.enqueueMapAction {
            it.addFeatureListener(featureClickListener, false)
        }

        // Show and hide use the same tag so each hide matches its show.
        viewModel.troutes.loading.observe(this) { isLoading ->
            if (isLoading) {
                showProgress("RWRouteMapFragment.fetching")
            } else {
                hideProgress("RWRouteMapFragment.fetching")
            }
        }

        // debounce(100) keeps only the last loaded route of a burst arriving within 100 ms, and
        // null values are ignored.
        viewModel.troutes.loadedTroute.debounce(100).observe(this) { ts ->
            if (ts != null) {
                applyRouteChange(ts)
            }
        }

        val onBackHandler = requireActivity().onBackPressedDispatcher
        // Registered with this fragment as lifecycle owner, so the callback is dropped when the
        // fragment is destroyed.
        onBackHandler.addCallback(this, backPressCallback)
        viewModel.locating.observe(this) { isLocating -> backPressCallback.isEnabled = isLocating }

        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menuManager?.inflateMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menuManager?.updateMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The menu manager gets the first chance, and super is consulted only when there is no
        // manager or it does not handle the item.
        return menuManager?.onMenuItemSelected(menuItem) == true || super.onOptionsItemSelected(menuItem)
    }

    override fun onPause() {
        // Leaving the screen turns off auto refresh and locating, and the locating observer then
        // also disables the back-press callback.
        viewModel.troutes.autoRefresh.value = false
        viewModel.locating.value = false
        super.onPause()
    }

    override fun onPositiveClick(ndf: NotifyingDialogFragment) {
        super.onPositiveClick(ndf)
        // Only dialogs shown with the ShowPOI tag launch the POI screen, and those are the
        // non-editable POIs from onFeatureLongPress.
        if ("RWRouteMapFragment.ShowPOI" == ndf.tag) {
            val frag = ndf as PoiDialogFragment
            POIActivity.launch(activity, frag.poi)
        }
    }

    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
        // Reads index 0 of the styleable, defaulting to true when the attribute is absent.
        context.obtainStyledAttributes(attrs, R.styleable.RWRouteMapFrag).apply {
            // first attribute of RWRouteMapFrag
            showTrackControls = getBoolean(0, true)
        }.recycle()
    }

    private val featureClickListener = object : RWMap.DefaultMapFeatureListener() {
        private fun findPoi(features: Set<RWMap.MapFeature>): POI? {
            val featureSequence = features.asSequence()
            // Goes through the active tracks in order, asking each POI layer to resolve every
            // pressed feature, and returns the first match; because the sequences are lazy, the
            // work stops at the first POI, and the result is null when nothing resolves.
            return viewModel.troutes.trackValues.getActiveTracks().asSequence()
                    .map { it.layer.poiLayer }
                    .flatMap { layer ->
                        featureSequence.mapNotNull { feature ->
                            layer.resolveItem(feature)
                        }
                    }
                    .firstOrNull()
        }

        override fun onFeatureLongPress(map: RWMap, loc: LatLng, features: Set<RWMap.MapFeature>): Boolean {
            val poi = findPoi(features)
            if (poi != null) {
                // While the fragment is being removed, the press is still reported as handled but
                // no dialog is shown.
                if (isRemoving)
                    return true
                val show = PoiDialogFragment.newInstance(poi)
                // Editable POIs get the ViewPOI tag without a listener argument, while others
                // carry this fragment's tag under the listener key and use the ShowPOI tag checked
                // in onPositiveClick.
                val tag = if (poi.editable) {
                    "RouteLoggingActivity.ViewPOI"
                } else {
                    show.requireArguments().putString("com.evdetor.mobile.dialog_fragment.LISTENER", this@RWRouteMapFragment.tag)
                    "RWRouteMapFragment.ShowPOI"
                }
                show.show(parentFragmentManager, tag)
                return true
            }

            // No pressed feature resolved to a POI, so the press is not consumed.
            return false
        }
    }

    private fun applyRouteChange(loaded: MapModelTroutes.LoadedTroute) {
        val activity = requireActivity()
        val troute = loaded.troute

        // Offline sync is started only for routes flagged as needing tile cleanup.
        if (troute.needsTilesCleaned)
            OfflineSyncService.startIfNeeded(activity)

        activity.invalidateOptionsMenu()

        viewModel.troutes.showTrack(MapModelTroutes.TrackType.Base, troute, loaded.full)
        // Refreshes redraw the Base track but leave the camera alone, and only a fresh load zooms
        // to the track.
        if (!loaded.refresh)
            viewModel.zoomToTrack(MapModelTroutes.TrackType.Base)
    }

    private fun onLayerChanged(ch: MapModelTroutes.TrackChange) {
        Logger2.d("onLayerChanged ${ch.type} ${ch.previous} -> ${ch.current} remove: ${ch.isRemove}")
        // In one queued action, the previous layer is removed only for removals, the cue marker
        // position is cleared, and the new layer inherits the previous highlighted span before
        // being added.
        viewModel.enqueueMapAction { map ->
            ch.previous?.takeIf { ch.isRemove }?.let { ts ->
                map.removeLayer(ts.layer)
            }

            cueMarker.position = null

            ch.current?.layer?.let { layer ->
                layer.setHighlightedSpan(ch.previous?.layer?.highlightedSpan)
                if (layer.highlightedSpan == null && (ch.type == MapModelTroutes.TrackType.Base || ch.type == MapModelTroutes.TrackType.Nav))
                    // With no inherited span, Base and Nav layers get the current selection,
                    // passing ch.current so the new track is used instead of the stored one.
                    setHighlightedRegion(viewModel.trackSelection.value, ch.current)

                map.addLayer(layer)
            }
        }
    }

    private fun setCueMarker(pos: LatLng?) {
        viewModel.enqueueMapAction { map ->
            if (pos == null) {
                if (cueMarker.isAttached)
                    map.removeLayer(cueMarker)
            } else {
                cueMarker.position = pos
                if (!cueMarker.isAttached)
                    map.addLayer(cueMarker)

                // Any tracking mode other than Disabled becomes Unlocked before the animated pan
                // to the cue.
                if (viewModel.trackingMode.value != RWMap.TrackingMode.Disabled)
                    viewModel.trackingMode.value = RWMap.TrackingMode.Unlocked

                map.panTo(pos, true)
            }
        }
    }

    /**
     * A null position detaches the route marker, and otherwise the marker is moved and attached if
     * it is not already.
     */
    private fun setRouteMarker(pos: LatLng?) {
        viewModel.enqueueMapAction { map ->
            if (pos == null) {
                if (routeMarker.isAttached)
                    map.removeLayer(routeMarker)
            } else {
                routeMarker.position = pos
                if (!routeMarker.isAttached)
                    map.addLayer(routeMarker)
            }
        }
    }

    private fun setSeekPos(pos: LatLng?) {
        viewModel.enqueueMapAction { map ->
            if (pos != null) {
                if (!seekMarker.isAttached)
                    map.addLayer(seekMarker)
                seekMarker.position = pos

                // Modes declared after Unlocked keep the camera and widen it only when the idle
                // safe bounds exist and miss the position; Unlocked and earlier modes pan to the
                // seek position without animation.
                if (viewModel.trackingMode.value.ordinal > RWMap.TrackingMode.Unlocked.ordinal) {
                    // Widen the visible bounds when the seek position falls outside them
                    viewModel.idleState.value?.safeBounds?.takeUnless { it.contains(pos) }?.let { bounds ->
                        viewModel.fitBounds.trySend(BoundsZoom(bounds.including(pos)))
                    }
                } else {
                    map.panTo(pos, false)
                }
            } else {
                // A null position removes the seek marker without checking isAttached.
                map.removeLayer(seekMarker)
            }
        }
    }

    /**
     * Highlights the given span of the track, with mileage markers at its start and end.
     * If the region asks for zoom, fits the camera to the span, or to the whole track when the span gives no usable bounds.
     * Uses layerInfo when given, else the base layer, else the nav layer.
     */
    private fun setHighlightedRegion(
        selection: RouteMapViewModel.TrackSelection?,
        layerInfo: MapModelTroutes.TrackState? = null
    ) {
        // Falls back from the given layer to the Base track, then the Nav track, and returns
        // without changes if none exists.
        val layer = layerInfo
                ?: viewModel.troutes.trackValues.getTrack(MapModelTroutes.TrackType.Base)
                ?: viewModel.troutes.trackValues.getTrack(MapModelTroutes.TrackType.Nav)
                ?: run {
                    Logger2.d("setHighlightedRegion: no layer, bailing")
                    return
                }


        val span = selection?.span
        Logger2.d("setHighlightedRegion ${span?.start} ${span?.end} zoom ${selection?.centered} $layer")

        layer.layer.setHighlightedSpan(span)
        if (!highlightLayer.isAttached) {
            map?.addLayer(highlightLayer)
        }

        // Mileage markers at the start and end of the span
        val miles = if (span != null) {
            // Each end distance is mapped to a point by the distance interpolator, and ends
            // without a lat/lng are dropped, so zero, one or two markers result, each labelled
            // with its distance times METERS_TO_BIG.
            listOf(span.start, span.end).mapNotNull { distance ->
                layer.full.track.interpolators.distanceInterpolator.interpolatedAt(distance).latLng?.let { latLng ->
                    TrackMileage(latLng, RWConvertBase.METERS_TO_BIG * distance, 20, 0, 0, false)
                }
            }
        } else {
            emptyList()
        }

        // A null selection passes an empty list, which clears the mileage markers.
        highlightLayer.setItems(miles)

        if (selection != null && selection.centered) {
            // Bounds come from the points sliced between the span ends, and an empty slice (null
            // build) or bounds that fail isWellFormed fall back to the whole track's bounds.
            val bounds = (if (span != null) {
                // Extract out the positions covered by the track selection
                layer.full.track.interpolators.distanceInterpolator.slice(span.start, span.end).map { it.latLng }.let { positions ->
                    positions.fold(LatLngBounds.Builder()) { builder, point -> builder.include(point) }
                            .build()?.takeIf { it.isWellFormed() }
                }
            } else {
                null
            }) ?: layer.full.track.bounds

            viewModel.fitBounds.trySend(BoundsZoom(bounds, animated=true))
        }
    }

    /**
     * Implemented by a host activity that wants a reference to this fragment, which it receives in
     * onResume.
     */
    interface RouteMapAttachListener {
        fun attachFragment(fragment: RWRouteMapFragment)
    }
}
