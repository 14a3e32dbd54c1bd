/*
 * Parses a JSON array of compact track-point objects into a Track, or into a plain list of points.
 * Each object is read by readTrackPoint, which fills a TrackPoint and derives its position,
 * distance and speed using the previous point. read then adds every point to the Track and calls
 * build and runGenerators on it.
 */
package com.evdetor.mobile.lib.model.api.deserializers;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.evdetor.mobile.core.model.LatLng;
import com.evdetor.mobile.core.model.TrackPoint;
import com.evdetor.mobile.lib.model.api.RWGson;
import com.evdetor.mobile.lib.model.tracks.RoadClass;
import com.evdetor.mobile.lib.model.tracks.SurfaceType;
import com.evdetor.mobile.lib.model.tracks.Track;

import logging.Logger2;

import java.io.IOException;
import java.util.ArrayList;

public class RWTrackTypeAdapter extends TypeAdapter<Track> {
    /**
     * Single-letter keys are compared by their character code, so a one-character JSON key selects
     * its case directly. Long names are first translated to the same codes.
     */
    private final static int KEY_OPTIONS = 'O';
    private final static int KEY_COLOR = 'C';
    private final static int KEY_ROAD_CLASS = 'R';
    private final static int KEY_GH_SURFACE = 'S';
    private final static int KEY_LAT = 'y';
    private final static int KEY_LNG = 'x';
    private final static int KEY_DISTANCE = 'd';
    private final static int KEY_ELE = 'e';
    private final static int KEY_TEMP = 'T';
    private final static int KEY_POWER = 'p';
    private final static int KEY_CAD = 'c';
    private final static int KEY_SPEED = 's';
    private final static int KEY_HR = 'h';
    private final static int KEY_TIME = 't';

    private void readTrackPoint(JsonReader in, TrackPoint point, TrackPoint previousPoint) throws IOException {
        in.beginObject();
        // 200 lies outside any valid latitude or longitude, so it marks that no coordinate was
        // read.
        double lat = 200d;
        double lng = 200d;
        boolean serverClean = true;

        while (in.peek() != JsonToken.END_OBJECT) {
            String key = in.nextName();
            int keyCode = -1;
            // A one-letter key with a null value falls into the name switch, matches nothing and
            // keeps code -1. The null is then skipped instead of being read as a number.
            if (key.length() == 1 && in.peek() != JsonToken.NULL) {
                keyCode = key.charAt(0);
            } else {
                switch (key) {
                    case "options":
                        keyCode = KEY_OPTIONS;
                        break;
                    case "color":
                        keyCode = KEY_COLOR;
                        break;
                    case "fl":
                        // Flagged point: position and derived values are not computed
                        serverClean = false;
                        break;
                }
            }

            switch (keyCode) {
                case KEY_LAT:
                    lat = in.nextDouble();
                    break;
                case KEY_LNG:
                    lng = in.nextDouble();
                    break;
                case KEY_DISTANCE:
                    point.distance = in.nextDouble();
                    break;
                case KEY_ELE:
                    point.elevation = in.nextDouble();
                    break;
                case KEY_TEMP:
                    point.temp = in.nextDouble();
                    break;
                case KEY_POWER:
                    point.watts = in.nextDouble();
                    break;
                case KEY_HR:
                    point.hr = in.nextDouble();
                    break;
                case KEY_CAD:
                    point.cad = in.nextDouble();
                    break;
                case KEY_SPEED:
                    point.speed = in.nextDouble();
                    break;
                case KEY_TIME:
                    // Time is read as a double and rounded, so 1500.6 becomes 1501.
                    point.time = Math.round(in.nextDouble());
                    break;
                case KEY_OPTIONS:
                    point.options = in.nextInt();
                    break;
                case KEY_COLOR:
                    point.color = in.nextInt();
                    break;
                case KEY_ROAD_CLASS:
                    point.roadClass = RoadClass.Companion.byIndex(in.nextInt());
                    break;
                case KEY_GH_SURFACE:
                    point.ghSurface = SurfaceType.Companion.byKey(in.nextInt());
                    break;
                default:
                    in.skipValue();
                    break;
            }
        }

        // Only unflagged points get a position and derived values. Distance and speed are computed
        // from the previous point only when the input left them at -1, and speed also needs a time
        // other than -1.
        if (serverClean) {
            if (lat != 200d) {
                point.latLng = new LatLng(lat, lng);
            }

            if (point.distance == -1d) {
                point.calcDistance(previousPoint);
            }

            if (point.speed == -1d && point.time != -1L) {
                point.calcSpeedWithDistance(previousPoint, false);
            }
        } else {
            // Flagged point: clear its time
            point.time = -1L;
        }
        in.endObject();
    }

    /**
     * Unlike read, this returns bare points and drops any point whose time repeats the time of the
     * last kept point. Points with time -1 are always kept. For times 5, 5, 6 the second point is
     * dropped and prev stays on the first.
     */
    public ArrayList<TrackPoint> readTrackPoints(JsonReader in) throws IOException {
        ArrayList<TrackPoint> pts = new ArrayList<>(200);

        in.beginArray();
        TrackPoint prev = null;
        while (in.hasNext()) {
            TrackPoint pt = new TrackPoint();
            readTrackPoint(in, pt, prev);
            if (prev == null || pt.time == -1L || pt.time != prev.time) {
                pts.add(pt);
                prev = pt;
            }
        }
        in.endArray();

        return pts;
    }

    @Override
    public Track read(JsonReader in) throws IOException {
        long start = System.currentTimeMillis();
        // RWGson.isTest() is passed as the Track's doNotGenerateMetadata flag, so in that mode no
        // interpolators or generated markers are built.
        Track track = new Track(100, RWGson.isTest());

        in.beginArray();

        TrackPoint prev = null;
        while (in.hasNext()) {
            TrackPoint pt = new TrackPoint();
            readTrackPoint(in, pt, prev);
            track.addPoint(pt);
            // prev advances only to points with a position, so a point that follows one without
            // coordinates derives its distance and speed from the last positioned point.
            if (pt.latLng != null) prev = pt;
        }

        // Called once all points are added. build computes the bounds, and runGenerators derives
        // markers and segments from the full point list.
        track.build();
        track.runGenerators();

        in.endArray();

        long deltaInMs = System.currentTimeMillis() - start;
        Logger2.d("Track Parse time %d ms", deltaInMs);

        return track;
    }

    @Override
    public void write(JsonWriter out, Track track) throws IOException {
    }
}
