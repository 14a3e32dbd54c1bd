package com.evdetor.mobile.fragments.searches

import com.evdetor.mobile.core.model.LatLngBounds
import app.maps.prefs.BoundsZoom

/** Coroutine from onCreateView: fits the map to the bounds, then notifies the searches view model. */
internal class MapBoundsCoroutine(
    private val fragment: SearchesFragment,
    private val bounds: LatLngBounds,
) {
    suspend fun fitAfterIdle() {
        SearchesFragment.getExploreViewModelOf(fragment).awaitCameraIdle {
            SearchesFragment.getExploreViewModelOf(fragment).getFitBounds()
                .getCameraCommands(
                    BoundsZoom(bounds, true)
                )
        }
        // Runs only after awaitCameraIdle returns; if it throws or the coroutine is cancelled, no
        // notification is sent.
        SearchesFragment.getSearchesViewModelOf(fragment).onMapBoundsFitted()
    }
}
