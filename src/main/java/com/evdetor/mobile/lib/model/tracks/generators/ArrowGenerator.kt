/*
 * Places heading arrows along a track at fixed distance intervals, interpolating each one between
 * the previous positioned point and the current one. Each arrow gets a draw layer from the bits of
 * its running index. setup must run before addPoint, because it sets the first target distance,
 * the step and a negative starting index.
 */
package com.evdetor.mobile.lib.model.tracks.generators

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrackPosition
import com.evdetor.mobile.lib.model.tracks.TrackArrow
import logging.Logger2
import kotlin.math.abs
import kotlin.math.floor

class ArrowGenerator : MultiGenerator.Generator {
  val trackArrows = ArrayList<TrackArrow>(10)
  private var lastPoint: TrackPosition? = null
  private var desiredDistance = 0.0
  private var distanceStep = MIN_DISTANCE
  private var totalDistance = 0.0
  private var count = 0
  private fun findLayer(idx: Int): Int {
    return if (idx == 0) {
      // push the zero one really high
      findMaxLayer(idx)
    } else {
      // lowest set bit decides the layer
      val l = (0 until DIVISIONS).firstOrNull { (idx shr it) and 1 > 0 }
      l ?: 1
    }
  }

  private fun findMaxLayer(idx: Int): Int {
    val l = (DIVISIONS - 1 downTo 1).firstOrNull() { (idx shr it) and 1 > 0 }
    return if (l != null) l + 3 else DIVISIONS
  }

  private fun makePointMarker(before: TrackPosition, after: TrackPosition, distance: Double, arrowLayer: Int): TrackArrow {
    val beforePos = before.pos!!
    val afterPos = after.pos!!
    val pctDist = (distance - before.dist) / (after.dist - before.dist)
    if (pctDist < 0 || pctDist > 1) {
      Logger2.d("BAD PCTG: ${pctDist}, dd ${distance} bd ${before.dist} ad ${after.dist}")
    }
    val pos = beforePos.linearInterpolateTo(afterPos, pctDist)
    val heading = afterPos.headingTo(beforePos)
    return TrackArrow(pos, heading, arrowLayer)
  }

  override fun addPoint(point: TrackPosition) {
    // Only points with a position produce markers
    if (point.pos != null) {
      lastPoint?.let {
        while (point.dist >= desiredDistance) {
          // Emits one arrow for each target passed since the last positioned point; the first
          // positioned point only becomes lastPoint.
          trackArrows.add(makePointMarker(it, point, desiredDistance, layer(abs(count++))))
          desiredDistance += distanceStep
        }
      }
      lastPoint = point
    }
    // Reached only when this point emitted no arrow: the target moves one MIN_DISTANCE ahead and
    // the index advances by one.
    if (point.dist >= desiredDistance) {
      count++
      desiredDistance += MIN_DISTANCE
    }
  }

  /**
   * The last point's dist is taken as the total distance.
   */
  override fun setup(points: List<TrackPosition>) = setup(points.lastOrNull()?.dist ?: 0.0)
  fun setup(newTotalDist: Double) {
    totalDistance = newTotalDist
    desiredDistance = totalDistance / 1.85

    if (totalDistance > DROP_THRESHOLD) {
      // long tracks get fewer arrows
      distanceStep *= 10
    }
    // With total 1000 and step 100, desired is 540.54 and count is -5, so desired becomes 40.54.
    // Arrows then fall at 40.54, 140.54 and so on, and index 0 lands at 540.54, which is total /
    // 1.85.
    count = -floor(desiredDistance / distanceStep).toInt()

    desiredDistance += distanceStep * count
  }

  private fun layer(idx: Int): Int {
    val l = findLayer(idx)
    // Odd indices get 16, index 2 gets 15, index 4 gets 14, and index 0 gets 0.
    return DIVISIONS - l
  }

  companion object {
    private val DIVISIONS = 16
    private val MIN_DISTANCE = 100.0
    private val DROP_THRESHOLD = 5000000
  }
  val markers: List<TrackArrow>
    get() = trackArrows
}
