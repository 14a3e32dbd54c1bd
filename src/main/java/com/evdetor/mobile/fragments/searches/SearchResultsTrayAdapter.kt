/*
 * Shows search results in a tray list, with optional previous and next navigation buttons at its
 * ends, kept in step with the view model's searchDisplayData. The prev and next counts are stored
 * when each page arrives, not computed on every read. The holders currently bound as the two
 * buttons are remembered so callers can reach their views. Helpers convert between list positions
 * and result indices.
 */
package com.evdetor.mobile.fragments.searches

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.RowSearchTrayPaginationBinding
import app.ui.binding.RowSearchTrayResultBinding
import com.evdetor.mobile.lib.model.searches.BoundsSearchResult
import com.evdetor.mobile.lib.util.observe
import logging.Logger2

class SearchResultsTrayAdapter(
  private val inflater: LayoutInflater,
  private val viewModel: SearchesViewModel,
  private val viewModelStoreOwner: ViewModelStoreOwner,
  private val viewLifecycleOwner: LifecycleOwner
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  private var state: SearchesViewModel.SearchPage? = null
  private val results: List<BoundsSearchResult>
    get() = state?.getResults()?.results ?: emptyList()

  /**
   * These are set only when a page is observed, each to 1 or 0.
   */
  private var prevCount: Int = 0
  private var nextCount: Int = 0

  /**
   * Set when a navigation row is bound and cleared in onViewRecycled, so each is null while no
   * bound holder shows that button.
   */
  private var prevHolder: NavigationButtonViewHolder? = null
  private var nextHolder: NavigationButtonViewHolder? = null

  init {
    viewModel.searchDisplayData.observe(viewLifecycleOwner) { searchPage ->
      val oldCount = itemCount
      this.state = searchPage
      this.prevCount = if (this.state?.previousAction != null) 1 else 0
      this.nextCount = if (this.state?.nextAction != null) 1 else 0
      if (oldCount != 0) notifyItemRangeRemoved(0, oldCount)
      notifyItemRangeInserted(0, itemCount)
    }
  }

  fun positionOf(item: BoundsSearchResult): Int? {
    val index = results.indexOf(item)
    // With a previous button, result index 2 sits at list position 3. A result not on this page
    // gives null.
    return if (index > -1) index + prevCount else null
  }

  override fun getItemViewType(fullPosition: Int): Int {
    return if (toDataPosition(fullPosition) in results.indices) {
      ViewType.SearchItem
    } else {
      ViewType.PaginationItem
    }.ordinal
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, fullPosition: Int) {
    val dataPosition = toDataPosition(fullPosition)
    if (holder is SearchTrayViewHolder) {
      val dataItem = results[dataPosition]
      val user = state?.getResults()?.userForResult(dataItem)
      holder.bind(dataItem, user, viewModel)
    } else if (holder is NavigationButtonViewHolder) {
      // The navigation row at position 0 is taken as previous and any other as next. The chosen
      // action may be null and is passed to bind as it is.
      val prev = fullPosition == 0
      if (prev) prevHolder = holder else nextHolder = holder
      val act = if (prev) state?.previousAction else state?.nextAction
      val idText = if (prev) "mobex_tray_prev" else "mobex_tray_next"
      holder.bind(act, prev, idText)
    } else {
      Logger2.error("unknown holder type ${holder.javaClass.simpleName}")
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val type = ViewType.values()[viewType]
    return when (type) {
      ViewType.SearchItem -> SearchTrayViewHolder(
        RowSearchTrayResultBinding.inflate(inflater, parent, false),
        viewModelStoreOwner,
        viewLifecycleOwner,
        parent
      )
      ViewType.PaginationItem -> NavigationButtonViewHolder(RowSearchTrayPaginationBinding.inflate(inflater, parent, false))
    }
  }

  override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    super.onViewRecycled(holder)
    // The reference is dropped so getNextView and getPrevView do not hand out a recycled holder's
    // view.
    if (prevHolder == holder) prevHolder = null
    if (nextHolder == holder) nextHolder = null
  }

  private fun toDataPosition(fullPosition: Int) = fullPosition - prevCount

  fun getNextView(): View? {
    return nextHolder?.let { it.itemView }
  }

  fun getPrevView(): View? {
    return prevHolder?.let { it.itemView }
  }

  /**
   * Takes a list position. Navigation rows and out-of-range positions give null through getOrNull.
   */
  fun getResult(position: Int): BoundsSearchResult? {
    return results.getOrNull(toDataPosition(position))
  }

  override fun getItemCount(): Int = results.size + prevCount + nextCount

  companion object {
    private enum class ViewType { SearchItem, PaginationItem }
  }
}
