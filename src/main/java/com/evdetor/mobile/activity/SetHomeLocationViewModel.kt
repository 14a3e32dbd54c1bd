/*
 * Pairs each location with the previous one and sends a camera move only when the earlier one had
 * no value. The camera therefore jumps to a location that appears after a missing one, not on
 * every update.
 */
package com.evdetor.mobile.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.maps.prefs.CameraMove
import app.maps.prefs.RouteMapViewModel
import com.evdetor.mobile.lib.util.zipWithNext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class SetHomeLocationViewModel : ViewModel() {
    private var observeJob: Job? = null

    fun observeCurrentLocation(mapViewModel: RouteMapViewModel) {
        // Cancelling first keeps a single observer when this is called again.
        observeJob?.cancel()
        observeJob = mapViewModel.lastLocation.zipWithNext { last, next ->
            if (last?.value == null) next else null
        }
            .filterNotNull()
            .onEach { mapViewModel.cameraCommands.send(CameraMove(it)) }
            .launchIn(viewModelScope)
    }
}
