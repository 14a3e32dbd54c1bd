/*
 * Decides for each navigation update whether it is an announcement edge, and if so enqueues the
 * data as a NavDataJob and logs it. Off-course warnings repeat at most once per 60 000 ms unless
 * forced. On course, an edge fires on forcing, on return from off course, or when the cue key
 * changes. Last cue key, previous off-course flag and last warning time persist between calls.
 */
package com.evdetor.mobile.lib.nav

import app.jobs2.NavDataJob

class CueEdgeSender(private val debugName: String) {
  enum class State { None, Fresh, Continuing }

  private var lastCueKey: Int? = null
  private var wasOff: Boolean = false
  private var lastWarnTime: Long? = null

  fun evaluate(data: NavData, force: Boolean): State {
    val now = System.currentTimeMillis()
    val timeSinceWarn = lastWarnTime?.let { now - it }
    val warnReady = timeSinceWarn == null || timeSinceWarn > 60 * 1000

    val edge: State = when {
      data.offCourse -> {
        lastCueKey = null
        when {
          force || (warnReady && !data.atFinish) -> {
            lastWarnTime = now
            // Fresh for the first warning since warnings were cleared by an on-course edge,
            // Continuing for repeats.
            if (timeSinceWarn == null) State.Fresh else State.Continuing
          }
          else -> State.None
        }
      }
      force || wasOff -> {
        lastWarnTime = null
        lastCueKey = data.cueKey
        State.Fresh
      }
      data.cueState == NavData.CueState.None -> State.None
      data.cueKey == lastCueKey -> State.None
      else -> {
        lastWarnTime = null
        lastCueKey = data.cueKey
        State.Fresh
      }
    }

    if (edge != State.None) {
      val job = NavDataJob(data).setTag(TAG_NAV_AND_STATS)
      job.enqueue()
      logging.Logger2.log("onUpdate: $debugName off: ${data.offCourse}, wasOff: $wasOff, timeSinceWarn: $timeSinceWarn, state: ${data.cueState}, edge: $edge, force: $force")
    }

    // Recorded after the decision, so the next on-course update sees the return and fires Fresh.
    wasOff = data.offCourse
    return edge
  }
}
