/*
 * Displays one labelled statistic as a vertical, bottom-aligned pair of views, and each
 * updateValue call produces the value text by running formatter on a StatsInterval.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.ui.binding.StatItemBinding
import com.evdetor.mobile.lib.model.StatsInterval
import nl.snp.mobile.R
import java.util.Locale

class StatsInternalStatView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Replaced by the owning view before use, since updateValue calls it on every update.
     */
    var formatter: (StatsInterval)->String = { "" }

    val binding: StatItemBinding

    init {
        View.inflate(context, R.layout.view_stats_interval_stat, this)
        binding = StatItemBinding.bind(this)
        gravity = Gravity.BOTTOM
        orientation = VERTICAL
        minimumHeight = resources.getDimensionPixelSize(R.dimen.career_stat_interval_stat_min_height)
    }

    fun updateValue(stats: StatsInterval, animate: Boolean) {
        binding.vData.text = formatter(stats)
    }

    /**
     * Stored uppercased in the default locale, so the getter returns the uppercased form rather
     * than the string passed in.
     */
    var label: String
        get() = binding.vLabel.text.toString()
        set(value) { this.binding.vLabel.text = value.uppercase(Locale.getDefault()) }
}
