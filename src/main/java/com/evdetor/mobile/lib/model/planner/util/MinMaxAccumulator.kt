package com.evdetor.mobile.lib.model.planner.util

/**
 * Tracks the smallest and largest value added so far, either as single values or as (min, max)
 * pairs from other accumulations.
 */
class MinMaxAccumulator<T : Comparable<T>> {
    private var min: T? = null
    private var max: T? = null

    fun add(value: T) {
        min = min?.let { minOf(it, value) } ?: value
        max = max?.let { maxOf(it, value) } ?: value
    }

    fun add(minMax: Pair<T, T>) {
        add(minMax.first)
        add(minMax.second)
    }

    /** Null until a value has been added. */
    fun getMinMax(): Pair<T, T>? {
        val lo = min ?: return null
        val hi = max ?: return null
        return lo to hi
    }
}
