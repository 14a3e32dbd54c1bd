/*
 * Runs a horizontal carousel of search results inside a bottom sheet and keeps the carousel's
 * scroll position, the sheet's state and the view model's bounds result in step. When a scroll
 * comes to rest, or the sheet expands, the first visible result is sent to the view model as the
 * bounds result. When a bounds result comes from the view model, the carousel scrolls to it and
 * the sheet expands. Each sheet slide, state change or layout change recomputes the sheet's
 * visible height, which is published through offsetFlow. The remaining observers set peek height,
 * draggability, title text and error visibility from view-model state, scoped to the parent's view
 * lifecycle.
 */
package com.evdetor.mobile.fragments.searches

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import app.resources2.AppUtils
import app.ui.Outcome
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.lib.model.searches.KeywordSearchResult
import com.evdetor.mobile.lib.model.searches.KeywordSearchResultType
import com.evdetor.mobile.lib.util.observe
import logging.Logger2
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import nl.snp.mobile.R

/**
 * The parent's context and view lifecycle owner are read during construction, so the tray must be
 * built while the parent's view exists.
 */
internal class SearchResultsTray(
    trayView: RecyclerView,
    bottomSheet: LinearLayout,
    private val viewModel: SearchesViewModel,
    inflater: LayoutInflater,
    parent: BaseFragment,
) {
    private val sheetLayout = bottomSheet
    /**
     * Visible height of the sheet in pixels, measured from the sheet's top to the bottom of its
     * parent; it stays 0 until the first layout with a non-zero size.
     */
    private val trayOffset = MutableStateFlow(0)
    private val trayOffsetFlow = trayOffset.asStateFlow()

    private val lifecycleOwner = parent.viewLifecycleOwner
    private val resultsAdapter = SearchResultsTrayAdapter(inflater, viewModel, parent, lifecycleOwner)

    private val layoutManager = LinearLayoutManager(parent.requireContext(), RecyclerView.HORIZONTAL, false)
    /**
     * Every item gets midPad on both sides, and the first and last items also get endPad on their
     * outer side. With midPad 8 and endPad 16, the first item has 24 on the left and 8 on the
     * right; a lone item gets 24 on both sides.
     */
    private val itemDecoration by lazy { object : RecyclerView.ItemDecoration() {
        private val endPad = AppUtils.getDimensionRes(R.dimen.searches_tray_end_pad).toInt()
        private val midPad = AppUtils.getDimensionRes(R.dimen.searches_tray_mid_pad).toInt()

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val lastIdx = parent.adapter?.let { it.itemCount - 1 } ?: -1

            val leftOffset = midPad + if(position == 0) endPad else 0
            val rightOffset = midPad + if(position == lastIdx) endPad else 0

            Logger2.d("getItemOffsets pos: $position left: $leftOffset right: $rightOffset")
            outRect.set(leftOffset, 0, rightOffset, 0)
        }
    } }

    /**
     * Acts only once a drag or fling comes to rest, so the selection changes once per gesture
     * rather than on every scrolled frame.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                openSelectedResult()
            }
        }
    }

    private val sheetBehavior: BottomSheetBehavior<LinearLayout> = BottomSheetBehavior.from(bottomSheet)
    /**
     * Each sheet state is copied into viewModel.pageSize. Expanding selects the visible result,
     * and collapsing clears the bounds result.
     */
    private val sheetCallback = object: BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            viewModel.pageSize.value = newState

            when(newState) {
                BottomSheetBehavior.STATE_EXPANDED -> {
                    openSelectedResult()
                    AnalyticsEvent.TrayExpandEvent.send()
                }
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    viewModel.setBoundsResult(null)
                    AnalyticsEvent.TrayCloseEvent.send()
                }
            }

            // Runs for every state, not only expanded and collapsed.
            updateTrayOffset()
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            updateTrayOffset()
        }
    }

    // Prefers snapping to the previous or next result when more than half of it is on screen
    private val snapHelper = object: LinearSnapHelper() {
        // Clips the view's horizontal bounds to the parent's width. For example, a view 200 wide
        // with left -120 and right 80 keeps 80, which is not more than 100, so it returns false.
        private fun isMostlyVisible(view: View) : Boolean {
            val parent = view.parent as? View ?: return false
            val relStart = view.left.coerceAtLeast(0)
            val relStop = view.right.coerceAtMost(parent.width)
            val relWidth = relStop - relStart
            return relWidth > view.width / 2
        }

        // The adapter's previous view wins over its next view. If neither is more than half
        // visible, LinearSnapHelper's own choice is used.
        override fun findSnapView(manager: RecyclerView.LayoutManager): View? {
            resultsAdapter.getPrevView()?.let { view ->
                if(isMostlyVisible(view)) return view
            }

            resultsAdapter.getNextView()?.let { view ->
                if(isMostlyVisible(view)) return view
            }

            return super.findSnapView(manager)
        }
    }

    init {
        trayView.adapter = resultsAdapter
        trayView.layoutManager = layoutManager
        trayView.addOnScrollListener(scrollListener)
        trayView.addItemDecoration(itemDecoration)
        snapHelper.attachToRecyclerView(trayView)

        sheetBehavior.addBottomSheetCallback(sheetCallback)

        // The sheet's top has no meaning before it is laid out. The listener waits for a non-zero
        // size and then removes itself, so the offset is set once from layout.
        bottomSheet.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if(bottomSheet.measuredWidth > 0 && bottomSheet.measuredHeight > 0) {
                    bottomSheet.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    updateTrayOffset()
                }
            }
        })

        // The sheet fits its contents unless the search response is Success. The offset is read in
        // a posted task, after the layout change has been applied.
        viewModel.searchResponse.observe(lifecycleOwner) { current ->
            val fit = !(current is Outcome.Success)
            if(fit != sheetBehavior.isFitToContents) {
                sheetBehavior.isFitToContents = fit
                sheetLayout.post { updateTrayOffset() }
            }
        }

        // Any non-null explore error forces the sheet open so the error is visible.
        viewModel.exploreErrorEvents.observe(lifecycleOwner) { error ->
            if(error != null) sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        val title = bottomSheet.findViewById<TextView>(R.id.tray_title).apply {
            // The title and the carousel are hidden together while an explore error is present.
            viewModel.exploreErrorState.observe(lifecycleOwner) { error ->
                visibility = if(error != null) View.GONE else View.VISIBLE
                trayView.visibility = if(error != null) View.GONE else View.VISIBLE
            }
        }

        viewModel.boundsResultEvents.observe(lifecycleOwner) { result ->
            if(result != null) {
                // Stopping any fling first keeps it from carrying the list away from the requested
                // item. A result the adapter cannot find falls back to position 0. The offset
                // matches the decoration's extra padding on the first item.
                trayView.stopScroll()
                val idx = resultsAdapter.positionOf(result)
                layoutManager.scrollToPositionWithOffset(idx ?: 0, AppUtils.getDimensionRes(R.dimen.searches_tray_end_pad).toInt())

                if(sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }

        // A keyword result closes the sheet unless it is already collapsed.
        viewModel.keywordResultEvents.observe(lifecycleOwner) { result ->
            if(result != null && sheetBehavior.state != BottomSheetBehavior.STATE_COLLAPSED) {
                collapse()
            }
        }

        val draggle = bottomSheet.findViewById<View>(R.id.tray_draggle)
        // Hiding the draggle also locks dragging. INVISIBLE keeps the draggle's space, so the
        // layout does not shift.
        viewModel.draggleHidden.observe(lifecycleOwner) { hide ->
            sheetBehavior.isDraggable = !hide
            draggle.visibility = if(hide) View.INVISIBLE else View.VISIBLE
        }

        val resources = title.context.resources
        // The emitted value is ignored. The title is rebuilt from the current keywordResponse and
        // selected keyword result each time keywordReady emits.
        viewModel.keywordReady.observe(lifecycleOwner) {
            title.text = when {
                // Loading only while a keyword request is pending (Empty); no keyword (null) or a
                // finished one shows the results text.
                viewModel.keywordResponse.value == Outcome.Empty -> {
                    resources.getString(R.string.loading_with_ellipsis)
                }
                viewModel.selectedKeywordResultFlow.value == null ||
                viewModel.selectedKeywordResultFlow.value?.special == KeywordSearchResult.SpecialResult.Nearby ||
                viewModel.selectedKeywordResultFlow.value?.type == KeywordSearchResultType.Keyword -> {
                    resources.getString(R.string.results_nearby)
                }
                else -> {
                    // Point results use inspectSearchTitle and other types use results_near_x,
                    // both formatted with the result's title. A missing title falls back to
                    // results_nearby.
                    val msgId = if(viewModel.selectedKeywordResultFlow.value?.type == KeywordSearchResultType.Point) {
                        R.string.inspectSearchTitle
                    } else {
                        R.string.results_near_x
                    }

                    viewModel.selectedKeywordResultFlow.value?.title
                        ?.let { resources.getString(msgId, it) }
                        ?: resources.getString(R.string.results_nearby)
                }
            }
        }

        viewModel.isLoading.observe(lifecycleOwner) { shouldSearch ->
            val (id, animate) = if(shouldSearch) {
                val isCollapsed = sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED
                if(!isCollapsed) sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                R.dimen.searches_tray_peek_loading to isCollapsed
            } else {
                R.dimen.searches_tray_peek to true
            }

            sheetBehavior.setPeekHeight(parent.resources.getDimensionPixelSize(id), animate)
            trayView.post { updateTrayOffset() }
        }

        // When new display data arrives, the current bounds result is scrolled back into view if
        // it is in the new list. Unlike boundsResultEvents, there is no fallback to 0 and the
        // sheet is not expanded.
        viewModel.searchDisplayData.observe(lifecycleOwner) {
            viewModel.boundsResultFlow.value?.let {
                val idx = resultsAdapter.positionOf(it)
                if(idx != null) layoutManager.scrollToPositionWithOffset(idx, AppUtils.getDimensionRes(R.dimen.searches_tray_end_pad).toInt())
            }
        }
    }

    fun collapse() {
        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /**
     * Parent height minus the sheet's top gives the visible height. For example, a parent 1000
     * high with the sheet top at 700 gives 300. The cast requires the sheet's parent to be a View.
     */
    private fun updateTrayOffset() {
        val parent = (sheetLayout.parent as View)
        trayOffset.value = parent.height - sheetLayout.top
    }

    val offsetFlow: StateFlow<Int> get() = trayOffsetFlow

    /**
     * Uses the first at least partly visible position, which is -1 when nothing is laid out.
     * Analytics are sent only for results with an id, but the bounds result is set either way.
     */
    private fun openSelectedResult() {
        val resultsPos = layoutManager.findFirstVisibleItemPosition()
        if(resultsPos > -1) {
            resultsAdapter.getResult(resultsPos)?.let { res ->
                res.id?.let { id ->
                    AnalyticsEvent.HighlightTrayEvent(id).send()
                }

                viewModel.setBoundsResult(res)
            }
        }
    }
}
