/*
 * Defines the distance range filter: a fixed ladder of slider values, topped by 9999 as the
 * open-ended end, that turns the range stored in the view model's filter state into length_min and
 * length_max query parameters. RangeFilter reads and decodes the stored range and builds the
 * summaries. This object supplies the steps, the open-ended label and the unit resources, which
 * switch between kilometer and mile strings on RWConvertBase.metric.
 */
package com.evdetor.mobile.model.explore

import android.content.res.Resources
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.fragments.searches.SearchesViewModel
import com.evdetor.mobile.fragments.searches.filters.SearchesRangeFilterUI
import nl.snp.mobile.R

object DistanceFilter : RangeFilter() {
    /**
     * Steps go up by 1 to 10, by 5 to 50, by 10 to 100 and by 50 to 500. The final 9999 equals the
     * default upper bound and is shown as the open-ended label.
     */
    private val distanceSteps: List<Int> = listOf(
        /* 0  */ 0,
        /* 1  */ 1,
        /* 2  */ 2,
        /* 3  */ 3,
        /* 4  */ 4,
        /* 5  */ 5,
        /* 6  */ 6,
        /* 7  */ 7,
        /* 8  */ 8,
        /* 9  */ 9,
        /* 10 */10,
        /* 11 */15,
        /* 12 */20,
        /* 13 */25,
        /* 14 */30,
        /* 15 */35,
        /* 16 */40,
        /* 17 */45,
        /* 18 */50,
        /* 19 */60,
        /* 20 */70,
        /* 21 */80,
        /* 22 */90,
        /* 23 */100,
        /* 24 */150,
        /* 25 */200,
        /* 26 */250,
        /* 27 */300,
        /* 28 */350,
        /* 29 */400,
        /* 30 */450,
        /* 31 */500,
        /* 32 */9999,
    )

    /**
     * An end equal to one of the default bounds is left out, so 0..9999 gives an empty map and
     * 10..9999 gives only length_min. Each kept value is divided by METERS_TO_BIG and made whole
     * with toInt. A start of 9999 instead sends the entry before the sentinel, 500, converted the
     * same way.
     */
    override fun toQueryParams(viewModel: SearchesViewModel): Map<String, String> {
        val range = currentRange(viewModel) ?: return emptyMap()
        // Distance constraints are reported back in meters
        return listOfNotNull(
            (if (defaultBounds.contains(range.first)) null else range.first)?.let {
                "length_min" to (it / RWConvertBase.METERS_TO_BIG).toInt().toString()
            },
            (if (defaultBounds.contains(range.last)) null else range.last)?.let {
                "length_max" to (it / RWConvertBase.METERS_TO_BIG).toInt().toString()
            },
            // If our "min" (start) is the special 9999, make it a 500+ search instead of just 500.
            if (range.first == 9999) "length_min" to (distanceSteps.let { it[it.lastIndex - 1] / RWConvertBase.METERS_TO_BIG }).toInt().toString()
            else null
        ).toMap()
    }

    override val key: String = "distance"

    override val shortUnitsRes: Int get() = if (RWConvertBase.metric) R.string.kilometers_label else R.string.miles_label

    override val longUnitsRes: Int get() = if (RWConvertBase.metric) R.string.kilometers else R.string.miles

    override val openEndedLabel: String = "500+"

    override val steps: List<Int> = distanceSteps

    override val titleRes: Int = R.string.length

    override fun summarize(resources: Resources, viewModel: SearchesViewModel): String {
        return summarizeRange(resources, currentRange(viewModel))
    }

    override fun createFilterView(viewModel: SearchesViewModel): FilterViewFactory {
        return SearchesRangeFilterUI(this, viewModel)
    }
}
