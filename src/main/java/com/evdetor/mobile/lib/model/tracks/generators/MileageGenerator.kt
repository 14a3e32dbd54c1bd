/*
 * Places distance markers at each whole unit of distance a track crosses, interpolating each
 * position between the two points on either side of that unit. A marker is added once for each
 * zoom step its value divides evenly, and each copy takes a consecutive pair of zoomLevels.
 */
package com.evdetor.mobile.lib.model.tracks.generators

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.core.model.TrackPosition
import com.evdetor.mobile.lib.model.tracks.TrackMileage
import kotlin.math.floor

class MileageGenerator(private val metric: Boolean) : MultiGenerator.Generator {
	companion object {
		private val zoomPoints = intArrayOf(1, 2, 5, 25)
		private val metricZoomLevels = intArrayOf(25, 13, 12, 10, 5)
		private val englishZoomLevels = intArrayOf(25, 12, 11, 9, 5)
	}

	val markers: List<TrackMileage>
		get() = mileagesMarkers

	val mileagesMarkers = ArrayList<TrackMileage>(10)
	private val zoomLevels: IntArray = if (metric) metricZoomLevels else englishZoomLevels
	private var lastPoint: TrackPosition? = null
	private var lastMileageMarked: Int = 0
	private val meterConversion = RWConvertBase.METERS_TO_BIGS[if (metric) 0 else 1]
	private val bigConversion = RWConvertBase.BIGS_TO_METERS[if (metric) 0 else 1]

	private fun addMarker(value: Int, pt: LatLng) {
		// 0 for every 100, 1 for every 25, 2 for 10, 3 for 5, 4 for 2, 5 else
		val num = when {
			value % 100 == 0 -> 0
			value % 25 == 0 -> 1
			value % 10 == 0 -> 2
			value % 5 == 0 -> 3
			value % 2 == 0 -> 4
			else -> 5
		}

		// zoomLevels has one more entry than zoomPoints, so indx + 1 stays in range; for example,
		// 10 divides by 1, 2 and 5 and so yields three markers.
		zoomPoints.foldIndexed(0) { i, indx, zoom ->
			if (value % zoom == 0) {
				mileagesMarkers += TrackMileage(pt, value.toDouble(), zoomLevels[indx], zoomLevels[indx + 1], num)
			}
			indx + 1
		}
	}

	private fun interpolateAndAddMarkers(startMile: Int, last: TrackPosition, cur: TrackPosition) {
		val lastPos = last.pos ?: return
		val curPos = cur.pos ?: return
		// With bigConversion 1000, last.dist 1500 and cur.dist 2500, unit 2 sits at fraction 0.5.
		addMarker(startMile, lastPos.linearInterpolateTo(curPos, (startMile * bigConversion - last.dist) / (cur.dist - last.dist)))
	}

	override fun setup(points: List<TrackPosition>) {  }

	override fun addPoint(point: TrackPosition) {
		// The first point only sets lastPoint, and unit 0 is never marked; units crossed where a
		// position is missing are skipped but still count as marked.
		val cMiles = floor(point.dist * meterConversion).toInt()

		lastPoint?.let { last ->
			if (cMiles <= lastMileageMarked) return@let
			for (j in lastMileageMarked + 1..cMiles) {
				interpolateAndAddMarkers(j, last, point)
			}
			lastMileageMarked = cMiles
		}
		lastPoint = point
	}
}
