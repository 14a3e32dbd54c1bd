/*
 * Shows a route's description in one of two forms, picked by the description mode in the
 * activity-shared view model. A lazily built flow combines the route outcome with that mode into a
 * toolbar title resource and description text, or null until the route has loaded. The view
 * binding lives from onCreateView to onDestroyView, and the close button sets the mode back to
 * None.
 */
package com.evdetor.mobile.fragments.troutes.trsp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.binding.TrouteDescriptionBinding
import app.ui.Outcome
import com.evdetor.mobile.activity.TrouteShowViewModel
import com.evdetor.mobile.fragments.troutes.trsp.cells.DescriptionCell
import com.evdetor.mobile.lib.util.observe
import kotlinx.coroutines.flow.combine
import nl.snp.mobile.R

class TRSPDescriptionFragment: TrouteShowBaseFragment() {
    /**
     * Lazy, so the view model is first read when onViewCreated observes this flow.
     */
    private val descriptionFlow by lazy {
        viewModel.trouteFlow.combine(viewModel.descriptionMode) { outcome, mode ->
            val data = (outcome as? Outcome.Success)?.value ?: return@combine null
            when(mode) {
                // Ambassador gets the route_details title with HTML text; every other mode gets
                // the details title with plain text.
                TrouteShowViewModel.DescriptionMode.Ambassador -> R.string.route_details to DescriptionCell.htmlDescription(data)
                else -> R.string.details to DescriptionCell.plainDescription(data)
            }
        }
    }

    private var _binding: TrouteDescriptionBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = TrouteDescriptionBinding.inflate(inflater, container, false).also {
        _binding = it
    }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = _binding ?: return

        binding.toolbar.apply {
            setNavigationIcon(R.drawable.ic_close_black_24dp)
            setNavigationOnClickListener(::onNavigationClick)
        }

        // Tied to viewLifecycleOwner, so collection stops with the view.
        descriptionFlow.observe(viewLifecycleOwner) { pair ->
            pair?.let {
                binding.toolbar.setTitle(pair.first)
                binding.descriptionText.text = pair.second
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps the fragment from holding the destroyed view hierarchy.
        _binding = null
    }

    private fun onNavigationClick(v: View) {
        viewModel.descriptionMode.value = TrouteShowViewModel.DescriptionMode.None
    }
}
