/*
 * Builds a row of toggle buttons for one search filter and keeps a local selected value in step
 * with the view model. Clicking an option calls the subclass's bindChoice, then refreshes the
 * selected flags and the list of active filter names. The shared state flow for filter.key is
 * written only on prevPageEvents (publish) and nextPageEvents (clear).
 */
package syrovia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.fragments.searches.SearchesViewModel
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.model.explore.ExploreFilterBase
import com.evdetor.mobile.model.explore.FilterViewFactory
import app.ui.binding.FilterToggleBinding
import app.ui.binding.FilterToggleChoiceBinding
import kotlinx.coroutines.flow.MutableStateFlow

internal open class FilterView<T>(private val filter: ExploreFilterBase<T>, private val viewModel: SearchesViewModel): FilterViewFactory {
    private val resources = RWApp.getApp().resources

    /**
     * The map is re-read on every access. The `!!` throws if the view model holds no state for
     * filter.key.
     */
    private val selectionFlow: MutableStateFlow<String?>
        get() = viewModel.getFilterStates()[filter.key]!! as MutableStateFlow<String?>

    /**
     * The value is parsed once, at construction, from the shared flow's current value.
     */
    protected var selectedValue: T? = filter.parseValue(selectionFlow.value)

    override fun createView(inflater: LayoutInflater, group: ViewGroup, lifecycleOwner: LifecycleOwner): View {
        val binding = FilterToggleBinding.inflate(inflater, group, false)

        filter.options.forEach { choice ->
            FilterToggleChoiceBinding.inflate(inflater, binding.boxen, true).also {
                // choice.second is a string resource id, and choice.first is the option's value
                // passed to bindChoice and isChoiceSelected.
                it.root.text = resources.getString(choice.second)
                it.root.setOnClickListener {
                    bindChoice(choice.first, binding)
                    updateCheckedStates(binding)
                }
            }
        }

        // This first pass marks preselected options and records whether the filter name is active.
        updateCheckedStates(binding)

        viewModel.prevPageEvents.observe(lifecycleOwner) { pushSelection(binding) }
        viewModel.nextPageEvents.observe(lifecycleOwner) { resetSelection(binding) }

        return binding.root
    }

    protected fun syncSelection() {
        if (selectedValue != null) {
            addKeyToSelection()
        } else {
            removeKeyFromSelection()
        }
    }

    private fun removeKeyFromSelection() {
        viewModel.selectedFilterNames.apply {
            value = value.filterNot { it == filter.key }
        }
    }

    private fun addKeyToSelection() {
        viewModel.selectedFilterNames.apply {
            // Filtering before appending keeps a single entry and moves it last, so ["a","k","b"]
            // with key "k" becomes ["a","b","k"].
            value = value.filterNot { it == filter.key } + filter.key
        }
    }

    private fun updateCheckedStates(binding: FilterToggleBinding) {
        // Options were inflated into boxen in order, so child index matches option index.
        filter.options.forEachIndexed { index, choice ->
            binding.boxen.getChildAt(index).isSelected = isChoiceSelected(choice.first)
        }

        syncSelection()
    }

    private fun resetSelection(binding: FilterToggleBinding) {
        selectedValue = null
        // Both the local value and the shared flow are cleared, so a later push does not restore
        // the old selection.
        selectionFlow.value = null

        updateCheckedStates(binding)
    }

    // Publishes the local selection to the shared filter state flow.
    private fun pushSelection(binding: FilterToggleBinding) {
        // Only the shared flow changes here; the checked states and filter names stay as they
        // were.
        selectionFlow.value = filter.formatValue(selectedValue)
    }

    /**
     * The base implementation throws, so every subclass must override this and bindChoice.
     */
    protected open fun isChoiceSelected(choice: T): Boolean {
        throw NullPointerException()
    }

    protected open fun bindChoice(choice: T, binding: FilterToggleBinding) {
        throw NullPointerException()
    }
}
