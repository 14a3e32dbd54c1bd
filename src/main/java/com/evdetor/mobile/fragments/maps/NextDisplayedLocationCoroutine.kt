/*
 * Moves the camera to the next known location. It suspends until a location exists, sends the move
 * once the camera is idle, and then stores the resulting position as the camera state.
 */
package com.evdetor.mobile.fragments.maps

import app.maps.prefs.CameraMove
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import logging.Logger2

suspend fun RWMap.onMoveToNextDisplayedLocation(zoom: Double?) {
    Logger2.log("onMoveToNextDisplayedLocation: zoom: $zoom")

    // The flag is set before any waiting and cleared only inside the idle block, just before the
    // move command is sent.
    publishCameraState(LockedCameraUpdate)
    val vm = viewModel
    vm.locationButtonEnabled.value = true

    // Suspends until lastLocation gives its first non-null value.
    val lastLocation = vm.lastLocation.filterNotNull().first()
    Logger2.log("onMoveToNextDisplayedLocation: got location $lastLocation")

    // When the result or its position is null, the failure branch runs.
    vm.waitForCameraIdle {
        publishCameraState(UnlockedCameraUpdate)
        vm.cameraCommands.trySend(CameraMove(lastLocation, zoom))
    }?.position?.let { position ->
        Logger2.log("onMoveToNextDisplayedLocation: locking to $position")
        (vm.cameraState as MutableStateFlow<Any?>).value = position
    } ?: run {
        Logger2.log("onMoveToNextDisplayedLocation: failed")
    }
}
