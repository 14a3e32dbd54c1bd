package com.evdetor.mobile.lib.filters

import android.hardware.Sensor
import android.hardware.SensorManager
import app.database.TrackPointStore
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.recording.RecordingHost
import com.evdetor.mobile.lib.model.misc.iterator
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * J45: a ride on a phone with a barometer. The logger's ElevationCalculator looks up the elevation of ten GPS fixes
 * (the elevation lookup host: its stand-in answers the stored elevation nearest each fix), calibrates the sea-level
 * pressure from them where GPS reads 30 m or more too high, and from then on the ride's points take their altitude
 * from the barometer: the looked-up 10 m, not the GPS's 50 m.
 */
@RunWith(RobolectricTestRunner::class)
class ElevationCalculatorTest {
    @get:Rule val host = RecordingHost()

    @Test
    fun rideAltitudeIsCalibratedFromTheLookedUpElevation() {
        val server = AppHost.startServer()
        try {
            server.store().add("elevations", JsonParser.parseString("""{"lat": 45.5, "lng": -122.6, "elevation": 10}""").asJsonObject, 0)
            server.store().add("elevations", JsonParser.parseString("""{"lat": 47.0, "lng": -122.6, "elevation": 900}""").asJsonObject, 0)
            val sensors = host.app.getSystemService(SensorManager::class.java)
            val pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
            shadowOf(sensors).addSensor(pressure)
            host.startFromLauncher()

            // Each fix is followed by a pressure reading, until the points are written with the barometer's altitude.
            fun lastAltitude() = TrackPointStore.queryPoints(host.trip, false, null)!!.use { c ->
                c.iterator { it.getDouble(it.getColumnIndexOrThrow("altitude")) }.lastOrNull()
            }
            host.waitUntil("calibrated") {
                host.ride(1)
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(floatArrayOf(1012f)).build())
                lastAltitude()?.let { Math.abs(it - 10.0) < 0.5 } == true
            }
            assertEquals(10.0, lastAltitude()!!, 0.5)
        } finally {
            server.stop()
        }
    }
}
