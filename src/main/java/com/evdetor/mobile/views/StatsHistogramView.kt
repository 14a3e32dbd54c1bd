/*
 * Shows a scrollable bar histogram of a StatsInterval's sub-intervals, with a spinner that chooses
 * which data series the bars display. Stats arrive through onStatsLoaded. It updates the title and
 * the spinner items, grows the bar list to match the sub-interval count, resizes the bar strip and
 * pushes the stats to every bar. Spinner changes flow through updateSelection to each bar's
 * setType, and bar clicks pass the bar's tag SubInterval to listener. The chosen series name lives
 * in selectedItem and is saved and restored through State.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import app.ui.binding.HistogramPanelBinding
import com.evdetor.mobile.adapter.StringMapAdapter
import com.evdetor.mobile.lib.model.StatsInterval
import com.evdetor.mobile.managers.UserStatsManager
import nl.snp.mobile.R

class StatsHistogramView @JvmOverloads
constructor(context: Context, attrs: AttributeSet?=null, defStyleAttr: Int=0) : LinearLayout(context, attrs, defStyleAttr), android.widget.AdapterView.OnItemSelectedListener, UserStatsManager.Listener {

    // Called with the SubInterval stored in a clicked bar's tag.
    var listener: ((StatsInterval.SubInterval)->Unit)? = null

    private var stats: StatsInterval = StatsInterval()
    private var selectedItem: String = ""
    // Bars in creation order. Each bar's index equals its position here, and the list only grows.
    private val bars = ArrayList<StatsHistogramBar>()
    private val binding: HistogramPanelBinding
    private val adapter: StringMapAdapter

    init {
        View.inflate(context, R.layout.view_stats_histogram, this)
        binding = HistogramPanelBinding.bind(this)

        val inflater = LayoutInflater.from(context)
        adapter = StringMapAdapter(inflater)
        binding.histogramTypeSpinner.adapter = adapter
        binding.histogramTypeSpinner.onItemSelectedListener = this
    }

    // Gives the new bar the current stats and the selected series before attaching it, so it
    // matches the existing bars. The index is read before the add, which numbers bars 0, 1, 2 in
    // order.
    private fun addBar(animate: Boolean) {
        val bar = StatsHistogramBar(context)
        bar.setOnClickListener { view -> onBarClicked(this, view) }
        bar.index = bars.size
        bar.setStats(stats, animate)
        bar.setType(selectedItem, animate)

        binding.histogramBarContainer.addView(bar)

        bars.add(bar)
    }

    // Sets the sizer to at least the minimum width per sub-interval, or to the scroller width if
    // that is larger. For example, 12 sub-intervals, a 20 px minimum and a 200 px scroller give
    // max(200, 240) = 240. The scroll is posted so it runs after the relayout, when the new width
    // is known, and it leaves 240 - 200 = 40 px scrolled so the last bars show.
    private fun updateBarWidths() {
        val count = stats.subIntervals.size
        val minWidth = count * resources.getDimensionPixelSize(R.dimen.histogram_min_width)
        val targetWidth = Math.max(binding.histogramBarScroller.width, minWidth)
        binding.histogramBarSizer.layoutParams.width = targetWidth
        binding.histogramBarContainer.weightSum = count.toFloat()
        binding.histogramBarSizer.requestLayout()
        binding.histogramBarScroller.post { scrollToEnd(this) }
    }

    private fun updateSelection(item: String, animate: Boolean) {
        // Does nothing when the series is unchanged, so picking the same item again does not
        // restyle or re-animate the bars.
        if (this.selectedItem != item) {
            this.selectedItem = item
            for (bar in bars) {
                bar.setType(this.selectedItem, animate)
            }
        }
    }

    // LinearLayout has no such method, so this calls the UserStatsManager.Listener interface's own
    // implementation.
    override fun onLoadingStarted() = super.onLoadingStarted()

    override fun onStatsLoaded(newStats: StatsInterval, intervalType: StatsInterval.Type, animate: Boolean) {
        stats = newStats
        binding.histogramTitle.text = newStats.interval.description

        newStats.subIntervals.apply {
            // The breakdown view is shown only when some sub-interval links to another interval
            // type. INVISIBLE keeps its space in the layout.
            val hasLinked = any { it.linkedIntervalType != null }
            binding.histogramBreakdown.visibility = if (hasLinked) View.VISIBLE else View.INVISIBLE
        }

        val hasSubIntervals = !stats.subIntervals.isEmpty()
        binding.histogramTypeSpinner.visibility = if (hasSubIntervals) View.VISIBLE else View.INVISIBLE
        adapter.setItems(stats.availableData)

        // If the container already holds as many or more children, this count is zero or negative
        // and repeat adds nothing, so surplus bars are kept rather than removed.
        val missingBarCount = stats.subIntervals.size - binding.histogramBarContainer.childCount
        repeat(missingBarCount) { addBar(animate) }
        updateBarWidths()

        // Every bar, including those just added, gets the new stats.
        for (bar in bars) {
            bar.setStats(newStats, animate)
        }
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        updateSelection(binding.histogramTypeSpinner.selectedItem as String, true)
    }
    override fun onNothingSelected(parent: AdapterView<*>) { /* Do nothing */ }

    override fun onSaveInstanceState(): Parcelable {
        return State(super.onSaveInstanceState(), selectedItem)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        val savedState = state as State?
        if (savedState != null) {
            super.onRestoreInstanceState(savedState.superState)
            // Reapplies the saved series to the bars without animation.
            updateSelection(savedState.selectedItem, false)
        }
    }

    class State: View.BaseSavedState {
        val selectedItem: String

        constructor(parcelable: Parcelable?, selectedItem: String) : super(parcelable) {
            this.selectedItem = selectedItem
        }

        constructor(src: Parcel) : super(src) {
            // Reads fields in the same order writeToParcel wrote them, and a null string falls
            // back to the empty default.
            selectedItem = src.readString() ?: ""
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeString(selectedItem)
        }

        override fun describeContents(): Int { return 0 }

        @Suppress("unused")
        companion object CREATOR : Parcelable.Creator<State> {
            override fun createFromParcel(parcel: Parcel): State { return State(parcel) }
            override fun newArray(size: Int): Array<State?> { return arrayOfNulls(size) }
        }
    }

    companion object {
        private fun scrollToEnd(histogram: StatsHistogramView) {
            val scroller = histogram.binding.histogramBarScroller
            // The x offset is the sizer width minus the viewport width, which is the rightmost
            // scroll position.
            scroller.scrollTo(histogram.binding.histogramBarSizer.width - scroller.width, 0)
        }

        /**
         * Reads the SubInterval from the bar's tag. A null tag or an unset listener means the
         * click is ignored.
         */
        private fun onBarClicked(histogram: StatsHistogramView, view: View) {
            @Suppress("UNCHECKED_CAST")
            val targetInterval = view.tag as StatsInterval.SubInterval?
            if (targetInterval != null) {
                histogram.listener?.invoke(targetInterval)
            }
        }
    }
}
