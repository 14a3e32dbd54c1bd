/*
 * Turns environmental packets into temperature and pressure readings, and into an altitude
 * whenever pressure is present, then posts both to their own listener sets. The altitude is
 * computed from the measured pressure against a reference pressure. That reference is read once
 * from a shared preferences file, falling back to the standard pressure, and cached in
 * ReadingState. All reading state is changed under the ReadingState lock, and listeners run on the
 * handler's thread.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import app.units.AltitudeCalculator;
import app.units.Distance;
import app.units.Pressure;
import app.units.Temperature;
import app.units.Timestamp;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ElevationCapability;
import com.ralrevio.connector.capabilities.EnvironmentCapability;
import com.ralrevio.connector.packets.Packet;

import logging.Logger2;
import environment.EnvironmentalPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class ElevationEnvironmentCharacteristic extends CharacteristicHelper implements ElevationCapability, EnvironmentCapability {

    private static final Logger2 LOG = new Logger2("DWE_Helper");

    private final SharedPreferences preferences;

    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so this object must be
     * built on a thread that has one, and callbacks run there.
     */
    protected final Handler handler = new Handler();

    private final CopyOnWriteArraySet<ElevationListener> elevationListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<EnvironmentListener> environmentListeners = new CopyOnWriteArraySet<>();

    private final ReadingState readings = new ReadingState();

    public ElevationEnvironmentCharacteristic(Context context, CharacteristicHost host) {
        super(host);
        this.preferences = context.getSharedPreferences("DWE_Helper", Context.MODE_PRIVATE);
    }

    /**
     * Caches the reference on first use, so a later change to the stored value is not picked up by
     * this instance. The value is stored as a decimal string in pascals; a non-numeric string
     * makes parseDouble throw NumberFormatException.
     */
    private Pressure getPressure() {
        synchronized (readings) {
            if (readings.pressure == null) {
                double pascals = Double.parseDouble(preferences.getString("standardPressure", Double.toString(AltitudeCalculator.STANDARD_PRESSURE.getValue())));
                readings.pressure = Pressure.fromPascals(pascals);
            }
            return readings.pressure;
        }
    }

    private void notifyElevation(final ElevationData elevationData) {
        LOG.i("notifyElevationData", elevationData);

        if (elevationListeners.isEmpty()) {
            return;
        }

        // Posted rather than called directly, so listener code runs on the handler thread, not the
        // packet thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ElevationListener listener : elevationListeners) {
                    listener.onElevationData(elevationData);
                }
            }
        });
    }

    private void notifyEnvironment(final EnvironmentData environmentData) {
        LOG.i("notifyEnvironmentData", environmentData);

        if (environmentListeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                for (EnvironmentListener listener : environmentListeners) {
                    listener.onEnvironmentData(environmentData);
                }
            }
        });
    }

    @Override
    public void onPacket(Packet p) {
        switch (p.getType()) {
            case DWE_Packet: {
                // getPressure also locks readings; Java monitors are re-entrant, so calling it
                // inside this block does not deadlock.
                synchronized (readings) {
                    EnvironmentalPacket packet = (EnvironmentalPacket) p;
                    Timestamp timestamp = Timestamp.fromMillis(p.getTimestamp());

                    Temperature temperature = null;
                    {
                        Double degc = packet.getTemperature();
                        if (degc != null) {
                            temperature = Temperature.fromCelsius(degc);
                        }
                    }

                    Pressure pressure = null;
                    {
                        Double pascals = packet.getPressure();
                        if (pascals != null) {
                            pressure = Pressure.fromPascals(pascals);
                        }
                    }

                    {
                        // Environment data is sent for every packet, even when temperature and
                        // pressure are both null.
                        readings.environment = new EnvironmentData(timestamp, temperature, pressure);
                        notifyEnvironment(readings.environment);
                        registerCapability(Capability.CapabilityType.Environment);
                    }

                    // Without pressure no altitude can be computed, so elevation data and the
                    // Elevation capability are skipped for that packet.
                    if (pressure != null) {
                        Distance altitude = AltitudeCalculator.altitudeFromPressure(pressure, getPressure());
                        {
                            readings.elevation = new ElevationData(timestamp, altitude);
                            notifyElevation(readings.elevation);
                            registerCapability(Capability.CapabilityType.Elevation);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void clearState() {
        // Only listeners are dropped; the cached reference pressure and the last readings are
        // kept.
        environmentListeners.clear();
        elevationListeners.clear();
    }

    @Override
    public void addListener(ElevationListener listener) {
        elevationListeners.add(listener);
    }

    @Override
    public void addListener(EnvironmentListener listener) {
        environmentListeners.add(listener);
    }

    private static class ReadingState {
        Pressure pressure; // reference pressure for the altitude calculation

        ElevationData elevation; // last elevation reading.
        EnvironmentData environment; // last environment reading.
    }
}
