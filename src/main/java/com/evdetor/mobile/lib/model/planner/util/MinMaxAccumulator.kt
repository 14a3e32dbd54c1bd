package com.evdetor.mobile.lib.model.planner.util

/**
 * Keeps the smallest and largest of the values added so far; null until something is added.
 */
class MinMaxAccumulator<T : Comparable<T>> {
    private var min: T? = null
    private var max: T? = null

    fun add(value: T) {
        if (min.let { it == null || value < it }) min = value
        if (max.let { it == null || value > it }) max = value
    }

    // Takes in another range's min and max.
    fun add(minMax: Pair<T, T>) {
        add(minMax.first)
        add(minMax.second)
    }

    fun getMinMax(): Pair<T, T>? {
        val lo = min ?: return null
        val hi = max ?: return null
        return lo to hi
    }
}
