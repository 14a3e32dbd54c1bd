/*
 * Measures how steep a track's elevation changes are and maps that to a smoothing tau between 10
 * and 70. Each step's slope is raised to the sixth power and weighted by its distance, so steep
 * stretches dominate the sixth-root mean.
 */
package com.evdetor.mobile.lib.model.tracks.generators

import com.evdetor.mobile.core.model.TrackPosition
import com.evdetor.mobile.lib.model.planner.INVALID_ELEVATION
import logging.Logger2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class TauGenerator : MultiGenerator.Generator {
	companion object {
		private const val maxSmoothing = 70.0
		private const val minSmoothing = 10.0
		private const val minYDeltaAvg = 0.04
		private const val maxYDeltaAvg = 0.08

		private const val TARGET = 1.0

		fun calculateTau(totalDelta: Double, samples: Double): Double {
			// With no samples the root is 0, which gives the minimum tau.
			val sixthRoot = (if (samples > 0) totalDelta / samples else 0.0).pow(1.0 / 6.0)
			Logger2.d("yDeltaAverage: $sixthRoot")
			// For example, a root of 0.06 gives cogency 0.5 and tau 40; a root of 0.04 or less
			// gives 10, and 0.08 or more gives 70.
			val cogency = max(0.0, min(1.0, (sixthRoot - minYDeltaAvg) / minYDeltaAvg))
			return minSmoothing + cogency * (maxSmoothing - minSmoothing)
		}
	}

	// -6000.0 marks a missing elevation
	private var lastElevation: Double = INVALID_ELEVATION
	private var lastDistance: Double = 0.0

	fun calculateTau(): Double {
		return calculateTau(totalDelta, samples)
	}

	private fun addSample(elevation: Double, distance: Double) {
		if (lastElevation != INVALID_ELEVATION) {
			val segmentDistance = distance - lastDistance
			// Steps that do not advance distance add nothing but still update the last point.
			if (segmentDistance > 0) {
				val segmentSamples = segmentDistance / TARGET
				samples += segmentSamples
				totalDelta += abs((elevation - lastElevation) / segmentDistance).pow(6) * segmentSamples
			}
		}

		lastElevation = elevation
		lastDistance = distance
	}
	var samples = 0.0
	var totalDelta = 0.0

	override fun setup(points: List<TrackPosition>) {  }

	override fun addPoint(point: TrackPosition) {
		if (point.ele != INVALID_ELEVATION) {
			addSample(point.ele, point.dist)
		}
	}
}
