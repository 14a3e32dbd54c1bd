/*
 * RecyclerView holder that registers itself as its view's click listener and passes the bound item
 * to the callback. Clicks that come before setItem, or while the item is null, are ignored.
 */
package app.ui.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class ClickHolder<T>(itemView: View, private val listener: (T) -> Unit) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    private var item: T? = null

    init {
        itemView.setOnClickListener(this)
    }

    fun setItem(o: T) {
        this.item = o
    }

    override fun onClick(view: View?) {
        val clickedItem = item
        if (clickedItem != null) {
            listener(clickedItem)
        }
    }
}
