/*
 * Shows one page of search results as a list, with an optional pagination row before and after the
 * results. Every count and position comes from the latest SearchPage observed from the view model,
 * so all result rows move down by one when a previous action exists.
 */
package com.evdetor.mobile.fragments.searches

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.PaginationRowBinding
import app.ui.binding.RowSearchListResultBinding
import com.evdetor.mobile.lib.model.searches.BoundsSearchResult
import com.evdetor.mobile.lib.util.observe
import logging.Logger2

class SearchResultsListAdapter(
  private val inflater: LayoutInflater,
  private val viewModel: SearchesViewModel,
  viewLifecycleOwner: LifecycleOwner
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  private var state: SearchesViewModel.SearchPage? = null

  private val results: List<BoundsSearchResult>
    get() = state?.getResults()?.results ?: emptyList()
  /**
   * This is 1 or 0. It serves both as the count of leading rows and as the offset from a list
   * position to a result index.
   */
  private val hasPrevious: Int
    get() = if (state?.previousAction != null) 1 else 0
  private val hasNext: Int
    get() = if (state?.nextAction != null) 1 else 0

  init {
    viewModel.searchDisplayData.observe(viewLifecycleOwner) { searchPage ->
      val oldCount = itemCount
      this.state = searchPage
      // Each new page replaces every row: the old rows are removed and all the new ones are
      // inserted, without comparing items.
      if (oldCount != 0) notifyItemRangeRemoved(0, oldCount)
      notifyItemRangeInserted(0, itemCount)
    }
  }

  override fun getItemViewType(fullPosition: Int): Int {
    val numResults = results.size
    // With a previous action and 3 results, positions 1 to 3 map to results 0 to 2. Positions 0
    // and 4 fall outside that range and become pagination rows.
    val dataPosition = fullPosition - hasPrevious

    return if (dataPosition in 0 until numResults) {
      ViewType.SearchItem
    } else {
      ViewType.PaginationItem
    }.ordinal
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, fullPosition: Int) {
    if (holder is BoundsResultViewHolder) {
      val dataItem = results[fullPosition - hasPrevious]
      val user = state?.getResults()?.userForResult(dataItem)
      holder.bind(dataItem, user, viewModel)
    } else if (holder is PagingViewHolder) {
      val state = state
      if (state != null) holder.bind(state, fullPosition)
      else Logger2.error("attempted to bind pagination item, but we have no data")
    } else {
      Logger2.error("unknown holder type ${holder.javaClass.simpleName}")
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    // This relies on getItemViewType returning an ordinal of this same enum.
    val type = ViewType.values()[viewType]
    return when (type) {
      ViewType.SearchItem -> BoundsResultViewHolder(RowSearchListResultBinding.inflate(inflater, parent, false))
      ViewType.PaginationItem -> PagingViewHolder(PaginationRowBinding.inflate(inflater, parent, false))
    }
  }

  /**
   * For example, 3 results with both actions give 5 rows.
   */
  override fun getItemCount(): Int = results.size + hasPrevious + hasNext

  companion object {
    private enum class ViewType { SearchItem, PaginationItem }
  }
}
