package com.evdetor.mobile.lib.model.tracks

import kotlinx.serialization.Serializable

@Serializable
open class TrackSpan<out T>(val start: Double,
                            var end: Double,
                            val value: T) {
    /**
     * Recomputed on each read, because end can change after construction.
     */
    val length
        get() = end - start
    override fun toString(): String {
        return "Span: [$start, $end] $value"
    }
}
