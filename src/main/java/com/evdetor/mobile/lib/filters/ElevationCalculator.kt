/*
 * Estimates altitude from barometer readings by calibrating a sea-level reference pressure against
 * location fixes. onPressureChanged sums readings and, while no reference exists, turns suitable
 * fixes into ElevationRequest samples, adding them directly when offline or sending them through
 * dataSync, whose callbacks call addSample. Ten samples yield a trimmed reference pressure.
 * populate drains the summed readings, writing altitude once a reference exists and averaged raw
 * pressure before that.
 */
package com.evdetor.mobile.lib.filters

import android.content.ContentValues
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.location.Location

import com.evdetor.mobile.core.async.AsyncRequestHandler

import app.database.TrackPointStore

import app.sensor.ExtendedDataProvider
import app.lifecycle.Shutdownable

import app.jobs.net.ElevationRequest

import logging.Logger2

import base.AppDispatchers

class ElevationCalculator : ExtendedDataProvider, Shutdownable
{
  private val dataSync = MyDataSync().also {
    it.register(ElevationCalculator::class.java.toString())
  }

  private val samples = ArrayList<ElevationRequest>(kMaximumSamples)
  private var lastSensorTime = 0L
  private var lastLocationTime = 0L
  private var lastAltitude = 0.0

  private var seaLevelPressure = 0.0
  private var pressureSum = 0.0
  private var pressureCount = 0

  private var requestPending = false
  private var rampSteps = 0
  private var recalculatedPressure = 0.0
  private var lastRecalcTime = 0L

  // Averages the readings since the last drain and resets the sums. Callers must make sure
  // pressureCount is above zero first.
  private fun takeAveragePressure(): Double
  {
    synchronized(this) {
      val pressure = pressureSum / pressureCount
      pressureSum = 0.0
      pressureCount = 0
      return pressure
    }
  }

  // With no new readings, returns the previous altitude, so repeated populate calls between sensor
  // events give the same value.
  private fun calculateAltitude(): Double
  {
    if (pressureCount > 0) {
      lastAltitude = kEarthRadius * (1 - Math.pow(takeAveragePressure() / getCorrectedSeaLevel(), earthAltPower))
    }
    return lastAltitude
  }

  // While rampSteps is positive, blends the old and the recalculated reference. At 15 the result
  // is all old value, and at 1 it is 14/15 new and 1/15 old, after which the new value is adopted.
  // Before any reference exists, standard atmosphere is used.
  private fun getCorrectedSeaLevel(): Double
  {
    // To avoid jumps, gradually bring in the corrected sea level pressure
    if (rampSteps > 0) {
      Logger2.log("Correction Ramp: $rampSteps")
      val weight = rampSteps
      val total = kCorrectionRampLength
      val result = ((total - weight) * recalculatedPressure + weight * seaLevelPressure) / total
      rampSteps--
      if (rampSteps == 0) {
        seaLevelPressure = recalculatedPressure
      }
      return result
    }
    else {
      return if (seaLevelPressure != 0.0) {
        seaLevelPressure
      }
      else {
        SensorManager.PRESSURE_STANDARD_ATMOSPHERE.toDouble()
      }
    }
  }

  // A sample is allowed only when no lookup is in flight, no reference is set, the batch has room,
  // and at least one second of fix time has passed since the last sample.
  private fun shouldRequestCorrection(loc: Location): Boolean
  {
    if (requestPending) {
      return false
    }
    if (seaLevelPressure != 0.0) {
      return false
    }
    if (samples.size >= kMaximumSamples) {
      return false
    }
    if (loc.time - lastLocationTime < kMinimumSampleInterval) {
      return false
    }
    return true
  }

  fun onPressureChanged(e: SensorEvent, loc: Location?)
  {
    synchronized(this) {
      // The sums change under the lock because populate drains the same fields.
      pressureSum += e.values[0]
      pressureCount++
      lastSensorTime = System.currentTimeMillis()
      if (loc != null) {
        if (seaLevelPressure == 0.0 && shouldRequestCorrection(loc)) {
          // Use the sample as is, without looking up its elevation
          if (AppDispatchers.instance.isOffline()) {
            addSample(ElevationRequest(loc, e.values[0].toDouble()))
          }
          else if (loc.accuracy < kMaximumSampleAccuracy) {
            requestPending = true
            dataSync
                .doRequest(ElevationRequest(loc, e.values[0].toDouble()))
          }
        }
      }
    }
  }

  override fun populate(cv: ContentValues)
  {
    if (seaLevelPressure != 0.0) {
      cv.put("altitude", calculateAltitude())
    }
    else if (pressureCount > 0) {
      cv.put("baro", takeAveragePressure())
    }
  }

  fun addSample(r: ElevationRequest)
  {
    samples.add(r)
    // shouldRequestCorrection compares each new fix's time against this value.
    lastLocationTime = r.time
    if (samples.size == kMaximumSamples) {
      val values = DoubleArray(kMaximumSamples)
      var n = 0
      for (sample in samples) {
        val ele = sample.elevation

        // The looked-up elevation is used only when GPS altitude exceeds it by 30 or more. For
        // example, GPS 150 with a lookup of 100 uses 100, but GPS 110 with a lookup of 100 uses
        // 110. Each value applies calculateAltitude's formula in reverse (alphaTerm is about
        // 1/earthAltPower).
        if (ele != null && sample.altitude - ele >= 30) {
          values[n] = sample.scale / Math.pow(1 - ele / kEarthRadius, alphaTerm)
        }
        else {
          values[n] = sample.scale / Math.pow(1 - sample.altitude / kEarthRadius, alphaTerm)
        }
        n++
      }

      // Remove outliers
      var minValue = 2000.0
      var maxValue = 0.0

      var sum = 0.0
      var i = 0
      while (i < n) {
        if (values[i] < minValue) {
          minValue = values[i]
        }
        if (values[i] > maxValue) {
          maxValue = values[i]
        }
        sum += values[i]
        i++
      }
      // Ten values lose their lowest and highest, leaving eight to average. With only two values,
      // just the highest is dropped.
      if (n > 2) {
        sum -= minValue // Remove lowest outlier
        n--
      }
      if (n > 1) {
        sum -= maxValue // Remove top outlier
        n--
      }
      recalculatedPressure = if (n > 0) sum / n else SensorManager.PRESSURE_STANDARD_ATMOSPHERE.toDouble()

      // An existing reference is blended 60% new to 40% old, then ramped in. A first reference is
      // adopted at once.
      if (seaLevelPressure != 0.0) {
        recalculatedPressure = recalculatedPressure * 0.6 + seaLevelPressure * (1.0 - 0.6)
        rampSteps = kCorrectionRampLength
      }
      else {
        seaLevelPressure = recalculatedPressure
        TrackPointStore.fixBadElevations(recalculatedPressure)
      }

      Logger2.log("Completed recalculation: GPS ele ${r.altitude}, GIS ele ${r.elevation} Corrected SL: $seaLevelPressure")
      samples.clear()
      lastRecalcTime = System.currentTimeMillis()
    }
  }

  // A reading counts as recent for 5000 ms after the last pressure event.
  private val isRecentReading: Boolean
    get() = System.currentTimeMillis() - lastSensorTime <= 5000

  override fun suppliesAltitude(): Boolean = isRecentReading

  override fun isEnabled(): Boolean = true

  override fun shutdown() = dataSync.unRegister()

  private inner class MyDataSync : AsyncRequestHandler() {
    // Both outcomes add the sample, so a failed lookup still fills the batch, and both clear
    // requestPending.
    fun onRequestOk(r: ElevationRequest) {
      addSample(r)
      requestPending = false
    }

    fun onRequestError(r: ElevationRequest) {
      addSample(r)
      requestPending = false
    }
  }

  companion object {
    private const val kMaximumSamples = 10
    private const val kMinimumSampleInterval = 1000L
    private const val kMaximumSampleAccuracy = 30.0f
    private const val kCorrectionRampLength = 15

    private const val kEarthRadius = 44307.694
    private const val alphaTerm = 5.25530260032
    private const val earthAltPower = 0.190284
  }
}
