/*
 * Forces its measured width to exactly its own layoutParams.width, ignoring the parent's width
 * constraint, while height is measured normally.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class FixedWithFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(context, attrs, defStyle) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpecFixed = MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY)
        super.onMeasure(widthSpecFixed, heightMeasureSpec)
    }
}
