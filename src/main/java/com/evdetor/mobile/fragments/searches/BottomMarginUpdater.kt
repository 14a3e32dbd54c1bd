package com.evdetor.mobile.fragments.searches

import android.widget.FrameLayout
import app.ui.binding.SearchesBinding
import app.ui.Padding

/** Sets the search view's bottom margin to the bottom padding plus a fixed extra. */
internal class BottomMarginUpdater(
    private val binding: SearchesBinding,
    private val extraBottom: Int,
) : (Padding) -> Unit {
    override fun invoke(padding: Padding) {
        // The search view must sit in a FrameLayout; any other params type throws here.
        val params = binding.search.layoutParams as FrameLayout.LayoutParams
        params.bottomMargin = padding.bottom + extraBottom
    }
}
