/*
 * Shows a troute's landing page: a horizontal strip of its photos above a column of cells. Each
 * successful outcome from the activity-scoped view model's trouteFlow calls bindLanding. That
 * rebinds the photos and then updates every cell into vLandingBottom. If the strip has no width
 * yet, bindPhotos binds anyway and also arms a layout listener that binds again once the strip is
 * measured. Tapping a photo opens the full-screen viewer at that photo.
 */
package com.evdetor.mobile.fragments.troutes

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.resources2.AppUtils
import app.storage.TrouteData
import app.ui.Outcome
import app.ui.binding.TrouteShowLandingBinding
import com.evdetor.mobile.activity.FullScreenPhotoActivity
import com.evdetor.mobile.activity.PhotoActivityInfo
import com.evdetor.mobile.activity.StaticPhotos
import com.evdetor.mobile.activity.TrouteShowViewModel
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.fragments.troutes.trsp.cells.ElevationCell
import com.evdetor.mobile.fragments.troutes.trsp.cells.TRSPCell
import com.evdetor.mobile.fragments.troutes.trsp.cells.TRSPCell.Companion.updateAll
import com.evdetor.mobile.fragments.troutes.trsp.cells.TRSPMenuCell
import com.evdetor.mobile.fragments.troutes.trsp.cells.TitleCell
import com.evdetor.mobile.lib.util.observe
import nl.snp.mobile.R
import photos.PhotoGridAdapter

class TrouteShowLandingFragment: BaseFragment() {
    private val viewModel: TrouteShowViewModel by activityViewModels()
    private var photoLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Chosen once, from the orientation at first access; landscape leaves out the elevation cell.
     * Because it is lazy, the same cell instances are reused if the fragment's view is recreated.
     */
    private val cells by lazy { when(resources.configuration.orientation) {
        Configuration.ORIENTATION_LANDSCAPE -> listOf(
            TitleCell(true),
            TRSPMenuCell(TRSPMenuCell.Mode.Landing) { viewModel.menuProvider.buildActions(it, actionHost).primaryActions },
        )
        else -> listOf(
            TitleCell(true),
            ElevationCell(true, actionHost, this, this),
            TRSPMenuCell(TRSPMenuCell.Mode.Landing) { viewModel.menuProvider.buildActions(it, actionHost).primaryActions },
        )
    } }

    private fun bindPhotos(trouteData: TrouteData, binding: TrouteShowLandingBinding) {
        if (binding.vLandingPhotos.width == 0) {
            // photos probably not laid out yet; bind again once they have been measured
            val view = binding.vLandingPhotos
            // Drops any listener left by an earlier unmeasured bind, so repeated outcomes keep at
            // most one pending listener.
            photoLayoutListener?.let { view.viewTreeObserver.removeOnGlobalLayoutListener(it) }
            val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Layout passes that still report a zero dimension are ignored, and the
                    // listener stays registered for the next pass.
                    if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        // Clears the field only if it still refers to this listener, so a newer
                        // listener stored by a later bind is kept.
                        if (photoLayoutListener === this) photoLayoutListener = null
                        bindPhotos(trouteData, binding)
                    }
                }
            }
            photoLayoutListener = listener
            view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }

        // A null or empty photo list hides the strip. Sorting by date ascending makes the strip
        // order match the order used by the full-screen viewer.
        val photos = trouteData.troute.photos?.takeIf { it.isNotEmpty() }
            ?.sortedBy { it.date }
        if (photos == null) {
            binding.vLandingPhotos.visibility = View.GONE
            return
        }
        binding.vLandingPhotos.visibility = View.VISIBLE

        val adjustedPhotos = ArrayList(photos)
        // With more than two photos each cell gets a fixed cap width; with one or two, the strip
        // width is split evenly, e.g. 1080 px and 2 photos gives 540 px each.
        val photoWidth = if (photos.size > 2) {
            resources.getDimensionPixelSize(R.dimen.trsp_photo_collection_cap_width)
        } else {
            binding.vLandingPhotos.width / photos.size
        }

        val drawWidth = resources.getDimensionPixelSize(R.dimen.trsp_photo_collection_height_small)

        val adapter = PhotoGridAdapter(
            requireContext(),
            drawWidth,
            photoWidth,
            false
        ) { _, position: Int ->
            val photoActivityInfo = PhotoActivityInfo(
                StaticPhotos(adjustedPhotos),
                position,
                viewModel.isTrouteEditable() == true,
                trouteData.troute.highlightedPhotoId,
                true
            )

            startActivity(FullScreenPhotoActivity.createIntent(photoActivityInfo))
        }
        adapter.photos = adjustedPhotos

        binding.vLandingPhotos.adapter = adapter
    }

    private fun bindLanding(trouteData: TrouteData, binding: TrouteShowLandingBinding) {
        bindPhotos(trouteData, binding)

        val inflater = LayoutInflater.from(requireContext())
        cells.updateAll(trouteData, inflater, binding.vLandingBottom, viewModel)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Done in onCreate rather than onCreateView, so the host is registered once per fragment
        // instance, not once per view.
        viewModel.observeHost(actionHost)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = TrouteShowLandingBinding.inflate(inflater, container, false)

        // Keeps the horizontal strip out of the parent's nested scrolling.
        binding.vLandingPhotos.isNestedScrollingEnabled = false
        binding.vLandingPhotos.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        DividerItemDecoration(requireContext(), LinearLayoutManager.HORIZONTAL).apply {
            // If the divider drawable cannot be loaded, the decoration keeps its default drawable.
            AppUtils.getDrawable(R.drawable.divider_vertical_1dp)?.let { setDrawable(it) }
            binding.vLandingPhotos.addItemDecoration(this)
        }

        // Tied to the view lifecycle, so updates stop when the view is destroyed; non-success
        // outcomes leave the last binding on screen.
        viewModel.trouteFlow.observe(viewLifecycleOwner) { outcome ->
            if (outcome is Outcome.Success) {
                bindLanding(outcome.value, binding)
            }
        }

        return binding.root
    }

    override fun onDestroyView() {
        // Forgets the old view's pending listener, so the next view starts without one.
        photoLayoutListener = null
        super.onDestroyView()
    }
}
