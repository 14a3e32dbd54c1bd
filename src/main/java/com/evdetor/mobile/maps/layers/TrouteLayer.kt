/*
 * Shows one route on the map as a parent of child layers for the line, start and stop markers,
 * arrows, mileage, POIs and cues. A volatile route draws its line with TrackSegmentLayer, which
 * notifyVolatileChange feeds point by point; any other route uses TrackSurfaceLayer. On add it
 * starts a coroutine that ties the visibility of arrows, mileage, POIs and cues, and the dashing
 * of the line, to preference flows. On remove it cancels that coroutine and takes every child
 * layer off the map.
 */
package com.evdetor.mobile.maps.layers

import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import com.evdetor.mobile.lib.util.ArgbColor
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import logging.Logger2
import app.maplayers.CueLayer
import app.maplayers.LatLngLayer
import app.maplayers.MileageLayer
import app.maplayers.PoiLayer
import app.maplayers.TrackArrowLayer
import app.maplayers.TrackSurfaceLayer
import app.maps.prefs.MapModelPrefs
import nl.snp.mobile.R

class TrouteLayer(
    data: TrouteFull,
    parentLayer: MapLayer?,
    private val appearance: Appearance,
    modelPrefs: MapModelPrefs,
) : MapLayer(data.id, parentLayer) {
    val route = data

    /**
     * Held weakly so this layer does not keep the preferences alive; setupPrefListener returns
     * early once they have been collected.
     */
    private val modelPrefs = WeakReference(modelPrefs)
    private var prefJob: Job? = null

    private val trackLayer: TrackSurfaceLayer by lazy {
        TrackSurfaceLayer(id + "-track", this, route.track,
            readAppearanceColor(), ArgbColor.fromColorInt(R.color.gray_B6),
        )
    }
    private val segmentLayer: TrackSegmentLayer by lazy {
        TrackSegmentLayer(id + "-seg", this, readAppearanceColor())
    }
    private val startMarker = LatLngLayer(id + "-start", this, R.drawable.marker_start)
    private val stopMarker = LatLngLayer(id + "-stop", this, R.drawable.marker_stop)
    private val arrowLayer = TrackArrowLayer(id + "-arr", this)
    private val mileageLayer = MileageLayer(id + "-mm", this)

    val poiLayer = PoiLayer(id + "-poi", this)
    private val cueLayer = CueLayer(id + "-cues", this)

    init {
        route.track.arrows?.let { arrowLayer.setItems(it) }
        route.track.mileage?.let { mileageLayer.setItems(it) }
        poiLayer.setItems(route.pois)
        cueLayer.setItems(route.cues)
    }

    private var color: ArgbColor? = null

    /**
     * The first highlighted span of the line, or null when none is set.
     */
    val highlightedSpan: TrackSpan<*>?
        get() = trackLayer.getHighlightSpans()?.getOrNull(0)
    private fun readAppearanceColor() = appearance.color

    private fun setupPrefListener() {
        val prefs = modelPrefs.get()
        if (prefs == null) {
            Logger2.debug("setupPrefListener: model went away, bailing")
            return
        }

        // Cancelling the old job first keeps a repeated onAdd from binding every flow twice, and
        // the inner collectors are launched in this job, so cancelling it stops them too.
        prefJob?.cancel()
        prefJob = prefs.viewModelScope.launch(Dispatchers.Main) {
            fun MapModelPrefs.Pref<Boolean>.bindToLayer(layer: MapLayer) {
                // Each emitted value adds or removes the layer, but only while a map is set.
                flow.onEach { show ->
                    map?.also { map ->
                        if (show) map.addLayer(layer) else map.removeLayer(layer)
                    }
                }.launchIn(this@launch)
            }

            prefs.showCues.bindToLayer(cueLayer)
            prefs.showPois.bindToLayer(poiLayer)
            prefs.showArrows.bindToLayer(arrowLayer)
            prefs.showMileage.bindToLayer(mileageLayer)
            prefs.showSurfaces.flow.onEach { dash ->
                trackLayer.setDashEnabled(dash)
            }.launchIn(this)
        }
    }


    private fun showEndpointMarkers() {
        val map = map
        if (map == null) return

        // Markers go on the first and the last point that has a location, so a track with one such
        // point gets both markers there and one with none gets neither.
        route.track.points.takeIf { it.isNotEmpty() }?.also {
            it.firstOrNull { it.latLng != null }?.apply {
                startMarker.position = latLng
                map.addLayer(startMarker)
            }
            it.lastOrNull { it.latLng != null }?.apply {
                stopMarker.position = latLng
                map.addLayer(stopMarker)
            }
        }
    }
    private fun hideEndpointMarkers() {
        map?.also {
            it.removeLayer(startMarker)
            it.removeLayer(stopMarker)
        }
    }


    fun setColor(newColor: ArgbColor?) {
        if (color == newColor) return

        // Volatile routes return before the color is stored, so a later call with the same color
        // is not skipped by the check above.
        if (appearance.volatile) {
            Logger2.warn("Changing volatile polyline color while layer is added to map isn't supported")
            return
        }

        color = newColor
        trackLayer.setBaseColor(newColor)
    }

    fun setMarkersVisible(visible: Boolean) {
        // The map is only touched when the value changes while attached; the flag is stored in
        // every case, so onAdd applies it on the next add.
        if (appearance.showMarkers != visible && isAttached) {
            if (visible) showEndpointMarkers()
            else hideEndpointMarkers()
        }

        appearance.showMarkers = visible
    }

    fun setHighlightedSpan(span: TrackSpan<*>?) {
        trackLayer.setHighlightSpans(span?.let { listOf(it) })
    }

    fun refreshPois() {
        poiLayer.setItems(route.pois)
    }

    override fun onAdd(layerAbove: String, refresh: Boolean) {
        val map = map ?: return
        setupPrefListener()

        // Arrows, mileage, POIs and cues are not added here; the preference flows add them when
        // they emit.
        if (appearance.volatile) {
            map.addLayer(segmentLayer)
            // Sends the points the track already holds, because the segment layer starts empty.
            notifyVolatileChange()
        } else {
            map.addLayer(trackLayer)
        }
        if (appearance.showMarkers) showEndpointMarkers()
    }
    override fun onRemove() {
        prefJob?.cancel()

        map?.apply {
            removeLayer(segmentLayer)

            removeLayer(trackLayer)
            removeLayer(startMarker)
            removeLayer(stopMarker)
            removeLayer(arrowLayer)
            removeLayer(mileageLayer)
            removeLayer(poiLayer)
            removeLayer(cueLayer)
        }
    }

    fun notifyVolatileChange() {
        if (appearance.volatile) {
            // updateTrack appends only the points beyond those it has already taken, holding the
            // track's points lock while it reads them.
            segmentLayer.updateTrack(route.track)
        } else {
            Logger2.warn("notifyVolatileChange on a non-volatile layer")
        }
    }


    /**
     * showMarkers is mutable and is changed by setMarkersVisible on the same instance that was
     * passed to the constructor.
     */
    data class Appearance(
        val color: ArgbColor = ArgbColor.fromColorInt(R.color.route_line),
        var showMarkers: Boolean = true,
        val volatile: Boolean = false,
    )
}
