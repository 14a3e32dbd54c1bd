/*
 * Draws a route being edited as ten child item layers, all created here with ids prefixed by this
 * layer's id "base" and kept in one map keyed by LayerType. Attaching adds the children whose
 * visibility flag is set and starts coroutines that turn map preferences into visibility and dash
 * changes; detaching cancels those coroutines and removes every child. notifyChanged derives
 * control points, arrows, mileage markers and cues from the editor's segments and interpolator,
 * then hands all of them to the children inside editor.onUIThread. onAdd and setLayerVisible share
 * the visibility map, so a flag set while detached takes effect on the next attach.
 */
package com.evdetor.mobile.maps.layers

import androidx.lifecycle.viewModelScope
import app.maplayers.ControlPoint
import app.maplayers.ControlPointLayer
import app.maplayers.CueLayer
import app.maplayers.EditSegmentLayer
import app.maplayers.ItemLayer
import app.maplayers.LatLngLayer
import app.maplayers.MileageLayer
import app.maplayers.PoiLayer
import app.maplayers.TrackArrowLayer
import app.maplayers.TrackPointLayer
import app.maps.prefs.MapModelPrefs
import app.maps.prefs.RouteMapViewModel
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.lib.model.tracks.generators.ArrowGenerator
import com.evdetor.mobile.lib.model.tracks.generators.MileageGenerator
import com.evdetor.mobile.maps.planner.models.RouteEditor
import logging.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import nl.snp.mobile.R

class EditorLayer(val editor: RouteEditor, private val prefs: RouteMapViewModel?) : MapLayer("base", null) {
    private var setupJob: Job? = null

    private val poiLayer = PoiLayer("${id}-poi", this)
    private val cueLayer = CueLayer("${id}-cues", this)
    private val controlPointLayer = ControlPointLayer("${id}-cp", this)
    private val startLayer = TrackPointLayer("${id}-start", this, R.drawable.ic_control_planner_start)
    private val finishLayer = TrackPointLayer("${id}-last", this, R.drawable.ic_control_planner_last, reverseZ = true)
    private val segmentLayer = EditSegmentLayer("${id}-segs", this)
    private val seekLayer = LatLngLayer("${id}-seek", this, R.drawable.marker_cursor, visible = true)
    private val mileageLayer = MileageLayer("${id}-mm", this)
    private val arrowsLayer = TrackArrowLayer("${id}-arr", this)
    private val traceLayer = EditSegmentLayer("${id}-trace", this, polylinesSelectable = false)

    /**
     * mutableMapOf keeps insertion order, which sets the order children are added in onAdd and
     * searched in findFeatureLayer; every LayerType has an entry, so getValue in setLayerVisible
     * finds one.
     */
    private val layers = mutableMapOf<LayerType, ItemLayer<*>>(
        LayerType.POI to poiLayer,
        LayerType.CUE to cueLayer,
        LayerType.CONTROL_POINT to controlPointLayer,
        LayerType.START_POINT to startLayer,
        LayerType.FINISH_POINT to finishLayer,
        LayerType.EDIT_SEGMENT to segmentLayer,
        LayerType.SEEK_MARKER to seekLayer,
        LayerType.MILEAGE to mileageLayer,
        LayerType.ARROWS to arrowsLayer,
        LayerType.TRACE to traceLayer)

    private val visibility = mutableMapOf<LayerType, Boolean>()

    enum class LayerType {
        POI,
        CUE,
        CONTROL_POINT,
        START_POINT,
        FINISH_POINT,
        EDIT_SEGMENT,
        SEEK_MARKER,
        MILEAGE,
        ARROWS,
        TRACE
    }

    init {
        // Every layer starts visible until a preference or a caller hides it.
        LayerType.values().forEach { visibility[it] = true }
    }

    private fun setupPrefListener() {
        // Cancelling the previous job first stops a repeated onAdd from binding each preference
        // twice; flows started with launchIn(this) are children of this job, so one cancel stops
        // them all. With null prefs no listener runs.
        setupJob?.cancel()

        setupJob = prefs?.viewModelScope?.launch(Dispatchers.Main) {
            fun bind(pref: MapModelPrefs.Pref<Boolean>, type: LayerType) {
                pref.flow.onEach {
                    setLayerVisible(type, it)
                }.launchIn(this)
            }

            bind(prefs.mapController.showCues, LayerType.CUE)
            bind(prefs.mapController.showPois, LayerType.POI)
            bind(prefs.mapController.showArrows, LayerType.ARROWS)
            bind(prefs.mapController.showMileage, LayerType.MILEAGE)

            prefs.mapController.showSurfaces.flow.onEach {
                segmentLayer.setDashEnabled(it)
            }.launchIn(this)
        }
    }

    override fun onAdd(layerAbove: String, wasAdded: Boolean) {
        setupPrefListener()
        map?.apply {
            // Hidden layers are skipped here, while onRemove removes every child regardless of its
            // flag.
            layers.forEach { (type, layer) ->
                if (visibility[type] == true) {
                    this.addLayer(layer)
                }
            }
        }
    }

    override fun onRemove() {
        setupJob?.cancel()
        map?.apply {
            layers.forEach { (_, layer) ->
                this.removeLayer(layer)
            }
        }
    }

    fun notifyChanged(segments: List<EditSegment>, pois: HashSet<POI>) {
        // Above 1000 segments nothing is pushed, so the children keep showing the previous route.
        if (segments.size > 1000) {
            Logger2.info("notifyChanged: Refusing to render ${segments.size} segments")
            return
        }

        // For segments A, B, C this gives start (A.firstPoint, 0, null, A), control points
        // (B.firstPoint, 1, A, B) and (C.firstPoint, 2, B, C), and finish (C.lastPoint, 3, C,
        // null); with no segments only the editor's start point, if set, is shown.
        val (startPoint, controlPoints, finishPoint) = if (segments.isNotEmpty()) {
            Triple(
                segments.first().let{ s -> ControlPoint(s.firstPoint, 0, null, s) },
                segments.drop(1).mapIndexed { i, s -> ControlPoint(s.firstPoint, i+1, segments.getOrNull(i), s) },
                segments.last().let{ s -> ControlPoint(s.lastPoint, segments.count(), s, null) }
            )
        } else {
            Triple(
                editor.startPoint?.let{sp -> ControlPoint(sp, 0, null, null)},
                listOf<ControlPoint>(),
                null
            )
        }

        val arrowGen = ArrowGenerator()
        arrowGen.setup(editor.interpolator.size)

        val mileageGen = MileageGenerator(RWConvertBase.metric)

        editor.interpolator.forEachSegment { _, segment, offset ->
            for (point in segment.points) {
                // Adding the segment's offset makes distances cumulative along the whole route,
                // e.g. a point at distance 120 in a segment at offset 5000 gets 5120.
                val trackPoint = point.copy(distance = point.distance + offset)

                arrowGen.addPoint(trackPoint)
                mileageGen.addPoint(trackPoint)
            }
        }

        val cues = segments.map { it.cues }.flatten()

        editor.onUIThread {
            segmentLayer.setSegments(segments)
            controlPointLayer.setItems(controlPoints)
            startLayer.item = startPoint
            finishLayer.item = finishPoint
            arrowsLayer.setItems(arrowGen.trackArrows)
            mileageLayer.setItems(mileageGen.mileagesMarkers)
            poiLayer.setItems(pois)
            cueLayer.setItems(cues)
            traceLayer.setSegments(listOfNotNull(editor.traceSegment))
        }
    }

    fun findFeatureLayer(feature: RWMap.MapFeature): Any? {
        // The sequence is lazy, so layers are asked in map order only until one resolves the
        // feature; the resolved item is returned, not the layer, or null if none matches.
        return layers.values.asSequence().map { layer -> layer.resolveItem(feature) }.firstOrNull { it != null }
    }

    fun setLayerVisible(type: LayerType, visible: Boolean) {
        // Recorded even while detached so the next onAdd honours it.
        visibility[type] = visible
        map?.let { m ->
            layers.getValue(type).let{ layer ->
                if (visible) {
                    m.addLayer(layer)
                } else {
                    m.removeLayerById(layer.id)
                }
            }
        }
    }

    fun moveSeekMarker(lng: LatLng?) {
        seekLayer.position = lng
    }
}
