/*
 * Holds one position's navigation result: the cue, the position inputs, and mutable fields for
 * distances, off-course and finish flags and cue state, which CueEdgeSender reads.
 */
package com.evdetor.mobile.lib.nav

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.model.tracks.Cue

class NavData(
  val cue: Cue?,
  var cueIndex: Int,
  val heading: Double,
  val accuracy: Double,
  val position: LatLng?,
  val trackIndex: Int,
  val announceEnabled: Boolean
) {
  enum class CueState {
    None, At, Advance, Nearing, Final
  }

  /**
   * Combines index and state into one key, e.g. index 5 in state At (ordinal 1) gives 5 + (1 shl
   * 4) = 21, so a state change on the same cue counts as new.
   */
  val cueKey: Int get() = cueIndex + ((1 shl (cueState.ordinal + 3)))

  var activeCue: Cue? = null
  var distanceToNext: Double = 0.0
  var distanceFromStart: Double = 0.0

  var trackDistance: Double = 0.0
  var crossTrackDistance: Double = 0.0
  var cueDistance: Double = 0.0

  var atFinish: Boolean = false
  var offCourse: Boolean = false
  var cueState: CueState = CueState.None
  var nearest: GradeTimeEstimator.UpdateResult = GradeTimeEstimator.UpdateResult(-1.0, null)

  override fun toString(): String {
    return "Cue: $cueIndex State: $cueState TrackIndex: $trackIndex"
  }
}
