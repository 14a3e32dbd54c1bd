/*
 * Binds a single left or right chevron that pages the search tray. Each tap logs the given event,
 * then runs the page action once, and skips it when the action is null or already consumed.
 */
package com.evdetor.mobile.fragments.searches

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.RowSearchTrayPaginationBinding
import com.evdetor.mobile.RWApp
import nl.snp.mobile.R

class NavigationButtonViewHolder(private val binding: RowSearchTrayPaginationBinding): RecyclerView.ViewHolder(binding.root) {
    private fun onNavClick(event: String, action: SearchesViewModel.PageAction?, view: View) {
        RWApp.logEvent(event)
        action?.takeUnless { it.isConsumed }?.invokeOnce()
    }

    fun bind(action: SearchesViewModel.PageAction?, left: Boolean, event: String) {
        binding.arrow.setImageResource(if(left) R.drawable.ic_chevron_left_24dp else R.drawable.ic_chevron_right_24dp)
        binding.root.setOnClickListener { onNavClick(event, action, it) }
    }
}
