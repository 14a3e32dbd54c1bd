/*
 * Fills one search-list row from a BoundsSearchResult: name, a time line, a stats summary, a
 * locality line and a thumbnail, and passes row taps to the SearchesViewModel. The text helpers
 * are companion extensions that get their strings from RWApp.getApp() rather than from the row's
 * view, so they need no context argument.
 */
package com.evdetor.mobile.fragments.searches

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evdetor.mobile.RWApp
import app.ui.ImageLoader
import app.ui.binding.RowSearchListResultBinding
import app.ui2.labelRes
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.fragments.troutes.trsp.cells.TRSPStatsHelper
import com.evdetor.mobile.lib.model.searches.BoundsSearchResult
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteTimeInfo
import com.evdetor.mobile.lib.model.users.RWUser
import java.text.DateFormat
import nl.snp.mobile.R
import thumbnails.ThumbOptions

class BoundsResultViewHolder(private val binding: RowSearchListResultBinding): RecyclerView.ViewHolder(binding.root) {
    fun bind(search: BoundsSearchResult, user: RWUser?, viewModel: SearchesViewModel) {
        binding.title.text = search.name
        binding.timeInfo.text = search.getTimeText()
        binding.summary.text = search.getDetailsText()
        // Only the non-null parts are joined: with no constructed locality the line is just the
        // author text, and with neither part it is empty.
        binding.locality.text = listOfNotNull(search.constructedLocal, user?.authorText).joinToString(separator = " · ")
        // The listener is set again on every bind, so a recycled row reports the search it now
        // shows, with "list" as the source.
        binding.root.setOnClickListener { onItemClick(viewModel, search, it) }

        ImageLoader.loadUrl(search.id?.thumb).apply(thumbOptions).into(binding.thumb)
    }

    private fun onItemClick(viewModel: SearchesViewModel, search: BoundsSearchResult, view: View) {
        viewModel.resultSelected(search, "list")
    }

    companion object {
        private const val thumbRadiusDp = 4f
        /**
         * One shared options object gives every thumbnail the same 4dp corner radius, no center
         * crop and a translucent black placeholder.
         */
        private val thumbOptions = ThumbOptions(
            radiusDp = thumbRadiusDp,
            centerCrop = false,
            placeholderRes = R.color.trans_black_8pct
        )

        val RWUser.authorText: String get() {
            return RWApp.getApp().getString(R.string.user_by, name)
        }

        fun BoundsSearchResult.getDetailsText(): String {
            // A missing distance or elevation gain counts as 0.0, so both of these stats always
            // appear, as zero with its unit.
            val (distance, distUnit) = RWConvertBase.getDistanceBigSplit(distance ?: 0.0)
            val (elevation, elevUnit) = RWConvertBase.getDistanceSmallSplit(elevationGain ?: 0.0)

            val stats = listOfNotNull(
                "$distance $distUnit",
                "$elevation $elevUnit",
                when(type) {
                    // Routes show their surface composition label; any other type shows its
                    // duration followed by the hour abbreviation. A null value on either branch
                    // drops the third entry through listOfNotNull.
                    Troute.Type.Route -> surfaceComposition?.let { RWApp.getApp().getString(it.labelRes()) }
                    else -> duration?.let { time ->
                        listOf(TRSPStatsHelper.formatDuration(time.toLong()), RWApp.getApp().getString(R.string.hour_abbv)).joinToString(separator = " ")
                    }
                }
            )
            // The entries are separated by two spaces, a middle dot and two spaces, giving
            // distance, elevation and the optional third stat.
            return stats.joinToString(separator = "  ·  ")
        }

        fun BoundsSearchResult.getTimeText(): String? {
            // Null when there is no time info. The when has no else branch, so it must cover every
            // TrouteTimeInfo case to compile.
            return timeInfo?.let { timeInfo ->
                val textRes = when(timeInfo) {
                    is TrouteTimeInfo.Created -> R.string.route_created_x
                    is TrouteTimeInfo.Updated -> R.string.route_updated_x
                    is TrouteTimeInfo.Departed -> R.string.ride_departed_x
                }
                // The date is medium length and the time short, in the device's default locale.
                val formattedTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(timeInfo.date)
                RWApp.getApp().getString(textRes, formattedTime)
            }
        }
    }
}
