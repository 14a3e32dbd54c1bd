/*
 * Renders route cues as recycled rows, each with an icon, a note and a distance label, and tints
 * rows by their place relative to a highlighted row. The three setters only store state that
 * getView reads on the next draw, so callers must refresh the list themselves afterwards. A
 * distance list, when set, is read at the same position as the cue list.
 */
package com.evdetor.mobile.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.lib.model.tracks.Cue
import nav.cues.assetId
import nl.snp.mobile.R

class CueAdapter(ctx: Context, private val cues: ArrayList<Cue>) : BaseAdapter() {
    private val context: Context = ctx
    private val inflater: LayoutInflater = LayoutInflater.from(ctx)
    /**
     * -1 means no row is highlighted, so every row gets the transparent background.
     */
    private var highlightedPosition = -1
    /**
     * Non-positive values, including the initial -1, turn off the rollover branch in getView.
     */
    private var rolloverDistance = -1.0
    private var distances: List<Double>? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row already carries its CueHolder in its tag, so only newly inflated rows get
        // one.
        val view = convertView ?: inflater.inflate(R.layout.row_cue, parent, false).also {
            it.tag = CueHolder(it)
        }
        val holder = view.tag as CueHolder
        val cue = cues[position]

        holder.icon.setImageResource(cue.assetId)
        holder.note.text = cue.note

        // Only cues past a positive rollover distance show the remainder beyond it, split into two
        // localized parts. For example, with rollover 1000 and a cue at 1500, the split is applied
        // to 500.
        if (rolloverDistance > 0 && cue.distance > rolloverDistance) {
            val distance = RWConvertBase.getLocalizedDistanceRolloverSplit(
                    cue.distance - rolloverDistance,
                    RWConvertBase.RoundType.NoDecimals, RWConvertBase.RoundType.One
            )

            var distancePart = distance[1]
            // When set, the list needs an entry at every position that reaches this branch. A
            // non-positive entry adds no duration.
            distances?.also { d ->
                d[position].takeIf { it > 0 }?.also {
                    distancePart = String.format("%s - %s", distancePart,
                            RWConvertBase.getDuration(it.toLong(), false, false, false))
                }
            }

            holder.distance.text = context.getString(R.string.distance_to, distance[0], distancePart)
        } else {
            holder.distance.text = context.getString(
                    R.string.distance_along,
                    RWConvertBase.getDistanceBig(cue.distance)
            )
        }

        // For example, with highlight 2, rows 0 and 1 get gray_CC, row 2 gets gray_E5 and row 3
        // onward stays transparent.
        val color = when {
            highlightedPosition > position -> context.resources.getColor(R.color.gray_CC)
            highlightedPosition == position -> context.resources.getColor(R.color.gray_E5)
            else -> context.resources.getColor(R.color.transparent)
        }

        view.setBackgroundColor(color)

        return view
    }

    fun setRolloverDistance(distance: Double) {
        rolloverDistance = distance
    }

    fun setDistances(distanceList: List<Double>?) {
        this.distances = distanceList
    }

    fun setHighlightedPosition(position: Int) {
        highlightedPosition = position
    }

    override fun getCount(): Int = cues.size

    override fun getItem(position: Int): Any? = cues[position]

    override fun getItemId(position: Int): Long = position.toLong()

    private class CueHolder(view: View) {
        val note: TextView = view.findViewById(R.id.note)
        val icon: ImageView = view.findViewById(R.id.action)
        val distance: TextView = view.findViewById(R.id.distance)
    }
}
