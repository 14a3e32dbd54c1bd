package com.evdetor.mobile.activity

import app.maps.prefs.CameraInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the camera updates made while the user moves the map.
class CameraStateFlow(private val upstream: Flow<CameraInfo?>) : Flow<CameraInfo?> {
    override suspend fun collect(collector: FlowCollector<CameraInfo?>) {
        // Each collection wraps its own collector, so filtering applies per collector.
        upstream.collect(FilteredFlowCollector(collector))
    }
}
