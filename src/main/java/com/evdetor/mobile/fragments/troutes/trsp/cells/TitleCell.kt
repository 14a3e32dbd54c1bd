/*
 * Builds the title row for the troute details screen: the name, a set of stats, small status
 * badges and a line that says who did what, and when. load does all lookups up front in
 * createData, covering account favorites, app resources and the collection. This leaves
 * createViews to inflate the layout and copy the prepared values into it. The compact flag decides
 * which of the title and the time line are shown.
 */
package com.evdetor.mobile.fragments.troutes.trsp.cells

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.activity.TrouteShowViewModel
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteTimeInfo
import app.resources2.DateFormats
import nl.snp.mobile.R
import app.storage.TrouteData

class TitleCell(private val compact: Boolean = false) : TRSPCell<TitleCell.Data>() {
    data class Data(
        val name: String,
        val hasPhotos: Boolean,
        val departedAt: String,
        val hasAmbassador: Boolean,
        val stats: List<TRSPStatsHelper.Stat>,
        val statuses: List<Pair<Int, String>>,
    )

    companion object {
        /**
         * These stat types are passed to the stats helper in this order.
         */
        private val statTypes = listOf(
            TRSPStatsHelper.StatType.Distance,
            TRSPStatsHelper.StatType.EleGain,
            TRSPStatsHelper.StatType.Time,
        )

        private fun formatTimeInfo(troute: Troute): String {
            val app = RWApp.getApp()
            // Gives an empty string when the troute has no time info or when the is_wl boolean
            // resource is true.
            val timeInfo = troute.timeInfo?.takeUnless {
                app.resources.getBoolean(R.bool.is_wl)
            } ?: return ""
            val dateStr = DateFormats.mediumDateTimeFormat.format(timeInfo.date)

            // Each time info variant maps to its own event label, which goes into the combined
            // string with the date and the user name.
            val eventStr = when (timeInfo) {
                is TrouteTimeInfo.Created -> R.string.created
                is TrouteTimeInfo.Updated -> R.string.updated
                is TrouteTimeInfo.Departed -> R.string.departed_at
            }.let(app::getString)

            // A troute with no user still gets the combined string, with an empty name.
            val userName = troute.user?.name.orEmpty()

            return app.getString(R.string.x_at_y_by_z, eventStr, dateStr, userName)
        }

        private fun createData(data: TrouteData): Data {
            val troute = data.troute
            val stats = TRSPStatsHelper.buildStats(statTypes, data)

            val app = RWApp.getApp()


            // listOfNotNull drops each badge whose condition fails, keeping the order downloaded,
            // pinned, collection. For example, a downloaded troute that is in a collection but not
            // pinned gives two badges.
            val statuses = listOfNotNull(
                (R.drawable.ic_check_circle_15dp to app.getString(R.string.downloaded_nc))
                    .takeIf { troute.downloaded },

                troute.id?.takeIf { id ->
                    Account.get().hasFavorite(troute.type.typeName, id.value)
                }?.let {
                    R.drawable.ic_pin_15dp to app.getString(R.string.pinned)
                },

                data.collection?.let {
                    R.drawable.ic_collection_15dp to it.name
                },
            )

            // A null name becomes empty, and null photos count as having none.
            return Data(
                name = troute.name.orEmpty(),
                hasPhotos = troute.photos?.isNotEmpty() ?: false,
                departedAt = formatTimeInfo(troute),
                hasAmbassador = data.ambassador != null,
                stats = stats,
                statuses = statuses,
            )
        }
    }

    override fun load(data: TrouteData) = createData(data)

    override fun createViews(
        data: Data,
        inflater: LayoutInflater,
        parent: ViewGroup,
        viewModel: TrouteShowViewModel
    ): List<View> {
        val row = inflater.inflate(R.layout.view_trsp_cell_title, parent, false)

        val tvTitle = row.findViewById<TextView>(R.id.v_title)
        tvTitle.text = data.name
        // In the full layout the name is hidden whenever the troute has photos.
        if (!compact && data.hasPhotos) {
            tvTitle.visibility = View.GONE
        }

        val statsContainer = row.findViewById<ViewGroup>(R.id.v_stats)
        TRSPStatsHelper.showStats(data.stats, inflater, statsContainer, viewModel)

        val statusesContainer = row.findViewById<ViewGroup>(R.id.v_statuses)

        // An empty list maps to null, which hides the whole container instead of leaving an empty
        // block.
        when (data.statuses.takeIf(Collection<*>::isNotEmpty)) {
            null -> statusesContainer.visibility = View.GONE
            else -> {
                // Each badge row is inflated unattached and then added, one per status, in list
                // order.
                data.statuses.forEach { (icon, label) ->
                    inflater
                        .inflate(R.layout.row_trsp_title_status, statusesContainer, false)
                        .also { r ->
                            r.findViewById<ImageView>(R.id.v_icon).setImageResource(icon)
                            r.findViewById<TextView>(R.id.v_label).text = label
                            statusesContainer.addView(r)
                        }
                }
            }
        }

        val tvDepartedAt = row.findViewById<TextView>(R.id.v_departed_at)
        tvDepartedAt.text = data.departedAt
        if (data.hasAmbassador) {
            val rightDrawable = ContextCompat.getDrawable(
                parent.context,
                R.drawable.ic_ambassador_13dp
            )
            // The ambassador icon is placed at the end of the time line, at its intrinsic size.
            tvDepartedAt.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null)
        }
        // The text is still set, but the non-compact layout hides the time line.
        if (!compact)
            tvDepartedAt.visibility = View.GONE

        return listOf<View>(row)
    }
}
