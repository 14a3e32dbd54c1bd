/*
 * A card that shows a segment's thumbnail and title, plus a summary of its matches that is set
 * separately.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import app.ui.ImageLoader
import app.ui.binding.SegmentViewBinding
import com.evdetor.mobile.lib.model.Segment
import com.evdetor.mobile.lib.model.SegmentMatch
import nl.snp.mobile.R

class SegmentView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {
    private val binding = SegmentViewBinding.inflate(LayoutInflater.from(context), this, true)

    fun setSegment(segment: Segment) {
        ImageLoader.loadUrl(segment.thumbnailUrl).into(binding.thumbnail)
        binding.title.text = segment.title
    }

    fun setSegmentMatches(matches: List<SegmentMatch>) {
        // The first match's finalTime is shown as the best time, so the list's order decides it;
        // an empty list or a null time shows "-". The efforts count is the list size, zero
        // included.
        val finalTime = (matches.firstOrNull()?.finalTime) ?: "-"
        binding.bestTime.text = context.getString(R.string.best_time, finalTime)
        binding.totalEfforts.text = context.getString(R.string.total_efforts, matches.size)
    }
}
