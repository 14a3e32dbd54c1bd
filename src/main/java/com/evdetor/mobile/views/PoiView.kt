/*
 * Shows a point of interest with its marker icon, name and description. It adds move, edit and
 * remove buttons when the point is editable, or an info button when it has more to show. Taps on
 * all four buttons go to one listener, which tells them apart by the view passed in.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.lib.model.tracks.markerRes
import app.ui.binding.ViewPoiBinding
import nl.snp.mobile.R

class PoiView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {
    /**
     * Null means taps on the buttons are dropped.
     */
    var listener: OnClickListener? = null

    val binding: ViewPoiBinding

    init {
        binding = ViewPoiBinding.inflate(LayoutInflater.from(context), this)
        orientation = VERTICAL
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        dividerDrawable = ContextCompat.getDrawable(context, R.drawable.divider_horizontal_2dp)

        binding.move.setOnClickListener(this)
        binding.edit.setOnClickListener(this)
        binding.remove.setOnClickListener(this)
        binding.info.setOnClickListener(this)
    }

    private fun updateButtons(poi: POI) {
        val buttons = listOf(binding.move, binding.edit, binding.remove)
        if (poi.editable) {
            buttons.forEach { it.visibility = VISIBLE }
            binding.info.visibility = GONE
        } else {
            buttons.forEach { it.visibility = GONE }

            // Info is offered when the description is cut off, or when the POI has a URL or pids.
            val needsInfo = binding.subtitle.lineCount > binding.subtitle.maxLines
                    || !poi.url.isNullOrEmpty()
                    || !(poi.pids.isNullOrEmpty())

            if (needsInfo) {
                binding.bottom.visibility = VISIBLE
                binding.info.visibility = VISIBLE
            } else {
                binding.bottom.visibility = GONE
            }
        }
    }

    fun setPoi(poi: POI) {
        binding.icon.setImageResource(poi.markerRes)
        binding.title.text = poi.n
        binding.subtitle.text = poi.d
        updateButtons(poi)

        // lineCount is still 0 before the subtitle is laid out, so the first call cannot see
        // truncation; the posted call checks again afterward.
        binding.subtitle.post{ updateButtons(poi) }
    }

    override fun onClick(view: View) {
        listener?.onClick(view)
    }
}
