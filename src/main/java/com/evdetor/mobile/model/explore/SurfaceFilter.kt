package com.evdetor.mobile.model.explore

import app.ui2.labelRes
import com.evdetor.mobile.fragments.searches.SearchesViewModel
<<<<<<< HEAD
import com.evdetor.mobile.lib.model.searches.SurfaceComposition
import nl.snp.mobile.R

object SurfaceFilter : IntArrayFilter() {
    override val key = "surface"

    /**
     * Stored ints are SurfaceComposition ordinals; the API takes their params joined by commas.
     */
    override fun toQueryParams(viewModel: SearchesViewModel): Map<String, String> {
        return currentValue(viewModel)?.let { currentValue ->
            mapOf("surface" to currentValue.map { SurfaceComposition.values()[it] }.joinToString(",") { it.param })
=======
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.searches.SurfaceComposition
import nl.snp.mobile.R

/**
 * Surface composition filter, the counterpart of TrackTypeFilter: stored ints are
 * SurfaceComposition ordinals, sent as a comma-separated list of their params.
 */
object SurfaceFilter : IntArrayFilter() {
    override val key = "surface"

    override val requiredLabs = Account.Labs.SyroVia

    override fun toQueryParams(viewModel: SearchesViewModel): Map<String, String> {
        return currentValue(viewModel)?.let { currentValue ->
            mapOf("surface_compositions" to currentValue.map { SurfaceComposition.values()[it] }.joinToString(",") { it.param })
>>>>>>> h/lists
        } ?: emptyMap()
    }

    override val options: List<Pair<IntArray, Int>>
        get() = SurfaceComposition.values().map { intArrayOf(it.ordinal) to it.labelRes() }

    override val titleRes: Int = R.string.surfaces
}
