// Stand-in for Google Play services location: the request of a settings check.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {}

    public static final class Builder {
        public LocationSettingsRequest build() { return new LocationSettingsRequest(); }
    }
}
