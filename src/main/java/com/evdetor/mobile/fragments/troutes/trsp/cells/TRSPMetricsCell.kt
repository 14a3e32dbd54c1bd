/*
 * Builds the metrics section of a route screen from a fixed table of rows grouped into sections.
 * load runs every row of every section against the TrouteData, drops rows that yield null and then
 * sections left empty, and returns null when nothing remains. createViews turns the result into
 * one group layout per section and one row view per DisplayData, showing the header only on the
 * first group. Rows that carry a track index send it through the view model's channel when
 * clicked. The row kinds share the Row interface, and most format their numbers through RowType
 * into text plus optional units.
 */
package com.evdetor.mobile.fragments.troutes.trsp.cells

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.channels.SendChannel
import app.resources2.AppUtils
import app.resources2.DateFormats
import app.storage.TrouteData
import com.evdetor.mobile.activity.TrouteShowViewModel
import com.evdetor.mobile.core.model.RWConvert
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.lib.model.tracks.Metrics
import com.evdetor.mobile.lib.model.tracks.SurfaceGroup
import com.evdetor.mobile.lib.util.asPair
import nl.snp.mobile.R

/**
 * The cell's data is a list of sections, each a list of already formatted rows, in the same order
 * as the rows table.
 */
class TRSPMetricsCell : TRSPCell<List<List<TRSPMetricsCell.DisplayData>>>() {
    /**
     * One formatted line of the section. A null units or iconRes hides that view, and a null
     * trackIndex makes the row's click do nothing.
     */
    data class DisplayData(
        val title: String,
        val text: String,
        val units: String?,
        val iconRes: Int?,
        val trackIndex: Int?
    )

    /**
     * Keeps table order. For example, if a route has no surface segments, all three surface rows
     * return null and the whole surface section disappears.
     */
    override fun load(data: TrouteData): List<List<DisplayData>>? {
        val sections = rows.mapNotNull { section ->
            val row = section.mapNotNull { row -> row.load(data) }
            // Returning null for an empty section lets mapNotNull drop it, so no empty group
            // layout is ever inflated.
            if (row.isEmpty()) { return@mapNotNull null } else { return@mapNotNull row }
        }

        /**
         * Returns null rather than an empty list, so "nothing to show" is a null result.
         */
        return sections.ifEmpty { null }
    }

    /**
     * Returns the group views without attaching them; parent is passed only so the inflater can
     * build layout params, and the caller is expected to add the views.
     */
    override fun createViews(
        data: List<List<DisplayData>>,
        inflater: LayoutInflater,
        parent: ViewGroup,
        viewModel: TrouteShowViewModel
    ) =
        data.map { section ->
            val group = (inflater.inflate(R.layout.view_trsp_cell_metric_group, parent, false) as LinearLayout)
            section.forEach { row ->
                val v = createRow(row, inflater, parent, viewModel.intEvents)
                group.addView(v)
            }
            return@map group
        }.also {
            // only the first group shows the header
            val v = it.firstOrNull()
            val header = v?.findViewById<TextView>(R.id.v_header)
            header?.visibility = View.VISIBLE
        }

    private fun createRow(
        data: DisplayData,
        inflater: LayoutInflater,
        parent: ViewGroup,
        highlightChannel: SendChannel<Int>
    ): View {
        // Inflated with attachToRoot false; createViews adds the row to its group.
        val view = inflater.inflate(R.layout.row_trsp_metric_item, parent, false)

        view.findViewById<TextView>(R.id.v_title).text = data.title
        view.findViewById<TextView>(R.id.v_data).text = data.text
        // GONE rather than INVISIBLE, so a row without an icon or units takes up no space for it.
        view.findViewById<ImageView>(R.id.v_icon).let { image ->
            data.iconRes?.let { image.setImageResource(it) }
            image.visibility = if (data.iconRes != null) { View.VISIBLE } else { View.GONE }
        }
        view.findViewById<TextView>(R.id.v_units).let { units ->
            data.units?.let { units.text = it }
            units.visibility = if (data.units != null) { View.VISIBLE } else { View.GONE }
        }

        // clicking a row highlights its point on the track, if it has one
        view.setOnClickListener {
            // trySend does not suspend, so it can run on the main thread inside a click listener.
            // If the channel cannot accept the index, the returned result is ignored and the click
            // is lost.
            data.trackIndex?.let { index ->
                highlightChannel.trySend(index)
            }
        }

        return view
    }

    /**
     * A Row is a recipe evaluated per route; returning null means the row is not shown for that
     * route.
     */
    private interface Row {
        fun load(data: TrouteData): DisplayData?
    }

    private enum class RowType {
        Distance, Elevation, Raw, Speed, Time, Joules, Pct, Pace;

        /**
         * Turns a number into display text and optional units. Raw rounds to the nearest whole
         * number, so 152.6 becomes "153" with no units. Time truncates to a Long before
         * formatting. Joules prints the number's own toString, so a Double 845.0 shows as "845.0"
         * with the kJ unit.
         */
        fun format(value: Number): Pair<String, String?> {
            return when (this) {
                Distance -> RWConvertBase.getDistanceBigSplit(value.toDouble()).asPair()
                Elevation -> RWConvertBase.getDistanceSmallSplit(value.toDouble()).asPair()
                Raw -> Pair(Math.round(value.toDouble()).toString(), null)
                Speed -> RWConvert.getSpeedSplit(value.toDouble()).asPair()
                Time -> Pair(RWConvertBase.getDuration(value.toLong(), false, false, false), null)
                Joules -> Pair(value.toString(), AppUtils.getString(R.string.kj_short))
                Pct -> Pair(RWConvertBase.format(value.toDouble(), RWConvertBase.RoundType.One), "%")
                Pace -> Pair(RWConvert.getPace(value.toDouble()), null)
            }
        }
    }

    // Reads a value from the track metrics; secondKey gives the track index to highlight
    private class MetricRow(
        private val titleRes: Int,
        private val type: RowType,
        private val key: (Metrics) -> Double?,
        private val secondKey: ((Metrics) -> Int?)? = null,
        private val iconRes: Int? = null,
        private val scale: Double? = null
    ): Row {
        override fun load(data: TrouteData): DisplayData? {
            // A missing metric hides the row instead of showing zero.
            val value = key(data.full.metrics) ?: return null
            // Without a scale the value passes through. For example, an eleLoss of 320 with scale
            // -1.0 becomes -320.0 before formatting.
            val scaledValue = scale?.let { value * it } ?: value
            val (text, units) = type.format(scaledValue)
            return DisplayData(
                title = AppUtils.getString(titleRes),
                text = text, units = units,
                iconRes = iconRes,
                trackIndex = secondKey?.invoke(data.full.metrics)
            )
        }
    }

    /**
     * Unlike MetricRow, this row reads from the whole TrouteData and accepts any Number. It never
     * sets a track index.
     */
    private class NumericRow(
        private val titleRes: Int,
        private val type: RowType,
        private val iconRes: Int? = null,
        private val getter: (TrouteData) -> Number?
    ): Row {
        override fun load(data: TrouteData): DisplayData? {
            val value = getter(data) ?: return null
            val (text, units) = type.format(value)
            return DisplayData(title = AppUtils.getString(titleRes), text = text, units = units, iconRes = iconRes, trackIndex = null)
        }
    }

    // Shows two rows joined into one line
    private class GroupRow(
        private val titleRes: Int,
        private val iconRes: Int?,
        private val first: Row,
        private val second: Row,
        private val sep: String
    ): Row {
        /**
         * The inner rows' titles and icons are ignored; only their text and units are used. If one
         * part is null, only the other is shown, and the row is hidden only when both are null.
         * For example, parts ("450", "m") and ("-320", "m") joined with " / " give "450 m / -320
         * m".
         */
        override fun load(data: TrouteData): DisplayData? {
            val rows = listOf(first, second).mapNotNull { it.load(data) }
            if (rows.isEmpty()) { return null }
            return DisplayData(
                title = AppUtils.getString(titleRes),
                text = rows.joinToString(sep) { "${it.text} ${it.units}" },
                units = null,
                iconRes = iconRes,
                trackIndex = null
            )
        }
    }

    /**
     * Shows a ready-made string with no units; a null from the getter hides the row.
     */
    private class TextRow(private val titleRes: Int, private val iconRes: Int?, private val getter: (TrouteData) -> String?): Row {
        override fun load(data: TrouteData): DisplayData? {
            return getter(data)?.let {
                DisplayData(title = AppUtils.getString(titleRes), text = it, units = null, iconRes = iconRes, trackIndex = null)
            }
        }
    }

    companion object {
        /**
         * Shared by every instance and holds no per-route state, since all values are read in
         * load. Section order and row order here are the order shown on screen.
         */
        private val rows: List<List<Row>> = listOf(
            listOf( // main metrics
                MetricRow(R.string.distance,       RowType.Distance, { it.distance },      iconRes = R.drawable.ic_trsp_metric_distance),
                GroupRow (R.string.elevation, R.drawable.ic_trsp_metric_elevation,
                    MetricRow(R.string.elevation, RowType.Elevation, { it.eleGain }),
                    // loss is shown as a negative value
                    MetricRow(R.string.elevation, RowType.Elevation, { it.eleLoss }, scale = -1.0),
                    " / "
                ),
                GroupRow (R.string.grade, R.drawable.ic_trsp_metric_grade,
                    MetricRow(R.string.grade, RowType.Pct, { it.grade?.max }, { it.grade?.maxIdx }),
                    MetricRow(R.string.grade, RowType.Pct, { it.grade?.min }, { it.grade?.minIdx }),
                    " / "
                ),
                MetricRow(R.string.estimated_time_case, RowType.Time, { it.estimatedTime }, iconRes = R.drawable.ic_trsp_metric_estimated)
            ),
            listOf( // surface details
                TextRow(R.string.paved_surface,   R.drawable.ic_surface_paved_18dp)   { d ->
                    val distance = d.full.track.surfaceTypes.filter { it.value?.group == SurfaceGroup.Paved }.sumOf { it.length }
                    // The row is hidden only when the route has no surface segments at all. When
                    // segments exist, a group with no matching segments still shows a zero
                    // distance. Segments whose value is null fall into none of the three groups.
                    RWConvertBase.getDistanceBig(distance, " ").takeIf { d.full.track.surfaceTypes.isNotEmpty() }
                },
                TextRow(R.string.unpaved_surface, R.drawable.ic_surface_unpaved_18dp) { d ->
                    val distance = d.full.track.surfaceTypes.filter { it.value?.group == SurfaceGroup.Unpaved }.sumOf { it.length }
                    RWConvertBase.getDistanceBig(distance, " ").takeIf { d.full.track.surfaceTypes.isNotEmpty() }
                },
                TextRow(R.string.unknown_surface, R.drawable.ic_surface_unknown_18dp) { d ->
                    val distance = d.full.track.surfaceTypes.filter { it.value?.group == SurfaceGroup.Unknown }.sumOf { it.length }
                    RWConvertBase.getDistanceBig(distance, " ").takeIf { d.full.track.surfaceTypes.isNotEmpty() }
                },
            ),
            listOf( // details
                TextRow(R.string.location, R.drawable.ic_trsp_metric_location) {
                    // Whatever constructedLocal returns is shown as is; null hides the row.
                    it.troute.constructedLocal()
                },
                TextRow(R.string.privacy, R.drawable.ic_trsp_metric_privacy) {
                    // Value 1 maps to private and 2 to friends only. Every other value, including
                    // unexpected ones, is shown as public.
                    val privacyRes = when (it.troute.visibility) {
                        1 -> R.string.vis_private
                        2 -> R.string.vis_friends_only
                        else -> R.string.vis_public
                    }
                    AppUtils.getString(privacyRes)
                },
                TextRow(R.string.created, R.drawable.ic_trsp_metric_created) { tsd ->
                    tsd.troute.created.takeIf { it > 0 }?.let { DateFormats.mediumDateFormat.format(it) }
                },
                TextRow(R.string.updated, R.drawable.ic_trsp_metric_updated) { tsd ->
                    tsd.troute.updated
                        .takeIf { it > 0 && it != tsd.troute.created }
                        ?.let { DateFormats.mediumDateFormat.format(it) }
                },
                TextRow(R.string.gear, R.drawable.ic_trsp_metric_gear) {
                    // Shows the gear's name; no gear, or a gear without a name, hides the row.
                    it.troute.gear?.name
                },
            ),
            listOf( // recorded metrics
                MetricRow(R.string.duration,     RowType.Time,     { it.duration?.toDouble() }),
                MetricRow(R.string.moving_time,  RowType.Time,     { it.movingTime?.toDouble() }),
                MetricRow(R.string.stopped_time, RowType.Time,     { it.stoppedTime?.toDouble() }),

                MetricRow(R.string.speed_max,    RowType.Speed, { it.speed?.max }, { it.speed?.maxIdx }),
                MetricRow(R.string.speed_avg,    RowType.Speed, { it.speed?.avg }),

                MetricRow(R.string.vam,          RowType.Raw,      { it.vam }),

                MetricRow(R.string.ascent_time,  RowType.Time, { it.ascentTime?.toDouble() }),
                MetricRow(R.string.descent_time, RowType.Time, { it.descentTime?.toDouble() }),

                MetricRow(R.string.pace,         RowType.Pace,     { it.pace }),
                MetricRow(R.string.moving_pace,  RowType.Pace,     { it.movingPace }),

                NumericRow(R.string.calories,    RowType.Raw, getter = { it.troute.calories.takeIf { calories -> calories > 0 } }),
                MetricRow(R.string.watts_avg,    RowType.Raw,      { it.watts?.avg }),
                MetricRow(R.string.watts_max,    RowType.Raw,      { it.watts?.max }, { it.watts?.maxIdx }),
                MetricRow(R.string.watts_norm,   RowType.Raw,      { it.watts?.normalized }),
                MetricRow(R.string.kj,           RowType.Raw,      { it.kJ }),

                MetricRow(R.string.cad_avg,      RowType.Raw,      { it.cad?.avg }),
                MetricRow(R.string.cad_max,      RowType.Raw,      { it.cad?.max }, { it.cad?.maxIdx }),
                MetricRow(R.string.cad_min,      RowType.Raw,      { it.cad?.min }, { it.cad?.minIdx }),

                MetricRow(R.string.hr_avg,      RowType.Raw,       { it.hr?.avg }),
                MetricRow(R.string.hr_max,      RowType.Raw,       { it.hr?.max }, { it.hr?.maxIdx }),
                MetricRow(R.string.hr_min,      RowType.Raw,       { it.hr?.min }, { it.hr?.minIdx }),
            )
        )
    }
}
