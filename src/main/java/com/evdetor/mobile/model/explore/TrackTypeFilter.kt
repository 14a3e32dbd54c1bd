/*
 * Lets the user pick route shapes, stored as TrackType ordinals under routetype and sent as a
 * comma-joined track_types list of each type's param.
 */
package com.evdetor.mobile.model.explore

import app.ui2.labelRes
import com.evdetor.mobile.fragments.searches.SearchesViewModel
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.searches.TrackType
import nl.snp.mobile.R

object TrackTypeFilter : IntArrayFilter() {
    override val key = "routetype"

    /**
     * Hidden unless the account has SyroVia labs enabled.
     */
    override val requiredLabs = Account.Labs.SyroVia

    override fun toQueryParams(viewModel: SearchesViewModel): Map<String, String> {
        // Each stored number indexes TrackType.values(), so an ordinal past the enum's size
        // throws; no selection sends no parameter.
        return currentValue(viewModel)?.let { currentValue ->
            mapOf("track_types" to currentValue.map { TrackType.values()[it] }.joinToString(",") { it.param })
        } ?: emptyMap()
    }

    /**
     * Rebuilt on every read: one single-ordinal array per offered type, paired with its label
     * resource.
     */
    override val options: List<Pair<IntArray, Int>>
        get() = listOf(
            TrackType.Loop,
            TrackType.OutAndBack,
            TrackType.PointToPoint,
        ).map { intArrayOf(it.ordinal) to it.labelRes() }

    override val titleRes: Int = R.string.route_type_titlecase
}
