/*
 * Holds a route's hills split into climbs and descents, plus which hill is selected, both exposed
 * as state flows. setTroute must run first: it builds both lists, sorted along the track and
 * numbered by position, then selects the first climb or else the first descent. The selection
 * methods act only once a selection exists, stepping within the selected mode's list or switching
 * mode to that mode's first hill.
 */
package com.evdetor.mobile.fragments.troutes.trsp

import androidx.lifecycle.ViewModel
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.lib.model.troutes.Hill
import com.evdetor.mobile.lib.util.mapPair
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import logging.Logger2
import app.storage.TrouteData

class TRSPClimbsViewModel : ViewModel() {

    /**
     * A hill resolved to its track points; index is its position in its sorted mode list, which
     * next and previous navigation relies on.
     */
    class HillSegment(
            val first: TrackPoint,
            val last: TrackPoint,
            val startIndex: Int,
            private val endIndex: Int,
            val hill: Hill,
            val index: Int) {

        /**
         * Size in the hill's dominant direction: gain for climbs, loss for descents.
         */
        val elevationChange: Double by lazy {
            if (hill.hasMoreGain) hill.eleGain else hill.eleLoss
        }

        companion object {
            fun create(hill: Hill, track: Track, index: Int): HillSegment? {
                val first = track.points[hill.firstIndex]
                val last = track.points[hill.lastIndex]

                // A hill whose end points are null in the track gets no segment and is dropped.
                if (first == null || last == null) return null

                return HillSegment(first, last, hill.firstIndex, hill.lastIndex, hill, index)
            }
        }
    }

    class ClimbsAndDescents(val climbs: List<HillSegment>, val descents: List<HillSegment>)

    enum class Mode { Climbs, Descents }

    private val _climbs = MutableStateFlow<ClimbsAndDescents?>(null)
    val climbsFlow = _climbs.asStateFlow()

    private val _selection = MutableStateFlow<HillSelection?>(null)
    val selectionFlow = _selection.asStateFlow()

    inner class HillSelection(val mode: Mode, val hill: HillSegment) {
        val hills get() = hillsOf(mode)
        // With three hills, index 2 equals lastIndex, so hasNext is false.
        val hasNext get() = hills?.let { hill.index < it.lastIndex } ?: false
        val hasPrevious get() = hill.index > 0
    }

    private fun hillsOf(mode: Mode): List<HillSegment>? {
        return when (mode) {
            Mode.Climbs -> climbsFlow.value?.climbs
            Mode.Descents -> climbsFlow.value?.descents
        }
    }

    private fun firstHillFor(mode: Mode): HillSelection? {
        return hillsOf(mode)?.firstOrNull()?.let { HillSelection(mode, it) }
    }

    private fun moveSelection(step: Int) {
        val current = selectionFlow.value ?: return
        // An out-of-range index gives null, so stepping past either end leaves the selection
        // unchanged.
        val next = hillsOf(current.mode)?.getOrNull(current.hill.index + step)
        if (next != null) _selection.value = HillSelection(current.mode, next)
    }

    fun selectHill(hill: HillSegment) {
        val current = selectionFlow.value ?: return
        // HillSegment does not override equals, so only the very instances in the current lists
        // match.
        if (current.hills?.contains(hill) == true) {
            _selection.value = HillSelection(current.mode, hill)
        }
    }

    fun selectNext() = moveSelection(+1)
    fun selectPrevious() = moveSelection(-1)

    fun selectMode(mode: Mode) {
        // Choosing the already active mode keeps the current hill instead of jumping back to the
        // first one.
        if (mode == selectionFlow.value?.mode) return
        firstHillFor(mode)?.let { _selection.value = it }
    }

    fun setTroute(data: TrouteData) {
        val hills = data.hills
        if (hills == null) {
            Logger2.warn("setTroute: Troute has no hills")
            return
        }

        val (climbs, descents) = hills.partition { it.hasMoreGain }
        // Segments are built once with index 0 only to sort them by startIndex, then rebuilt with
        // their sorted position; climbs starting at points 40, 10 and 25 get indexes 2, 0 and 1.
        val segments = Pair(climbs, descents)
                .mapPair { group ->
                    group.mapNotNull { hill ->
                        HillSegment.create(hill, data.full.track, 0)
                    }.sortedBy(HillSegment::startIndex).mapIndexedNotNull { index, segment ->
                        HillSegment.create(segment.hill, data.full.track, index)
                    }
                }

        _climbs.value = ClimbsAndDescents(segments.first, segments.second)

        (firstHillFor(Mode.Climbs) ?: firstHillFor(Mode.Descents))?.let {
            _selection.value = it
        }
    }
}
