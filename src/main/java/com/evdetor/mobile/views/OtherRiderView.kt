/*
 * Shows another rider's photo, name and minutes since their timestamp in a vertical row with
 * middle dividers; setOtherRider fills it.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.evdetor.mobile.lib.model.OtherRider
import app.ui.binding.TitleRowBinding
import nl.snp.mobile.R
import app.ui.ImageLoader

class OtherRiderView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    val binding : TitleRowBinding

    init {
        View.inflate(context, R.layout.view_other_rider, this)
        orientation = VERTICAL
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        dividerDrawable = ContextCompat.getDrawable(context, R.drawable.divider_horizontal_2dp)

        // Bound after inflation so its views are the children just added.
        binding = TitleRowBinding.bind(this)
    }

    fun setOtherRider(otherRider: OtherRider) {
        ImageLoader.loadUrl(otherRider.photoURL).into(binding.icon)
        binding.title.text = otherRider.name
        // Seconds now minus t, divided by 60; integer operands truncate, so 150 seconds gives 2.
        val last = (System.currentTimeMillis() / 1000 - otherRider.t) / 60
        binding.subtitle.text = context.getString(R.string.minutes_ago, last.toString())
    }
}
