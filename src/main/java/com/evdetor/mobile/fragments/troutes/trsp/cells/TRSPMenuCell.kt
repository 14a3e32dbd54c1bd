/*
 * Builds a strip of action rows for a troute. actionFunc supplies the actions, and load turns an
 * empty list into null so that the base cell shows nothing. createViews inflates one container
 * layout and adds one row per action. Mode chooses which layouts are used, and a single action
 * gets its own base layout stretched to full width.
 */
package com.evdetor.mobile.fragments.troutes.trsp.cells

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.WorkerThread
import app.resources2.AppUtils
import app.storage.TrouteData
import app.troute.actions.TrouteAction
import com.evdetor.mobile.activity.TrouteShowViewModel
import nl.snp.mobile.R

class TRSPMenuCell(private val mode: Mode, private val actionFunc: (TrouteData) -> List<TrouteAction>) : TRSPCell<List<TrouteAction>>() {
    /**
     * firstRowLayoutRes and singleItemLayoutRes default to the row and base layouts, so only
     * Landing has a distinct first-row layout and a distinct single-item layout.
     */
    enum class Mode(
        val baseLayoutRes: Int,
        val rowLayoutRes: Int,
        val firstRowLayoutRes: Int = rowLayoutRes,
        val singleItemLayoutRes: Int = baseLayoutRes,
    ) {
        Landing(
            R.layout.view_trsp_cell_menu_small_scrolling,
            R.layout.row_trsp_menu_small,
            R.layout.row_trsp_menu_small_first,
            R.layout.view_trsp_cell_menu_small,
        ),

        Social(
            R.layout.view_trsp_cell_menu_small,
            R.layout.row_trsp_menu_social,
        ),

        Content(
            R.layout.view_trsp_cell_menu,
            R.layout.row_trsp_menu,
        ),
    }

    override fun createViews(data: List<TrouteAction>, inflater: LayoutInflater, parent: ViewGroup, viewModel: TrouteShowViewModel): List<View> {
        val isContent = mode == Mode.Content
        val isSingle = data.size == 1

        // With exactly one action the single-item layout is chosen. For Social and Content this is
        // the same as the base layout because of the enum defaults.
        val mainLayoutRes = if (isSingle) {
            mode.singleItemLayoutRes
        } else {
            mode.baseLayoutRes
        }

        val view = inflater.inflate(mainLayoutRes, parent, false)
        val container = view.findViewById<LinearLayout>(R.id.v_menu_items)

        for ((i, action) in data.withIndex()) {
            // Index 0 takes the first-row layout. For example, three actions in Landing give one
            // first row and two regular rows.
            val rowLayout = if (i == 0) {
                mode.firstRowLayoutRes
            } else {
                mode.rowLayoutRes
            }
            val row = inflater.inflate(rowLayout, container, false)
            val label = row.findViewById<TextView>(R.id.v_label)

            // Setting MATCH_PARENT on the container, the row and the label makes a lone action
            // fill the whole line.
            if (isSingle) {
                listOf(container, row, label).forEach {
                    it.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                }
            }

            label.text = action.getTitle()
            // Content mode prefers cachedTitleRes (the large icon) and falls back to resultCode (the small
            // icon). Other modes use resultCode only.
            val drawableRes = if (isContent) {
                action.cachedTitleRes
            } else {
                null
            } ?: action.resultCode

            drawableRes?.run {
                AppUtils.getDrawable(this)
            }?.let {
                // In Content mode the drawable is placed above the label; in the other modes it is
                // placed on its left.
                label.setCompoundDrawablesWithIntrinsicBounds(
                    if (isContent) null else it,
                    if (isContent) it else null,
                    null,
                    null,
                )
            }

            row.setOnClickListener {
                onRowClicked(action, it)
            }

            container.addView(row)
        }

        // The weight sum equals the action count, for example 3.0 for three rows.
        container.weightSum = data.size.toFloat()

        return listOf(view)
    }

    private fun onRowClicked(action: TrouteAction, view: View) {
        action.start()
    }

    @WorkerThread
    override fun load(data: TrouteData): List<TrouteAction>? {
        val actions = actionFunc(data)
        // An empty list becomes null so that TRSPCell creates no views for it.
        return actions.ifEmpty { null }
    }
}
