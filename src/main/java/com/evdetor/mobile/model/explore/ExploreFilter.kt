/*
 * Declares the contract for explore filters: state read from SearchesViewModel by key, a carousel
 * summary, a panel view and API query parameters. The companion holds the registry of the four
 * filter objects, lookup by key, and JSON encoding of ranges as integer arrays. It also filters
 * the list by account labs.
 */
package com.evdetor.mobile.model.explore

import android.content.res.Resources
import app.storage.JsonHolder
import com.evdetor.mobile.fragments.searches.SearchesViewModel
import com.evdetor.mobile.lib.model.Account
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

interface ExploreFilter {
    val key: String
    val titleRes: Int
    val requiredLabs: Account.Labs? get() = null

    // Things used for the "filter 'carousel'"
    fun isActive(viewModel: SearchesViewModel): Boolean
    fun summarize(resources: Resources, viewModel: SearchesViewModel): String

    // Things used in the actual filter panel / bottom sheet
    fun createFilterView(viewModel: SearchesViewModel): FilterViewFactory

    // The actual thing we send to the API
    fun toQueryParams(viewModel: SearchesViewModel): Map<String, String>

    companion object SyroVia {
        val filters = listOf(
            DistanceFilter,
            ElevationFilter,
            SurfaceFilter,
            TrackTypeFilter,
        )

        private val filtersByKey = filters.associateBy { it.key }

        // Throws for any key not among the registered filters, since the lookup is forced with !!.
        fun getByKey(key: String) = filtersByKey[key]!!

        // Only the first and last elements are used, so [3, 7] gives 3..7, [5] gives 5..5, and an
        // empty array throws.
        fun decodeRange(input: String): IntRange {
            val parsed = JsonHolder.json.decodeFromString<IntArray>(input)
            return IntRange(parsed.first(), parsed.last())
        }

        fun encodeRange(input: IntRange): String {
            return JsonHolder.json.encodeToString(arrayOf(input.first, input.last))
        }

        // Keeps filters with no requiredLabs, plus those whose lab the current account has
        // enabled.
        fun getFiltersForAccount(): List<ExploreFilter> {
            val account = Account.get()
            return filters.filter {
                val labs = it.requiredLabs
                labs == null || account.labEnabled(labs)
            }
        }
    }
}
