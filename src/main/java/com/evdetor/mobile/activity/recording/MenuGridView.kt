/*
 * Shows an Android Menu as a grid of tappable cells in a RecyclerView. setMenu flattens the menu
 * depth-first into visible items, with each submenu's visible items following the item that owns
 * it. The adapter draws owning items as full-width headers and the rest as icon cells. A click on
 * a cell goes to onItemClicked if set, otherwise to the hosting Activity's onMenuItemSelected, and
 * clicks on headers are ignored.
 */
package com.evdetor.mobile.activity.recording

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import nl.snp.mobile.R

open class MenuGridView @JvmOverloads constructor(context: Context, atts: AttributeSet? = null, defStyle: Int = 0) : RecyclerView(context, atts, defStyle) {
    /**
     * Declared above init so it is already set when init attaches it and the span lookup reads it.
     */
    private val adapter = MenuItemAdapter()

    init {
        layoutManager = GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Items with a submenu take all 3 default columns as a header; the rest take one
                // cell each.
                override fun getSpanSize(position: Int) = if (adapter.items[position].hasSubMenu()) 3 else 1
            }
        }
        setAdapter(adapter)
    }

    var onItemClicked: ((item: MenuItem) -> Unit)? = null

    fun setMenu(menu: Menu) {
        adapter.items = this.buildMenuItems(menu).toList()
    }

    private fun buildMenuItems(menu: Menu?): Sequence<MenuItem> {
        // Hidden items are dropped together with their submenus; e.g. A, B{C, D hidden} yields A,
        // B, C.
        return (menu?.let { wrapMenu(it).asSequence() }?.filter { it.isVisible }?.flatMap {
            sequenceOf(it) + this.buildMenuItems(it.subMenu)
        } ?: emptySequence())
    }

    /**
     * Walks the menu by index, rereading size() on each hasNext, so items come out in menu order.
     */
    private fun wrapMenu(menu: Menu): Iterator<android.view.MenuItem> {
        return object : Iterator<android.view.MenuItem> {
            var index = 0
            override fun next() = menu.getItem(index++)
            override fun hasNext() = index < menu.size()
        }
    }

    private inner class MenuItemAdapter : RecyclerView.Adapter<MenuItemViewHolder>() {
        var items: List<MenuItem> = emptyList()
            set(value) {
                field = value
                // Every new list redraws all rows, so each setMenu call rebuilds the whole grid.
                this.notifyDataSetChanged()
            }

        private val inflater = LayoutInflater.from(this@MenuGridView.context)
        override fun onCreateViewHolder(parent: ViewGroup, index: Int) = MenuItemViewHolder(inflater.inflate(R.layout.row_menu_grid, parent, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: MenuItemViewHolder, index: Int) = holder.bind(items[index])
    }

    private inner class MenuItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconView = itemView.findViewById<ImageView>(R.id.v_icon)
        private val titleView = itemView.findViewById<TextView>(R.id.v_title)
        private val selectedView = itemView.findViewById<ImageView>(R.id.v_selected)
        private val headerTitleView = itemView.findViewById<TextView>(R.id.v_header_title)
        private val dividerView = itemView.findViewById<View>(R.id.v_divider)
        private val iconGroup = itemView.findViewById<ViewGroup>(R.id.v_icon_group)
        private val headerGroup = itemView.findViewById<ViewGroup>(R.id.v_header_group)

        private var item: MenuItem? = null

        init {
            itemView.setOnClickListener(fun(it: View) {
                val item = this.item
                if (item != null && item.hasSubMenu()) {
                    // do nothing
                } else {
                    // Without a callback the click goes to the Activity with feature id 0. If the
                    // context is not an Activity or no item is bound, nothing happens.
                    val cb = this@MenuGridView.onItemClicked
                    if (cb != null) {
                        cb(item ?: return)
                    } else {
                        val act = this@MenuGridView.context as? Activity ?: return
                        act.onMenuItemSelected(0, item ?: return)
                    }
                }
            })
        }

        fun bind(item: MenuItem?) {
            this.item = item
            iconView.setImageDrawable(item?.icon)
            if (item != null && item.hasSubMenu()) {
                headerTitleView.text = item.title
                iconGroup.visibility = View.GONE
                headerGroup.visibility = View.VISIBLE
                // The divider separates a header from the cells above it, so a header at position
                // 0 gets none.
                dividerView.visibility = if (adapterPosition == 0) View.GONE else View.VISIBLE
            } else {
                titleView.text = item?.title
                iconGroup.visibility = View.VISIBLE
                headerGroup.visibility = View.GONE
                // The check mark shows only for checked items; unchecked and null items hide it.
                selectedView.visibility = if (item?.isChecked == true) View.VISIBLE else View.GONE
            }
        }
    }

}
