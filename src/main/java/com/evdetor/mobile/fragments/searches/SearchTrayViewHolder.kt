/*
 * Binds one bounds search result into a tray card: title, time and detail text, author name and
 * photo, up to three photo thumbnails with a "+N" overflow badge, and a small elevation plot.
 * Construction wires an ElevationProfileManager to this holder's own view model and styles the
 * plot. Each bind then gives that view model the result's interpolater and sets a click listener
 * that passes the result to SearchesViewModel. The card width is set once, from the parent's
 * measured width.
 */
package com.evdetor.mobile.fragments.searches

import android.graphics.Color
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import chart.series.RoutePointSeriesAdapter
import com.evdetor.mobile.lib.model.planner.RoutePoint
import com.evdetor.mobile.lib.model.searches.BoundsSearchResult
import com.evdetor.mobile.lib.model.users.RWUser
import com.evdetor.mobile.managers.ElevationProfileManager
import com.evdetor.mobile.managers.ElevationProfileViewModel
import app.ui.binding.RowSearchTrayResultBinding
import app.ui.ImageLoader
import nl.snp.mobile.R
import app.ui.transform.PhotoTransformation
import thumbnails.ThumbOptions
import app.resources2.AppUtils

class SearchTrayViewHolder(
    private val binding: RowSearchTrayResultBinding,
    private val viewModelStoreOwner: ViewModelStoreOwner,
    viewLifecycleOwner: LifecycleOwner,
    parent: View
) : RecyclerView.ViewHolder(binding.root) {
    // Keyed per view holder so each tray item gets its own elevation view model
    private val viewModel by ElevationProfileViewModel.viewModels<RoutePoint>({ "VH" + hashCode() }) { viewModelStoreOwner }
    private val plotOptions = ElevationProfileManager.ViewProvider(
        binding.plot,
    )

    init {
        ElevationProfileManager(
            viewLifecycleOwner,
            viewModel,
            null,
            false,
            plotOptions,
            4,
        )
    }

    private val userIconSize =
        binding.root.resources.getDimensionPixelSize(R.dimen.searches_user_icon_size)
    private val tinyThumbSize =
        binding.root.resources.getDimensionPixelOffset(R.dimen.searches_tiny_thumb_size)
    /**
     * Pairs each thumbnail view with the index of the photo it shows; its size of three caps the
     * shown thumbnails and is subtracted to get the overflow count.
     */
    private val photoViews = listOf(
        0 to binding.thumb1,
        1 to binding.thumb2,
        2 to binding.thumb3
    )

    companion object {
        private val thumbnailStyle = ThumbOptions(
            4f,
            false,
            R.color.trans_black_8pct
        )

        // Passes the fixed source "tray" with the chosen result; the clicked view is not used.
        private fun onSearchClicked(viewModel: SearchesViewModel, search: BoundsSearchResult, view: View?) {
            viewModel.resultSelected(search, "tray")
        }
    }

    init {
        binding.plot.apply {
            setAxesEnabled(false)

            roundedEdges = 5

            graph.domainGridLinePaint.color = Color.TRANSPARENT
            graph.rangeGridLinePaint.color = AppUtils.getColor(R.color.gray_EF)
            // Stroke width is 1dp in pixels, e.g. 3px on a screen with density 3.
            graph.rangeGridLinePaint.strokeWidth = 1 * resources.displayMetrics.density
        }

        val trayOffset = binding.root.context.resources.getDimensionPixelOffset(R.dimen.searches_tray_offset)
        // Reads the parent's measured width, so the parent must already be measured when holders
        // are created; a 1080px parent and 120px offset give a 960px card.
        binding.root.layoutParams.width = (parent.measuredWidth - trayOffset)
    }

    fun bind(search: BoundsSearchResult, user: RWUser?, viewModel: SearchesViewModel) {

        binding.title.text = search.name
        binding.timeInfo.text = with(BoundsResultViewHolder) { search.getTimeText() }
        binding.stats.text = with(BoundsResultViewHolder) { search.getDetailsText() }
        // Sets the plot sources on every bind, so a recycled holder shows the new route rather
        // than the previous one.
        this.viewModel.setSources(search.interpolater, RoutePointSeriesAdapter(search.interpolater), null)

        // A null user sets the name to null, which clears text left from an earlier bind.
        binding.username.text = user?.let { with(BoundsResultViewHolder) { it.authorText } }
        ImageLoader
            .loadUrl(user?.photoUrl)
            .resize(userIconSize, userIconSize)
            .centerCrop()
            .transform(PhotoTransformation(true))
            .into(binding.profilePhoto)

        binding.root.setOnClickListener { v: View? ->
            onSearchClicked(
                viewModel,
                search,
                v
            )
        }

        // populate thumbnails, up to max of 3
        val photos = search.photos
        for ((idx, thumb) in photoViews) {
            // getOrNull covers null and short photo lists: with two photos, thumb1 and thumb2 are
            // shown and thumb3 is hidden.
            val thumbData = photos?.getOrNull(idx)
            if (thumbData != null) {
                thumb.visibility = View.VISIBLE
                ImageLoader.loadUrl(thumbData.resizedUrl(tinyThumbSize, tinyThumbSize, false))
                    .apply(thumbnailStyle)
                    .into(thumb)
            } else thumb.visibility = View.GONE
        }

        // Display plus/# of photos
        val morePhotos = (photos?.size ?: 0) - photoViews.size
        // morePhotos counts photos beyond the three shown: five photos give "+2", 150 give "99+",
        // and three or fewer give zero or less, which hides the badge.
        binding.thumb3ScrimText.apply {
            if (morePhotos > 0) {
                visibility = View.VISIBLE
                text = if (morePhotos > 99) {
                    "99+"
                } else {
                    "+$morePhotos"
                }
            } else {
                visibility = View.GONE
            }
        }

    }
}
