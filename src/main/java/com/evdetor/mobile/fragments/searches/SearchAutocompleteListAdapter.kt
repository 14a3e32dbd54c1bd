/*
 * A RecyclerView adapter that shows autocomplete results as one list: results not from history
 * come first, then a header row and the history results if any exist. setResults splits its input
 * by fromHistory and refreshes the whole list. getItemViewType, getItemCount and getResult share
 * the same position layout. Row clicks and remove-button clicks are passed on to
 * SearchesViewModel.
 */
package com.evdetor.mobile.fragments.searches

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.SearchAutocompleteItemBinding
import app.ui.binding.SearchSavedHeaderBinding
import com.evdetor.mobile.lib.model.searches.KeywordSearchResult
import com.evdetor.mobile.lib.model.searches.KeywordSearchResultType
import logging.Logger2
import nl.snp.mobile.R
import app.resources2.AppUtils
class SearchAutocompleteListAdapter(private val inflater: LayoutInflater, private val viewModel: SearchesViewModel) : RecyclerView.Adapter<SearchResultViewHolder>() {

    private var mainResults: List<KeywordSearchResult> = emptyList()
    private var savedResults: List<KeywordSearchResult> = emptyList()

    companion object {
        // The ordinals serve as RecyclerView's integer view types.
        private enum class ViewType { Item, SavedHeader }

        // The header is a fixed result marked SavedHeader, so it binds through the same holder
        // path as any other row.
        private val SAVED_HEADER_ITEM = KeywordSearchResult(
            type = KeywordSearchResultType.Default,
            title = AppUtils.getString(R.string.recent_searches),
            special = KeywordSearchResult.SpecialResult.SavedHeader
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultViewHolder {
        return when(viewType) {
            ViewType.SavedHeader.ordinal -> SimpleKeywordViewHolder(
                SearchSavedHeaderBinding.inflate(inflater, parent, false)
            )
            else -> KeywordResultViewHolder(
                SearchAutocompleteItemBinding.inflate(inflater, parent, false)
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Only the position right after the main results is the header. With no saved results
            // the item count equals mainResults.size, so that position never occurs.
            position == mainResults.size -> ViewType.SavedHeader.ordinal
            else -> ViewType.Item.ordinal
        }
    }

    override fun getItemCount(): Int {
        // For example, 3 main and 2 saved results give 6 rows: 0 to 2 main, 3 the header, 4 and 5
        // saved.
        return mainResults.count() + savedResults.count() + (if (savedResults.isNotEmpty()) 1 else 0)
    }

    private fun getResult(position: Int): KeywordSearchResult? {
        // positions after the main results are the header, then the saved results
        val mainResult = mainResults.getOrNull(position)
        if (mainResult != null) {
            return mainResult
        }

        // Continuing the example, position 4 gives savedIndex 0, and position 3 gives -1, which is
        // the header.
        val savedIndex = position - mainResults.size - 1
        if (savedIndex < 0) {
            return SAVED_HEADER_ITEM
        }

        return savedResults.getOrNull(savedIndex)
    }

    override fun onBindViewHolder(holder: SearchResultViewHolder, position: Int) {
        val result = this.getResult(position)
        if (result == null) {
            Logger2.warn("onBindViewHolder: no item for position $position - main: ${mainResults.count()}, saved: ${savedResults.count()}")
            return
        }

        holder.bind(result)

        // A null special marker counts as selectable. Only a result marked not selectable gets no
        // click listener.
        if (result.special?.selectable != false) {
            holder.itemView.setOnClickListener { view: View -> this.onItemClicked(result, view) }
        }

        // The remove button is wired on every row, the header included.
        holder.removeButton.setOnClickListener { view: View -> this.onActionClicked(result, view) }
    }

    private fun onItemClicked(item: KeywordSearchResult, v: View) {
        // Point selections also send an analytics event before the view model handles them.
        if (item.type == KeywordSearchResultType.Point) {
            AnalyticsEvent.KaboomAutocompleteEvent.send()
        }

        this.viewModel.onAutocompleteSelected(item)
    }

    private fun onActionClicked(item: KeywordSearchResult, v: View) {
        this.viewModel.removeHistoryItem(item)
    }

    fun setResults(results: List<KeywordSearchResult>?) {
        if (results != null) {
            // partition puts the fromHistory matches first, so saved comes first in the
            // destructuring. Each group keeps its input order.
            val (savedResults, mainResults) = results.partition { it.fromHistory }

            this.mainResults = mainResults
            this.savedResults = savedResults
        } else {
            this.mainResults = listOf()
            this.savedResults = listOf()
        }

        // Refreshes the whole list because both groups and the header position can change.
        this.notifyDataSetChanged()
    }
}
