/*
 * Lets the user move a point of interest on a live trip by long-pressing an empty spot on the map,
 * then confirm the move or undo it. onCreate seeds a fragment-scoped view model with the original
 * POI, a working copy and the trip id. If the live track layer already holds an equal POI, that
 * instance becomes the working copy. onStart and onStop add and remove the long-press listener
 * through actions queued on the route map fragment's view model. The Cancel and Confirm buttons
 * edit the layer's POIs, refresh the layer and then remove this fragment.
 */
package com.evdetor.mobile.fragments.subs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import app.ui.binding.ConfirmButtonsBinding
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.fragments.maps.RWRouteMapFragment
import com.evdetor.mobile.fragments.maps.enableLiveTrackLayer
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.maps.layers.TrouteLayer
import com.evdetor.mobile.view_models.maps.MapModelTroutes
import app.maps.prefs.RouteMapViewModel
import nl.snp.mobile.R

class MovePoiFragment : Fragment() {
    companion object {
        @JvmStatic
        fun newInstance(poi: POI, liveTripLocalId: TrouteLocalId): MovePoiFragment {
            return MovePoiFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("poi", poi)
                    putParcelable("live_lid", liveTripLocalId)
                }
            }
        }
    }

    /**
     * Held in a ViewModel so the original, the working copy and the trip id survive re-creation of
     * the fragment.
     */
    class MovePoiViewModel : ViewModel() {
        lateinit var original: POI
        lateinit var updated: POI
        lateinit var liveTripLocalId: TrouteLocalId

        /**
         * Stays false until the lateinit field is first set, which lets onCreate seed the model
         * only once.
         */
        val hasOriginal: Boolean get() = ::original.isInitialized
    }

    private val poiViewModel: MovePoiViewModel by viewModels()
    private val routeViewModel: RouteMapViewModel by activityViewModels()

    private var dialogListener: NotifyingDialogFragment.Listener? = null

    private val mapLongPressListener =
        object : RWMap.DefaultMapFeatureListener() {
            override fun onFeatureLongPress(map: RWMap, location: LatLng, features: Set<RWMap.MapFeature>): Boolean {
                // A press that hits any map feature returns false and leaves the POI where it is.
                if (features.isNotEmpty()) {
                    return false;
                }

                // Coordinates are written into the working copy in place. A press at (52.2, 4.4)
                // sets lat to 52.2 and lng to 4.4. If onCreate swapped in the layer's own
                // instance, that POI object changes directly.
                poiViewModel.updated.let {
                    it.lat = location.latitude
                    it.lng = location.longitude
                }

                // Runs on the view's message queue, and only while the fragment still has both a
                // view and an activity.
                view?.also { v ->
                    activity?.also { a ->
                        v.post {
                            routeViewModel.enableLiveTrackLayer(a)
                        }
                    }
                }

                return true
            }

        }

    private fun findRouteFragment(): RWRouteMapFragment? {
        return parentFragmentManager.findFragmentById(R.id.route_fragment) as RWRouteMapFragment?
    }

    private fun findTrackLayer(): TrouteLayer? {
        // Every link is null-safe, so callers skip map work when the route fragment, its view
        // model or the live track is missing.
        return findRouteFragment()?.viewModel?.troutes?.trackValues?.getTrack(MapModelTroutes.TrackType.Live)?.layer
    }

    private fun restorePoi() {
        findTrackLayer()?.also {
            // Undo: take the working copy out and put the original back under the same trip id,
            // then redraw the layer's POIs.
            it.route.removePoi(poiViewModel.updated, poiViewModel.liveTripLocalId)
            it.route.addPoi(poiViewModel.original, poiViewModel.liveTripLocalId)

            it.refreshPois()
        }

        // The fragment is dismissed even when no track layer is found.
        dismissSelf()
    }

    private fun addMovedPoi() {
        findTrackLayer()?.also {
            it.route.addPoi(poiViewModel.updated, poiViewModel.liveTripLocalId)
            it.refreshPois()
        }

        dismissSelf()
    }

    private fun dismissSelf() {
        parentFragmentManager.beginTransaction().remove(this).commit()
    }

    // Map presses are only listened for while this fragment is started.
    override fun onStart() {
        super.onStart()
        findRouteFragment()?.viewModel?.enqueueMapAction { it.addFeatureListener(mapLongPressListener) }
    }

    override fun onStop() {
        findRouteFragment()?.viewModel?.enqueueMapAction { it.removeFeatureListener(mapLongPressListener) }
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val binding = ConfirmButtonsBinding.bind(view)
        binding.cancel.setOnClickListener { restorePoi() }
        binding.confirm.setOnClickListener { addMovedPoi() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!poiViewModel.hasOriginal) {
            poiViewModel.original = requireArguments().getParcelable("poi")!!
            poiViewModel.updated = POI(poiViewModel.original)
            poiViewModel.liveTripLocalId = requireArguments().getParcelable("live_lid")!!
        }

        // The listener is kept only if the host context implements it, and it is cleared again in
        // onDetach.
        if(context is NotifyingDialogFragment.Listener) {
            dialogListener = context as NotifyingDialogFragment.Listener
        }

        // Uses equality rather than identity to find the matching POI. When one is found, later
        // moves change the object the layer already holds.
        findTrackLayer()?.route?.pois?.firstOrNull { it == poiViewModel.updated }?.also {
            poiViewModel.updated = it
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_move_poi, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        dialogListener = null
    }
}
