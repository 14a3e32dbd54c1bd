/*
 * Keeps a range filter's selection a run of consecutive ids, reusing the toggle view's
 * checked-state logic.
 */
package syrovia

import com.evdetor.mobile.fragments.searches.SearchesViewModel
import com.evdetor.mobile.model.explore.ExploreFilterBase
import app.ui.binding.FilterToggleBinding

internal class RangeFilterView(filter: ExploreFilterBase<IntArray>, viewModel: SearchesViewModel): ToggleFilterView(filter, viewModel) {
    override fun bindChoice(choice: IntArray, binding: FilterToggleBinding) {
        val choiceId = choice.first()
        val choices = (selectedValue ?: intArrayOf()).toMutableList()

        // choices.remove reports whether choiceId was present, which decides between shrinking and
        // filling.
        val removing = choices.remove(choiceId)
        if (!removing) choices.add(choiceId)
        choices.sort()

        val newChoices = if (removing) {
            // Removal keeps only the run that starts at the smallest id. For example, [2,3,4,5]
            // minus 4 gives [2,3,5] and folds to [2,3]. Adding fills from the smallest to the
            // largest id, so [2,3] plus 6 gives [2,3,4,5,6].
            choices.fold(listOf<Int>()) { acc, i ->
                when {
                    acc.isEmpty() || i == acc.last()+1 -> acc + i
                    else -> acc
                }
            }
        } else {
            (choices.first()..choices.last()).toList()
        }

        selectedValue = newChoices.toIntArray()
        // An empty result becomes null, so syncSelection drops the filter name.
        if (selectedValue?.isEmpty() == true) selectedValue = null
    }
}
