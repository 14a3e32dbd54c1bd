/*
 * A clickable overlay frames one target view by sizing the child views around the target's
 * on-screen bounds, with optional padding. highlight swaps the target and keeps a layout-change
 * listener on it, so every relayout of the target recomputes the sizes using the latest padding.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import app.ui.binding.DirectionPadBinding
import com.evdetor.mobile.lib.util.toVisibility
import app.ui.Padding
import nl.snp.mobile.R

class HilightView(context: Context, attrs: AttributeSet?, style: Int) : RelativeLayout(context, attrs, style) {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private var target: View? = null
    private var insets: Padding? = null
    private val binding: DirectionPadBinding

    private val layoutListener = OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
        updateBounds(view, insets)
    }

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.view_hilight, this, true)

        isClickable = true
        binding = DirectionPadBinding.bind(this)
    }

    private fun updateBounds(view: View, padding: Padding?) {
        val p = padding ?: Padding()

        val parentCoords = IntArray(2)
        getLocationOnScreen(parentCoords)

        val parentX = parentCoords[0]
        val parentY = parentCoords[1]

        val coords = IntArray(2)
        view.getLocationOnScreen(coords)

        val childX = coords[0]
        val childY = coords[1]

        // The sizes come from the target's offset within this view. For example, take this view at
        // x 0 and y 100, and a target at x 40 and y 300 that is 200 by 80, with top and left
        // padding of 8: the top view becomes 208 high and the left view 48 wide. With horizontal
        // and vertical padding of 16, the shown area is 216 by 96.
        binding.topView.layoutParams.height = p.top + (childY - parentY)
        binding.leftView.layoutParams.width = p.left + (childX - parentX)

        binding.showView.layoutParams.width = view.width + p.horizontal
        binding.leftView.layoutParams.height = view.height + p.vertical
        binding.showView.layoutParams.height = view.height + p.vertical
        binding.rightView.layoutParams.height = view.height + p.vertical

        requestLayout()
    }

    fun highlight(v: View?, padding: Padding?) {
        if (v != target) {
            target?.removeOnLayoutChangeListener(layoutListener)
        }

        insets = padding
        target = v

        if (v != null) {
            target?.addOnLayoutChangeListener(layoutListener)
            target?.let { updateBounds(it, padding) }
        }

        visibility = (v != null).toVisibility()
    }
}
