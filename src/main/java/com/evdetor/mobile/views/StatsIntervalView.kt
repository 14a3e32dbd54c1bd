/*
 * Shows a fixed panel of six summary statistics for a StatsInterval. The init block pairs each
 * stat view from the inflated layout with a label and a formatting lambda and records it in
 * statViews. onStatsLoaded then hands the new stats to every recorded view, and each view formats
 * and displays its own value.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.ui.binding.StatsBinding
import com.evdetor.mobile.core.model.RWConvert
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.lib.model.StatsInterval
import com.evdetor.mobile.managers.UserStatsManager
import nl.snp.mobile.R
import java.text.DecimalFormat

class StatsIntervalView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), UserStatsManager.Listener {
    /**
     * Filled once in init, and onStatsLoaded updates the views in this order.
     */
    private val statViews = ArrayList<StatsInternalStatView>()

    /**
     * Wires a view to its label and formatter and registers it so that onStatsLoaded refreshes it.
     * Views not passed through here are never updated.
     */
    private fun addStat(view: StatsInternalStatView, label: String, formatter: (StatsInterval)->String) {
        view.formatter = formatter
        view.label = label

        statViews.add(view)
    }

    init {
        View.inflate(context, R.layout.view_stats_interval, this)

        val bind = StatsBinding.bind(this)
        // Groups digits in threes and drops any fraction using half-even rounding. For example,
        // 1234.6 becomes 1,235 in an English locale, and the grouping symbol comes from the
        // default locale.
        val noDec = DecimalFormat("###,###")

        addStat(bind.rideCount, context.getString(R.string.rides)) {
            noDec.format(it.interval.trips)
        }

        addStat(bind.time, context.getString(R.string.time_riding)) { stats ->
            RWConvert.getBigDuration(stats.interval.movingTime, false)
        }

        // Only the first element of the split is shown, while the unit text from
        // RWConvertBase.BIG_LABEL goes into the label string.
        addStat(bind.distance, context.getString(R.string.dist_traveled, RWConvertBase.BIG_LABEL)) { stats ->
            val dist = RWConvertBase.getDistanceBigSplit(stats.interval.distance, RWConvertBase.RoundType.NoDecimals)
            dist[0]
        }

        // Same pattern as distance, but with the small-unit split and RWConvertBase.SMALL_LABEL.
        addStat(bind.elevationGain, context.getString(R.string.elev_climbed, RWConvertBase.SMALL_LABEL)) { stats ->
            val dist = RWConvertBase.getDistanceSmallSplit(stats.interval.elevationGain, RWConvertBase.RoundType.NoDecimals)
            dist[0]
        }

        val calories = context.getString(R.string.calories)
        addStat(bind.calories, calories) {
            noDec.format(it.interval.caloriesBurned)
        }

        addStat(bind.photos, context.getString(R.string.photos_taken)) {
            noDec.format(it.interval.photosUploaded)
        }
    }

    override fun onLoadingStarted() = super.onLoadingStarted()

    /**
     * The animate flag is passed through unchanged to each stat view.
     */
    override fun onStatsLoaded(newStats: StatsInterval, intervalType: StatsInterval.Type, animate: Boolean) {
        for (view in statViews) {
            view.updateValue(newStats, animate)
        }
    }
}
