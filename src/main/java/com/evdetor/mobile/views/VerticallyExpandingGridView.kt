/*
 * A grid view that measures to the full height of all its rows and stores that height in its own
 * layout params.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridView

class VerticallyExpandingGridView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : GridView(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure with the largest possible height so that every row is laid out
        val heightSpec = MeasureSpec.makeMeasureSpec(
                View.MEASURED_SIZE_MASK,
                MeasureSpec.AT_MOST
        )
        super.onMeasure(widthMeasureSpec, heightSpec)
        // This needs layout params, so the view must be in a parent; the parent then sizes it to
        // fit every row.
        layoutParams.height = measuredHeight
    }
}
