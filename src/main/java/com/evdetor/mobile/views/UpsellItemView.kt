/*
 * Shows an upsell card with a title, an image and the first line of the description text, and puts
 * each further line in its own row in a list below. Rows are inflated on demand and reused for
 * later items, and surplus rows are hidden.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.ui.binding.InfoCardBinding
import nl.snp.mobile.R

class UpsellItemView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    class UpsellItem(@StringRes val titleRes: Int, @StringRes val descRes: Int, @DrawableRes val iconRes: Int)

    private lateinit var item: UpsellItem
    private val binding: InfoCardBinding

    private val layoutInflater by lazy { context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater }

    init {
        View.inflate(context, R.layout.view_upsell_item, this)
        binding = InfoCardBinding.bind(this)
        orientation = VERTICAL
    }

    fun setItem(newItem: UpsellItem) {
        // UpsellItem is a plain class, so this only skips rebinding the very same instance.
        if (this::item.isInitialized && this.item == newItem) return
        this.item = newItem

        bindItem()
    }

    private fun addListItem(): View {
        val view = layoutInflater.inflate(R.layout.view_info_row, binding.infoList, false)
        // The tag holds the row's text view so rebinding needs no lookup.
        view.tag = view.findViewById<TextView>(R.id.v_text)
        binding.infoList.addView(view)
        return view
    }

    private fun bindItem() {
        binding.title.setText(item.titleRes)
        binding.image.setImageResource(item.iconRes)

        val descLines = context.getText(item.descRes).split("\n")

        binding.description.text = descLines.first()

        binding.infoList.apply {
            if (descLines.size > 1) {
                val checkIcon = '\u2713'
                descLines
                        .drop(1)
                        .map{ it.replace("""^\s*${checkIcon}\s*""".toRegex(), "") }
                        .forEachIndexed{ index, value -> ((getChildAt(index) ?: addListItem()).also { it.visibility = View.VISIBLE }.tag as TextView).text = value }

                // With 4 description lines, rows 0 to 2 are filled, so hiding starts at 3; indexes
                // with no child yield null and are skipped.
                for (i in (descLines.size - 1)..childCount)
                    getChildAt(i)?.run { visibility = GONE }

                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
    }
}
