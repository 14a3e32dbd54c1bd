/*
 * Turns a track's elevations into per-point grades, grade segments and climb and descent totals.
 * Setup smooths every elevation by averaging a backward and a forward DJFilter pass into
 * smoothEles. addED then reads one entry of smoothEles per call, so points must come in the same
 * order and count as the setup list. Each positive distance step's slope goes through
 * LowPassFilter and becomes a whole, clamped percentage, and each run of equal percentages becomes
 * a GradeSegment.
 */
package com.evdetor.mobile.lib.model.tracks.generators

import com.evdetor.mobile.core.UnitConstants
import com.evdetor.mobile.core.model.TrackPosition
import com.evdetor.mobile.core.model.WriteableTrackGrade
import com.evdetor.mobile.lib.model.planner.INVALID_ELEVATION
import com.evdetor.mobile.lib.model.planner.RoutePoint
import com.evdetor.mobile.lib.model.tracks.GradeSegment
import logging.Logger2
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class GradeGenerator(
	private val tau: Double = 70.0
) : MultiGenerator.Generator {
	companion object {
		/**
		 * Lies outside the clamp range -15..15, so it never equals a computed grade.
		 */
		const val INVALID_GRADE = -16
		const val SMOOTHING_MULT = 4.4
	}

	class LowPassFilter(private val smooth: Double) {
		private var value: Double = 0.0

		private var yPrev: Double = 0.0
		private var xPrev: Double = 0.0


		/**
		 * Moves value 1/numValues of the way toward y: smooth 44 and dx 11 give a quarter step,
		 * and a dx of at least smooth replaces value with y.
		 */
		fun addPoint(x: Double, y: Double): Double {
			val dx = x - this.xPrev
			val numValues = max(1.0, this.smooth / dx)
			value += (y - value) / numValues

			xPrev = x
			yPrev = y

			return value
		}
	}

	class DJFilter(private val tau: Double) {
		private var first = true
		private var xPrev = 0.0
		private var yPrev = 0.0

		private var ySmooth: Double = 0.toDouble()

		/**
		 * The first point seeds ySmooth. After that, u = exp(-|dx|/tau) blends old and new values
		 * and the last term corrects for the input's slope between samples; for example, tau 70
		 * and dx 70 give u ≈ 0.368. A zero dx keeps ySmooth unchanged.
		 */
		fun addPoint(x: Double, y: Double): Double {
			if (first) {
				ySmooth = y
				first = false
			} else {
				val dt = abs(x - xPrev) / tau

				if (dt > 0) {
					val u = exp(-dt)

					ySmooth = y * (1 - u) + ySmooth * u + (y - yPrev) / (dt) * ((1+dt)*u - 1)
				}
			}

			xPrev = x
			yPrev = y

			return ySmooth
		}
	}

	private var lastEle = INVALID_ELEVATION
	var eleGain = 0.0
	var eleLoss = 0.0
	private var lastDist = 0.0
	private var lastPtDist = 0.0
	private var min: Double = 0.toDouble()
	private var max: Double = 0.toDouble()
	private var smoothValue = 0.0

	private var smoothEles: DoubleArray = doubleArrayOf()
	private var lastIndex = -1
	val gradeSegments = ArrayList<GradeSegment>(100)

	private var lastGrade = INVALID_GRADE
	/**
	 * Lazy so that it is built after setupInternal has set smoothValue.
	 */
	private val lowPass by lazy { LowPassFilter(smoothValue) }

	private fun addED(trackPos: TrackPosition): Double {
		// Advances even for points with a missing elevation, which keeps the index aligned with
		// the setup list.
		val ele = this.smoothEles[++lastIndex]
		var filteredSource = 0.0
		if (ele != INVALID_ELEVATION) {
			val dist = trackPos.dist
			if (lastEle != INVALID_ELEVATION) {
				val dz = ele - lastEle
				eleGain += dz.coerceAtLeast(0.0)
				eleLoss -= dz.coerceAtMost(0.0)

				val dxy = dist - lastPtDist
				if (dxy > 0) {
					filteredSource = lowPass.addPoint(dist, dz / dxy)

					// grade percentage, clamped to [-15, 15]
					val gradeValue = min(max(floor(100 * filteredSource).toInt(), -15), 15)
					// A change closes the old run at the previous point's distance; for example,
					// floor(100 * -0.001) gives -1.
					if (gradeValue != lastGrade) {
						if (lastGrade != INVALID_GRADE) {
							gradeSegments.add(GradeSegment(lastGrade, lastDist, lastPtDist))
							lastDist = lastPtDist
						}
						lastGrade = gradeValue
					}
				}
			}

			lastEle = ele
			lastPtDist = dist
		}

		return filteredSource
	}

	private fun setupInternal(trackPositions: List<TrackPosition>) {
		// Smooth the elevations backward, then forward, and average both passes; -6000.0 marks a missing elevation
		smoothEles = DoubleArray(trackPositions.size)
		val filter = DJFilter(tau)
		for (i in smoothEles.size - 1 downTo 0) {
			val trackPoint = trackPositions[i]
			smoothEles[i] = if (trackPoint.ele != INVALID_ELEVATION) filter.addPoint(trackPoint.dist, trackPoint.ele) else INVALID_ELEVATION
		}

		val forwardFilter = DJFilter(tau)
		for ((i, trackPoint) in trackPositions.withIndex()) {
			smoothEles[i] = if (trackPoint.ele != INVALID_ELEVATION) (smoothEles[i] + forwardFilter.addPoint(trackPoint.dist, trackPoint.ele)) / 2 else smoothEles[i]
		}

		// Distances from 0 to 1000 over 100 points give 44; an empty list gives 0.
		smoothValue = trackPositions.takeIf { it.isNotEmpty() }?.let { (it.last().dist - it.first().dist) * SMOOTHING_MULT / it.size } ?: 0.0
	}

	/**
	 * Closes the last run, which is still open; if no grade was ever computed, the segment holds
	 * INVALID_GRADE.
	 */
	fun addLastGrade(): Boolean {
		return gradeSegments.add(GradeSegment(lastGrade, lastDist, lastPtDist))
	}

	override fun setup(points: List<TrackPosition>) {
		Logger2.d("Tau: $tau")
		setupInternal(points)
	}

	@Override
	override fun addPoint(point: TrackPosition) {
		val value = addED(point)

		min = min(min, value)
		max = max(max, value)

		(point as? WriteableTrackGrade)?.let {
			it.grade = value
		}
	}

	public fun getMax() = max
	public fun getMin() = min

	public fun getSegs(): List<GradeSegment> = gradeSegments

	fun build(pts: List<RoutePoint>, spaceFilled: Boolean) {
		setupInternal(pts)

		// When spaceFilled is set, grades are not written back to the points.
		if (spaceFilled) {
			for (trackPoint in pts) {
				addED(trackPoint)
			}
		} else {
			for (trackPoint in pts) {
				trackPoint.grade = addED(trackPoint)
			}
		}

		addLastGrade()
	}

	fun logEles() {
		Logger2.d("Elevation values: +" + eleGain * UnitConstants.FEET_PER_METER + "  -" + eleLoss * UnitConstants.FEET_PER_METER)
	}
}
