/*
 * Shows a bottom sheet that holds one view per filter key in the shared SearchesViewModel and lets
 * the user apply or reset them. Each filter builds its own view, and the sheet only adds headers
 * and layout. The buttons reach the filter views indirectly: each button emits a Unit on a
 * view-model event flow, and the filter views observe those flows to commit or reset their own
 * state.
 */
package com.evdetor.mobile.fragments.searches

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.model.explore.ExploreFilter
import app.ui.binding.FilterTitleBinding
import app.ui.binding.SearchFiltersBinding
import nl.snp.mobile.R

class SearchFiltersSheet : BottomSheetDialogFragment() {
    /**
     * Scoped to the parent fragment when there is one, otherwise to the activity, so the sheet and
     * its host share the same filter state.
     */
    val viewModel by viewModels<SearchesViewModel>({
        parentFragment ?: requireActivity()
    })

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = SearchFiltersBinding.inflate(inflater, container, false)

        // prevPageEvents makes each range filter view commit its slider range, and the filters are
        // cleared only after that emit.
        binding.save.setOnClickListener {
            viewModel.prevPageEvents.tryEmit(Unit)
            viewModel.setFilters(emptyList())
        }

        // nextPageEvents makes each range filter view move its slider back to the full span.
        binding.reset.setOnClickListener {
            viewModel.nextPageEvents.tryEmit(Unit)
        }

        // Reset stays disabled while no filter holds a non-default selection.
        viewModel.selectedFilterNames.observe(viewLifecycleOwner) {
            binding.reset.isEnabled = it.isNotEmpty()
        }

        // Display each individual filter group
        val filters = viewModel.filterNames.value.map { ExploreFilter.getByKey(it) }
        // With several filters the sheet gets a generic title and each filter gets its own header;
        // a single filter's title becomes the sheet title instead.
        val multiSelect = filters.size > 1

        binding.title.setText(if (multiSelect) R.string.filters else filters.first().titleRes)

        filters.forEach { filter ->
            val view = filter.createFilterView(viewModel).createView(
                layoutInflater, binding.filters, viewLifecycleOwner
            )

            // Apply layout defaults.
            val layoutParams = LinearLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT
            )

            if (multiSelect) {
                // Attached immediately (true), so the header lands in the container before the
                // filter view added below it.
                FilterTitleBinding.inflate(inflater, binding.filters, true).apply {
                    title.setText(filter.titleRes)
                }
            }

            binding.filters.addView(view, layoutParams)
        }
        return binding.root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Clears the filters on every dismissal, whether or not save was pressed.
        viewModel.setFilters(emptyList())
    }
}
