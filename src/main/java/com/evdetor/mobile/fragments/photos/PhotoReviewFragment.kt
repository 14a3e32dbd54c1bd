/*
 * Data flows in a loop: onCreate passes the ride id and the preselected URIs to the view model,
 * the view's coroutines copy its photo, selection and done flows into the adapter, and taps from
 * the adapter go back to the view model. The back callback reads the final selection from the view
 * model and delivers it before popping the fragment. The adapter is a field, so it lives as long
 * as the fragment and is handed to each new view.
 */
package com.evdetor.mobile.fragments.photos

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.selection.ItemSelectionListener
import app.track.ExtraKeys
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.util.collectIn
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import androidx.lifecycle.lifecycleScope
import nl.snp.mobile.R
import photos.PhotoSelectAdapter

/**
 * Lets the user pick the photos of a ride: the photos taken during the ride come first, then the
 * others in the media store. Tapping a photo toggles it. Leaving the screen (back) hands the picked
 * URIs to the listener (ItemSelectionListener.onItemsChosen with a null dialog): the fragment
 * tagged with ExtraKeys.LISTENER_TAG, else another listener fragment of the same manager, else the
 * activity.
 */
class PhotoReviewFragment : BaseFragment() {
    private val viewModel: PhotoReviewViewModel by viewModels()
    private val adapter = PhotoSelectAdapter()
    private var toolbar: Toolbar? = null

    /**
     * Must be called before onViewCreated for the title to be set.
     */
    fun setToolbar(toolbar: Toolbar) {
        this.toolbar = toolbar
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        @Suppress("DEPRECATION")
        val localId = args?.getParcelable<TrouteLocalId>(ExtraKeys.EXTRA_TROUTE_ID)
        // The preselection arrives as URI strings under ExtraKeys.PHOTOS; it is null when the
        // arguments lack that key.
        val selected = args?.getStringArrayList(ExtraKeys.PHOTOS)?.map { Uri.parse(it) }
        viewModel.loadPhotos(localId, selected)

        // Tied to this fragment's lifecycle, so back is only intercepted while the fragment is
        // started.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                deliverChoices()
                // Disabled after delivering, so a further back press before the pop completes
                // reaches the next handler instead of delivering again.
                isEnabled = false
                parentFragmentManager.popBackStack()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val tileSize = resources.getDimensionPixelSize(R.dimen.grid_view_tile_size)
            // One column per tile that fits the screen width, and at least one: a 1080 px wide
            // screen with 300 px tiles gives 3 columns.
            layoutManager = GridLayoutManager(inflater.context, (resources.displayMetrics.widthPixels / tileSize).coerceAtLeast(1))
            adapter = this@PhotoReviewFragment.adapter
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar?.setTitle(R.string.photos)

        // combine waits until all three flows have a value, then lists the ride photos first, the
        // manual ones next and the rest last; collection ends with the view.
        combine(viewModel.rideFlow, viewModel.manualFlow, viewModel.allFlow) { ride, manual, all ->
            (ride + manual + all).toList()
        }.onEach { adapter.uris = it }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.selectedFlow.onEach { adapter.selectedUris = it }.launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.liveLoggedFlow.onEach { adapter.doneUris = it }.launchIn(viewLifecycleOwner.lifecycleScope)
        adapter.clickFlow.collectIn(viewLifecycleOwner.lifecycleScope) { viewModel.onPhotoClicked(it) }
    }

    private fun deliverChoices() {
        val choices = viewModel.selectedFlow.value.map(Uri::toString)
        // The lookups are tried in order; when none of them yields a listener, the choices are
        // dropped.
        val listener = arguments?.getString(ExtraKeys.LISTENER_TAG)
            ?.let { parentFragmentManager.findFragmentByTag(it) as? ItemSelectionListener }
            ?: parentFragmentManager.fragments.firstOrNull { it !== this && it is ItemSelectionListener } as? ItemSelectionListener
            ?: activity as? ItemSelectionListener
        listener?.onItemsChosen(choices, null)
    }

    companion object {
        fun newInstance(localId: TrouteLocalId?, extras: Bundle? = null) = PhotoReviewFragment().apply {
            arguments = Bundle().apply {
                extras?.let { putAll(it) }
                // Put after the extras, so it replaces any EXTRA_TROUTE_ID they carry.
                putParcelable(ExtraKeys.EXTRA_TROUTE_ID, localId)
            }
        }
    }
}
