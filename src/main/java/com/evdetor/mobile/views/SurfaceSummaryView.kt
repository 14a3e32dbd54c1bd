/*
 * Lists the share of a track's distance on paved, unpaved and unknown surfaces, one label per
 * group, and hides itself when there is nothing to show. updateSummary sets each row's text. The
 * show, icon, percentage and colour switches reapply only the part they affect, and only when
 * their value actually changes. The change callback runs after the new value is stored, so rows
 * read it.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.evdetor.mobile.core.model.RWConvert
import com.evdetor.mobile.lib.model.tracks.SurfaceGroup
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.lib.model.tracks.summarized
import app.ui.binding.ViewSurfaceSummaryBinding
import kotlin.properties.Delegates
import nl.snp.mobile.R
import app.storage.getIconRes
import app.storage.getNameRes
import app.storage.getShortLabelRes
import app.resources2.AppUtils

class SurfaceSummaryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {
    private val binding: ViewSurfaceSummaryBinding = ViewSurfaceSummaryBinding.inflate(LayoutInflater.from(context), this)
    private val rows: List<SurfaceRow> = listOf(
        SurfaceRow(SurfaceGroup.Paved, binding.surfacePaved),
        SurfaceRow(SurfaceGroup.Unpaved, binding.surfaceUnpaved),
        SurfaceRow(SurfaceGroup.Unknown, binding.surfaceUnknown)
    )

    var show: Boolean by Delegates.observable(true) { _, old, new ->
        if (old != new) {
            updateVisibility()
        }
    }

    var showIcons: Boolean by Delegates.observable(true) { _, old, new ->
        if (old != new) {
            rows.forEach { it.updateIcon() }
        }
    }

    var showPercentages: Boolean by Delegates.observable(true) { _, old, new ->
        if (old != new) {
            rows.forEach { it.updateLabel() }
        }
    }

    var overrideTextColor: Int? by Delegates.observable<Int?>(null) { _, old, new ->
        if (old != new) {
            rows.forEach { it.updateTextColor() }
        }
    }

    fun updateSummary(sTypes: List<TrackSpan<SurfaceType>>, distanceM: Double) {
        val summary = sTypes.summarized().toMap()
        rows.forEach {
            // Fraction of the distance for the group, e.g. 750 m paved of 1000 m gives 0.75; a
            // group missing from the summary, or a distance of 0 or less, gives null.
            val percentage = summary[it.group]?.takeIf { distanceM > 0 }?.let { meters -> meters / distanceM }
            val percentString = percentage?.let { p -> RWConvert.getNonzeroPercentageOrNull(p) }
            // A null percentage string leaves the row without text, which hides its label.
            val text = percentString?.run { resources.getString(it.group.getNameRes(), this) }
            it.setText(text)
        }
        updateVisibility()
    }

    private fun updateVisibility() {
        visibility = if (show && rows.any { it.hasText() }) VISIBLE else GONE
    }

    private inner class SurfaceRow(
        val group: SurfaceGroup,
        private val label: TextView
    ) {
        private var text: String? = null
        /**
         * Icon and short label are looked up on first use and then kept.
         */
        private val icon by lazy { AppUtils.getDrawable(group.getIconRes()) }
        private val defaultText: String by lazy { AppUtils.getString(group.getShortLabelRes()) }

        fun hasText() = text != null

        fun setText(value: String?) {
            // Repeated values are ignored; a null value only hides the label and leaves its old
            // text untouched.
            if (text != value) {
                text = value
                if (value != null) {
                    updateLabel()
                    label.visibility = VISIBLE
                } else {
                    label.visibility = GONE
                }
            }
        }

        fun updateTextColor() {
            label.setTextColor(overrideTextColor ?: defaultTextColor)
        }

        fun updateIcon() {
            label.setCompoundDrawables(icon.takeIf { showIcons }, null, null, null)
        }

        fun updateLabel() {
            // With percentages off, the short label replaces the formatted text even when a
            // summary value is set.
            val labelText = if (text == null || !showPercentages) {
                defaultText
            } else text

            label.text = labelText
        }
    }

    companion object {
        /**
         * Resolved once, when the companion is first used, and applied whenever overrideTextColor
         * is null.
         */
        val defaultTextColor = AppUtils.getColor(R.color.black)
    }
}
