/*
 * Lists ToolItems in a row layout chosen by the caller. Each item draws its own row, and taps are
 * passed to the handler.
 */
package app.riders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ToolAdapter(var tools: List<ToolItem>,
                  private val layoutRes: Int,
                  private val handler: (ToolItem) -> Unit
) : RecyclerView.Adapter<ToolViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToolViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return ToolViewHolder(view).also {
            // The holder is kept as the root's tag so that the single listener per holder finds
            // whichever tool is currently bound.
            it.root.tag = it
            it.root.setOnClickListener {
                // A row tapped before any bind has no tool, and the tap is ignored.
                val tool = (it.tag as? ToolViewHolder)?.tool
                tool?.run { handler(tool) }
            }
        }
    }

    override fun getItemCount() = tools.size

    override fun onBindViewHolder(holder: ToolViewHolder, position: Int) {
        val tool = tools[position]
        holder.tool = tool
        tool.bind(holder)
    }
}
