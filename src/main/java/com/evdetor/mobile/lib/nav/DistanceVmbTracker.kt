/*
 * Keeps a window size, two Pair values of two doubles each, and two Smoother instances built with
 * that window size.
 */
package com.evdetor.mobile.lib.nav

class DistanceVmbTracker(
    private val windowSize: Int,
    private val distance: Pair,
    private val vmb: Pair,
) {
    private val distanceFilter = smoothing.Smoother(windowSize)
    private val vmbFilter = smoothing.Smoother(windowSize)

    class Pair(
        private val first: Double,
        private val second: Double,
    )
}
