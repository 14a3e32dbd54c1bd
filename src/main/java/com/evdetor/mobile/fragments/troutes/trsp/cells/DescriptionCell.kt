/*
 * Builds the description cell of the route screen. load picks either the ambassador route's HTML
 * description or the route's plain description, and yields no Data when that text is missing or
 * blank. createViews inflates one view whose line limit and spacing depend on the landing and
 * ambassador flags. Outside landing mode, a one-shot layout listener checks whether the text was
 * cut off; only then does it reveal the disclosure and make the whole cell switch the view model's
 * description mode on click.
 */
package com.evdetor.mobile.fragments.troutes.trsp.cells

import android.text.Spanned
import android.text.SpannedString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import androidx.core.view.updateMargins
import com.evdetor.mobile.activity.TrouteShowViewModel
import nl.snp.mobile.R
import app.storage.TrouteData

/**
 * In both of the when blocks below, landing is checked before ambassador, so a cell with both
 * flags uses the landing line limit and padding.
 */
class DescriptionCell(private val landing: Boolean = false, val ambassador: Boolean = false) : TRSPCell<DescriptionCell.Data>() {
    data class Data(val text: Spanned)

    override fun load(data: TrouteData): Data? {
        val text = if (ambassador) {
            htmlDescription(data)
        } else {
            plainDescription(data)
        }

        /**
         * A null text yields null Data rather than a cell with empty text.
         */
        return text?.let { Data(it) }
    }

    override fun createViews(
        data: Data,
        inflater: LayoutInflater,
        container: ViewGroup,
        model: TrouteShowViewModel
    ): List<View> {
        val view = inflater.inflate(R.layout.view_trsp_cell_description, container, false)

        val description = view.findViewById<TextView>(R.id.v_description).apply {
            // For example, landing=false and ambassador=true gives a limit of 6 lines;
            // landing=true gives 2 lines whatever the ambassador flag is.
            maxLines = when {
                landing -> 2
                ambassador -> 6
                else -> 3
            }
            text = data.text
        }

        if (ambassador) {
            view.findViewById<TextView>(R.id.v_title).isVisible = true
        }

        // This one offset sets the description's bottom margin and the top margins of the spacer
        // and the disclosure, so all three gaps stay equal.
        val bottomPad = description.resources.getDimensionPixelOffset(when {
            landing -> R.dimen.trsp_description_pad_landing
            ambassador -> R.dimen.trsp_description_pad_ambassador
            else -> R.dimen.trsp_description_pad_content
        })

        (description.layoutParams as ViewGroup.MarginLayoutParams).updateMargins(bottom = bottomPad)

        (view.findViewById<View>(R.id.v_spacer).layoutParams as ViewGroup.MarginLayoutParams).updateMargins(top = bottomPad)
        (view.findViewById<View>(R.id.v_disclosure).layoutParams as ViewGroup.MarginLayoutParams).updateMargins(top = bottomPad)


        // Landing cells never get this listener, so they never show the disclosure or become
        // clickable, even when their text is truncated.
        if (!landing) {
            description.viewTreeObserver.addOnGlobalLayoutListener(DescriptionLayoutListener(description, view, model, this))
        }
        return listOf(view)
    }

    // Once laid out, shows the disclosure and makes the cell clickable if the text got ellipsized
    private class DescriptionLayoutListener(
        private val textView: View,
        private val root: View,
        private val model: TrouteShowViewModel,
        private val cell: DescriptionCell) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Global layout can fire before the text view has a size. The listener stays
            // registered until both dimensions are positive, then removes itself, so the check
            // runs once.
            if (textView.measuredWidth > 0 && textView.measuredHeight > 0) {
                textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val tv = textView as TextView

                // The listener is already removed at this point, so a missing layout means the
                // check is never retried.
                val lc = tv.layout ?: return
                // Only the last laid-out line is inspected. A positive ellipsis count there means
                // text was cut at the line limit.
                val cutoffOccurred = lc.getEllipsisCount(lc.lineCount - 1) > 0
                if (cutoffOccurred) {
                    root.findViewById<View>(R.id.v_disclosure).isVisible = true
                    root.setOnClickListener(DisclosureClickListener(model, cell))
                }
            }
        }
    }

    private class DisclosureClickListener(private val model: TrouteShowViewModel, private val cell: DescriptionCell) : View.OnClickListener {
        override fun onClick(v: View) {
            // Ambassador cells open the ambassador description mode; all other cells open the
            // plain description mode.
            model.descriptionMode.value = if (cell.ambassador) TrouteShowViewModel.DescriptionMode.Ambassador else TrouteShowViewModel.DescriptionMode.Description
        }
    }

    companion object {
        /**
         * Blank HTML becomes null before parsing. Flags 0 selects HtmlCompat's legacy mode, and no
         * image getter or tag handler is supplied.
         */
        fun htmlDescription(data: TrouteData): Spanned? = data.ambassadorRoute?.htmlDescription?.ifBlank { null }?.let {
            HtmlCompat.fromHtml(it, 0, null, null)
        }

        /**
         * A blank or missing description becomes null; any other text is wrapped as an unstyled
         * Spanned.
         */
        fun plainDescription(data: TrouteData): Spanned? = data.troute.description?.ifBlank { null }?.let { SpannedString.valueOf(it) }
    }
}
