/*
 * Models values that hold over distance ranges along a track, and operations that build, clip,
 * merge and pair those spans. makeSpans builds contiguous spans from positions ordered by
 * distance. slice, collapse and join take span collections, and their Iterable versions delegate
 * to the Sequence ones. join walks each input with a SpanConsumer, advancing it by the distance
 * just emitted, so both inputs are expected in start order.
 */
package com.evdetor.mobile.lib.model.tracks

import com.evdetor.mobile.core.model.TrackPosition
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.Serializable

@Serializable
open class TrackSpan<out T>(val start: Double,
                            var end: Double,
                            val value: T) {
    val length
        get() = end - start
    override fun toString(): String {
        return "Span: [$start, $end] $value"
    }
}

/**
 * A negative maxGap merges equal neighbours whatever the gap between them.
 */
fun <T> Iterable<TrackSpan<T>>.collapse(maxGap: Double = -1.0) = asSequence().collapse(maxGap)
fun <T : Any, U : Any> Iterable<TrackSpan<T>>.join(other: Iterable<TrackSpan<U>>) =
    asSequence().join(other.asSequence())

/**
 * Each span runs from where a value first appears to where the next value appears, and the last
 * span ends at the final position's dist; e.g. dists 0, 5, 10 with values A, A, B give [0,10] A
 * and a zero-length [10,10] B.
 */
fun <T, R : TrackPosition> List<R>.makeSpans(getter: (R) -> T): List<TrackSpan<T>> {
    val vals = mutableListOf<Pair<T, Double>>()

    // Record each point where the value changes
    forEach {
        if (vals.lastOrNull()?.first != getter(it)) {
            vals.add(getter(it) to it.dist)
        }
    }
    if (vals.isEmpty()) return emptyList()

    val final = mutableListOf<TrackSpan<T>>()
    for (i in 1 until vals.size) {
        final.add(TrackSpan(
            start = vals[i - 1].second,
            end = vals[i].second,
            value = vals[i - 1].first,
        ))
    }
    // Tack last bit on the end
    final.add(TrackSpan(
        start = vals.last().second,
        end = last().dist,
        value = vals.last().first,
    ))
    return final
}

/**
 * Keeps spans that overlap the range by more than a point and clips them to it; e.g. [0,10] sliced
 * to 5..20 becomes [5,10], while spans already inside are returned as they are.
 */
fun <T> Sequence<TrackSpan<T>>.slice(start: Double, end: Double): Sequence<TrackSpan<T>> {
    return this
        .filter { it.end > start && it.start < end }
        .map { span ->
            val s = max(start, span.start)
            val e = min(end, span.end)

            if (s != span.start || e != span.end) {
                TrackSpan(s, e, span.value)
            } else {
                span
            }
        }
}

fun <T> Iterable<TrackSpan<T>>.slice(start: Double, end: Double) =
    asSequence().slice(start, end)

fun <T> Sequence<TrackSpan<T>>.slice(span: TrackSpan<*>) =
    this.slice(span.start, span.end)

fun <T> Iterable<TrackSpan<T>>.slice(span: TrackSpan<*>) =
    slice(span.start, span.end)

/**
 * Eagerly merges consecutive equal-valued spans into a new span; with a non-negative maxGap the
 * gap must be at most maxGap, so [0,5] A and [7,9] A join under maxGap 2 but not 1.
 */
fun <T> Sequence<TrackSpan<T>>.collapse(maxGap: Double = -1.0) =
    fold(mutableListOf<TrackSpan<T>>()) { acc, span ->
        val last = acc.lastOrNull()
        if (last != null && last.value == span.value && (maxGap < 0.0 || last.end >= span.start - maxGap)) {
            acc.removeLast()
            acc.add(TrackSpan(last.start, span.end, last.value))
        } else {
            acc.add(span)
        }
        acc
    }

fun <T : Any> Sequence<TrackSpan<T>>.getConsumer() = SpanConsumer(this)


// Walks both sequences together, emitting spans that pair up the values of each side
fun <T : Any, U : Any> Sequence<TrackSpan<T>>.join(other: Sequence<TrackSpan<U>>)
: Sequence<TrackSpan<Pair<T?, U?>>> {
    val aConsumer = this.getConsumer()
    val bConsumer = other.getConsumer()

    return sequence {
        while (aConsumer.hasNext() || bConsumer.hasNext()) {
            val a = aConsumer.current
            val b = bConsumer.current

            // Once one side has no current span, the other side's span is emitted unpaired and
            // consumed whole.
            if (a == null) {
                if (b != null) {
                    yield(TrackSpan(b.start, b.end, Pair(null, b.value)) as TrackSpan<Pair<T?, U?>>)
                    bConsumer.advance(b.length)
                }
                continue
            } else if (b == null) {
                yield(TrackSpan(a.start, a.end, Pair(a.value, null)) as TrackSpan<Pair<T?, U?>>)
                aConsumer.advance(a.length)
                continue
            }

            when {
                // The side starting first is emitted alone up to the other's start, then advanced
                // to that point.
                a.start < b.start -> {
                    yield(TrackSpan(a.start, b.start, Pair(a.value, null)) as TrackSpan<Pair<T?, U?>>)
                    aConsumer.advance(b.start - a.start)
                }
                b.start < a.start -> {
                    yield(TrackSpan(b.start, a.start, Pair(null, b.value)) as TrackSpan<Pair<T?, U?>>)
                    bConsumer.advance(a.start - b.start)
                }
                // Both start together here, so the shorter span is emitted paired and both sides
                // advance by its length.
                a.end < b.end -> {
                    yield(TrackSpan(a.start, a.end, Pair(a.value, b.value)))
                    aConsumer.advance(a.length)
                    bConsumer.advance(a.length)
                }
                else -> {
                    yield(TrackSpan(b.start, b.end, Pair(a.value, b.value)))
                    aConsumer.advance(b.length)
                    bConsumer.advance(b.length)
                }
            }
        }
    }
}
