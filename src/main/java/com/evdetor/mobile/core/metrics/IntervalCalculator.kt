/*
 * Accumulates per-interval ride statistics from track points and passes them to an IntervalSeed
 * that decides when an interval ends. Each accruePoint call updates distance and duration measured
 * from the interval's first point, elevation gain and loss, a climbing rate from filtered
 * segments, moving versus stopped time, and heart rate, power and cadence averages. The seed then
 * inspects this calculator and the ride-wide one. When it triggers, a snapshot copy is enqueued as
 * a job tagged with the seed key, and when it advances, the counters reset for the next interval.
 */
package com.evdetor.mobile.core.metrics

import averaging.Averager
import averaging.DataAverage
import com.evdetor.mobile.core.UnitConstants
import com.evdetor.mobile.core.model.TrackPoint
import ride.stats.ActivityStats
import kotlin.math.abs
import app.metrics.interval.IntervalSeed
import tasks.OneOfDataJob

class IntervalCalculator(val seed: IntervalSeed) : ActivityStats {
  override var distance: Double = 0.0
  override var duration: Long = 0
  override var movingTime: Long = 0
  override var vam: Double = 0.0
  override var elevationGain = 0.0
    private set
  override var elevationLoss = 0.0
    private set
  override val averageWatts: Double
    get() = wattsAverager.average()
  override val averageCadence: Double
    get() = cadenceAverager.average()
  override val averageHR: Double
    get() = hrAverager.average()
  private var vamHoursClimbed = 0.0
  private var vamMetersClimbed = 0.0
  private var firstStamp: Long = 0
  var stoppedTime: Long = 0
    private set
  var isUnsubscribe: Boolean = false

  var hrAverager: Averager = DataAverage()
  var wattsAverager: Averager = DataAverage()
  var cadenceAverager: Averager = DataAverage()
  private var maxSpeed = 0.0

  private var startDistance = 0.0

  init {
    reset()
  }

  /**
   * Numbers are copied, but the averagers are shared by reference; the snapshot still keeps them
   * intact because reset replaces the originals with new averagers instead of clearing them.
   */
  constructor(clone: IntervalCalculator) : this(clone.seed) {
    this.distance = clone.distance
    this.duration = clone.duration
    this.vamHoursClimbed = clone.vamHoursClimbed
    this.vamMetersClimbed = clone.vamMetersClimbed
    this.movingTime = clone.movingTime
    this.stoppedTime = clone.stoppedTime
    this.maxSpeed = clone.maxSpeed
    this.elevationGain = clone.elevationGain
    this.elevationLoss = clone.elevationLoss
    this.vam = clone.vam
    this.firstStamp = clone.firstStamp
    this.hrAverager = clone.hrAverager
    this.wattsAverager = clone.wattsAverager
    this.cadenceAverager = clone.cadenceAverager
    this.startDistance = clone.startDistance
  }

  fun reset() {
    elevationGain = 0.0
    elevationLoss = 0.0

    vamHoursClimbed = 0.0
    vamMetersClimbed = 0.0

    movingTime = 0
    stoppedTime = 0

    firstStamp = 0
    distance = 0.0
    duration = 0
    startDistance = 0.0

    hrAverager = DataAverage()
    wattsAverager = DataAverage()
    cadenceAverager = DataAverage()
  }

  fun accruePoint(
    pt: TrackPoint,
    timeDelta: Long,
    elevDelta: Double,
    elevGainDelta: Double,
    lap: Boolean,
    rideIntervals: IntervalCalculator
  ) {
    // A zero firstStamp marks an empty interval; the first point becomes the baseline, so duration
    // and distance start at zero.
    if (firstStamp == 0L) {
      firstStamp = pt.time
      startDistance = pt.distance
    }

    if (pt.speed > maxSpeed) {
      maxSpeed = pt.speed
    }

    // Only before any elevation is recorded, a first delta larger than 5 in size counts as 0; for
    // example, an opening delta of 12 adds nothing to either total.
    val smoothedElevDelta = if (elevationGain == 0.0 && elevationLoss == 0.0) {
      if (abs(elevDelta) > 5) {
        // This is just bizarre data
        0.0
      } else {
        elevDelta
      }
    } else {
      elevDelta
    }
    if (smoothedElevDelta > 0) {
      elevationGain += smoothedElevDelta
    } else {
      elevationLoss -= smoothedElevDelta
    }

    // The rate check uses elevGainDelta, but accumulation adds smoothedElevDelta; for example,
    // 36000 ms is 0.01 h, and a gain of 2 gives 200 per hour, which lies within 50 to 5000, so the
    // segment counts.
    if (elevGainDelta > 0 && timeDelta > 0) {
      val hoursDelta = (timeDelta / MILLISECONDS_PER_HOUR)
      val vertInstant = elevGainDelta / hoursDelta
      if (vertInstant > MIN_INSTANT_VAM && vertInstant < MAX_INSTANT_VAM) {
        vamHoursClimbed += hoursDelta
        vamMetersClimbed += smoothedElevDelta
        vam = vamMetersClimbed / vamHoursClimbed
      }
    }

    // A speed equal to the threshold counts as stopped.
    if (pt.speed > UnitConstants.MOVING_SPEED_THRESHOLD) {
      movingTime += timeDelta
    } else {
      stoppedTime += timeDelta
    }

    // Zero readings are skipped, so gaps in sensor data do not pull the averages down.
    if (pt.hr > 0.0) {
      hrAverager.addValue(pt.time, pt.hr)
    }
    if (pt.watts > 0.0) {
      wattsAverager.addValue(pt.time, pt.watts)
    }
    if (pt.cad > 0.0) {
      cadenceAverager.addValue(pt.time, pt.cad)
    }
    duration = pt.time - firstStamp
    distance = pt.distance - startDistance

    // The seed runs after every field is updated because it reads this calculator's current
    // totals.
    seed.update(this, rideIntervals, lap)

    if (seed.isTriggered) {
      // The copy is taken before the possible reset below, so the job sees the finished interval's
      // values.
      OneOfDataJob(rideIntervals, IntervalCalculator(this)).setTag(seed.key).enqueue()
    }
    if (seed.isAdvanced) {
      reset()
    }
  }

  companion object {
    private const val MAX_INITIAL_ELE_DIFF = 5.0
    private const val MILLISECONDS_PER_HOUR = (60 * 60 * 1000).toDouble()
    private const val MIN_INSTANT_VAM = 50.0
    private const val MAX_INSTANT_VAM = 5000.0
  }
}
