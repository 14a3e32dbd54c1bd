/*
 * Turns a route's surface data into an indexed list of grouped spans and tracks which one is
 * selected. loadTrouteData replaces the list and selects its first span, and selectNext and
 * selectPrevious move that selection by one index. activeSpan is publicly writable, so callers may
 * also set it directly.
 */
package com.evdetor.mobile.fragments.troutes.trsp

import androidx.lifecycle.ViewModel
import app.storage.TrouteData
import com.evdetor.mobile.lib.model.tracks.SurfaceGroup
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.lib.model.tracks.collapse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class SurfaceSelectionViewModel : ViewModel() {
    private val spanListFlow: MutableStateFlow<SurfaceSpanList?> = MutableStateFlow(null)
    val spans = spanListFlow.asStateFlow()
    val activeSpan = MutableStateFlow<SurfaceSpan?>(null)

    private fun moveSelection(delta: Int) {
        // Nothing moves while no span is selected. At either end getOrNull returns null, so with 3
        // spans, index 2 plus 1 keeps the selection on index 2.
        val currentIndex = activeSpan.value?.index ?: return
        spans.value?.surfaces.let { s ->
            val next = s?.getOrNull(currentIndex + delta) ?: return
            activeSpan.value = next
        }
    }

    fun selectNext() {
        moveSelection(1)
    }

    fun selectPrevious() {
        moveSelection(-1)
    }

    fun loadTrouteData(trouteData: TrouteData) {
        // Surface groups are collapsed first, then spans with no group are dropped. The index is
        // the span's position in the list of grouped spans.
        val surfaces = trouteData.full.track.interpolators.distanceInterpolator.surfaces.map {
            TrackSpan(it.start, it.end, it.value?.group)
        }.collapse().filter { it.value != null }.mapIndexed { i, s -> SurfaceSpan(s as TrackSpan<SurfaceGroup>, i) }

        spanListFlow.value = SurfaceSpanList(surfaces, trouteData)
        // Null when the route has no grouped surface spans.
        activeSpan.value = surfaces.firstOrNull()
    }

    inner class SurfaceSpan(val span : TrackSpan<SurfaceGroup>, val index: Int) {
        /**
         * Reads the list current at call time. With 3 spans, index 1 is below lastIndex 2, so
         * hasNext is true. With no list loaded it is false.
         */
        val hasNext: Boolean get() = spans.value?.let { index < it.surfaces.lastIndex } ?: false
        val hasPrevious: Boolean get() = index > 0
    }

    class SurfaceSpanList(val surfaces: List<SurfaceSpan>, val trouteData: TrouteData)
}
