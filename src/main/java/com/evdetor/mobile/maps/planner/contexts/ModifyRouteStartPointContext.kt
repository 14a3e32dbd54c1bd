/*
 * Lets the user move the route's start point by panning the map under crosshairs, but only before
 * any segment exists. On add, it pans to the current start and collects the idle map center into
 * newStartPoint. Confirm or a long press records a ChangeStartPointMutation and removes the
 * context, and removal hides the crosshairs and stops collecting.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.view.View
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.maps.planner.mutations.ChangeStartPointMutation
import logging.Logger2
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import nl.snp.mobile.R

class ModifyRouteStartPointContext(host: PlannerHost) : PlannerContext(host) {
    override fun keepsSegment() = true
    override fun consumesBackPress(value: Boolean): Boolean = false
    override fun consumesUndo(value: Boolean): Boolean = false

    private var newStartPoint: LatLng? = null
    private var collectJob: Job? = null

    private fun commitStartPoint() {
        // Without a start point (invalid state on add) the context is only removed
        newStartPoint?.let { host.editor.addMutation(ChangeStartPointMutation(it)) }
        // Removal happens even when nothing was committed, so this also ends the context.
        host.removeContext(this)
    }

    override fun onConfirm() {
        commitStartPoint()
    }

    /**
     * The location and features are ignored, because the start comes from the map center, and
     * returning true marks the long press as handled.
     */
    override fun onFeatureLongPress(map: RWMap, location: LatLng, features: Set<RWMap.MapFeature>): Boolean {
        commitStartPoint()
        return true
    }

    override fun didAdd() {
        super.didAdd()

        val existingStart = host.editor.startPoint
        // With segments present or no start set, the context removes itself straight away and
        // stays inert.
        if (host.editor.segments.size > 0 || existingStart == null) {
            Logger2.warn("Incorrect state for start point modification")
            host.removeContext(this)
        } else {
            // Seeded with the current start, so confirming without panning recommits the same
            // point.
            newStartPoint = existingStart
            host.setViewVisibility(R.id.v_crosshairs, View.VISIBLE)
            host.map.panTo(existingStart)

            // The map center under the crosshairs becomes the new start point
            collectJob = host.viewModel.idleState
                .mapNotNull { it?.position?.center?.let { center -> RWMap.toLatLng(center) } }
                .onEach { newStartPoint = it }
                .launchIn(host.scope)
        }
    }

    override fun didRemove() {
        host.setViewVisibility(R.id.v_crosshairs, View.GONE)
        // Cancelled so that later camera idles cannot change newStartPoint after removal.
        collectJob?.cancel()
        super.didRemove()
    }
}
