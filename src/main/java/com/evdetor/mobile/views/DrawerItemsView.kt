/*
 * Builds a vertical list of drawer rows, one inflated view per DrawerItem, and reports taps to
 * listener. Assigning items discards and rebuilds every row. bindRow fills a row's title and icon
 * from the item stored in its tag. The two refresh methods rebind existing rows so
 * account-dependent colors and photos are applied again.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.model.DrawerItem
import app.ui.ImageLoader
import nl.snp.mobile.R
import app.ui.transform.PhotoTransformation
import java.util.WeakHashMap

class DrawerItemsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : LinearLayout(context, attrs, defStyle) {

    companion object

    interface OnItemClickListener {
        fun onItemClick(item: DrawerItem)
    }
    
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Keeps a title's original colors from the first time it is grayed, so they can be restored.
     * Weak keys let removed rows be collected.
     */
    private val defaultTitleColors = WeakHashMap<TextView, ColorStateList>()
    
    private var _items:List<DrawerItem> = ArrayList()
    var items:List<DrawerItem>
        get () = _items
        set(value) {
            _items = value
            removeAllViews()
            for (item in _items) addRow(item)
        }
    
    var listener: OnItemClickListener? = null
    
    private fun addRow(item: DrawerItem) {
        // A layoutRes above zero wins. Otherwise icon -1 picks the flat row, icon -2 the profile
        // row, then isHeader the first-row layout. For example, layoutRes 0 with icon -2 gives
        // row_drawer_profile.
        val layout = if (item.layoutRes > 0) item.layoutRes else when {
            item.icon == -1 -> R.layout.row_drawer_flat
            item.icon == -2 -> R.layout.row_drawer_profile
            item.isHeader -> R.layout.row_drawer_first
            else -> R.layout.row_drawer
        }

        val view = layoutInflater.inflate(layout, this, false)
        view.tag = item
        // The item comes from the tag and listener is read at click time, so listener may be set
        // after items.
        view.setOnClickListener {
            (it.tag as? DrawerItem)?.let { item -> listener?.onItemClick(item) }
        }
        // The optional inner button, present only in some layouts, reports the same item.
        view.findViewById<View>(R.id.v_empty_button)?.apply {
            this.tag = item
            setOnClickListener {
                (it.tag as? DrawerItem)?.let { item -> listener?.onItemClick(item) }
            }
        }

        bindRow(view)

        addView(view)
    }

    private fun bindRow(view: View) {
        // Every child's tag must be a DrawerItem, as set in addRow, or this cast throws.
        val item = view.tag as DrawerItem

        view.findViewById<TextView>(R.id.title)?.let { tv ->
            tv.setText(item.title)

            // Rows that close the drawer are grayed when there is no account. Otherwise any cached
            // original color is restored.
            if (item.closeDrawer && !Account.get().hasAccount) {
                defaultTitleColors.getOrPut(tv) { tv.textColors }
                tv.setTextColor(resources.getColor(R.color.gray_A1))
            } else {
                defaultTitleColors[tv]?.let { tv.setTextColor(it) }
            }
        }

        view.findViewById<ImageView>(R.id.icon)?.let { iv ->
            if (item.icon > 0) {
                iv.visibility = View.VISIBLE
                iv.setImageResource(item.icon)
            } else if (item.icon == -2) {
                iv.visibility = View.VISIBLE
                ImageLoader.loadUrl(Account.get().photoUrl).transform(PhotoTransformation(true)).into(iv)
            } else {
                iv.visibility = View.GONE
            }
        }
    }

    /**
     * Rebinds only rows whose item icon is -2, reloading the account photo.
     */
    fun refreshProfileRows() {
        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            if ((child.tag as DrawerItem).icon == -2) bindRow(child)
        }
    }

    /**
     * Rebinds every row, re-applying title colors and icons from the current account state.
     */
    fun refreshAllRows() {
        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            bindRow(child)
        }
    }
}
