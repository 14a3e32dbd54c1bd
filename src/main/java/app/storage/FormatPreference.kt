/*
 * Holds the data formatter chosen for one numbered display slot. The choice is saved as a string
 * preference keyed by that slot and exposed as observable live data. The stored value is read
 * once, at construction. Formatting requests are sorted by stats type into a single format call on
 * the current formatter.
 */
package app.storage

import androidx.lifecycle.LiveData
import app.metrics.data.FormattedData
import app.resources2.AppUtils
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.Constants
import com.evdetor.mobile.core.metrics.formatter.DataFormatter
import com.evdetor.mobile.lib.util.MutableValueLiveData
import ride.stats.ActivityStats
import ride.stats.MetricSet
import ride.stats.RideStats
import ride.stats.StatsBase

class FormatPreference(private val index: Int) {
    private val prefKey: String = "SpinnerType$index"

    private val formatterHolder = MutableValueLiveData<DataFormatter>(loadFormatter())

    /**
     * Accepts either a position or an enum name. A numeric string is looked up by position, and
     * one out of range gives null; any other string is looked up by name. A null or unrecognized
     * value falls back to the slot's default in Constants.dataFormatters.
     */
    private fun loadFormatter(): DataFormatter {
        val savedValue = AppUtils.readStringPrefApp(prefKey, null)
        return savedValue?.let {
            try {
                DataFormatter.values().getOrNull(savedValue.toInt())
            } catch(_: NumberFormatException) {
                try {
                    DataFormatter.valueOf(savedValue)
                } catch (_: Exception) {
                    // unrecognized name, fall back to the default
                    null
                }
            }
        } ?: Constants.dataFormatters[index]
    }

    /**
     * Each stats subtype fills a different argument: a RideStats supplies itself plus its own
     * summary and metrics, while any other or null input formats with all three arguments null.
     */
    fun formatFor(stats: StatsBase?): FormattedData = when (stats) {
        is RideStats -> resolveFormat(stats, stats.summary, stats.metrics)
        is MetricSet -> resolveFormat(null, null, stats)
        is ActivityStats -> resolveFormat(null, stats, null)
        else -> resolveFormat(null, null, null)
    }

    fun resolveFormat(rideStats: RideStats?, activityStats: ActivityStats?, metricSet: MetricSet?): FormattedData {
        // When metrics are present and the slot still shows its general default, the slot's trip
        // default replaces it in memory only; it is never written to preferences.
        if (metricSet != null) {
            val navDefault = Constants.tripFormatters[index]
            val current = formatterHolder.value
            if (current == Constants.dataFormatters[index] && current != navDefault) {
                formatterHolder.value = navDefault
            }
        }

        return formatterHolder.value.format(rideStats, metricSet, activityStats)
    }

    fun saveFormatter(newType: DataFormatter) {
        // Stores the enum name, which loadFormatter reads back through valueOf.
        AppUtils.writeStringPrefApp(prefKey, newType.name)
        formatterHolder.value = newType
    }

    fun getFormatterLiveData(): LiveData<DataFormatter> = formatterHolder

    fun getFormatter(): DataFormatter = formatterHolder.value
}
