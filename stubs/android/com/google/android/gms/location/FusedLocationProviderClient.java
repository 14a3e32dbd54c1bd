// Stand-in for Google Play services location: the fused provider, handed on to the GPS provider of
// android.location.LocationManager (a Robolectric run feeds it fixes through ShadowLocationManager).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Location calls go to the GPS provider of the system LocationManager rather than the fused
 * provider, so fixes come from GPS alone and the request's interval is the only setting passed on.
 */
public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
            @Override public void onProviderEnabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }
            @Override public void onProviderDisabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(false));
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        synchronized (listeners) {
            LocationListener old = listeners.put(callback, listener);
            if (old != null) manager.removeUpdates(old);
        }
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, listener,
                looper != null ? looper : Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) { listener = listeners.remove(callback); }
        if (listener != null) manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    /** The next fix of the GPS provider. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        // The priority argument is ignored here, unlike Play services, which chooses its location
        // sources by it.
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                source.setResult(location);
            }
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
        token.whenCancelled(() -> manager.removeUpdates(listener));
        return source.getTask();
    }
}
