package com.evdetor.mobile.fragments.searches

import com.evdetor.mobile.core.model.LatLngBounds
import app.maps.prefs.BoundsZoom

/** Coroutine from onCreateView: fits the map to the bounds, then notifies the searches view model. */
internal class MapBoundsCoroutine(
    private val fragment: SearchesFragment,
    private val bounds: LatLngBounds,
) {
    suspend fun fitAfterIdle() {
        fragment.exploreViewModel.waitForCameraIdle {
            fragment.exploreViewModel.fitBounds
                .trySend(
                    BoundsZoom(bounds, true)
                )
        }
        // Runs only after waitForCameraIdle returns; if it throws or the coroutine is cancelled, no
        // notification is sent.
        fragment.searchesViewModel.updateSearchedBounds()
    }
}
