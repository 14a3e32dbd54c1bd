/*
 * Shows a titled grid of troute cards, using dataGetter to pick a list from TrouteData. load
 * treats a missing list and an empty list the same by returning null. createViews chooses the
 * column count from the screen width and fills the grid with a TrouteCardAdapter.
 */
package com.evdetor.mobile.fragments.troutes.trsp.cells

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.resources2.AppUtils
import app.storage.TrouteData

import com.evdetor.mobile.activity.TrouteShowViewModel
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.views.VerticallyExpandingGridView

import nl.snp.mobile.R

class TrouteCardsCell(
    private val titleRes: Int,
    private val dataGetter: (TrouteData) -> List<Troute>?
) : TRSPCell<List<Troute>>() {

    override fun createViews(
        data: List<Troute>,
        inflater: LayoutInflater,
        parent: ViewGroup,
        viewModel: TrouteShowViewModel
    ): List<View> {
        val view = inflater.inflate(R.layout.view_trsp_cell_troute_cards, parent, false) as ViewGroup

        view.findViewById<TextView>(R.id.v_group_title).run {
            setText(titleRes)
        }

        view.findViewById<VerticallyExpandingGridView>(R.id.v_troute_cards).run {
            val minWidth = AppUtils.getDimensionRes(R.dimen.trsp_min_card_width)
            val screenWidth = context.resources.displayMetrics.widthPixels
            // The division truncates. For example, a 1080 px screen with a 320 px minimum gives
            // 3.375, so 3 columns; a screen narrower than the minimum gives 0, raised to 1.
            val num = (screenWidth / minWidth).toInt()
            numColumns = num.coerceAtLeast(1)
            adapter = TrouteCardAdapter(data, inflater, viewModel)
        }

        return listOf(view)
    }

    override fun load(data: TrouteData): List<Troute>? {
        // An empty list becomes null, the same as no list.
        return dataGetter(data).let { if(it.isNullOrEmpty()) null else it }
    }

}
