/*
 * A ScrollView that, whenever a child takes focus, first scrolls down at least far enough that the
 * scrollPast view is entirely above the visible area.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView

class ScrollPastScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ScrollView(context, attrs, defStyle) {
    var scrollPast: View? = null

    // Before focusing a child, scroll at least past the bottom of the scrollPast view.
    override fun requestChildFocus(child: View?, focused: View?) {
        if (scrollPast != null) { 
            var y = scrollPast!!.height
            var currentView = scrollPast
            // Adds the tops along the parent chain to get scrollPast's bottom edge in this view's
            // content coordinates: height 200 at top 40, inside a child at top 300, gives 540. The
            // loop stops at this view or at a parent that is not a View.
            while (currentView != this) {
                y += currentView!!.top
                currentView = currentView.parent as? View
                if (currentView == null) {
                    break
                }
            }
            // Only scrolls forward; if the view is already scrolled past that point, the position
            // is kept.
            if (scrollY < y) {
                smoothScrollTo(scrollX, y + 0)
            }
        }
        super.requestChildFocus(child, focused)
    }

}
