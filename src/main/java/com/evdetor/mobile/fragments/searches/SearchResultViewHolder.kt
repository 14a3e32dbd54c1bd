/*
 * Common base for keyword rows, so callers can bind any row kind and reach its remove control the
 * same way.
 */
package com.evdetor.mobile.fragments.searches

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evdetor.mobile.lib.model.searches.KeywordSearchResult

abstract class SearchResultViewHolder(view: View): RecyclerView.ViewHolder(view) {
    abstract fun bind(item: KeywordSearchResult)

    abstract val removeButton: View
}
