/*
 * Provides the shared lookup and blending for a track axis. Subclasses give each point a raw
 * position and a scale. indexPoint builds a table from scaled key to the first point index at that
 * key. interpolatedAt uses that table to narrow a binary search, then blends the two points that
 * bracket the target. Missing positions and elevations are bridged through the context's gaps, and
 * slice reads lastSeekIndex after each interpolatedAt call.
 */
package track.interpolation

import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.maps.planner.elevation.DatasetInterpolator
import kotlin.math.floor
import kotlin.math.max

abstract class TrackInterpolator(val common: InterpolationContext) :
    DatasetInterpolator<TrackPoint> {

    /**
     * Holds the later of the two points blended by the last interpolatedAt call, or -1 before the
     * first call.
     */
    private var lastSeekIndex: Int = -1
    private var cachedPoint: TrackPoint? = null
    private var lastPoint: TrackPoint? = null
    /**
     * Starting at -1 lets key 0 be stored for the first point that has a position.
     */
    private var lastKey: Long = -1
    override var size: Double = 0.0
    /**
     * Maps each scaled key to the index of the first point that reached it.
     */
    private val valuesToIndexes = HashMap<Int, Int>(200)
    private val listeners = ArrayList<DatasetInterpolator.ChangeListener<TrackPoint>>(2)

    protected abstract fun scale(): Double

    /**
     * Positions are expected in non-decreasing order, since only a key above lastKey is stored.
     * Skipped keys are filled with the previous key's index when the jump is 2 to 100. For
     * example, lastKey 3 at index 7 followed by key 6 at index 9 stores keys 4 and 5 as 7 and key
     * 6 as 9.
     */
    open fun indexPoint(point: TrackPoint, i: Int) {
        rawPosition(point)?.also { position ->
            size = max(size, position)
            val key = (position * scale()).toInt()

            if (key > lastKey) {
                // squelch gaps
                val gap = key - lastKey
                if (gap in 2..100) {
                    val value = valuesToIndexes[lastKey.toInt()] ?: 0
                    for (gapKey in lastKey.toInt() + 1 until key) {
                        valuesToIndexes[gapKey] = value
                    }
                }

                valuesToIndexes[key] = i
                lastKey = key.toLong()
            }
        }

        // Listeners are notified for every point, including points that have no position.
        listeners.forEach { it.onChanged(this) }
    }

    protected abstract fun rawPosition(point: TrackPoint): Double?

    @Suppress("ComplexMethod")
    override fun interpolatedAt(position: Double): TrackPoint {
        val points = common.track.points
        // An empty track yields a default point, and a single point is returned unchanged, because
        // blending needs two points.
        if (points.size == 0) {
            return TrackPoint()
        }
        if (points.size == 1) {
            return points.first()
        }

        val clamped = position.coerceIn(0.0, size)
        val key = (clamped * scale()).toInt()

        // reuse cached pos if we missed, but key is the same
        val keyedPoint :Int
        // The search starts from lastSeekIndex when its computed key matches and its position lies
        // below the target. Otherwise it starts from this key's table entry, or 0 if that entry is
        // unset.
        val lastIndexAndKey = if (lastSeekIndex == -1) -1.0 else positionAt(points[lastSeekIndex])
        val lastKey = if (lastSeekIndex == -1) -1L else floor((lastIndexAndKey / scale())).toLong()
        keyedPoint = if (lastKey == key.toLong() && lastIndexAndKey < clamped)
            lastSeekIndex
        else {
            if (lastIndexAndKey >= clamped) {
                cachedPoint = null
            }
            valuesToIndexes[key] ?: 0
        }

        // How can we seek to the _end_ of the next slice.. and it's not less
        // than the current one..
        val nextKeyedPoint = valuesToIndexes[key + 1] ?: points.size
        // The search ends at the next key's first index, or at the track end when that index is
        // unset or does not lie past the start.
        val keyedEnd = if (nextKeyedPoint > keyedPoint) nextKeyedPoint else points.size


        val search = points.binarySearch(fromIndex = keyedPoint, toIndex = keyedEnd) {
            positionAt(it).compareTo(clamped)
        }

        // On a miss, the insertion point is the first index past the target, so index - 1 and
        // index bracket it.
        lastSeekIndex = if (search <= -1) -1 * (search + 1) else search

        // Force to non-0 point so we can interpolate.
        if (lastSeekIndex == 0) {
            lastSeekIndex = 1
        }
        if (lastSeekIndex >= points.size) {
            lastSeekIndex = points.size - 1
        }

        var lastPoint = points[lastSeekIndex - 1]
        var currentPoint = points[lastSeekIndex]

        // search for pos start and end
        if (lastPoint.pos == null) {
            val startGap = common.positionGaps[lastSeekIndex - 1].start
            if (startGap != -1) {
                lastPoint = points[startGap]
            }
        }
        if (currentPoint.pos == null) {
            val endGap = common.positionGaps[lastSeekIndex].end
            if (endGap != -1) {
                currentPoint = points[endGap]
            }
        }

        val originalStartPos = positionAt(lastPoint)
        val interpolationDistance = positionAt(currentPoint) - originalStartPos
        // The blend fraction is taken from positions; for example, positions 100 and 300 with a
        // target of 150 give 0.25.
        var interpolationPercent =
            (clamped - originalStartPos) / interpolationDistance

        // an elevation of -6000.0 marks an undefined elevation
        val result = TrackPoint(lastPoint, currentPoint, interpolationPercent).apply {
            // Elevation is re-blended between the nearest defined elevations, so 10 at position
            // 100 and 30 at position 300 give 15 at position 150. When those two positions are
            // equal, the end elevation is used instead.
            if (this.elevation == -6000.0) {
                var start = points[lastSeekIndex - 1]
                var end = points[lastSeekIndex]
                if (start.elevation == -6000.0) {
                    val startGap = common.elevationGaps[lastSeekIndex - 1].start
                    if (startGap != -1) {
                        start = points[startGap]
                    }
                }
                if (end.elevation == -6000.0) {
                    val endGap = common.elevationGaps[lastSeekIndex].end
                    if (endGap != -1) {
                        end = points[endGap]
                    }
                }
                val startDistance = positionAt(start)
                interpolationPercent = ((clamped - startDistance) /
                        (positionAt(end) - startDistance))
                if (interpolationPercent.isInfinite() || interpolationPercent.isNaN()) {
                    this.elevation = end.elevation
                } else {
                    this.elevation =
                        start.elevation + interpolationPercent * (end.elevation - start.elevation)
                }
            }
        }
        this.lastPoint = result
        return result
    }

    /**
     * Yields the interpolated start, then the original points from the start's seek index up to
     * but excluding the end's seek index, then the interpolated end.
     */
    override fun slice(from: Double, to: Double): Sequence<TrackPoint> {
        val startPoint = interpolatedAt(from)
        val startIndex = lastSeekIndex
        val endPoint = interpolatedAt(to)
        val endIndex = lastSeekIndex

        return sequence {
            yield(startPoint)
            if (endIndex > startIndex) {
                yieldAll(common.track.points.subList(startIndex, endIndex))
            }
            yield(endPoint)
        }
    }

    fun rangeOf(type: Track.DataType): Pair<Double, Double> = Pair(
        common.track.getMin(type),
        common.track.getMax(type)
    )

    override fun positionAt(element: TrackPoint): Double {
        return rawPosition(element) ?: 0.0
    }

    override val summaryItems: List<String>
        get() = emptyList()

    override fun registerChangeListener(listener: DatasetInterpolator.ChangeListener<TrackPoint>) {
        listeners.add(listener)
    }

    override fun unregisterChangeListener(listener: DatasetInterpolator.ChangeListener<TrackPoint>) {
        listeners.remove(listener)
    }

    override fun toString(): String {
        return "${this::class.java.simpleName}:${this.hashCode()} $size"
    }

    companion object
}
