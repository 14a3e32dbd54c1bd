package com.evdetor.mobile.model.explore

import app.ui2.labelRes
import com.evdetor.mobile.fragments.searches.SearchesViewModel
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.searches.SurfaceComposition
import nl.snp.mobile.R

/**
 * Surface composition choices, stored as SurfaceComposition ordinals like TrackTypeFilter stores
 * TrackType ordinals.
 */
object SurfaceFilter : IntArrayFilter() {
    override val key = "surface"

    override val requiredLabs = Account.Labs.SyroVia

    override fun toQueryParams(viewModel: SearchesViewModel): Map<String, String> {
        return currentValue(viewModel)?.let { currentValue ->
            mapOf("surfaces" to currentValue.map { SurfaceComposition.values()[it] }.joinToString(",") { it.param })
        } ?: emptyMap()
    }

    override val options: List<Pair<IntArray, Int>>
        get() = SurfaceComposition.values().map { intArrayOf(it.ordinal) to it.labelRes() }

    override val titleRes: Int = R.string.surfaces
}
