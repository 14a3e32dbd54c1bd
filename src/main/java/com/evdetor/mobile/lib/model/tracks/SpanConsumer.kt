/*
 * Walks forward through a sequence of track spans by distance, keeping the span the walk is
 * currently in with its start trimmed to the position reached. Each advance call drops every span
 * it passes and trims the one it lands in. Once the sequence runs out, current becomes null and
 * hasNext turns false.
 */
package com.evdetor.mobile.lib.model.tracks

import app.track.nextOrNull

class SpanConsumer<T>(val list: Sequence<TrackSpan<T>>) {
    private val iter = list.iterator()
    var current: TrackSpan<T>? = iter.nextOrNull()

    fun advance(distanceMeters: Double) {
        current = current?.let {
            // For example, with spans of lengths 10 and 20, advance(15) uses up the first and
            // leaves 5, so the second span starts 5 later.
            if (distanceMeters < it.length) {
                TrackSpan(it.start + distanceMeters, it.end, it.value)
            } else {
                var newDistance = distanceMeters - it.length
                var next = iter.nextOrNull()
                // A distance exactly equal to a span's length stays in that span, trimmed to its
                // end.
                while (next != null && newDistance > next.length) {
                    newDistance -= next.length
                    next = iter.nextOrNull()
                }
                next?.let { TrackSpan(it.start + newDistance, it.end, it.value) }
            }
        }
    }

    fun hasNext(): Boolean {
        return current != null
    }
}
