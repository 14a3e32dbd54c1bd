/*
 * Renders planner edit segments as polylines, one for each surface span of a segment, and maps a
 * tapped polyline back to its segment. setSegments compares incoming segments with the drawn ones
 * by a derived key, so only added or dropped segments create or remove polyline layers. Each
 * segment is stored under its key, and each of its polylines under that key plus the span index;
 * removeSegment rebuilds those ids to find the layers again. Dash rendering can be forced solid
 * for every polyline.
 */
package app.maplayers

import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.lib.util.ArgbColor
import com.evdetor.mobile.maps.layers.MapLayer
import com.evdetor.mobile.maps.layers.PolylineLayer
import logging.Logger2

class EditSegmentLayer(
    id: String,
    layer: MapLayer?,
    private val polylinesSelectable: Boolean = true,
    private val useRgbColor: Boolean = true,
    private val ignoreSurfaceTypes: Boolean = false,
) : ItemLayer<EditSegment>(id, layer) {
    /**
     * Segments currently drawn, keyed by key(), in insertion order.
     */
    private val segments = LinkedHashMap<String, EditSegment>()
    /**
     * Polylines keyed by segment key plus span index, each paired with its segment so resolveItem
     * can return it.
     */
    private val layers = LinkedHashMap<String, Pair<EditSegment, PolylineLayer>>()
    private var dashEnabled = true

    private fun addSegment(segment: EditSegment) {
        val segmentId = segment.key()
        segments[segmentId] = segment
        // When surface types are off or missing, the list holds a single null, which yields one
        // polyline over the whole segment.
        getSurfaceSpans(segment).forEachIndexed { idx, span ->
            val id = segmentId.key(idx)
            // A null span means the polyline takes all of the segment's points.
            val points = span?.let { segment.slice(it.start, it.end) } ?: segment.points.asSequence()
            val ll = points.map { it.pos }.toList()

            // ORs 0x99 into the alpha byte, so an RGB value of 0x00FF0000 becomes 0x99FF0000.
            // Otherwise the segment's color is used unchanged.
            val argbColor = if (useRgbColor) segment.colorAsRGB or 0x99000000.toInt() else segment.color
            val dashStyle = span?.let { PolylineLayer.DashStyle.fromSurfaceType(it.value) } ?: PolylineLayer.DashStyle.Solid

            val layer = PolylineLayer(
                id = id,
                layer = this,
                points = ll,
                color = ArgbColor.alphaBlend(argbColor),
                dashStyle = dashStyle
            )
            // New layers follow the current dash setting, which setDashEnabled has already applied
            // to the existing layers.
            if (!dashEnabled) layer.dashStyleOverride = PolylineLayer.DashStyle.Solid
            // A duplicate id is only logged. The new pair then replaces the earlier map entry.
            layers[id]?.let {
                Logger2.log("Overwriting existing ${it.first::class.java.name} with ${segment::class.java.name} (id ${id})")
            }
            layers[id] = segment to layer
            map?.addLayer(layer)
        }
    }

    private fun removeSegment(segment: EditSegment) {
        val map = map

        val segmentId = segment.key()
        // Unknown segments are ignored, so removing twice does nothing. With no map attached, the
        // segment and its layers are still forgotten.
        if (segments.remove(segmentId) == null) return
        // The span list is recomputed only to produce the same indices that addSegment used in its
        // ids.
        getSurfaceSpans(segment).forEachIndexed { idx, _ ->
            layers.remove(segmentId.key(idx))?.let { entry ->
                map?.removeLayer(entry.second)
            }
        }
    }

    /**
     * Get list of surface spans for the segment, or a list containing a single null
     * if surface types are ignored, not enabled, or missing.
     */
    private fun getSurfaceSpans(segment: EditSegment): List<TrackSpan<SurfaceType>?> {
        // The lab check runs only when surface types are not ignored.
        val segWithSurface = segment
            .takeIf { !ignoreSurfaceTypes }
            ?.takeIf { Account.get().labEnabled(Account.Labs.SurfaceTypes) }

        // An empty surfaceTypes list also falls back to the single null entry.
        return segWithSurface?.surfaceTypes?.takeIf { it.isNotEmpty() } ?: listOf(null)
    }

    /**
     * Re-adds every stored polyline when the layer is attached, and does nothing without a map.
     */
    override fun onAdd(layerAbove: String, reattach: Boolean) {
        val map = map ?: return
        layers.values.map { it.second }.forEach { map.addLayer(it) }
    }

    override fun onRemove() {
        val map = map ?: return
        layers.values.map { it.second }.forEach { map.removeLayer(it) }
    }

    fun setSegments(items: Collection<EditSegment>) {
        val existing = segments
        // Keys are compared, not objects, so a segment with the same endpoints, size and color as
        // a drawn one is left as it is. Duplicate keys in items keep the last one.
        val incoming = items.map { it.key() to it }.toMap()
        (existing - incoming.keys).forEach { removeSegment(it.value) }
        (incoming - existing.keys).forEach { addSegment(it.value) }
    }

    /**
     * Resolves only polyline features, and only when they are selectable. The feature id is the
     * layer id built in addSegment.
     */
    override fun resolveItem(feature: RWMap.MapFeature): EditSegment? =
        feature.takeIf { polylinesSelectable && it.type == RWMap.FeatureType.PolyLine }
            ?.let { layers[it.id]?.first }

    /**
     * Caller may explicitly enable or disable dash rendering. If not set, the planner layer
     * will default to rendering dashes.
     */
    fun setDashEnabled(value: Boolean) {
        if (dashEnabled != value) {
            dashEnabled = value

            // apply override when it's explicitly disabled, otherwise remove override (so it uses default logic)
            layers.values.forEach {
                // Setting null lets each layer go back to its surface-derived dash style.
                it.second.dashStyleOverride = if (value) null else PolylineLayer.DashStyle.Solid
            }
        }
    }

    /**
     * Combines the layer id, endpoint hashes, point count and color, so two segments that agree on
     * all of these get the same key.
     */
    private fun EditSegment.key() = "${this@EditSegmentLayer.id}-${firstPoint.hashCode()}-$size-${lastPoint.hashCode()}-$color"
    private fun String.key(segIdx: Int) = "$this-$segIdx"
}
