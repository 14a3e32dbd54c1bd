/*
 * Draws a track as polylines, one for each stretch where surface type and color stay the same, and
 * overlays extra polylines for highlighted ranges. onAdd builds the base span layers and then
 * calls rebuildHighlights, which replaces the highlight polylines built from highlightSpans.
 * applyStyles then pushes the shared color and dash overrides onto both sets of layers. The
 * setters do nothing when the value is unchanged, and otherwise restyle or rebuild at once.
 * Highlights need an attached map, so spans set earlier are drawn on the next onAdd.
 */
package app.maplayers

import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.lib.model.tracks.join
import com.evdetor.mobile.lib.model.tracks.slice
import com.evdetor.mobile.lib.util.ArgbColor
import com.evdetor.mobile.maps.layers.MapLayer
import com.evdetor.mobile.maps.layers.PolylineLayer

class TrackSurfaceLayer(
    id: String,
    layer: MapLayer,
    val track: Track,
    private val defaultColor: ArgbColor,
    private val highlightColor: ArgbColor
) : MapLayer(id, layer) {
    private val hasSurfaceTypes: Boolean = track.surfaceTypes.isNotEmpty()
    private val surfaceTypes =  track.surfaceTypes
    private val colors =  track.colors
    /**
     * Splits the track wherever either the surface type or the color changes; each span value
     * pairs the two.
     */
    private val spans = surfaceTypes.join(colors). toList()

    private var spanLayers: List<PolylineLayer> = emptyList()
    private var highlightLayers: List<PolylineLayer> = emptyList()
    /**
     * null and empty both mean no highlight, as hasHighlights treats them the same.
     */
    private var highlightSpans: List<TrackSpan<*>>? = null
    private var dashEnabled: Boolean = true

    /**
     * Starts null and is applied as customColor to the highlight layers, and to the base layers
     * when nothing is highlighted.
     */
    private var baseColor: ArgbColor? = null

    private fun rebuildHighlights() {
        // Without a map, the stored spans are kept and drawn when onAdd calls this again.
        val m = map ?: return
        removeHighlightLayers(m)
        highlightSpans?.takeIf { it.isNotEmpty() }?.let { hs ->
            mutableListOf<PolylineLayer>().apply {
                // Each highlight range is cut again where surface type or color changes, and gets
                // ids from the range index and sub-span index.
                hs.forEachIndexed { spanIdx, span ->
                    addAll(
                        surfaceTypes.slice(span).join(colors.slice(span)).mapIndexedNotNull { idx, s ->
                            track.interpolators.distanceInterpolator.slice(s.start, s.end).let { p ->
                                val dashStyle = dashStyleFor(s.value.first)
                                val ll = p.map { it.latLng }.toList()
                                // A sub-span without a color uses defaultColor.
                                val argbColor = s.value.second?.let { ArgbColor.alphaBlend(it) } ?: defaultColor
                                // Highlights use PolylinesMid, while the base spans use
                                // PolylinesLow.
                                PolylineLayer(
                                    "$id-highlight-$spanIdx-$idx",
                                    this@TrackSurfaceLayer,
                                    ll,
                                    argbColor,
                                    dashStyle,
                                    false,
                                    layerIndex = LayerIndex.PolylinesMid
                                ).also { l ->
                                    m.addLayer(l)
                                }
                            }
                        }
                    )
                }
            }.also {
                highlightLayers = it
            }
        }
        // Restyles both sets, because having highlights switches the base layers to
        // highlightColor.
        applyStyles()
    }

    private fun applyStyles() {
        // A null override keeps each layer's surface dash; disabling dashes forces solid.
        val dash = if (dashEnabled) null else PolylineLayer.DashStyle.Solid
        // Highlight layers use the base color, not highlightColor.
        // style highlight layers
        highlightLayers.forEach {
            it.customColor = baseColor
            it.dashStyleOverride = dash
        }
        // style track layers
        val color = if (hasHighlights()) highlightColor else baseColor
        spanLayers.forEach {
            it.customColor = color
            it.dashStyleOverride = dash
        }
    }

    private fun removeHighlightLayers(m: RWMap) {
        highlightLayers.forEach { m.removeLayer(it) }
        highlightLayers = emptyList()
    }

    private fun dashStyleFor(sType: SurfaceType?): PolylineLayer.DashStyle {
        // When the track has no surface types, null is passed for every span.
        return PolylineLayer.DashStyle.fromSurfaceType(sType.takeIf { hasSurfaceTypes })
    }

    override fun onAdd(layerAbove: String, reattach: Boolean) {
        val m = map ?: return
        // Rebuilt from scratch on each add, and onRemove clears the list so a later add starts
        // empty.
        spanLayers = spans.mapIndexed { idx, s ->
            val spanSeq = track.interpolators.distanceInterpolator.slice(s.start, s.end).let { p ->
                p.map { it.latLng }
            } ?: emptySequence()
            val dashStyle = dashStyleFor(s.value.first)
            val argbColor = s.value.second?.let { ArgbColor.alphaBlend(it) } ?: defaultColor
            PolylineLayer(
                "$id-span-$idx",
                this@TrackSurfaceLayer,
                spanSeq.toList(),
                argbColor,
                dashStyle,
                false,
                layerIndex = LayerIndex.PolylinesLow
            ).also {
                m.addLayer(it)
            }
        }
        // Draws any highlights set before attaching and applies the current styles to the new
        // layers.
        rebuildHighlights()
    }

    override fun onRemove() {
        val m = map ?: return
        // Removes the layers only; highlightSpans is kept for the next onAdd.
        removeHighlightLayers(m)
        spanLayers.forEach { m.removeLayer(it) }
        spanLayers = emptyList()
    }

    fun getHighlightSpans(): List<TrackSpan<*>>? = highlightSpans
    fun setHighlightSpans(value: List<TrackSpan<*>>?) {
        // Compares lists by equality, so setting an equal list triggers no rebuild.
        if (highlightSpans != value) {
            highlightSpans = value
            rebuildHighlights()
        }
    }

    fun getDefaultColor(): ArgbColor = defaultColor
    fun setBaseColor(value: ArgbColor?) {
        if (baseColor != value) {
            baseColor = value
            applyStyles()
        }
    }

    fun setDashEnabled(value: Boolean) {
        if (dashEnabled != value) {
            dashEnabled = value
            applyStyles()
        }
    }

    private fun hasHighlights() = !highlightSpans.isNullOrEmpty()
}
