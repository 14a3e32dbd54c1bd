/*
 * Binds a previous/next pagination row from a SearchPage. A button whose action is null is hidden
 * but keeps its space, and a tap logs its event before running the action, unless it is already
 * consumed.
 */
package com.evdetor.mobile.fragments.searches

import android.view.View
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.PaginationRowBinding
import com.evdetor.mobile.RWApp

class PagingViewHolder(private val binding: PaginationRowBinding): RecyclerView.ViewHolder(binding.root) {
    private fun bindButton(view: View, action: SearchesViewModel.PageAction?, event: String) {
        view.setOnClickListener { onButtonClick(action, event, it) }
        view.isInvisible = action == null
    }

    private fun onButtonClick(action: SearchesViewModel.PageAction?, event: String, view: View) {
        if (action == null)
            return

        RWApp.logEvent(event)
        if (!action.isConsumed) {
            action.invokeOnce()
        }
    }

    fun bind(data: SearchesViewModel.SearchPage, index: Int) {
        bindButton(binding.prevButton, data.previousAction, "mobex_list_prev")
        bindButton(binding.nextButton, data.nextAction, "mobex_list_next")

        // The spacer is shown on every row except the first, at index 0.
        binding.bottomSpacer.isVisible = index != 0
    }
}
