/*
 * Keeps a stack of navigation engines for one ride. The engine for the planned route stays at the
 * end of the list and each accepted reroute is inserted at the front, so firstEngine is the newest
 * route. Every position update is fed to all engines, and the newest is dropped once its
 * trackDistance falls under 20.0 or it goes off course while the planned route is on course.
 * Off-course edges schedule an automatic reroute whose job aims at a point on the planned route
 * and, on success, adds a new engine.
 */
package com.evdetor.mobile.lib.nav

import android.os.Handler
import androidx.annotation.Keep
import app.main.RWAppHelper
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.model.ConcreteTP
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.NavPosition
import com.evdetor.mobile.core.model.minAngleTo
import com.evdetor.mobile.lib.jobs.events.RWNavEngineEvent
import com.evdetor.mobile.lib.jobs.events.RideEventRequest
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteMetadata
import com.evdetor.mobile.lib.nav.reroute.RerouteEngine
import com.evdetor.mobile.lib.output.SpeechEventJob
import com.evdetor.mobile.lib.output.SpeechTone
import com.evdetor.mobile.lib.util.postAtTimeWithToken
import app.jobs2.NavDataJob
import app.reroute.RerouteJob
import app.resources2.AppUtils
import nl.snp.mobile.R
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

const val TAG_NAV_AND_STATS = "com.evdetor.mobile.lib.metrics.NAV_AND_STATS"

class NavigationManager(
  private val navigationEnabled: Boolean,
  troute: Troute,
  full: TrouteFull,
  localTripId: TrouteLocalId
) {
  /**
   * Index 0 holds the newest engine; the planned-route engine built here stays last, because
   * popEngine removes from the front and refuses to remove the final entry.
   */
  private val engines = mutableListOf(createEngine(navigationEnabled, troute, full, localTripId))

  private val lastEngine get() = engines.last()
  private val firstEngine get() = engines.first()

  var currentDataValue: NavData? = null
    private set

  // Last data from the original route while on course
  private var initialData: NavData? = null

  private val handler = Handler()
  /**
   * Set by startReroute and cleared by either reroute callback or when no job can be built, so
   * only one reroute runs at a time.
   */
  private var rerouting = false
  /**
   * Set by popEngine(alreadyOffCourse = true); the next scheduleAutoReroute call consumes it and
   * schedules nothing.
   */
  private var skipNextReroute = false
  private var lastUpdateTime = 0L

  /**
   * Cues and track data come from the newest engine, so they switch when a reroute engine is added
   * or popped.
   */
  val cues get() = firstEngine.cues
  val routeData get() = firstEngine.trackData
  val lock: Lock = ReentrantLock()

  @Suppress("MemberVisibilityCanPrivate")
  val firstRoute get() = firstEngine.routeHolder
  /**
   * Non-null only while a reroute engine exists; it then returns the holder of the last engine in
   * the list.
   */
  val rerouteRoute get() = if (hasFallbackEngine) lastEngine.routeHolder else null
  /**
   * Builds a new job on every read, from the planned route's engine; null when that engine can
   * choose no route position.
   */
  val rerouteJob get() = lastEngine.createRerouteJob()

  val hasFallbackEngine get() = engines.size > 1

  private fun scheduleAutoReroute() {
    if (skipNextReroute) {
      skipNextReroute = false
      return
    }

    val autoRerouteEnabled = AppUtils.getBooleanPref(
      "pref_nav_auto_reroute",
      RWAppHelper.instance.resources.getBoolean(R.bool.pref_automatic_recording_default)
    )

    if (autoRerouteEnabled) {
      // Example: if the last automatic reroute started 10 000 ms ago (over 4 000), the next
      // attempt waits 2 000 ms; if 1 000 ms ago, it waits 45 000 ms.
      val interval = if (System.currentTimeMillis() - lastUpdateTime > SHORT_DELAY_MS) RETRY_DELAY_MS else LONG_DELAY_MS

      // The handler is its own token, which is what cancelAutoReroute removes; the check re-reads
      // the planned route's data, so a return to course before the delay skips the reroute.
      handler.postAtTimeWithToken(interval, handler) {
        val data = lastEngine.lastData
        if (data == null || data.offCourse) {
          lastUpdateTime = System.currentTimeMillis()
          startReroute()
        }
      }
    }
  }

  private fun onRerouteSuccess(rrj: RerouteJob, job: RWAsyncJob) {
    rerouting = false
    RideEventRequest.reportEvent(RideEventRequest.RideEvent.RerouteSuccess)
    val route = rrj.route
    if (route != null) {
      val rerouteRoute = Troute(null, Troute.Type.LocalRoute, "")
      val lastData = lastEngine.lastData
      // The engine is added only if the planned route is still off course or has no data, so a
      // ride back on course meanwhile keeps its engines.
      if (lastData == null || lastData.offCourse) {
        addEngine(false, rerouteRoute, route, null)
      }
    }
  }

  private fun onRerouteFailure(rrj: RerouteJob, job: RWAsyncJob) {
    rerouting = false

    SpeechEventJob.enqueue(SpeechTone.OffCourse, RWAppHelper.instance.getString(R.string.reroute_failed))

    RideEventRequest.reportEvent(
      if (rrj.failureReason == RerouteEngine.FailureReason.Network) {
        RideEventRequest.RideEvent.RerouteFailNoNetwork
      } else {
        RideEventRequest.RideEvent.RerouteFailNoPath
      }
    )
  }

  fun popEngine(alreadyOffCourse: Boolean = false) {
    if (engines.size == 1) {
      logging.Logger2.warn("pop: Ignoring attempt to pop last nav engine")
      return
    }
    engines.removeFirst().stop()

    if (alreadyOffCourse) {
      skipNextReroute = true
    }
  }

  fun addEngine(alreadyOffCourse: Boolean, troute: Troute, full: TrouteFull, localTripId: TrouteLocalId?) {
    // The last engine's cueDistance is handed over; being non-null marks the new engine as
    // following earlier navigation, which enables its U-turn check.
    val cueDistance = engines.lastOrNull()?.lastData?.cueDistance
    engines.add(0, NE2Wrap(alreadyOffCourse, troute, full, localTripId, cueDistance))
  }

  fun updatePosition(newPoint: LatLng, preFilteredPoint: LatLng?, heading: Double, accuracy: Double, epoch: Long): NavData {
    var justChangedEngine = false
    // Every engine is updated, so each keeps lastData current even when its result is not
    // reported.
    var results = engines.map {
      it to it.updateData(newPoint, preFilteredPoint, heading, accuracy, epoch)
    }

    // Example with two engines: the reroute engine reports trackDistance 15.0 and the planned
    // route is on course, so the reroute engine is popped and its result dropped.
    if (
      engines.size > 1 &&
      (results.first().second.trackDistance < 20.0 || results.first().second.offCourse) &&
      !results.last().second.offCourse
    ) {
      logging.Logger2.log("resolvePoint: ending reroute")
      popEngine()
      results = results.drop(1)
      justChangedEngine = true
    }

    currentDataValue = results.first().second

    val firstData = currentDataValue!!
    val (firstEngine, _) = results.first()

    // initialData is refreshed only while the planned route is the sole engine and on course.
    if (engines.size == 1 && !firstData.offCourse) {
      initialData = firstData
    }

    // Edge handling runs only when navigationEnabled is false; justChangedEngine forces an edge
    // after an engine was popped.
    if (!navigationEnabled) {
      val edge = firstEngine.edgeSender.evaluate(firstData, justChangedEngine)
      if (edge == CueEdgeSender.State.Fresh) {
        logging.Logger2.log("Navigation Edge: $firstData")

        // A Fresh off-course edge schedules a reroute; a Fresh on-course edge clears any pending
        // skip and removes queued attempts.
        if (firstData.offCourse) {
          scheduleAutoReroute()
        } else {
          skipNextReroute = false
          cancelAutoReroute()
        }
      }
    }

    return firstData
  }

  fun stopEngines() {
    cancelAutoReroute()
    engines.forEach { it.stop() }
  }

  fun startReroute() {
    if (rerouting) return
    rerouting = true

    // Reroutes always start from the planned route alone, so every reroute engine is dropped
    // first.
    while (hasFallbackEngine) {
      popEngine()
    }

    rerouteJob?.apply {
      SpeechEventJob.enqueue(SpeechTone.Generic, RWAppHelper.instance.getString(R.string.rerouting))

      RideEventRequest.reportEvent(RideEventRequest.RideEvent.RerouteStart)

      setSuccessCallback{ onRerouteSuccess(this, it) }
      setErrorCallback { onRerouteFailure(this, it) }
      enqueue()
    } ?: run {
      rerouting = false
      RideEventRequest.reportEvent(RideEventRequest.RideEvent.RerouteFailNoPath)
    }
  }

  private fun cancelAutoReroute() {
    handler.removeCallbacksAndMessages(handler)
  }


  /**
   * Pairs a route with its own CueEdgeSender, so edge state is kept per engine; updateData stores
   * each computed result as lastData.
   */
  private abstract class EngineWrap(val troute: Troute, private val full: TrouteFull) {
    val routeHolder: RouteHolder = RouteHolder(troute, full)
    val edgeSender: CueEdgeSender = CueEdgeSender(troute.toString())
    abstract val cues: List<Cue>
    abstract val trackData: GradeTimeEstimator?

    abstract fun stop()
    abstract fun createRerouteJob(): RerouteJob?

    var lastData: NavData? = null
      private set

    abstract fun computeData(
      newPoint: LatLng, preFilteredPoint: LatLng?,
      heading: Double, accuracy: Double, epoch: Long): NavData

    fun updateData(
      newPoint: LatLng, preFilteredPoint: LatLng?,
      heading: Double, accuracy: Double, epoch: Long): NavData {
      val newData = computeData(newPoint, preFilteredPoint, heading, accuracy, epoch)
      lastData = newData
      return newData
    }
  }

  // NavEngine v2 Wrapper
  private class NE2Wrap(
    alreadyOffCourse: Boolean,
    troute: Troute,
    full: TrouteFull,
    localTripId: TrouteLocalId?,
    cueDistance: Double?
  ): EngineWrap(troute, full) {
    override val cues: List<Cue>
    override val trackData: GradeTimeEstimator?

    private val engine: com.evdetor.mobile.lib.nav.NavEngine
    private val hasPreviousNav = cueDistance != null
    private val dataSync: AsyncRequestHandler

    init {
      val points = full.track.points
      val bounds = full.track.bounds
      val routeCues = full.cues
      val gradeSegments = full.track.gradeSegments
      val tripId = localTripId?.value ?: ""
      val prefsProvider = PrefsNavSessionProvider(alreadyOffCourse)
      engine = com.evdetor.mobile.lib.nav.NavEngine(
        alreadyOffCourse, points, bounds, routeCues, gradeSegments, tripId, prefsProvider, hasPreviousNav)
      cues = engine.cues
      trackData = engine.gradeTracker


      // With no earlier navigation the angle stays 0.0; otherwise it is minAngleTo between the
      // first match's heading and the passed cueDistance, 0.0 if there is no match.
      val initialAngle = if (cueDistance != null) {
        engine.getFirstMatch()?.heading?.minAngleTo(cueDistance) ?: 0.0
      } else {
        0.0
      }

      val initialUTurnCue = cues.firstOrNull()
      // Example: after earlier navigation, an angle of 150.0 (over 120.0) or a first cue with
      // action UTURN makes a U-turn cue necessary.
      val needUTurn = hasPreviousNav && (initialUTurnCue?.action == Cue.CueAction.UTURN || initialAngle > U_TURN_ANGLE)

      if (needUTurn) {
        val uTurnCue = Cue(Cue.CueAction.UTURN, RWAppHelper.instance.getString(R.string.u_turn))
        // The synthetic U-turn data uses index 0 and state At, and is queued directly rather than
        // through an edge sender.
        val initialData = NavData(uTurnCue, 0, 0.0, 0.0, null, 0, true).apply {
          cueState = NavData.CueState.At
        }
        NavDataJob(initialData)
          .setTag(TAG_NAV_AND_STATS)
          .enqueue()
      }

      // Listens on the same tag the nav data jobs use; Restart resets tracking and
      // DismissOffCourse pauses the engine, until stop unregisters it.
      dataSync = object : AsyncRequestHandler() {
        fun onRequestOk(r: RWNavEngineEvent) {
          when (r.navEvent) {
            RWNavEngineEvent.NavEngineEvent.Restart -> engine.resetTracking()
            RWNavEngineEvent.NavEngineEvent.DismissOffCourse -> engine.pause()
            else -> {}
          }
        }
      }.also {
        it.register(TAG_NAV_AND_STATS)
      }
    }

    override fun stop() {
      engine.stop()
      dataSync.unRegister()
    }

    override fun computeData(newPoint: LatLng, preFilteredPoint: LatLng?, heading: Double, accuracy: Double, epoch: Long): NavData {
      return engine.update(newPoint, preFilteredPoint, heading, accuracy, epoch)
    }

    override fun createRerouteJob(): RerouteJob? {
      val fromTP = engine.chooseRoutePosition() ?: return null

      // Dig into NavEngine details for debugging.
      val debugData = RerouteDebugData(engine.getCurrentPosition(), engine.findStablePosition(),
                                       ConcreteTP(fromTP), troute.path)

      val json = RWGson.gson.toJson(debugData)
      logging.Logger2.log("Rerouting: $json")
      // The debug JSON is also passed to setAdd on the current trip metadata's reroutes, when that
      // metadata exists.
      TrouteMetadata.current?.reroutes?.setAdd(json)

      val factory = RerouteEngine(debugData.routeFrom, debugData.vectorFrom, fromTP, engine.trackPoints)
      return RerouteJob(factory)
    }
  }

  @Keep
  class RerouteDebugData(
    val routeFrom: NavPosition,
    val vectorFrom: NavPosition?,
    val routeTo: ConcreteTP,
    val alongRouteId: String
  )

  open class RouteHolder(val troute: Troute, val fullRoute: TrouteFull)

  companion object {
    private val SHORT_DELAY_MS  = 4_000L
    private val RETRY_DELAY_MS  = 2_000L
    private val LONG_DELAY_MS   = 45_000L
    private val U_TURN_ANGLE    = 120.0

    /**
     * The first engine gets a null cueDistance, so it never counts as having previous navigation
     * and never emits the U-turn cue.
     */
    private fun createEngine(
      nav: Boolean, t: Troute, f: TrouteFull, identifier: TrouteLocalId?,
    ): EngineWrap = NE2Wrap(nav, t, f, identifier, null)
  }
}
