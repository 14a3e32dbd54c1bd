/*
 * Stores a multi-select filter as a JSON integer array, summarizes it from option labels and shows
 * it with ToggleFilterView.
 */
package com.evdetor.mobile.model.explore

import android.content.res.Resources
import syrovia.ToggleFilterView
import app.storage.JsonHolder
import com.evdetor.mobile.fragments.searches.SearchesViewModel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

abstract class IntArrayFilter: ExploreFilterBase<IntArray>() {
    override fun parseValue(input: String?): IntArray? {
        return input?.let { JsonHolder.json.decodeFromString<IntArray>(it) }
    }

    override fun formatValue(input: IntArray?): String? {
        return input?.let {
            // This return leaves formatValue, so an empty selection formats to null rather than
            // "[]".
            if (it.isEmpty()) return null
            JsonHolder.json.encodeToString(it)
        }
    }

    override fun summarize(resources: Resources, viewModel: SearchesViewModel): String {
        // Each selected value takes the label of the first option containing it, and unmatched
        // values are dropped. The title is used only when no value is stored at all.
        return currentValue(viewModel)?.map { option ->
            options.firstOrNull { it.first.contains(option) }?.second
        }?.filterNotNull()?.joinToString(", ") { resources.getString(it) }
            ?: resources.getString(titleRes)
    }

    override fun createFilterView(viewModel: SearchesViewModel): FilterViewFactory {
        return ToggleFilterView(this, viewModel)
    }
}
