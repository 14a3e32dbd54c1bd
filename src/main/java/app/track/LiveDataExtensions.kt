package app.track

import com.evdetor.mobile.core.model.TrackPosition

fun <R : TrackPosition> List<R>.findNearestPosition(distance: Double): Pair<Int, R> {
    val searchIndex = binarySearch { compareValues(it.dist, distance) }
    // The list must be non-empty and sorted by dist. On a miss, binarySearch returns -(insertion
    // point)-1, so negating it and subtracting 2 gives the last position below distance. For
    // example, dists 0, 10, 20 with distance 15 give -3, then 1.
    val foundIndex = when {
        searchIndex >= 0 -> searchIndex
        else -> (-(searchIndex) - 2).coerceAtLeast(0).coerceAtMost(size - 1)
    }
    val foundPosition = this[foundIndex]
    return foundIndex to foundPosition
}

// The next element, or null when the iterator is exhausted.
fun <T> Iterator<T>.nextOrNull(): T? {
        return if (hasNext()) next() else null
    }
