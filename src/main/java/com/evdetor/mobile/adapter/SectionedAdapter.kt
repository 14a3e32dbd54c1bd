/*
 * Joins several child RecyclerView adapters into one grid list, with a full-width header row above
 * each section that has items. findSection maps an outer position to a section and an inner
 * position, where -1 stands for the header. Ids and view types pack the inner value and the
 * section id into one number, which onCreateViewHolder unpacks. Each section watches its child
 * adapter and forwards changes shifted by the section's start, or refreshes the whole list when
 * its header appears or disappears.
 */
package com.evdetor.mobile.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SectionedAdapter(
    context: Context,
    layoutManager: GridLayoutManager,
    private val headerRes: Int,
    private val titleId: Int,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val sections = ArrayList<Section>()
    private var headerListener: HeaderBinder? = null

    init {
        // Headers fill the whole row, while child items take one column each. Every lookup walks
        // through the sections.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (this@SectionedAdapter.isHeader(position))
                    layoutManager.spanCount
                else
                    1
            }
        }
    }

    /**
     * Subtracts each section's row count until the position falls inside one. There, local row 0
     * is the header, so the pre-decrement turns it into -1 and item rows into 0-based inner
     * positions. For example, with sections of 4 and 3 rows, position 5 is local row 1 of the
     * second section, which is inner item 0.
     */
    private fun findSection(position: Int): SectionPosition {
        var currPos = position
        sections.forEach {
            if (currPos < it.itemCount) {
                return SectionPosition(it, --currPos)
            }
            currPos -= it.itemCount
        }

        // Reached for positions past the last row. first() throws if no section was added.
        return SectionPosition(sections.first(), -1) // something is wrong
    }

    private fun isHeader(position: Int): Boolean {
        return findSection(position).position == -1
    }

    override fun getItemCount(): Int {
        return sections.map { it.itemCount }.sum()
    }

    override fun getItemId(position: Int): Long {
        val sectionPos = findSection(position)

        // For example, child id 7 in section 2 gives item id 702.
        return when (sectionPos.position) {
            // special id for the header items
            -1 -> (sectionPos.section.id - 1).toLong()

            // Combine the wrapped items ids with the parent and pad it out a few zeroes
            else -> (sectionPos.section.adapter.getItemId(sectionPos.position) * 100) + sectionPos.section.id
        }
    }

    /**
     * Headers use the section id as their view type, which keeps header types below 100. Item
     * types become (child type + 1) * 100 + section id, so child type 0 in section 3 gives 103.
     */
    override fun getItemViewType(position: Int): Int {
        val sectionPos = findSection(position)
        return when (sectionPos.position) {
            -1 -> sectionPos.section.id

            else -> {
                return ((sectionPos.section.adapter.getItemViewType(sectionPos.position) + 1) * 100) + sectionPos.section.id
            }
        }
    }

    override fun onBindViewHolder(sectionViewHolder: RecyclerView.ViewHolder, position: Int) {
        val sectionPos = findSection(position)
        when (sectionPos.position) {
            -1 -> (sectionViewHolder as HeaderHolder).titleView.text = sectionPos.section.title
            else -> sectionPos.section.adapter.onBindViewHolder(sectionViewHolder, sectionPos.position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val id = viewType
        // Reverses getItemViewType: 103 gives child type 0 of section 3, stored at index 2 because
        // ids start at 1. This decoding depends on section ids staying below 100 and child types
        // being non-negative.
        return if (id < 100) {
            HeaderHolder(inflater.inflate(headerRes, parent, false)).also {
                // The listener gets the section id and the header view once per created header,
                // not on every bind.
                headerListener?.bind(id, it.itemView)
            }
        } else {
            val subId = id / 100 - 1
            val parentId = id % 100
            sections[parentId - 1].adapter.onCreateViewHolder(parent, subId)
        }
    }

    fun addSection(title: String, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) {
        // Ids count from 1 in insertion order, which matches the index-plus-one lookup in
        // onCreateViewHolder.
        sections.add(Section(adapter, title, sections.size + 1))
    }

    fun setHeaderListener(listener: HeaderBinder?) {
        headerListener = listener
    }

    interface HeaderBinder {
        fun bind(id: Int, view: View)
    }

    private class SectionPosition(val section: Section, val position: Int)

    private inner class Section(val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, val title: String, val id: Int) {
        /**
         * Starts false, so a section contributes no rows until its child adapter reports a change.
         */
        var hasItems = false

        init {
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                    val had = hasItems
                    // If a change flips the section's emptiness, its header appears or vanishes
                    // and shifts later positions. In that case the whole list is refreshed instead
                    // of just the range.
                    hasItems = (adapter.itemCount > 0)
                    if (had != hasItems) this@SectionedAdapter.notifyDataSetChanged()
                    else this@SectionedAdapter.notifyItemRangeChanged(sectionStart() + positionStart, itemCount)
                }

                override fun onChanged() {
                    hasItems = (adapter.itemCount > 0)
                    this@SectionedAdapter.notifyDataSetChanged()
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    val had = hasItems
                    hasItems = (adapter.itemCount > 0)
                    if (had != hasItems) this@SectionedAdapter.notifyDataSetChanged()
                    else this@SectionedAdapter.notifyItemRangeInserted(sectionStart() + positionStart, itemCount)
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    val had = hasItems
                    hasItems = (adapter.itemCount > 0)
                    if (had != hasItems) this@SectionedAdapter.notifyDataSetChanged()
                    else this@SectionedAdapter.notifyItemRangeRemoved(sectionStart() + positionStart, itemCount)
                }
            })
        }

        // Outer position of this section's first item, just after its header row.
        private fun sectionStart(): Int {
            // For example, after a first section of 4 rows the second section starts at 5, so a
            // child insert at position 0 is reported at 5.
            var start = 0
            for (s in sections) {
                if (s === this) break
                start += s.itemCount
            }
            return start + 1
        }

        val itemCount: Int
            get() = when {
                // The extra row is the header. An empty child adapter hides the whole section.
                hasItems -> adapter.itemCount + 1
                else -> 0
            }
    }

    private inner class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(titleId)
    }
}
