// Stand-in for Google Play services location: which location settings are usable.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private final boolean gpsUsable;

    LocationSettingsStates(boolean gpsUsable) { this.gpsUsable = gpsUsable; }

    public boolean isGpsUsable() { return gpsUsable; }

    @Override public String toString() { return "LocationSettingsStates[gpsUsable=" + gpsUsable + "]"; }
}
