/*
 * Runs the explore search screen. It sets up the map view model for exploring, connects the search
 * view model's flows to the map layers, result lists, autocomplete list, filter chips, error
 * panels and options menu, and turns map taps, long presses and special autocomplete entries into
 * camera moves or searches. The small private function classes at the top are callbacks that the
 * fragment passes out. Every area search goes through searchOnCameraIdle, which cancels any
 * unfinished search job, waits for the camera to settle after an optional move, and then either
 * searches near a selected point or refreshes the search.
 */
package com.evdetor.mobile.fragments.searches

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import app.actions.misc.GetCurrentLocationAction
import app.maps.prefs.CameraInfo
import app.maps.prefs.CameraMove
import databinding.ExploreButtonBinding
import app.ui.binding.SearchesBinding
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.upsells.PromoDialogAction
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.searches.KeywordSearchResult
import com.evdetor.mobile.lib.model.searches.KeywordSearchResult.SpecialResult
import com.evdetor.mobile.lib.model.searches.KeywordSearchResultType
import com.evdetor.mobile.lib.model.searches.SearchResultLatLng
import com.evdetor.mobile.lib.model.searches.asList
import com.evdetor.mobile.lib.util.ArgbColor
import com.evdetor.mobile.maps.layers.PolylineLayer
import com.evdetor.mobile.model.explore.ExploreFilter
import logging.Logger2
import kotlinx.coroutines.delay
import nl.snp.mobile.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.lib.model.searches.BoundsSearchResult
import app.resources2.AppUtils
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.lib.util.observeChannel
import com.evdetor.mobile.maps.layers.MapLayer
import com.evdetor.mobile.maps.layers.SearchesLayer
import com.evdetor.mobile.model.MapControls
import com.evdetor.mobile.model.explore.ExploreError
import com.evdetor.mobile.service.offline_task.viewIntent
import app.ui.Outcome
import app.ui.Padding
import databinding.SearchFilterItemBinding
import app.ui.binding.SearchesErrorBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import app.maplayers.LatLngLayer
import app.maplayers.RadiusCircleLayer
import app.maps.prefs.BoundsZoom
import app.maps.prefs.RouteMapViewModel
import app.permission.LocationPermissionRequestAction

/**
 * Shows or removes the list container. GONE is used rather than INVISIBLE, so a hidden list takes
 * no layout space.
 */
private class ButtonVisibilityListener(private val binding: SearchesBinding): (Boolean) -> Unit {
	override fun invoke(visible: Boolean) {
		binding.listContainer.visibility = if (visible) View.VISIBLE else View.GONE
	}
}

private class ProgressVisibilityListener(
		private val binding: SearchesBinding,
		private val fragment: SearchesFragment
): (Boolean) -> Unit {
	/**
	 * Also refreshes the menu items. menuHolder is null until the options menu has been created,
	 * so the refresh is skipped before then.
	 */
	override fun invoke(visible: Boolean) {
		binding.autocompleteContainer.visibility = if (visible) View.VISIBLE else View.GONE
		fragment.menuHolder?.update()
	}
}



private class AutocompleteSelectionHandler(
		private val receiver: SearchesFragment,
): (KeywordSearchResult) -> Unit {
	override fun invoke(result: KeywordSearchResult) {
		// Hands the chosen autocomplete entry to the same path that the view model's keyword
		// result events use.
		receiver.onAutocompleteSelected(result)
	}
}

/**
 * Draws the current search bounds as a polyline. Any layer that an earlier call stored in
 * fragment.trackLayer is removed first, so at most one such line is shown at a time. If bounds is
 * null, or asPointList returns null, the old line is still removed and trackLayer becomes null.
 */
@Suppress("unused")
private class DebugPolylineDrawer(
		private val fragment: SearchesFragment,
		private val bounds: LatLngBounds?,
		private val info: CameraInfo?,
): (RWMap) -> Unit {
	override fun invoke(map: RWMap) {
		fragment.trackLayer?.also { map.removeLayer(it) }

		val trackLayer = bounds?.let { bounds ->
			bounds.asPointList()?.let { pointList ->

				PolylineLayer(
						id = "debug",
						null,
						points = pointList,
						color = ArgbColor.fromInt(if (info?.isIdle != false) {
							// info?.isIdle != false is true both when info is null and when the
							// camera is idle. Only a known non-idle camera gets the second color.
							0xff_00ffff
						} else {
							0xff_ff00ff
						}.toInt()),
				).also {
					map.addLayer(it)
				}

			}
		}
		// Stored so that the next call can remove it and onViewCreated can add it again to a
		// recreated map.
		fragment.trackLayer = trackLayer
	}
}

private class SearchButtonUpdater(
		private val binding: ExploreButtonBinding,
		private val filter: ExploreFilter,
		private val fragment: SearchesFragment,
): (String) -> Unit {
	/**
	 * The button's activated state and label both come from the filter's own evaluation against
	 * the fragment's search view model.
	 */
	override fun invoke(locationName: String) {
		binding.root.apply {
			isActivated = filter.isActive(fragment.searchesViewModel)
			text = filter.summarize(fragment.resources, fragment.searchesViewModel)
		}
	}
}

private class SearchResultsObserver(private val adapter: SearchAutocompleteListAdapter) : (List<KeywordSearchResult>) -> Unit {
	override fun invoke(results: List<KeywordSearchResult>) {
		adapter.setResults(results)
	}
}

private class SearchTypeFilter: (CameraInfo, Int) -> Boolean {
	/**
	 * Used as the filter of IdleFlowCheck in searchOnCameraIdle. It accepts every camera state
	 * except those with reason 2, and it never reads the CameraInfo.
	 */
	override fun invoke(info: CameraInfo, reason: Int): Boolean = reason != 2
}

private class MapBoundsUpdater(
		private val lng: LatLng,
		private val fragment: SearchesFragment
): (RWMap) -> Unit {
	/**
	 * Needs the live map to compute the bounds around the point, so it runs as a map action rather
	 * than on the view model alone.
	 */
	override fun invoke(m: RWMap) {
		val bounds = m.boundsAroundPoint(lng)

		fragment.searchesViewModel.searchNearPoint(lng, bounds)
	}
}

private class BoundsFitAction(private val skipFit: Boolean, private val fragment: SearchesFragment, private val bounds: LatLngBounds) : (()->Unit) {
	override fun invoke() {
		// When skipFit is true the camera is left where it is. Otherwise the fit is unanimated,
		// through zoomToBounds' default.
		if (!skipFit) {
			fragment.zoomToBounds(bounds)
		}
	}
}

private class ZoomToLocationAction(
		private val fragment: SearchesFragment,
		private val lng: LatLng): () -> Unit {
	override fun invoke() {
		// Zoom 9.25 matches the initial zoomLevel set in onCreate.
		fragment.exploreViewModel.cameraCommands.trySend(CameraMove(lng, 9.25, true))
	}
}

private class ViewModelFactoryProvider(
		private val ownerProducer:() -> Fragment,
		private val fragment: Fragment): () -> ViewModelProvider.Factory {
	override fun invoke(): ViewModelProvider.Factory {
		// Prefers the owner's default factory when the owner provides one, and otherwise falls
		// back to the given fragment's factory.
		return (ownerProducer.invoke() as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
			  ?: fragment.defaultViewModelProviderFactory
	}
}

private class ViewModelStoreProducer(
		private val ownerProducer: () -> ViewModelStoreOwner,): () -> ViewModelStore {
	override fun invoke(): ViewModelStore {
		// The owner is looked up on each call, so the store is resolved lazily rather than when
		// this object is built.
		return ownerProducer.invoke().viewModelStore
	}
}

private class FragmentSupplier(private val fragment: Fragment): () -> Fragment {
	override fun invoke(): Fragment {
		return fragment
	}
}

@Suppress("unused")
private class FallbackFragmentSupplier(private val fragment: Fragment): () -> Fragment {
	override fun invoke(): Fragment {
		return fragment
	}
}

private class LongPressZoomListener(
		private val fragment: SearchesFragment,
		private val lng: LatLng,
): (Long?) -> Unit {
	/**
	 * A null level leaves the camera alone. Otherwise the camera moves to the stored point at that
	 * level, converted to a Double.
	 */
	override fun invoke(zoomLevel: Long?) {
		zoomLevel?.let { level ->
			fragment.exploreViewModel.cameraCommands.trySend(CameraMove(lng, level.toDouble(), true))
		}
	}
}

@Suppress("unused")
private class RotationDisabler: (GesturesSettings) -> Unit {
	override fun invoke(settings: GesturesSettings) {
		// Only the rotate gesture is switched off; other gesture settings keep their values.
		settings.rotateEnabled = false
	}
}

@Suppress("unused")
private class GestureSetup: (MapView, MapboxMap) -> Unit {
	override fun invoke(mapView: MapView, mapboxMap: MapboxMap) {
		// Applies RotationDisabler through the map view's gestures plugin.
		mapView.gestures.updateSettings(RotationDisabler())
	}
}

/**
 * Resolves a special entry to a point and then moves there. Nearby asks for the current location
 * and gives up if the action returns anything other than a LocationResult with a location. Home
 * uses the account's stored point. SavedHeader yields null, so no camera move happens. For
 * example, Home waits 25 ms and then sends CameraMove(home, 9.25, true).
 */
private fun SearchesFragment.handleSpecial(result: SpecialResult) = UI.launch {
	when(result) {
		SpecialResult.Nearby -> (GetCurrentLocationAction(actionHost).handle() as? GetCurrentLocationAction.LocationResult)?.location?.let { latLng ->
			LatLng(latLng.latitude, latLng.longitude)
		}
		SpecialResult.Home -> Account.get().latLng
		SpecialResult.SavedHeader -> null
	}?.let { lng ->
		Logger2.d("handleSpecial: moving to $lng at 9.25 zoom")

		runDelayed(ZoomToLocationAction(this@handleSpecial, lng))
	}
}

private fun SearchesFragment.inspectLongPress(latLng: LatLng) = UI.launch {
	// The promo is marked as seen before it is shown here, so the first-time promo in
	// onViewCreated will not appear afterwards for this account.
	AppUtils.writeBooleanPrefApp(SearchesFragment.seenInspectPromoKey(), true)

	// Nothing else happens unless the promo action returns ActiveJobs.
	if (PromoDialogAction(actionHost, PromoDialogAction.Config.Kaboom).handle() is Action.HandleResult.ActiveJobs) {
		AnalyticsEvent.KaboomMapEvent.send()

		try {
			// binding is null once the view is gone, and any exception from the haptic call is
			// ignored so that the selection below still runs.
			binding?.root?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
		} catch (_: Exception) {}

		// Builds a Point result for the pressed spot. Its bounds are the currently visible bounds,
		// its title is the coordinate text, and its center is the pressed point. It is selected
		// exactly like an autocomplete pick.
		searchesViewModel.onAutocompleteSelected(KeywordSearchResult(
				type = KeywordSearchResultType.Point,
				rawBounds = searchesViewModel.currentBounds.value?.asList(),
				title = latLng.toString(),
				subtitle = resources.getString(R.string.inspect_subtitle),
				rawCenter = SearchResultLatLng(latLng.latitude, latLng.longitude),
		))
	}
}

/**
 * Runs the action in the fragment's scope after the short delay below.
 */
private fun SearchesFragment.runDelayed(action: () -> Unit) = UI.launch {
	delayedCoroutine()
	action()
}

private suspend fun delayedCoroutine() {
	// 25 ms.
	delay(25)
}

class SearchesFragment : BaseFragment() {
    /**
     * Scoped to the activity through requireActivity(), so any fragment of that activity that asks
     * the same way gets this instance, and its state outlives this fragment's view.
     */
    val searchesViewModel: SearchesViewModel by viewModels({ requireActivity() })
    // The map's model is this fragment's: the map fragment it hosts (its child) takes its parent's.
    val exploreViewModel: RouteMapViewModel by viewModels()

    /**
     * Non-null only between the end of onCreateView and onDestroyView. Code outside the fragment,
     * such as inspectLongPress, must null-check it.
     */
    var binding: SearchesBinding? = null
    /**
     * Released together with the view in onDestroyView.
     */
    private var listController: SearchResultsTray? = null

    /**
     * Marks the center of a selected non-Point result. kaboomMarker marks Point selections and
     * sits on a higher annotation index. applyAutocomplete keeps at most one of the two
     * positioned.
     */
    private val regionMarker = LatLngLayer("region", null, resId = R.drawable.ic_marker_alt, index = MapLayer.LayerIndex.AnnotationsLow)
    private val kaboomMarker = LatLngLayer("kaboom", null, resId = R.drawable.ic_kaboom, index = MapLayer.LayerIndex.AnnotationsHigh)
    /**
     * Written only by DebugPolylineDrawer.
     */
    var trackLayer: PolylineLayer? = null
    /**
     * Created in onCreate because it needs exploreViewModel. It lives as long as the fragment, not
     * just as long as the view.
     */
    private var searchesLayer: SearchesLayer? = null

    /**
     * Follows searchesViewModel.inspectBox. It has no center and a zero radius while there is no
     * inspect box.
     */
    private val inspectRadius = RadiusCircleLayer("inspect-radius", null)

    /**
     * Set in onCreateOptionsMenu and replaced each time the menu is created again.
     */
    var menuHolder: SearchesMenu? = null
    /**
     * The only search-on-idle job. searchOnCameraIdle cancels it while it is still active before
     * it starts a new one.
     */
    private var cameraIdleJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        searchesLayer = SearchesLayer("searches", exploreViewModel)

        exploreViewModel.mapController.keySuffix.value = "Explore"
        exploreViewModel.layers.value = listOf(R.id.show_pois, R.id.show_cues)
        exploreViewModel.setMapType(RWMap.MapType.Standard)
        exploreViewModel.trackingMode.value = RWMap.TrackingMode.Disabled
        exploreViewModel.recordingMode.value = true
        exploreViewModel.hasRecordedTrack.value = false
        exploreViewModel.hasTrack.value = true
        exploreViewModel.scaleBarPadding.value = Padding(resources.getDimensionPixelOffset(R.dimen.searches_scale_left_pad),
                resources.getDimensionPixelOffset(R.dimen.searches_scale_top_pad))

        exploreViewModel.locationButtonMode.value = MapControls.LocationButtonMode.Explore
        exploreViewModel.searchEnabled.value = true

        // 9.25 is the zoom also used for special results and Point selections.
        exploreViewModel.zoomLevel = 9.25
        // The first search passes a 30 s delay to awaitCameraIdle. Before waiting, it moves the
        // camera either to the device location, when all location permissions are granted, or to
        // the account's home point.
        searchOnCameraIdle(30_000) {
            if (LocationPermissionRequestAction.isAllGranted) {
                exploreViewModel.moveToLocation.trySend(null)
            } else {
                val latLng = Account.get().latLng
                exploreViewModel.cameraCommands.trySend(CameraMove(latLng))
            }
        }

        // Padding.ofDp takes dp values, which keep markers and fitted bounds clear of the screen
        // edges.
        exploreViewModel.cameraPadding.value = Padding.ofDp(66, 80, 66, 50)

        // Observed with the fragment rather than the view lifecycle, because searchesLayer lives
        // as long as the fragment.
        searchesViewModel.boundsResultFlow.observe(this) { selectedResult ->
            searchesLayer?.selectResult(selectedResult?.id)
        }

        searchesViewModel.loading.observe(this) { isProgressing ->
            if (isProgressing) {
                // Showing and hiding use the same key, "modelLoading".
                showProgress("modelLoading")
            } else {
                hideProgress("modelLoading")
            }
        }

        // The callback starts disabled and is enabled only while autocomplete results are shown.
        // Back then closes autocomplete first and otherwise falls through to normal back handling.
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
        searchesViewModel.autocompleteResultsState.observe(this) { show ->
            backCallback.isEnabled = show
        }

        val debugBounds = AppUtils.getBooleanPrefById(R.string.prefDebugSearchBounds, false)
        // Only admins who have also turned on the debug preference get the bounds overlay. combine
        // re-emits when either the bounds or the idle state changes, and each emission queues a
        // redraw on the map.
        if (Account.get().admin && debugBounds) {
            val boundsFlow = searchesViewModel.currentBounds
            val cameraFlow = exploreViewModel.idleState

            boundsFlow.combine(cameraFlow) { bounds, camera ->
                exploreViewModel.mapActions.trySend { map ->
                    DebugPolylineDrawer(this@SearchesFragment, bounds, camera).invoke(map)
                }
            }.launchIn(lifecycleScope)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Map actions are queued on the view model and run against the map once it is available.
        // The rotation handler returns false, and the stored debug line is added again if one
        // exists.
        exploreViewModel.mapActions.trySend {
            it.setGestureHandler("Rotation") { false }
            it.addFeatureListener(mapListener, true)
            searchesLayer?.also { layer -> it.addLayer(layer) }
            it.addLayer(regionMarker)
            it.addLayer(kaboomMarker)
            it.addLayer(inspectRadius)
            trackLayer?.also { layer -> it.addLayer(layer) }
        }

        // The promo key includes the account id, so each account is offered the promo at most
        // once. The key is written before the dialog starts, so the promo is not offered again
        // even if the dialog never reaches the screen. launchWhenResumed holds the dialog back
        // until the fragment is resumed.
        if (Account.get().labEnabled(Account.Labs.Kaboom) && Account.get().labEnabled(Account.Labs.InspectPromo)) {
            if (Account.get().hasPermission(PromoDialogAction.Config.Kaboom.permission)) {
                val promoKey = seenInspectPromoKey()
                if (!AppUtils.getBooleanPref(promoKey, false)) {
                    AppUtils.writeBooleanPrefApp(promoKey, true)
                    lifecycleScope.launchWhenResumed {
                        val promoDialogAction: Action = PromoDialogAction(actionHost, PromoDialogAction.Config.Kaboom, true)
                        promoDialogAction.start()
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // The previous menu's search view is disposed before a new SearchesMenu replaces it.
        menuHolder?.searchView?.dispose()
        super.onCreateOptionsMenu(menu, menuInflater)
        menuInflater.inflate(R.menu.fragment_searches, menu)
        menuHolder = SearchesMenu(menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        // Inflated unattached. The container attaches the returned root.
        val b = SearchesBinding.inflate(inflater, container, false)

        val controller = SearchResultsTray(b.trayRecyclerView, b.bottomSheet, searchesViewModel, inflater, this)
        listController = controller

        b.listRecyclerView.adapter = SearchResultsListAdapter(inflater, searchesViewModel, viewLifecycleOwner)
        b.listRecyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // Two error panels, one in the tray and one in the list. The errorState observer below
        // updates both together.
        val trayErrors = listOf(
            SearchesErrorBinding.inflate(inflater, b.trayErrorContainer, true),
            SearchesErrorBinding.inflate(inflater, b.listErrorContainer, true),
        )

        val autocompleteAdapter = SearchAutocompleteListAdapter(inflater, searchesViewModel)
        b.autocompleteRecyclerView.adapter = autocompleteAdapter
        b.autocompleteRecyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        // The search button sits above the map's bottom padding. For example, with a bottom
        // padding of 300 px and a button pad of 16 px, the bottom margin is 316 px.
        val buttonPadding = resources.getDimensionPixelOffset(R.dimen.searches_button_pad)
        exploreViewModel.mapPadding.observe(viewLifecycleOwner) { padding ->
            b.search.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = padding.bottom + buttonPadding
            }
        }

        searchesViewModel.searchResponse.observe(viewLifecycleOwner) { result ->
            when (result) {
                is Outcome.Success -> {
                    val bounds = result.value.results
                    // A success with null results leaves the layer unchanged, while any
                    // non-success outcome clears it. selectedTroutes gets the non-null ids of the
                    // shown results.
                    if (bounds != null) {
                        searchesLayer?.setSearchResults(bounds)
                        searchesViewModel.selectedTroutes.value = bounds.mapNotNull { it.id }.toSet()
                    }
                }
                else -> {
                    searchesLayer?.setSearchResults(listOf())
                }
            }
        }

        searchesViewModel.boundsResultEvents.observe(viewLifecycleOwner) { selectedBounds ->
            if (selectedBounds != null) {
                Logger2.d("route selected ${selectedBounds.name} ${selectedBounds.id}: zoomToBounds ${selectedBounds.bounds}")
                // Route selections zoom with animation.
                zoomToBounds(selectedBounds.bounds, true)
            }
        }

        searchesViewModel.trouteSelections.observeChannel(viewLifecycleOwner) { item ->
            startActivity(item.viewIntent)
        }

        searchesViewModel.autocompleteResultsState.observe(viewLifecycleOwner) { show ->
            b.autocompleteRecyclerView.isVisible = show
            menuHolder?.update()
        }
        searchesViewModel.autocompleteResults.observe(viewLifecycleOwner) { results ->
            autocompleteAdapter.setResults(results)
        }

        searchesViewModel.selectedKeywordResultFlow.observe(viewLifecycleOwner, ::applyAutocomplete)
        searchesViewModel.keywordResultEvents.observe(viewLifecycleOwner) { onAutocompleteSelected(it) }
        searchesViewModel.showTray.observe(viewLifecycleOwner) { show ->
            b.listRecyclerView.isVisible = show
        }
        searchesViewModel.specialResultEvents.observeChannel(viewLifecycleOwner, ::showSpecialResult)

        // Each tab's id is its enum ordinal, and tabListener indexes Tabs by tab position. The two
        // agree only because the tabs are added in enum order.
        for (listTab in Tabs.values()) {
            val tabView = b.autocompleteTabs.newTab().setText(listTab.title).setId(listTab.ordinal)
            b.autocompleteTabs.addTab(tabView)
        }
        b.autocompleteTabs.addOnTabSelectedListener(tabListener)
        b.search.setOnClickListener {
            // A Keyword selection is kept, while any other selection is cleared first. The button
            // then searches the visible area instead of around the earlier place or point.
            if (searchesViewModel.selectedKeywordResultFlow.value?.type != KeywordSearchResultType.Keyword) {
                searchesViewModel.clearSelectedKeywordResult()
            }
            searchOnCameraIdle()
        }

        // One chip per filter. A chip shows as selected while its filter state is non-null, and a
        // filter with no state entry never gets an observer. A tap passes a list holding only that
        // filter.
        for (filter in ExploreFilter.filters) {
            val filterView = SearchFilterItemBinding.inflate(inflater, b.filtersContainer, true)
            searchesViewModel.getFilterStates()[filter.key]?.let {
                it.observe(viewLifecycleOwner) { value ->
                    filterView.root.isSelected = value != null
                }
            }

            filterView.root.setOnClickListener {
                searchesViewModel.setFilters(listOf(filter))
            }
        }

        // The value is dropped; any filter change starts a new search after the camera settles.
        searchesViewModel.filtersUpdated.map { }.observe(viewLifecycleOwner) {
            searchOnCameraIdle()
        }

        searchesViewModel.exploreErrorState.observe(viewLifecycleOwner) { error ->
            trayErrors.forEach { errorBinding ->
                errorBinding.root.isVisible = error != null
                if (error != null) {
                    showError(error, errorBinding)
                }
            }
        }
        // Pairing the flag with idleState re-checks visibility each time the camera goes idle. The
        // 25 ms debounce collapses bursts from the two flows, and only the flag decides
        // visibility.
        combine(searchesViewModel.showSearchButton, exploreViewModel.idleState) { showSearch, camera -> showSearch to camera }
            .debounce(25L)
            .observe(viewLifecycleOwner) { (showSearch, _) ->
                b.search.isVisible = showSearch
            }
        searchesViewModel.selectedFilterNames.observe(viewLifecycleOwner) { searchFiltersEnabled ->
            val filtersSheet = requireFragmentManager().findFragmentByTag("SearchesFilters")
            when {
                searchFiltersEnabled.isNotEmpty() -> {
                    if (filtersSheet == null) {
                        SearchFiltersSheet().show(requireFragmentManager(), "SearchesFilters")
                    }
                }
                else -> {
                    (filtersSheet as? SearchFiltersSheet)?.dismiss()
                }
            }
        }

        controller.offsetFlow.observe(viewLifecycleOwner) { bottomPadding ->
            Logger2.d("refreshBottomPadding: setting padding: $bottomPadding")
            // The tray offset becomes the map's bottom padding. That padding in turn moves the
            // search button through the mapPadding observer above.
            exploreViewModel.mapPadding.value = Padding(0, 0, 0, bottomPadding)
        }

        exploreViewModel.idleState
            .filterNotNull()
            .observe(viewLifecycleOwner) { searchesViewModel.currentBounds.value = it.safeBounds }

        // The map's options button sets locating, which the options dialog also clears when it closes.
        exploreViewModel.locating.observe(viewLifecycleOwner) { show ->
            val dialogTag = "SearchesMapOptions"
            if (show)
                // The dialog is shown only when this fragment has a tag, and only if newInstance
                // returns a dialog.
                tag?.let { MapOptionsDialogFragment.newInstance(it)?.show(requireFragmentManager(), dialogTag) }
            else
                (requireFragmentManager().findFragmentByTag(dialogTag) as? MapOptionsDialogFragment)?.dismiss()
        }

        searchesViewModel.boundsEventChannel.observeChannel(viewLifecycleOwner) { bounds ->
            viewLifecycleOwner.lifecycleScope.launchWhenResumed {
                zoomToBounds(bounds)
            }
        }

        searchesViewModel.inspectBox.observe(viewLifecycleOwner) { geoCircle ->
            inspectRadius.setCenter(geoCircle?.toLatLng())
            // A null box leaves the circle with no center and a zero radius.
            inspectRadius.setRadius(geoCircle?.radius ?: 0.0)
        }

        // Assigned last, so binding stays null while the observers above are being registered.
        binding = b
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Only view-scoped references are dropped here. menuHolder and the map layers stay with
        // the fragment.
        binding = null
        listController = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The list and map items toggle the tray, and hide_autocomplete closes autocomplete. After
        // any of these three, the menu visibility is refreshed and true is returned. Other items
        // go to super.
        when (item.itemId) {
            R.id.show_list -> {
                AnalyticsEvent.ViewListEvent.send()
                searchesViewModel.showTray.value = true
            }
            R.id.show_map -> {
                AnalyticsEvent.ViewMapEvent.send()
                searchesViewModel.showTray.value = false
            }
            R.id.hide_autocomplete -> searchesViewModel.autocompleteResultsState.value = false
            else -> return super.onOptionsItemSelected(item)
        }
        menuHolder?.update()
        return true
    }

    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            // Does the same as the hide_autocomplete menu item.
            searchesViewModel.autocompleteResultsState.value = false
        }
    }

    private fun applyAutocomplete(it: KeywordSearchResult?) {
        Logger2.d("applyAutocomplete")
        // A Point result puts the kaboom marker on its center and clears the region marker. A
        // non-Point result does the reverse, and null clears both. For example, a Place at (52.1,
        // 5.1) shows only the region marker there.
        kaboomMarker.position = if (it?.type == KeywordSearchResultType.Point) it?.center else null
        regionMarker.position = if (it != null && it.type != KeywordSearchResultType.Point) it.center else null
    }

    /**
     * Fills one error panel. The button is shown only when the error has a uri, and a tap opens
     * that uri in a view intent.
     */
    fun showError(error: ExploreError, errorBinding: SearchesErrorBinding) {
        errorBinding.errorTitle.setText(error.title)
        errorBinding.errorContent.setText(error.content)
        val uri = error.uri
        if (uri != null) {
            errorBinding.errorButton.visibility = View.VISIBLE
            errorBinding.errorButton.setOnClickListener {
                errorBinding.errorButton.context.startActivity(AppUtils.newUriViewIntent(uri))
            }
        } else {
            errorBinding.errorButton.visibility = View.GONE
        }
    }

    /**
     * A result with bounds is logged to analytics by title and searched after the camera fits
     * those bounds. The fit is animated for Point results that do not come from history. A null or
     * Keyword result without bounds just searches the current area. Any other result without
     * bounds does nothing.
     */
    fun onAutocompleteSelected(it: KeywordSearchResult?) {
        Logger2.d("onAutocompleteSelected: ${it?.title}")

        val bounds = it?.bounds

        when {
            it != null && bounds != null -> {
                Logger2.d("onAutocompleteSelected: zoomToBounds: $bounds")
                it.title?.also { title -> AnalyticsEvent.AutoCompleteEvent(title).send() }

                val alreadyCenter = it.type == KeywordSearchResultType.Point && !it.fromHistory
                searchOnCameraIdle(coroutine = { zoomToBounds(bounds, alreadyCenter) })
            }
            it == null || it.type == KeywordSearchResultType.Keyword -> {
                searchOnCameraIdle()
            }
        }
    }

    /**
     * All area searches funnel through here. Once resumed, the job collapses the tray, waits for
     * the camera to become idle (running coroutine, such as a zoom, as part of the wait), and then
     * searches. With a Point selection that has a center, it searches near that center within the
     * map's bounds around it. A Point with no center triggers no search, and with no Point
     * selection the search is refreshed.
     */
    private fun searchOnCameraIdle(delayMs: Long = 500, coroutine: (() -> Unit)? = null) {
        Logger2.d("searchOnCameraIdle")
        val job = cameraIdleJob
        if (job?.isActive == true) {
            Logger2.d("searchOnCameraIdle: Cancelling existing unfinished search-on-idle action")
            job.cancel()
        }

        cameraIdleJob = lifecycleScope.launchWhenResumed {
            val idleTriggered = RouteMapViewModel.IdleFlowCheck(searchesViewModel.pageSize, SearchTypeFilter())
            listController?.collapse()
            exploreViewModel.awaitCameraIdle(delayMs, idleTriggered, coroutine)

            val point = searchesViewModel.selectedKeywordResultFlow.value?.takeIf { it.type == KeywordSearchResultType.Point }
            if (point != null) {
                point.center?.also { center ->
                    exploreViewModel.mapActions.trySend { map -> searchesViewModel.searchNearPoint(center, map.boundsAroundPoint(center)) }
                }
            } else {
                searchesViewModel.refreshSearch()
            }
        }
    }

    private val tabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            // Maps the tab position to its Tabs entry. A null tab, or the All tab, sets a null
            // type.
            searchesViewModel.currentSearchResultType.value = tab?.let { Tabs.values()[tab.position].type }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {}
        override fun onTabReselected(tab: TabLayout.Tab?) {}
    }

    fun zoomToBounds(bounds: LatLngBounds, animated: Boolean = false) {
        // Sent to the fitBounds channel with trySend, so the map performs the fit later. The send
        // result is not checked.
        BoundsZoom(bounds, animated).also {
            Logger2.d("zoomToBounds $it")
            exploreViewModel.fitBounds.trySend(it)
        }
    }

    private fun showSpecialResult(special: KeywordSearchResult.SpecialResult) {
        // Goes through handleSpecial, which waits 25 ms before the camera move.
        handleSpecial(special)
    }

    private val mapListener = object : RWMap.MapFeatureListener {
        // With the Kaboom lab enabled, a long press is always consumed and requests a special result
        // for the pressed point once the view is started.
        override fun onFeatureLongPress(map: RWMap, latLng: LatLng, features: Set<RWMap.MapFeature>): Boolean {
            if (Account.get().labEnabled(Account.Labs.Kaboom)) {
                viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                    inspectLongPress(latLng)
                }
                return true
            }

            return false
        }

        override fun onFeatureTap(map: RWMap, latLng: LatLng, features: Set<RWMap.MapFeature>): Boolean {
            // Clusters take precedence. If the layer handles the cluster, its result is returned
            // and the camera moves to the tapped point at the zoom it supplies.
            val mapFeature = features.firstOrNull { it.type == RWMap.FeatureType.Cluster }
            if (mapFeature != null) {
                val callback = searchesLayer?.handleFeatureTap(mapFeature) { zoom: Long ->
                    exploreViewModel.cameraCommands.trySend(CameraMove(latLng, zoom.toDouble()))
                }
                // A null callback, either from no layer or from the layer returning null, falls
                // through to the normal result lookup.
                if (callback != null) {
                    return callback
                }
            }

            val result = findBoundsResult(features)
            // Called with null as well when nothing matched. The tap counts as handled only when
            // a result was found.
            searchesViewModel.setBoundsResult(result)
            result?.also {
                // The highlight is logged only for results that have an id.
                it.id?.also { id -> AnalyticsEvent.HighlightEvent(id).send() }
            }

            return result != null
        }
    }

    private fun findBoundsResult(features: Set<RWMap.MapFeature>): BoundsSearchResult? {
        // Start icon matches win over track line matches. Within one type, the first match in the
        // feature set's iteration order is used. Features the layer does not recognize are
        // dropped.
        val matches = features.mapNotNull { searchesLayer?.findFeatureResult(it) }.groupBy { it.first }
        return matches[SearchesLayer.SearchFeatureType.StartIcon]?.firstOrNull()?.second
                ?: matches[SearchesLayer.SearchFeatureType.TrackLine]?.firstOrNull()?.second
    }

    /**
     * The order of entries sets the tab order and the position-to-entry mapping. A null type, as
     * on All, means no restriction on result type.
     */
    enum class Tabs(val title: Int, val type: KeywordSearchResultType?) {
        All(R.string.all, null),
        Places(R.string.places, KeywordSearchResultType.Place),
        Routes(R.string.routes, KeywordSearchResultType.Route)
    }

    inner class SearchesMenu(menu: Menu) {
        private val listItem = menu.findItem(R.id.show_list)
        private val mapItem = menu.findItem(R.id.show_map)
        private val hideAutocompleteItem = menu.findItem(R.id.hide_autocomplete)
        private val searchItem = menu.findItem(R.id.search)
        val searchView = searchItem.actionView as ExploreSearchView

        init {
            searchView.setup(searchesViewModel, viewLifecycleOwner)
            update()
        }

        /**
         * While autocomplete is shown, only the hide item is visible. Otherwise the list item
         * shows when the tray is hidden and the map item shows when it is visible. For example,
         * with the tray shown and autocomplete closed, only show_map is visible.
         */
        fun update() {
            listItem.isVisible = !searchesViewModel.showTray.value && !searchesViewModel.autocompleteResultsState.value
            mapItem.isVisible = searchesViewModel.showTray.value && !searchesViewModel.autocompleteResultsState.value
            hideAutocompleteItem.isVisible = searchesViewModel.autocompleteResultsState.value
        }
    }

    companion object {
        /**
         * The key is per account, so promo state is kept separately for each account id. Both
         * onViewCreated and inspectLongPress read or write this same key.
         */
        fun seenInspectPromoKey() = "${Account.get().id}:seenInspectPromo"
    }
}
