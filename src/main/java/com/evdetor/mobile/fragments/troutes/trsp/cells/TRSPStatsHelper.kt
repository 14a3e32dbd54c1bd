/*
 * Turns a troute and its optional full data into display stats, then inflates one row for each
 * stat. Each StatType carries a make function that can return null to drop its stat. buildStats
 * keeps the non-null results in the given order. showStats renders them, and rows that carry an
 * upsell reason get a marker and a click handler.
 */
package com.evdetor.mobile.fragments.troutes.trsp.cells

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources2.AppUtils
import app.storage.TrouteData
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.activity.TrouteShowViewModel
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import nl.snp.mobile.R

object TRSPStatsHelper {
    data class Stat(val metric: String, val units: String, val upsell: String?) {
        /**
         * Takes the first two elements as metric and units, so the split array must have at least
         * two entries.
         */
        constructor(bits: Array<String>) : this(bits[0], bits[1], null)
    }

    enum class StatType(val make: (Troute, TrouteFull?) -> Stat?) {
        Distance({ t, _ ->
            Stat(RWConvertBase.getDistanceBigSplit(t.distance))
        }),
        EleGain({ t, _ ->
            Stat(RWConvertBase.getDistanceSmallSplit(t.eleGain))
        }),
        Time({ t, f ->
            val isTrip = t.type == Troute.Type.Trip
            // Trips use the moving time with the hour label. Other types use the estimated time,
            // and only when canEstimateTime holds.
            val (value, units) = (if (isTrip) {
                f?.metrics?.movingTime to AppUtils.getString(R.string.hour_abbv)
            } else {
                f?.metrics?.estimatedTime?.toLong()?.takeIf { t.canEstimateTime } to AppUtils.getString(R.string.estTime)
            })

            // A missing duration is shown as zero and tagged with the "estimated_time" upsell
            // reason.
            val upsell = if (value == null) { "estimated_time" } else { null }
            val statModel = Stat(formatDuration(value ?: 0L), units, upsell)

            // When the is_wl boolean resource is true, the Time stat is dropped.
            if (!RWApp.getApp().resources.getBoolean(R.bool.is_wl)) { statModel } else { null }
        }),
    }

    fun buildStats(types: List<StatType>, data: TrouteData): List<Stat> {
        return types.mapNotNull {
            it.make(data.troute, data.full)
        }
    }

    fun showStats(stats: List<Stat>, inflater: LayoutInflater, container: ViewGroup, viewModel: TrouteShowViewModel) {
        container.removeAllViews()
        stats.forEach { stat ->
            val statView = inflater.inflate(R.layout.row_trsp_title_stat, container, false)
            statView.findViewById<TextView>(R.id.v_data).text = stat.metric
            statView.findViewById<TextView>(R.id.v_units).text = stat.units

            // Only stats with an upsell reason show the marker, and clicking one passes that
            // reason to the view model's showMessage.
            stat.upsell?.let { reason ->
                statView.findViewById<View>(R.id.v_upsell).visibility = View.VISIBLE
                statView.setOnClickListener { onStatClicked(viewModel, reason, it) }
            }

            container.addView(statView)
        }
    }

    private fun onStatClicked(viewModel: TrouteShowViewModel, reason: String, view: View) {
        viewModel.showMessage(reason)
    }

    fun formatDuration(l: Long): String {
        return RWConvertBase.getDuration(l, false, true, false)
    }
}
