package com.evdetor.mobile.lib.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.hardware.Sensor;
import android.location.Location;
import android.os.Looper;
import app.main.RWAppHelper;
import app.resources2.AppUtils;
import app.resources2.ResourceIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * J45: barometric elevation. Offline (no elevation lookup), ten pressure readings with GPS fixes
 * calibrate the sea-level pressure, after which points get their altitude from the barometer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RWAppHelper.class)
public class ElevationCalculatorTest {
    @Test
    public void pressureReadingsCalibrateToTheGpsAltitude() {
        RWAppHelper app = RWAppHelper.getInstance();
        AppUtils.writeBooleanPref(app, app.getString(ResourceIds.pref_offline_key), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isOffline());

        ElevationCalculator calc = new ElevationCalculator();
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        float hPa = 989.5f; // about 200 m above a standard sea level

        ContentValues before = new ContentValues();
        calc.onPressureChanged(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[]{hPa}).build(), null);
        calc.populate(before);
        assertTrue("uncalibrated points keep the raw pressure", before.containsKey("baro"));
        assertFalse(before.containsKey("altitude"));

        long time = 1_700_000_000_000L;
        for (int i = 0; i < 10; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(45.0);
            fix.setLongitude(-122.0);
            fix.setAltitude(200.0);
            fix.setAccuracy(5f);
            fix.setTime(time);
            calc.onPressureChanged(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[]{hPa}).build(), fix);
            time += 2_000;
        }

        calc.onPressureChanged(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[]{hPa}).build(), null);
        ContentValues after = new ContentValues();
        calc.populate(after);
        assertTrue(calc.suppliesAltitude());
        assertEquals(200.0, after.getAsDouble("altitude"), 0.5);
        calc.shutdown();
    }
}
