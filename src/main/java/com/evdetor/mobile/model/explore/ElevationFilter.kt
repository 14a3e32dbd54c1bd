/*
 * Defines the elevation range filter: a fixed ladder of slider values, ending in the 9999
 * open-ended sentinel, that turns the stored range into elevation_min and elevation_max query
 * parameters. RangeFilter decodes the stored range and formats summaries. This object supplies
 * steps, the open-ended label and units, which switch between meter and foot strings on
 * RWConvertBase.metric.
 */
package com.evdetor.mobile.model.explore

import android.content.res.Resources
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.fragments.searches.SearchesViewModel
import com.evdetor.mobile.fragments.searches.filters.SearchesRangeFilterUI
import nl.snp.mobile.R

object ElevationFilter : RangeFilter() {
    /**
     * Values rise by 100 to 1000, by 200 to 2200, by 300 to 4000 and by 400 to 5600, then by 500
     * from 6000 to 10000, followed by the 9999 sentinel.
     */
    private val elevationSteps: List<Int> = listOf(
        /* 0  */ 0,
        /* 1  */ 100,
        /* 2  */ 200,
        /* 3  */ 300,
        /* 4  */ 400,
        /* 5  */ 500,
        /* 6  */ 600,
        /* 7  */ 700,
        /* 8  */ 800,
        /* 9  */ 900,
        /* 10 */ 1000,
        /* 11 */ 1200,
        /* 12 */ 1400,
        /* 13 */ 1600,
        /* 14 */ 1800,
        /* 15 */ 2000,
        /* 16 */ 2200,
        /* 17 */ 2500,
        /* 18 */ 2800,
        /* 19 */ 3100,
        /* 20 */ 3400,
        /* 21 */ 3700,
        /* 22 */ 4000,
        /* 23 */ 4400,
        /* 24 */ 4800,
        /* 25 */ 5200,
        /* 26 */ 5600,
        /* 27 */ 6000,
        /* 28 */ 6500,
        /* 29 */ 7000,
        /* 30 */ 7500,
        /* 31 */ 8000,
        /* 32 */ 8500,
        /* 33 */ 9000,
        /* 34 */ 9500,
        /* 35 */ 10000,
        /* 36 */ 9999,
    )
    /**
     * Bounds at 0 or 9999 are omitted, so a stored 200..9999 sends only elevation_min and 0..9999
     * sends nothing. Kept values are divided by METERS_TO_SMALL and truncated with toInt. A start
     * of 9999 sends the second-to-last step, 10000, converted the same way.
     */
    override fun toQueryParams(viewModel: SearchesViewModel): Map<String, String> {
        val range = currentRange(viewModel) ?: return emptyMap()

        // Elevation constraints are reported back in meters
        return listOfNotNull(
            (if (defaultBounds.contains(range.first)) null else range.first)?.let {
                "elevation_min" to (it / RWConvertBase.METERS_TO_SMALL).toInt().toString()
            },
            (if (defaultBounds.contains(range.last)) null else range.last)?.let {
                "elevation_max" to (it / RWConvertBase.METERS_TO_SMALL).toInt().toString()
            },
            // If our "min" (start) is the special 9999, make it a 10000+ search instead of just 10000.
            if (range.first == 9999) "elevation_min" to (elevationSteps.let { it[it.lastIndex - 1] / RWConvertBase.METERS_TO_SMALL }).toInt().toString()
            else null
        ).toMap()
    }

    override val key: String = "elevation"

    override val shortUnitsRes: Int get() = if (RWConvertBase.metric) R.string.meters_label else R.string.feet_label
    override val longUnitsRes: Int get() = if (RWConvertBase.metric) R.string.s_meters else R.string.s_feet

    /**
     * Matches the 10000 step that a 9999 start is widened from in toQueryParams.
     */
    override val openEndedLabel: String = "10000+"

    override val steps: List<Int> = elevationSteps

    override val titleRes: Int = R.string.elevation

    override fun summarize(resources: Resources, viewModel: SearchesViewModel): String {
        return summarizeRange(resources, currentRange(viewModel))
    }

    override fun createFilterView(viewModel: SearchesViewModel): FilterViewFactory {
        return SearchesRangeFilterUI(this, viewModel)
    }
}
