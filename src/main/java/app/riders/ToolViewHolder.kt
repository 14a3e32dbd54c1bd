/*
 * Holds the views of one tool row.
 */
package app.riders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import nl.snp.mobile.R

class ToolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val root = itemView
    val iconView: ImageView = itemView.findViewById(R.id.v_icon)
    val titleView: TextView = itemView.findViewById(R.id.v_title)

    /**
     * The tool last bound here, set by ToolAdapter and read by its click listener. It stays null
     * until the first bind.
     */
    var tool: ToolItem? = null
}
