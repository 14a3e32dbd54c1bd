/*
 * Holds a marker's position with either an orientation or a title, plus an opaque native marker
 * object. Every field is transient, so Gson and Java serialization skip them.
 */
package com.evdetor.mobile.lib.model.tracks;

import com.evdetor.mobile.core.model.LatLng;

public class TrackMarker {
    private transient LatLng ll;
    public transient double orientation;
    private transient String tit;

    public transient Object nativeMarker;

    public TrackMarker(LatLng ll, double orientation) {
        this.ll = ll;
        this.orientation = orientation;
    }

    public TrackMarker(LatLng ll, String tit) {
        this.ll = ll;
        this.tit = tit;
    }

    public TrackMarker() { }

    public LatLng getPosition() {
        return ll;
    }

    public String getTitle() {
        return tit;
    }
}
