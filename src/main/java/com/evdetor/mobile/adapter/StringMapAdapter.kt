/*
 * Backs a list or spinner with an ordered string map: setItems splits the map into parallel key
 * and value lists, rows display the values, and getItem returns the key at the same position. Rows
 * come from inflateView, which reuses a recycled view or inflates a platform layout and stores its
 * text view in a Tag, so getView can set the text without another lookup.
 */
package com.evdetor.mobile.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.annotation.LayoutRes

/**
 * Simple data adapter using string keys, for use in view lists
 */
class StringMapAdapter(private val inflater: LayoutInflater) : BaseAdapter() {
  private var values: List<String> = emptyList()
  private var keys: List<String> = emptyList()

  /**
   * Keys and values are copied in the map's insertion order, so index i of each list belongs to
   * the same entry.
   */
  fun setItems(itemMap: LinkedHashMap<String, String>) {
    keys = ArrayList(itemMap.keys)
    values = ArrayList(itemMap.values)
    notifyDataSetChanged()
  }

  /**
   * With no recycled view this inflates simple_list_item_1, and getView then reuses that non-null
   * view instead of inflating its own layout.
   */
  override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
    val layout = android.R.layout.simple_list_item_1
    return getView(position, inflateView(convertView, layout, parent), parent)
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val layout = android.R.layout.simple_dropdown_item_1line
    val representation = inflateView(convertView, layout, parent)
    (representation.tag as Tag).textView.text = values.getOrNull(position) ?: ""
    return representation
  }

  override fun getItem(position: Int): String? = keys.getOrNull(position)

  override fun getItemId(index: Int): Long = index.toLong()

  override fun getCount(): Int = values.size

  override fun hasStableIds(): Boolean = false

  override fun isEmpty(): Boolean = values.isEmpty()

  private fun inflateView(convertView: View?, @LayoutRes layout: Int, parent: ViewGroup?): View {
    // getView casts a recycled view's tag to Tag, so only views built here can be passed back in.
    if (convertView != null) return convertView

    val view: View = inflater.inflate(layout, parent, false)

    val textView: TextView = view.findViewById<View>(android.R.id.text1) as TextView
    view.tag = Tag(textView = textView)

    return view
  }

  private data class Tag(val textView: TextView)
}
