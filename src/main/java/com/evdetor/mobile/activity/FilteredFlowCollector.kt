/*
 * Passes on only camera updates whose state is UserMoving; every other update, including null, is
 * silently dropped.
 */
package com.evdetor.mobile.activity

import app.maps.prefs.CameraInfo
import com.evdetor.mobile.view_models.maps.CameraState
import kotlinx.coroutines.flow.FlowCollector

class FilteredFlowCollector(private val downstream: FlowCollector<CameraInfo?>) : FlowCollector<CameraInfo?> {
    override suspend fun emit(value: CameraInfo?) {
        if (value?.state == CameraState.UserMoving) {
            downstream.emit(value)
        }
    }
}
