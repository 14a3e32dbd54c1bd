/*
 * Base tool panel that lists the route colors from a resource array as colored circles, one option
 * per entry. Subclasses supply selectedColor, and refreshToolStates marks each option whose color
 * equals it, then redraws the whole adapter.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.view.View
import android.widget.ImageView

import app.riders.ToolItem
import app.riders.ToolViewHolder

import nl.snp.mobile.R

abstract class ColorPickerContext(host: PlannerHost) : ToolPanelContext(host) {
    protected class ColorOption(val color: Int) : ToolItem(-1, -1) {
        override fun bind(holder: ToolViewHolder) {
            val root = holder.itemView
            root.findViewById<ImageView>(R.id.v_color_circle).setColorFilter(color)
            // The selected flag is set by refreshToolStates before the adapter rebinds.
            root.findViewById<View>(R.id.v_selected).visibility = if (selected) View.VISIBLE else View.GONE
        }
    }

    override val layoutRes = R.layout.row_route_color
    override val emptyIconRes = R.drawable.empty_6

    abstract val selectedColor: Int
    override val tools: List<ToolItem> = host.context.resources.getIntArray(R.array.route_colors).map { ColorOption(it) }
    override fun refreshToolStates() {
        val currentColor = selectedColor
        // If the array holds duplicate colors, every matching option is marked selected.
        tools.forEach { it.selected = (it as ColorOption).color == currentColor }
        adapter?.notifyDataSetChanged()
    }
}
