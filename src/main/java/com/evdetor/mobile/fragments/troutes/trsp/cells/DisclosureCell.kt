/*
 * Builds one card of navigation rows that lead to the route's cue, segment, climb and surface
 * tabs. load runs each fixed row spec's subtitle function against the route data, keeps the spec
 * order and drops rows whose subtitle is null. createViews inflates a container with one row per
 * remaining entry, and clicking a row sets the view model's selected tab. When no row has a
 * subtitle, no views are returned at all.
 */
package com.evdetor.mobile.fragments.troutes.trsp.cells

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.activity.TrouteShowViewModel
import com.evdetor.mobile.core.model.RWConvert
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.fragments.troutes.trsp.TrouteShowDetailsFragment.Tab
import com.evdetor.mobile.lib.model.tracks.summarized
import nl.snp.mobile.R
import app.storage.TrouteData
import app.storage.getNameRes

class DisclosureCell : TRSPCell<List<DisclosureCell.DisclosureData>>() {
    data class DisclosureData(@DrawableRes val iconRes: Int, @StringRes val titleRes: Int, val subtitle: String, val tab: Tab)

    /**
     * The icon, title and target tab are fixed here. The subtitle is a receiver lambda on
     * TrouteData whose null result suppresses the row.
     */
    private class DisclosureRow(
        @DrawableRes private val iconRes: Int,
        @StringRes private val titleRes: Int,
        private val tab: Tab,
        private val subtitle: TrouteData.() -> String?) {
        fun toData(data: TrouteData): DisclosureData? =
            subtitle(data)?.let { DisclosureData(iconRes, titleRes, it, tab) }
    }

    /**
     * The list order is the on-screen row order. The surfaces entry wraps buildSubtitle in a
     * lambda because buildSubtitle is an instance method, not a companion value.
     */
    private val rowSpecs = listOf(
        DisclosureRow(R.drawable.ic_trsp_cuesheet, R.string.cuesheet, Tab.Cues, CueSubtitle),
        DisclosureRow(R.drawable.ic_trsp_segments, R.string.segments, Tab.Segments, SegmentMatchSubtitle),
        DisclosureRow(R.drawable.ic_trsp_climbs, R.string.climbs, Tab.Climbs, ClimbSubtitle),
        DisclosureRow(R.drawable.ic_trsp_surfaces, R.string.surfaces, Tab.Surfaces, { buildSubtitle(this) }),
    )

    override fun load(data: TrouteData): List<DisclosureData> = rowSpecs.mapNotNull { it.toData(data) }

    override fun createViews(
        data: List<DisclosureData>,
        inflater: LayoutInflater,
        container: ViewGroup,
        model: TrouteShowViewModel
    ): List<View> {
        if (data.isEmpty()) {
            return listOf()
        }

        val rootView = inflater.inflate(R.layout.view_trsp_cell_disclosure, container, false) as LinearLayout

        for (datum in data) {
            // Each row is inflated with the container only to get its layout params, without
            // attaching it, and is then added to the card.
            inflater.inflate(R.layout.row_trsp_disclosure, container, false).apply {
                findViewById<ImageView>(R.id.v_icon).setImageResource(datum.iconRes)
                findViewById<TextView>(R.id.v_title).setText(datum.titleRes)
                findViewById<TextView>(R.id.v_subtitle).text = datum.subtitle
                setOnClickListener { onRowClick(model, datum, it) }
            }.also {
                rootView.addView(it)
            }
        }

        return listOf(rootView)
    }

    // Lists the share of each surface group along the track, e.g. "40% paved, 60% unpaved"
    private fun buildSubtitle(data: TrouteData): String? {
        // The distance interpolator's size is used as the track's total distance. A total of zero
        // or less, or an empty surface list, yields no subtitle and so no surfaces row.
        val totalDistance = data.full.track.interpolators.distanceInterpolator.size
        val surfaces = data.full.track.surfaceTypes
        if (surfaces.isEmpty() || totalDistance <= 0) {
            return null
        }

        // Each summarized surface group's value is divided by the total; for example, 400 out of
        // 1000 passes 0.4 to getNonzeroPercentageOrNull. Groups that get null there are dropped,
        // and if none remain, or toMap returns null, the result is null.
        return surfaces.summarized().toMap()?.mapNotNull { entry ->
            val percentage = RWConvert.getNonzeroPercentageOrNull(entry.value / totalDistance)
            percentage?.let {
                RWApp.getApp().getString(entry.key.getNameRes(), percentage)
            }
        }?.takeIf { it.isNotEmpty() }?.joinToString(", ")
    }

    companion object {
        private fun onRowClick(model: TrouteShowViewModel, datum: DisclosureData, view: View) {
            model.tabs.value = datum.tab
        }

        /**
         * Only the first cue is described, as its note together with its distance formatted by
         * getDistanceBig. A route with no cues gets no cue row.
         */
        private val CueSubtitle: TrouteData.() -> String? = {
            full.cues.firstOrNull()?.let {
                val distance = RWConvertBase.getDistanceBig(it.distance, " ")
                RWApp.getApp().getString(R.string.x_at_y, it.note, distance)
            }
        }
        private val SegmentMatchSubtitle: TrouteData.() -> String? = {
            segmentMatches?.takeIf { it.isNotEmpty() }?.let {
                RWApp.getApp().getString(R.string.n_segment_matches, it.size)
            }
        }
        private val ClimbSubtitle: TrouteData.() -> String? = {
            hills?.takeIf { it.isNotEmpty() }?.let { hills ->
                val ascents = hills.count { it.hasMoreGain }
                val descents = hills.size - ascents
                RWApp.getApp().getString(R.string.n_climbs_n_descents, ascents, descents)
            }
        }
    }
}
