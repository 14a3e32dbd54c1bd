/*
 * Holds a tool button's icon, label and selected state and draws them into a ToolViewHolder.
 * Subclasses may override bind.
 */
package app.riders

import androidx.core.content.ContextCompat
import nl.snp.mobile.R

open class ToolItem(
    private val iconRes: Int,
    val labelRes: Int,
    var selected: Boolean = false
) {
    open fun bind(holder: ToolViewHolder) {
        // Selected tools get the selected background and others get the outline one. A change in
        // state shows only when the row is bound again.
        val background = when {
            selected -> R.drawable.btn_tool_selected
            else -> R.drawable.btn_poi_outline
        }
        holder.root.background = ContextCompat.getDrawable(holder.root.context, background)

        holder.iconView.setImageResource(iconRes)
        holder.titleView.setText(labelRes)
    }
}
