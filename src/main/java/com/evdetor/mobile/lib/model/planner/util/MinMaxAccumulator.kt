package com.evdetor.mobile.lib.model.planner.util

/**
 * Keeps the smallest and largest of the values added to it.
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

    /**
     * Null until a value has been added.
     */
    fun getMinMax(): Pair<T, T>? = min?.let { mn -> max?.let { mx -> mn to mx } }
}
