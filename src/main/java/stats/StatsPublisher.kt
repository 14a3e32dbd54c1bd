package stats

import android.content.Context
import app.metrics.data.FormattedData
import app.storage.FormatPreference
import com.evdetor.mobile.core.Constants
import com.evdetor.mobile.lib.jobs.RideStatsCalculator

/**
 * Formats the ride stats for an external display: one value per metric slot, each slot with the
 * formatter chosen for the phone's data page of the same index (the SpinnerType preferences).
 */
class StatsPublisher(private val listener: StatsListener) {
    interface StatsListener {
        fun onMetricUpdated(item: FormattedData, which: Int)
    }

    private var slots: List<FormatPreference> = emptyList()

    /** Reads the slots' formatters; publish sends nothing before this. */
    fun init(context: Context) {
        slots = List(Constants.dataFormatters.size) { FormatPreference(it) }
    }

    fun publish(stats: RideStatsCalculator) {
        slots.forEachIndexed { which, slot -> listener.onMetricUpdated(slot.formatFor(stats), which) }
    }
}
