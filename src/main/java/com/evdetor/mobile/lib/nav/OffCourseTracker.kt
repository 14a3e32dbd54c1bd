/*
 * Decides whether the user is off course from distance and vmb readings, each smoothed over
 * windowSize samples. update feeds both smoothers, applies hysteresis and stores the result, which
 * isOffCourse returns until the next update.
 */
package com.evdetor.mobile.lib.nav

import logging.Logger2

class OffCourseTracker(
    private val windowSize: Int,
    private val distanceThreshold: Double,
    private val vmbThreshold: Double,
) {
    private val distanceFilter = smoothing.Smoother(windowSize)
    private val vmbFilter = smoothing.Smoother(windowSize)
    private var offCourse = false

    fun update(
        distanceFt: Double,
        vmbFt: Double,
        nowSec: Double,
    ): Boolean {
        val smoothedDistance = distanceFilter.smooth(0, distanceFt)
        val smoothedVmb = vmbFilter.smooth(0, vmbFt)

        // Add hysteresis
        val offset = if (offCourse) { OFFSET_THRESHOLD } else { -OFFSET_THRESHOLD }
        // This reduces to smoothed > threshold × 1.2 when not yet off course and > threshold × 0.8
        // when off course. E.g. threshold 100: going off course needs above 120, and returning
        // needs both values at or below 80.
        val newOffCourse = smoothedDistance + offset * distanceThreshold > distanceThreshold
        || smoothedVmb + offset * vmbThreshold > vmbThreshold

        if (newOffCourse != offCourse) {
            Logger2.d("offCourse changed to ${newOffCourse}, dist: $smoothedDistance, vmb: $smoothedVmb")
        }

        offCourse = newOffCourse
        return offCourse
    }

    fun isOffCourse() = offCourse

    companion object {
        private val OFFSET_THRESHOLD = 0.2
    }
}
