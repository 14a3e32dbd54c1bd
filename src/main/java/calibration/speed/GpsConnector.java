/*
 * Supplies speed samples from the GPS provider: start registers this object for fixes on the main
 * looper, onLocationChanged stores a sample only for fixes that carry a speed, and getSample hands
 * back the latest one. The sample is written on the main thread and may be read from any other, so
 * both sides lock on this object.
 */
package calibration.speed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.units.Speed;
import app.units.Timestamp;
import app.wahoo.listeners.SpeedSource;

import logging.Logger2;

/**
 * Reference speed from the phone's GPS, used to calibrate a footpod when no speed sensor is
 * given. start() asks for GPS fixes; getSample() returns the last fix's speed, or null before the
 * first fix with a speed.
 */
public class GpsConnector implements SpeedSource, LocationListener {

    private static final Logger2 LOG = new Logger2("GpsConnector");

    private final LocationManager locationManager;

    private SpeedSample sample;

    public GpsConnector(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public void start() {
        try {
            // Asks for fixes every 1000 ms with no minimum distance; a missing permission or an
            // absent GPS provider is logged and start returns without updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            LOG.error("start", e.getMessage());
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public synchronized SpeedSample getSample() {
        return sample;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location.hasSpeed()) {
            synchronized (this) {
                // Pairs the phone clock at arrival with the fix's own time; getSpeed is in metres
                // per second.
                sample = new SpeedSample(Timestamp.fromMillis(System.currentTimeMillis()),
                        Timestamp.fromMillis(location.getTime()), Speed.fromMps(location.getSpeed()));
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
