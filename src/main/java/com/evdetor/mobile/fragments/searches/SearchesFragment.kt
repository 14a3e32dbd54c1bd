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
import prefs.Preferences

private class ButtonVisibilityListener(private val binding: SearchesBinding): (Boolean) -> Unit {
	override fun invoke(visible: Boolean) {
		binding.listContainer.visibility = if (visible) View.VISIBLE else View.GONE
	}
}

private class ProgressVisibilityListener(
		private val binding: SearchesBinding,
		private val fragment: SearchesFragment
): (Boolean) -> Unit {
	override fun invoke(visible: Boolean) {
		binding.autocompleteContainer.visibility = if (visible) View.VISIBLE else View.GONE
		// menuHolder may be null, in which case only the container visibility changes.
		fragment.menuHolder?.updateMenuVisibility()
	}
}



private class AutocompleteSelectionHandler(
		private val receiver: SearchesFragment,
): (KeywordSearchResult) -> Unit {
	override fun invoke(result: KeywordSearchResult) {
		receiver.onAutocompleteSelected(result)
	}
}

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
							0xff_00ffff
						} else {
							0xff_ff00ff
						}.toInt()),
				).also {
					map.addLayer(it)
				}

			}
		}
		fragment.trackLayer = trackLayer
	}
}

private class SearchButtonUpdater(
		private val binding: ExploreButtonBinding,
		private val filter: ExploreFilter,
		private val fragment: SearchesFragment,
): (String) -> Unit {
	override fun invoke(locationName: String) {
		binding.root.apply {
			isActivated = filter.isActive(fragment.searchesViewModel)
			text = filter.summarize(fragment.resources, fragment.searchesViewModel)
		}
	}
}

private class SearchResultsObserver(private val adapter: SearchAutocompleteListAdapter) : (List<KeywordSearchResult>) -> Unit {
	override fun invoke(results: List<KeywordSearchResult>) {
		adapter.results = results
	}
}

private class SearchTypeFilter: (CameraInfo, Int) -> Boolean {
	/**
	 * Only reason code 2 is rejected; every other reason passes, and the camera info is never
	 * consulted.
	 */
	override fun invoke(info: CameraInfo, reason: Int): Boolean = reason != 2
}

private class MapBoundsUpdater(
		private val lng: LatLng,
		private val fragment: SearchesFragment
): (RWMap) -> Unit {
	override fun invoke(m: RWMap) {
		// The search area is computed by the map around the point, so the searched bounds follow
		// the map's view rather than a fixed size.
		val bounds = m.boundsAroundPoint(lng)

		fragment.searchesViewModel.searchAtPoint(lng, bounds)
	}
}

private class BoundsFitAction(private val skipFit: Boolean, private val fragment: SearchesFragment, private val bounds: LatLngBounds) : (()->Unit) {
	override fun invoke() {
		// With skipFit set this does nothing, keeping the current camera.
		if (!skipFit) {
			fragment.fitBounds(bounds)
		}
	}
}

private class ZoomToLocationAction(
		private val fragment: SearchesFragment,
		private val lng: LatLng): () -> Unit {
	override fun invoke() {
		// The fixed zoom of 9.25 matches the value logged in handleSpecial.
		fragment.exploreViewModel.map.moveCameraWith(CameraMove(lng, 9.25, true))
	}
}

private class ViewModelFactoryProvider(
		private val ownerProducer:() -> Fragment,
		private val fragment: Fragment): () -> ViewModelProvider.Factory {
	override fun invoke(): ViewModelProvider.Factory {
		// Uses the owner's default factory when the owner provides one, otherwise this fragment's
		// own factory.
		return (ownerProducer.invoke() as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
			  ?: fragment.defaultViewModelProviderFactory
	}
}

private class ViewModelStoreProducer(
		private val ownerProducer: () -> ViewModelStoreOwner,): () -> ViewModelStore {
	override fun invoke(): ViewModelStore {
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
	override fun invoke(zoomLevel: Long?) {
		// A null zoom level leaves the camera where it is.
		zoomLevel?.let { level ->
			fragment.exploreViewModel.map.moveCameraWith(CameraMove(lng, level.toDouble(), true))
		}
	}
}

@Suppress("unused")
private class RotationDisabler: (GesturesSettings) -> Unit {
	override fun invoke(settings: GesturesSettings) {
		settings.rotateEnabled = false
	}
}

@Suppress("unused")
private class GestureSetup: (MapView, MapboxMap) -> Unit {
	override fun invoke(mapView: MapView, mapboxMap: MapboxMap) {
		mapView.gestures.updateSettings(RotationDisabler())
	}
}

/**
 * Resolves the special result to a point in a UI coroutine and, when one is found, queues a camera
 * move to it.
 */
private fun SearchesFragment.handleSpecial(result: SpecialResult) = UI.launch {
	when(result) {
		// Nearby yields null when the action returns anything other than a LocationResult, so no
		// camera move follows.
		SpecialResult.Nearby -> (GetCurrentLocationAction(requestHelper)() as? GetCurrentLocationAction.LocationResult)?.location?.let { latLng ->
			LatLng(latLng.latitude, latLng.longitude)
		}
		SpecialResult.Home -> Account.get().latLng
		// SavedHeader always resolves to null, so picking it never moves the camera.
		SpecialResult.SavedHeader -> null
	}?.let { lng ->
		Logger2.d("handleSpecial: moving to $lng at 9.25 zoom")

		runDelayed(ZoomToLocationAction(this@handleSpecial, lng))
	}
}

private fun SearchesFragment.inspectLongPress(latLng: LatLng) = UI.launch {
	// The inspect-promo preference is written before the dialog check, so it is recorded whatever
	// the dialog returns.
	Preferences.str(SearchesFragment.getInspectPromoKey(), true)

	// The long press goes on only when the promo action reports ActiveJobs; any other result drops
	// it silently.
	if (PromoDialogAction(requestHelper, PromoDialogAction.Config.Kaboom).invoke() is Action.HandleResult.ActiveJobs) {
		AnalyticsEvent.KaboomMapEvent.inspect.send()

		// A haptic failure is swallowed so it cannot stop the point selection below.
		try {
			binding?.root?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
		} catch (_: Exception) {}

		searchesViewModel.selectAutocompleteItem(KeywordSearchResult(
				type = KeywordSearchResultType.Point,
				bounds = searchesViewModel.currentBounds.value?.asList(),
				label = latLng.toString(),
				description = resources.getString(R.string.inspect_subtitle),
				placeId = SearchResultLatLng(latLng.latitude, latLng.longitude),
		))
	}
}

private suspend fun delayedCoroutine() {
	delay(25)
}
