/*
 * Lets each option switch on or off independently, keeping the selected option ids in an IntArray.
 */
package syrovia

import com.evdetor.mobile.fragments.searches.SearchesViewModel
import com.evdetor.mobile.model.explore.ExploreFilterBase
import app.ui.binding.FilterToggleBinding

internal open class ToggleFilterView(filter: ExploreFilterBase<IntArray>, viewModel: SearchesViewModel): FilterView<IntArray>(filter, viewModel) {
    override fun bindChoice(choice: IntArray, binding: FilterToggleBinding) {
        val choiceId = choice.first()

        // Only the first element of an option identifies it. For example, [1,3] with 3 tapped
        // becomes [1], and with 5 tapped becomes [1,3,5].
        selectedValue = if (selectedValue?.contains(choiceId) == true) {
            selectedValue?.filterNot { it == choiceId }?.toIntArray()
        } else {
            (selectedValue ?: intArrayOf()) + choiceId
        }
    }

    override fun isChoiceSelected(choice: IntArray): Boolean {
        return selectedValue?.contains(choice.first()) == true
    }
}
