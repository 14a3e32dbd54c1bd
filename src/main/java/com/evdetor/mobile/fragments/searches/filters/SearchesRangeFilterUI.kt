/*
 * Builds a two-thumb slider for a RangeFilter whose thumb positions are indices into filter.steps,
 * not the step values themselves. The chosen range is stored as an encoded string in the view
 * model's per-key state flow, but only when prevPageEvents fires; while dragging, only
 * selectedFilterNames is updated. The filter key sits in selectedFilterNames only while the range
 * is narrower than the full span of steps. nextPageEvents snaps the thumbs back to the full span,
 * and destroying the lifecycle owner drops the key from selectedFilterNames.
 */
package com.evdetor.mobile.fragments.searches.filters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.fragments.searches.SearchesViewModel
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.model.explore.ExploreFilter
import com.evdetor.mobile.model.explore.FilterViewFactory
import com.evdetor.mobile.model.explore.RangeFilter
import app.ui.binding.SearchesRangeFilterBinding
import kotlinx.coroutines.flow.MutableStateFlow
import nl.snp.mobile.R

class SearchesRangeFilterUI(
    val filter: RangeFilter, private val viewModel: SearchesViewModel
) : FilterViewFactory {
    private val resources = RWApp.getApp().resources

    /**
     * Looked up on every access; the !! throws if the view model has no state flow for this
     * filter's key.
     */
    private val selectionFlow: MutableStateFlow<String?>
        get() = viewModel.getFilterStates()[filter.key]!!

    /**
     * Null means nothing is stored, and writing null clears the stored string.
     */
    private var selectedRange: IntRange?
        get() = selectionFlow.value?.let { ExploreFilter.decodeRange(it) }
        set(value) {
            selectionFlow.value = value?.let { ExploreFilter.encodeRange(it) }
        }

    override fun createView(
        inflater: LayoutInflater, container: ViewGroup, lifecycleOwner: LifecycleOwner
    ): View {
        val binding = SearchesRangeFilterBinding.inflate(inflater, container, false)

        binding.slider.valueFrom = 0f
        // With steps [0, 10, 20, 50] the slider runs over indices 0 to 3 in steps of 1.
        binding.slider.valueTo = filter.steps.lastIndex.toFloat()
        binding.slider.setStepSize(1f)

        binding.slider.setLabelFormatter {
            val value = filter.steps[it.toInt()]
            if (RangeFilter.defaultBounds.contains(value)) resources.getString(R.string.any) else value.toString()
        }

        binding.slider.addOnChangeListener { slider, _, _ ->
            val index = slider.values.getOrNull(1)
            // If the second thumb hits index 0, every value after the first that sits at 0 is
            // moved to 1, so [0, 0] becomes [0, 1], and the rest of this pass is skipped.
            if (index == 0f) {
                // Substitute all 0's (except for the first value) with 1
                slider.values = slider.values.mapIndexed { i, v ->
                    if (i > 0 && v == 0f) 1f else v
                }

                return@addOnChangeListener
            }

            // Indices map back to step values, so thumbs [1, 3] over steps [0, 10, 20, 50] give
            // the range 10..50.
            val selectedValues = slider.values.map { filter.steps[it.toInt()] }
            val selectedRange = IntRange(selectedValues.first(), selectedValues.last())

            binding.label.text = filter.summarizeRange(resources, selectedRange)
            updateSelection(selectedRange)
        }

        // Update the UI from the current selection.
        selectedRange?.let {
            // Restores the thumbs from the stored range and syncs selectedFilterNames to it.
            binding.slider.values =
                listOf(filter.steps.indexOf(it.first).toFloat(), filter.steps.indexOf(it.last).toFloat())
            updateSelection(it)
        } ?: run {
            resetSliderRange(binding)
        }

        viewModel.prevPageEvents.observe(lifecycleOwner) {
            // Logs an event named after the filter key before committing.
            RWApp.logEvent("mobex_filter_${filter.key}")
            commitSliderRange(binding)
        }
        viewModel.nextPageEvents.observe(lifecycleOwner) {
            resetSliderRange(binding)
        }

        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // Also unregisters itself, so the key is removed only once per created view.
                lifecycleOwner.lifecycle.removeObserver(this)
                removeKeyFromSelection()
            }
        })

        return binding.root
    }

    private fun updateSelection(selectedRange: IntRange) {
        // For steps [0, 10, 20, 50], the range 0..50 counts as no selection and drops the key,
        // while 0..20 keeps it.
        val isAny =
            selectedRange.first == filter.steps[0] && selectedRange.last == filter.steps.last()

        if (isAny) {
            removeKeyFromSelection()
        } else {
            addKeyToSelection()
        }
    }

    private fun removeKeyFromSelection() {
        viewModel.selectedFilterNames.value =
            viewModel.selectedFilterNames.value.filterNot { filterName -> filterName == filter.key }
    }

    private fun addKeyToSelection() {
        // Removing before appending keeps the key in the list exactly once, at the end.
        viewModel.selectedFilterNames.value =
            viewModel.selectedFilterNames.value.filterNot { filterName -> filterName == filter.key } + filter.key
    }

    private fun resetSliderRange(binding: SearchesRangeFilterBinding) {
        binding.slider.values = listOf(0f, filter.steps.lastIndex.toFloat())
    }

    private fun commitSliderRange(binding: SearchesRangeFilterBinding) {
        val selectedValues = binding.slider.values.map { filter.steps[it.toInt()] }
        val selectedRange = IntRange(selectedValues.first(), selectedValues.last())
        this.selectedRange = selectedRange
    }
}
