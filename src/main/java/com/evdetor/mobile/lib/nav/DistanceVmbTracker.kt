package com.evdetor.mobile.lib.nav

/**
 * Each filter keeps its own window of windowSize samples.
 */
class DistanceVmbTracker(
    private val windowSize: Int,
    private val distance: Pair2,
    private val vmb: Pair2,
) {
    private val distanceFilter = smoothing.Smoother(windowSize)
    private val vmbFilter = smoothing.Smoother(windowSize)

    class Pair2(
        private val first: Double,
        private val second: Double,
    )
}
