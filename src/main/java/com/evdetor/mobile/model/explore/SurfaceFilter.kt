/*
 * Translates the surface filter between stored ordinals, selectable options and the search API's
 * query.
 */
package com.evdetor.mobile.model.explore

import app.ui2.labelRes
import com.evdetor.mobile.fragments.searches.SearchesViewModel
import com.evdetor.mobile.lib.model.searches.SurfaceComposition
import nl.snp.mobile.R

object SurfaceFilter : IntArrayFilter() {
    override val key = "surface"

    /**
     * Stored ints are SurfaceComposition ordinals; the API takes their params joined by commas.
     */
    override fun toQueryParams(viewModel: SearchesViewModel): Map<String, String> {
        // No current value gives an empty map, so no surface parameter is sent; an ordinal outside
        // SurfaceComposition.values() throws.
        return currentValue(viewModel)?.let { currentValue ->
            mapOf("surface" to currentValue.map { SurfaceComposition.values()[it] }.joinToString(",") { it.param })
        } ?: emptyMap()
    }

    /**
     * One option per composition, each a single-ordinal array.
     */
    override val options: List<Pair<IntArray, Int>>
        get() = SurfaceComposition.values().map { intArrayOf(it.ordinal) to it.labelRes() }

    override val titleRes: Int = R.string.surfaces
}
