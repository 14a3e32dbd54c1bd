/*
 * Spatial index of track segments, used to find route positions matching a point. It starts as an
 * IndexBase holding chains of consecutive segments. When the bounds are tall enough and more than
 * 32 segments are added, addCue swaps it for an IndexGrid. The grid's cells are nested
 * SpatialCueIndex objects, made on first use with their own bounds, and each cell starts again as
 * an IndexBase. Callers only see the outer object, which forwards queries to whichever index it
 * holds.
 */
package com.evdetor.mobile.lib.nav

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds

class SpatialCueIndex(private val bounds: LatLngBounds): MatchFinder {
    /**
     * Reassigned by addCue, because CueIndex.addCue may return a different index object.
     */
    private var index: CueIndex = IndexBase(bounds)

    override fun findAllMatches(p: LatLng): List<SegmentPosition> {
        return index.findAllMatches(p).toMutableList()
    }

    override fun findNearMatches(p: LatLng): List<SegmentPosition> {
        // Points outside the bounds get no near matches; findAllMatches has no such check.
        if (!bounds.contains(p)) {
            return ArrayList(0)
        }

        return index.findNearMatches(p).toMutableList()
    }

    fun addCue(segment: TrackSegment) {
        index = index.addCue(segment)
    }

    override fun toString(): String {
        return index.toString()
    }

    private interface CueIndex : MatchFinder{
        fun addCue(segment: TrackSegment): CueIndex
    }

    private class IndexGrid(private val bounds: LatLngBounds): CueIndex {
        private val cellSize: Double
        private val rows: Int
        private val columns: Int
        private val cells: ArrayList<SpatialCueIndex?>

        init {
            // Determine the number of cells needed
            val height = bounds.northeast.latitude - bounds.southwest.latitude
            // Kotlin's % keeps the sign of the dividend.
            val width = (bounds.northeast.longitude - bounds.southwest.longitude) % 360

            // Make cells 1/16 of the larger side of the bounds, but not smaller than the minimum cell size
            cellSize = kotlin.math.max(kotlin.math.max(height, width)/16, 0.0044966)

            // Rounding up makes the grid cover the whole bounds; e.g. 0.16 / 0.01 gives 16 rows.
            rows = Math.ceil(height/cellSize).toInt()
            columns = Math.ceil(width/cellSize).toInt()
            val n = rows * columns

            // Start with all cells empty
            cells = ArrayList(n)
            // Cells start null and are created by getOrCreateCell on first use.
            for (i in 0..n) {
                cells.add(null)
            }
        }

        /**
         * Collects the cells under a 3×3 block of points around lng, stepped by the minimum cell
         * size, for points inside the bounds only. Larger cells can be hit by several points, and
         * the HashSet keeps each cell once.
         */
        private fun cellsAround(lng: LatLng): HashSet<SpatialCueIndex?> {
            val result = HashSet<SpatialCueIndex?>(9)
            for (x in -1..1) {
                for (y in -1..1) {
                    val point = offsetPoint(lng, x, y)
                    if (bounds.contains(point)) {
                        result.add(getOrCreateCell(point))
                    }
                }
            }

            return result
        }

        private fun getOrCreateCell(lng: LatLng): SpatialCueIndex {
            val n = cellIndex(lng)
            var result = cells.getOrNull(n)
            if (result == null) {
                val row = rowOf(lng)
                val col = columnOf(lng)

                // The new cell's bounds span exactly its row and column, so points inside it map
                // to the same slot.
                val bounds = LatLngBounds(
                    LatLng(latitudeOf(row + 1), longitudeOf(col + 1)),
                    LatLng(latitudeOf(row), longitudeOf(col))
                )
                result = SpatialCueIndex(bounds)
                cells[n] = result
            }

            return result
        }

        /**
         * The point is clamped into the bounds first. If that cell exists, it is the only one
         * searched; otherwise every existing cell is returned, so findAllMatches falls back to a
         * full scan.
         */
        private fun cellsNear(lng: LatLng): List<SpatialCueIndex?> {
            val n = clampedCellIndex(lng)
            val nearestCell = cells.getOrNull(n)

            return if (nearestCell != null) {
                listOf(nearestCell)
            } else {
                val nonNullCells = ArrayList<SpatialCueIndex?>()
                for (cell in cells) {
                    if (cell != null) {
                        nonNullCells.add(cell)
                    }
                }
                nonNullCells
            }
        }

        override fun findAllMatches(p: LatLng): List<SegmentPosition> {
            val cells = cellsNear(p)

            val matches = ArrayList<SegmentPosition>()
            for (cell in cells) {
                matches.addAll(cell!!.findAllMatches(p))
            }

            return matches
        }

        override fun findNearMatches(p: LatLng): List<SegmentPosition> {
            NavRouteBuilder.getInstance()?.withBounds(bounds)
            // Near matches come only from the cell holding p, with no clamping, so an empty or
            // out-of-range cell yields an empty list.
            val cell = cellAtPoint(p)
            return if (cell != null) {
                cell.findNearMatches(p)
            } else {
                ArrayList(0)
            }
        }

        /**
         * Each segment goes into the cells around both endpoints, so one segment can sit in
         * several cells. The grid returns itself and never turns back into a base index.
         */
        override fun addCue(segment: TrackSegment): CueIndex {
            val start = segment.start.pos!!
            val cells = cellsAround(start)
            cells.addAll(cellsAround(segment.end.pos!!))
            for (cell in cells) {
                cell!!.addCue(segment)
            }

            return this
        }

        private fun offsetPoint(lng: LatLng, x: Int, y: Int): LatLng {
            return LatLng(lng.latitude + y * 0.0044966, lng.longitude + x * 0.0044966)
        }

        /**
         * Row-major: e.g. with 16 columns, row 2 and column 3 give 35.
         */
        private fun cellIndex(lng: LatLng): Int {
            return rowOf(lng) * columns + columnOf(lng)
        }

        private fun clampedCellIndex(lng: LatLng): Int {
            return cellIndex(bounds.constrain(lng))
        }

        private fun cellAtPoint(lng: LatLng): SpatialCueIndex? {
            return cells.getOrNull(cellIndex(lng))
        }

        private fun rowOf(lng: LatLng): Int {
            return Math.floor((lng.latitude - bounds.southwest.latitude)/cellSize).toInt()
        }

        private fun latitudeOf(row: Int): Double {
            return bounds.southwest.latitude + row * cellSize
        }

        private fun columnOf(lng: LatLng): Int {
            return Math.floor((lng.longitude - bounds.southwest.longitude)/cellSize).toInt()
        }

        private fun longitudeOf(col: Int): Double {
            return bounds.southwest.longitude + (col * cellSize)
        }

        override fun toString(): String {
            return "  G"
        }
    }

    /**
     * Holds segments as chains, where each new segment is appended to the last chain or starts a
     * new one.
     */
    private class IndexBase(private val bounds: LatLngBounds): CueIndex {
        private val buckets: ArrayList<SegmentChain>
        private val useGrid: Boolean

        init {
            buckets = ArrayList(4)
            // Bounds no taller than this never switch to a grid, which limits how deep nested
            // cells subdivide.
            useGrid = bounds.northeast.latitude - bounds.southwest.latitude > 0.0089932
        }

        override fun findAllMatches(p: LatLng): List<SegmentPosition> {
            val matches: MutableList<SegmentPosition> = ArrayList()
            for (chain in buckets) {
                matches.addAll(chain.findAllMatches(p))
            }

            return matches
        }

        override fun findNearMatches(p: LatLng): List<SegmentPosition> {
            // The builder, if present, receives these bounds and then each chain in turn before
            // that chain is searched.
            NavRouteBuilder.getInstance()?.withBounds(bounds)
            val matches: MutableList<SegmentPosition> = ArrayList()
            for (chain in buckets) {
                NavRouteBuilder.getInstance()?.withChain(chain)
                matches.addAll(chain.findNearMatches(p))
            }

            return matches
        }

        override fun addCue(segment: TrackSegment): CueIndex {
            val chain = buckets.lastOrNull()
            if (chain == null || !chain.appendSegment(segment)) {
                // This creates a new chain if any of the following conditions are met:
                // 1) There is no current chain
                // 2) The current chain does not accept the segment
                buckets.add(SegmentChain(segment))
            }

            if (useGrid) {
                // Count the segments held so far
                var count = 0
                for (chain in buckets) {
                    count += chain.segmentCount
                }

                // Past 32 segments, move all segments into a grid
                if (count > 32) {
                    val base = IndexGrid(bounds)
                    val segments = ArrayList<TrackSegment>()
                    for (chain in buckets) {
                        segments.addAll(chain.segments)
                    }

                    for (segment in segments) {
                        base.addCue(segment)
                    }

                    return base
                }
            }

            return this
        }

        override fun toString(): String {
            return buckets.size.toString()
        }
    }
    companion object {
    }
}
