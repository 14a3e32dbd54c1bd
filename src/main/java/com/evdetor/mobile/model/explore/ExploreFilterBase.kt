/*
 * Base for filters holding one parsed value of type T: subclasses parse the string stored under
 * their key, and the filter is active whenever parsing yields non-null.
 */
package com.evdetor.mobile.model.explore

import com.evdetor.mobile.fragments.searches.SearchesViewModel

abstract class ExploreFilterBase<T>: ExploreFilter {
    abstract val options: List<Pair<T, Int>>

    abstract fun parseValue(input: String?): T?
    abstract fun formatValue(input: T?): String?

    fun currentValue(viewModel: SearchesViewModel): T? {
        return viewModel.getFilterStates()[key]?.value?.let { parseValue(it) }
    }

    override fun isActive(viewModel: SearchesViewModel): Boolean {
        return currentValue(viewModel) != null
    }
}
