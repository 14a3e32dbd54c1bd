/*
 * Provides shared logic for slider range filters. The range is read as JSON from the view model's
 * filter state under key and counts as active only when it differs from 0..9999. It is then
 * formatted with the subclass's open-ended label and unit strings.
 */
package com.evdetor.mobile.model.explore

import android.content.res.Resources
import androidx.annotation.StringRes
import com.evdetor.mobile.fragments.searches.SearchesViewModel

abstract class RangeFilter : ExploreFilter {

    companion object {
        val defaultBounds = listOf(0, 9999)
    }

    @get:StringRes
    abstract val shortUnitsRes: Int

    @get:StringRes
    abstract val longUnitsRes: Int

    abstract val openEndedLabel: String

    abstract val steps: List<Int>

    override fun isActive(viewModel: SearchesViewModel): Boolean {
        return isCustomRange(currentRange(viewModel))
    }

    fun summarizeRange(resources: Resources, range: IntRange?): String {
        return if (isCustomRange(range)) {
            formatRange(range, resources.getString(shortUnitsRes))
        } else {
            resources.getString(titleRes)
        }
    }

    fun formatLongRange(resources: Resources, range: IntRange?): String {
        return formatRange(range, resources.getString(longUnitsRes))
    }

    private fun isCustomRange(range: IntRange?): Boolean {
        // Null is never custom; moving either end off 0 or 9999 makes it custom, e.g. 0..50.
        return range != null && (defaultBounds.first() != range.first || defaultBounds.last() != range.last)
    }

    /**
     * A null range formats as 0..9999. With "500+" and unit "km", 10..9999 gives "10–500+ km",
     * 20..20 gives "~20 km", and any start of 9999 gives "500+ km".
     */
    private fun formatRange(range: IntRange?, unit: String): String {
        val min = range?.first ?: 0
        val max = range?.last ?: 9999
        val maxStr = when (max) {
            9999 -> openEndedLabel
            else -> max.toString()
        }

        return when {
            min == 9999 -> "$openEndedLabel $unit"
            min == max -> "~$min $unit"
            else -> "$min–$maxStr $unit"
        }

    }

    protected fun currentRange(viewModel: SearchesViewModel): IntRange? {
        return viewModel.getFilterStates()[key]?.value?.let { ExploreFilter.decodeRange(it) }
    }
}
