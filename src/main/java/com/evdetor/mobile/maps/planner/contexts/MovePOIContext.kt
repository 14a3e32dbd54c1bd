/*
 * Moves a POI by panning the map under a fixed marker image. A copy of the POI takes each idle map
 * center as its new coordinates. On confirm or a long press, the original and the edited copy go
 * into an EditPOIMutation and the context removes itself. Removal hides the image and cancels the
 * collection.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.view.View
import android.widget.ImageView
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.lib.model.tracks.markerRes
import com.evdetor.mobile.maps.planner.mutations.EditPOIMutation
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import nl.snp.mobile.R

class MovePOIContext(private val poi: POI, host: PlannerHost) : PlannerContext(host) {
    /**
     * This is a copy, so the original POI stays unchanged until the mutation is applied, and the
     * mutation gets both the old and the new state.
     */
    private val editedPoi = POI(poi)
    private var moveJob: Job? = null

    private fun commitEdit() {
        host.editor.addMutation(EditPOIMutation(poi, editedPoi))
        host.removeContext(this)
    }

    override fun onConfirm() {
        commitEdit()
    }

    override fun onFeatureLongPress(map: RWMap, location: LatLng, features: Set<RWMap.MapFeature>): Boolean {
        commitEdit()
        return true
    }

    override fun didAdd() {
        super.didAdd()

        host.map.panTo(poi.position, false)
        // Shows the POI's own marker icon in the fixed center-bottom view.
        host.rootView.findViewById<ImageView>(R.id.v_image_center_bottom).also {
            it.setImageResource(poi.markerRes)
            it.visibility = View.VISIBLE
        }

        // The edited POI follows the map center
        moveJob = host.viewModel.idleState
            .mapNotNull { it?.position?.center?.let { center -> RWMap.toLatLng(center) } }
            .onEach { latLng ->
                editedPoi.lat = latLng.latitude
                // Only the coordinates change, and every other field keeps the value copied from
                // the original.
                editedPoi.lng = latLng.longitude
            }
            .launchIn(host.scope)
    }

    override fun didRemove() {
        host.rootView.findViewById<ImageView>(R.id.v_image_center_bottom).visibility = View.GONE
        // Cancelling stops later idle events from writing to editedPoi once the context is gone.
        moveJob?.cancel()
        super.didRemove()
    }
}
