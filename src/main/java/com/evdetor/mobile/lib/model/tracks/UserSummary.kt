/*
 * Keeps a running average speed for each integer grade, by default one Segment for each grade from
 * -15 to 15. It turns those speeds into time estimates for grade segments by dividing distance by
 * speed. deepCopy builds new Segments, so addSamples on the copy leaves the source unchanged.
 */
package com.evdetor.mobile.lib.model.tracks

import kotlinx.serialization.Serializable
import android.os.Parcel
import android.os.Parcelable

@Serializable
class UserSummary(val segments: Map<Int, Segment> = (-15..15).map {
  // One default segment per grade from -15 to 15
  it to Segment()
}.toMap()) {
  @Serializable
  class Segment(var samples: Int = 0, var speed: Double = 1.0): Parcelable {
    constructor(other: Segment) : this(other.samples, other.speed)

    fun addSamples(newSpeed: Double, newSamples: Int) {
      // Sample-weighted mean: 2 samples at 1.0 plus 2 samples at 4.0 gives (2 + 8) / 4 = 2.5.
      speed = ((samples * speed) + (newSamples * newSpeed)) / (samples + newSamples)
      samples += newSamples
    }

    override fun describeContents(): Int {
      return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
      out.writeInt(samples)
      out.writeDouble(speed)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<Segment> = object : Parcelable.Creator<Segment> {
        override fun createFromParcel(source: Parcel) = Segment(source.readInt(), source.readDouble())
        override fun newArray(size: Int) = arrayOfNulls<Segment>(size)
      }
    }

  }

  fun deepCopy(): UserSummary {
    val newSegments = segments.map { (k, v) -> k to Segment(v) }.toMap()
    return UserSummary(newSegments)
  }

  fun estimate(gradeSegment: GradeSegment): Double = estimate(gradeSegment.grade, gradeSegment.end - gradeSegment.start)
  // The first argument is the map key; a missing key divides distance by itself, giving 1.0.
  fun estimate(flatSpeed: Int, distance: Double): Double = distance / (segments[flatSpeed]?.speed ?: distance)
  fun estimate(gradeSegments: List<GradeSegment>): Double = gradeSegments.fold(0.0) { r, s -> r + estimate(s) }

  // Needs more than 20 samples summed over all segments.
  val valid get() = (segments.count() > 0 && segments.values.fold(0) { r, v -> r + v.samples } > 20)
}
