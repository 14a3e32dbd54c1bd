/*
 * Holds a route being edited: its segments, POIs, start point and metadata, plus a history of
 * EditMutation objects for undo and redo. Edits go through addMutation, undo or redo, which apply
 * or reverse a mutation and then call propagate. Unless begin() has suspended it, propagate saves
 * through the delegate, recomputes metrics and surface spans, refreshes the interpolator, syncs
 * the map layer and notifies listeners. The delegate must be set before most members are used,
 * because it supplies preferences, storage backends and summaries. Setting it also turns
 * propagation on.
 */
package com.evdetor.mobile.maps.planner.models

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.model.planner.RoutingType
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.lib.model.tracks.SurfaceType
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.lib.model.tracks.UserSummary
import com.evdetor.mobile.lib.model.tracks.collapse
import com.evdetor.mobile.maps.planner.mutations.EditMutation
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import logging.Logger2
import app.planner.persist.RouteDataset
import app.planner.persist.RouteMetrics
import app.storage.CachingList

/**
 * kotlinx serialization writes only the non-transient properties with backing fields, such as
 * pois, name, visibility and mutationPointer. The lazy segments and mutations lists are not
 * written here; they live in the delegate's stores.
 */
@Serializable
class RouteEditor {
    companion object {
        /**
         * Prefixes handed to delegate.createStore for the mutation and segment backends.
         */
        const val mutationsFilePrefix = "route_in_progress.mutations"
        const val segmentsFilePrefix = "route_in_progress.segments"
        const val metadataFile = "route_in_progress.json"
    }

    // While true, changes are neither saved nor broadcast. begin() sets it and end() clears it.
    @Transient
    private var suspendPropagation: Boolean = true

    val pois: HashSet<POI> = HashSet(10)
    var startPoint: LatLng? = null
    var traceId: String? = null

    interface ChangeListener {
        fun onChanged(editor: RouteEditor)
    }

    @Transient
    private lateinit var _delegate: RouteEditorDelegate

    interface RouteEditorDelegate {
        fun saveEditor(editor: RouteEditor)
        fun syncLayer(editor: RouteEditor)
        fun runOnMain(func: () -> Unit)

        fun unionBounds(editor: RouteEditor, routeBounds: LatLngBounds): LatLngBounds

        fun userSummary(): UserSummary?
        fun summaryLines(distance: Double, smallDistance: Double, duration: Double?): List<String>

        fun prefValue(pref: EditorPref): Int

        fun <T : Any> createStore(prefix: String): CachingList.ListBackend<T>
    }

    enum class EditorPref {
        RoutingType,
        LineColor,
        DefaultVisibility,
    }

    /**
     * The preference is an index into RoutingType.values(); an out-of-range value such as -1 gives
     * null and falls back to CYCLING.
     */
    val routingType: RoutingType
        get() = RoutingType.values().getOrNull(delegate.prefValue(EditorPref.RoutingType)) ?: RoutingType.CYCLING

    val newLineColor: Int
        get() = delegate.prefValue(EditorPref.LineColor)

    var delegate: RouteEditorDelegate
        get() = this._delegate
        set(value) {
            this._delegate = value
            // Propagation starts out suspended and is only switched on once a delegate exists to
            // save and sync through.
            suspendPropagation = false

            // -1 marks a visibility that was never set, so it takes the default preference.
            // Because propagation is already on, this assignment also saves and broadcasts.
            if (visibility == -1) {
                visibility = value.prefValue(EditorPref.DefaultVisibility)
            }
        }

    // Cached calculated values
    @Transient
    var routeMetrics: RouteMetrics = RouteMetrics(listOf())
        private set

    /**
     * Built on first access from the delegate's store, so touching it before a delegate is set
     * throws on the lateinit field.
     */
    private val mutations: CachingList<EditMutation> by lazy {
        CachingList(false, this.delegate.createStore(mutationsFilePrefix))
    }

    @Transient
    var useSurfaceTypes: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                propagate()
            }
        }

    @Transient
    var surfaceTypes: List<TrackSpan<SurfaceType>> = listOf()
        private set

    private fun makeSurfaceTypes(): List<TrackSpan<SurfaceType>> {
        if (!useSurfaceTypes) {
            return listOf()
        }

        // Each segment's spans are relative to its own start, so they are shifted by the summed
        // lengths of earlier segments. For example, segments of 500 and 300 with spans 0–500 and
        // 0–200 give 0–500 and 500–700 before collapse().
        var currentDistance = 0.0
        val mappedTypes = mutableListOf<TrackSpan<SurfaceType>>()
        for (segment in segments) {
            val summaries = segment.surfaceTypes.map { surfaceType ->
                TrackSpan(currentDistance + surfaceType.start, currentDistance + surfaceType.end, surfaceType.value)
            }
            mappedTypes.addAll(summaries)
            currentDistance += segment.length
        }

        return mappedTypes.collapse()
    }

    @Transient
    private val propagators: ArrayList<ChangeListener> = arrayListOf()

    fun addChangeListener(listener: ChangeListener) {
        this.propagators.add(listener)
        // A new listener is called at once with the current state, even if propagation is
        // suspended.
        listener.onChanged(this)
    }

    fun addMutation(mutation: EditMutation) {
        // trim mutations if we are no longer at the tip
        if (mutationPointer < mutations.size - 1) {
            mutations.truncate(mutationPointer + 1)
        }
        mutation.apply(this)
        mutations.add(mutation)
        mutationPointer = mutations.size - 1
        propagate()
    }

    fun calculateAndBroadcast() {
        // Metrics and surface spans are rebuilt before the layer sync and the listeners run, so
        // those see current values.
        calculateMetrics()
        surfaceTypes = makeSurfaceTypes()
        interpolator.onChanged(this)
        delegate.syncLayer(this)
        this.propagators.forEach { it.onChanged(this) }
    }

    fun clear() {
        // Suspends propagation so the many setter calls below cause one save and broadcast, in
        // end(), instead of one each.
        begin()

        startPoint = null
        name = ""
        desc = ""
        this.localId = null
        this.id = null
        photos = null
        segments.clear()
        pois.clear()
        mutations.clear()
        mutationPointer = -1
        visibility = delegate.prefValue(EditorPref.DefaultVisibility)
        traceId = null
        traceSegment = null

        end()
    }

    @Transient
    val interpolator: RouteDataset = RouteDataset(formatter = { distance, eleGain, estimate ->
        delegate.summaryLines(distance, eleGain, estimate)
    })

    // Distance from the route start to the given point on the segment
    fun distanceAt(segment: EditSegment, point: LatLng): Double? {
        // Returns null if the interpolator has no start for the segment or the point cannot be
        // placed along it.
        val segmentStart = interpolator.getSegmentStart(segment) ?: return null
        return segment.distanceAlongAt(point)?.let { it + segmentStart }
    }

    val segments: MutableList<EditSegment> by lazy {
        CachingList(true, this.delegate.createStore(segmentsFilePrefix))
    }

    fun end() {
        this.suspendPropagation = false
        propagate()
    }

    val bounds: LatLngBounds
        get() = delegate.unionBounds(this, routeMetrics.bounds)
    /**
     * mutationPointer is the index of the last applied mutation; -1 means none is applied.
     */
    val canRedo: Boolean
        get() = mutationPointer < mutations.size - 1
    val canUndo: Boolean
        get() = mutationPointer >= 0
    val cues: List<Cue>
        get() {
            // Cue distances and track indices are offset by the preceding segments
            val cues = mutableListOf<Cue>()
            var prependPoints = 0
            // Each segment adds its point count minus one to the index offset. After a 10-point
            // segment, a cue at trackIndex 3 in the next one becomes 12.
            this.interpolator.forEachSegment { _, segment, distance ->
                segment.cues.forEach {
                    cues.add(
                        it.copy(
                            distance = distance + it.distance,
                            trackIndex = it.trackIndex + prependPoints
                        )
                    )
                }

                prependPoints += segment.points.size - 1
            }

            return cues
        }

    /**
     * Each metadata setter below saves and broadcasts unless propagation is suspended.
     */
    var name: String? = null
        set(value) {
            field = value
            propagate()
        }

    var desc: String? = null
        set(value) {
            field = value
            propagate()
        }

    var visibility: Int = -1
        set(value) {
            field = value
            propagate()
        }

    var id: String? = null
        set(value) {
            field = value
            propagate()
        }

    var localId: String? = null
        set(value) {
            field = value
            propagate()
        }

    var photos: ArrayList<String>? = null
        set(value) {
            field = value
            propagate()
        }

    var traceSegment: EditSegment? = null
        set(value) {
            field = value
            propagate()
        }

    private var mutationPointer: Int = -1

    val estimatedTime: Double
        get() = routeMetrics.estimate

    fun redo() {
        // Redo reapplies the mutation just past the pointer, then advances.
        if (mutationPointer >= mutations.size - 1) {
            Logger2.warn("no more mutations to redo - mutations: ${mutations.size} pointer: $mutationPointer")
            return
        }

        mutationPointer++
        mutations[mutationPointer].apply(this)
        propagate()
    }

    fun undo() {
        if (mutationPointer < 0) {
            Logger2.warn("no more mutations to undo - mutations: ${mutations.size} pointer: $mutationPointer")
            return
        } // we are at the start

        // Undo reverses the mutation at the pointer before stepping back, so the pointer always
        // names the newest applied one.
        mutations[mutationPointer].undo(this)
        mutationPointer--
        propagate()
    }

    private fun propagate() {
        // Setters may run before any delegate is attached; the isInitialized check keeps propagate
        // from touching it then.
        if (!suspendPropagation && this::_delegate.isInitialized) {
            this.delegate.saveEditor(this)

            calculateAndBroadcast()
        } else {
            Logger2.debug("Skipping propagation because suspendPropagation == $suspendPropagation")
        }
    }

    private fun calculateMetrics() {
        // Rebuilt from the current segments, the start point and the user summary on every
        // propagation.
        routeMetrics = RouteMetrics(this.segments, this.startPoint, this.delegate.userSummary())
    }

    fun begin() {
        suspendPropagation = true
    }

    fun onUIThread(func: () -> Unit) {
        this.delegate.runOnMain(func)
    }

    fun removeChangeListener(listener: ChangeListener) {
        // addChangeListener does not block repeats, so this removes every registration equal to
        // the listener.
        this.propagators.removeAll { it == listener }
    }

}
