/*
 * Binds a saved-searches header row that shows only the title. Its remove control is a TextView,
 * which the base class's View type allows.
 */
package com.evdetor.mobile.fragments.searches

import android.widget.TextView
import app.ui.binding.SearchSavedHeaderBinding
import com.evdetor.mobile.lib.model.searches.KeywordSearchResult

class SimpleKeywordViewHolder(private val binding: SearchSavedHeaderBinding) : SearchResultViewHolder(binding.root) {
    override fun bind(item: KeywordSearchResult) {
        binding.title.text = item.title
    }

    override val removeButton: TextView
        get() = binding.remove
}
