// Stands in for the app's backend (see AppServer): the geometry it works out from the track
// points the app uploads ({"x": lng, "y": lat, "d": metres, "e": metres, "t": epoch seconds}):
// summary figures, bounds, encoded polylines and straight-line routing.
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

final class Tracks {
    private Tracks() {}

    static final String[] HEAVY = {"track_points", "course_points", "points_of_interest", "logging_events", "metadata"};

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double num(JsonObject o, String key, double fallback) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return fallback;
        try {
            return e.getAsDouble();
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    static JsonArray points(JsonObject troute) {
        JsonElement e = troute.get("track_points");
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The points that carry a position, as {lat, lng, elevation, time}. */
    static List<double[]> positions(JsonObject troute) {
        List<double[]> out = new ArrayList<>();
        for (JsonElement e : points(troute)) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("x") && p.has("y") && !p.get("x").isJsonNull() && !p.get("y").isJsonNull()) {
                out.add(new double[]{num(p, "y", 0), num(p, "x", 0), num(p, "e", Double.NaN), num(p, "t", Double.NaN)});
            }
        }
        return out;
    }

    /**
     * Fills the summary fields of a stored route or trip from its track points. Figures the app
     * sent itself are kept; missing or zero ones are computed.
     */
    static void summarize(JsonObject t) {
        List<double[]> pts = positions(t);
        if (pts.isEmpty()) return;
        double dist = 0, gain = 0, loss = 0, moving = 0;
        double swLat = 90, swLng = 180, neLat = -90, neLng = -180;
        double[] prev = null;
        for (double[] p : pts) {
            swLat = Math.min(swLat, p[0]); swLng = Math.min(swLng, p[1]);
            neLat = Math.max(neLat, p[0]); neLng = Math.max(neLng, p[1]);
            if (prev != null) {
                double step = metres(prev[0], prev[1], p[0], p[1]);
                dist += step;
                if (!Double.isNaN(p[2]) && !Double.isNaN(prev[2])) {
                    if (p[2] > prev[2]) gain += p[2] - prev[2]; else loss += prev[2] - p[2];
                }
                double dt = p[3] - prev[3];
                // Moving time counts the steps faster than 0.5 m/s.
                if (dt > 0 && step / dt > 0.5) moving += dt;
            }
            prev = p;
        }
        JsonArray all = points(t);
        double lastD = num(all.get(all.size() - 1).getAsJsonObject(), "d", 0);
        putIfUnset(t, "distance", lastD > 0 ? lastD : dist);
        putIfUnset(t, "elevation_gain", gain);
        putIfUnset(t, "elevation_loss", loss);
        t.addProperty("first_lat", pts.get(0)[0]);
        t.addProperty("first_lng", pts.get(0)[1]);
        t.addProperty("last_lat", prev[0]);
        t.addProperty("last_lng", prev[1]);
        t.addProperty("sw_lat", swLat);
        t.addProperty("sw_lng", swLng);
        t.addProperty("ne_lat", neLat);
        t.addProperty("ne_lng", neLng);
        double t0 = pts.get(0)[3], t1 = prev[3];
        if (!Double.isNaN(t0) && !Double.isNaN(t1)) {
            t.addProperty("departed_at", Instant.ofEpochSecond((long) t0).toString());
            putIfUnset(t, "duration", Math.rint(t1 - t0));
            putIfUnset(t, "moving_time", Math.rint(moving));
            if (moving > 0) t.addProperty("avg_speed", num(t, "distance", dist) / moving * 3.6);
        }
        t.addProperty("simplified_polyline", polyline(pts, 200));
    }

    private static void putIfUnset(JsonObject t, String key, double value) {
        if (num(t, key, 0) == 0) t.addProperty(key, value);
    }

    /** True when the stored bounds of the troute meet the box {swLat, swLng, neLat, neLng}. */
    static boolean meets(JsonObject t, double[] box) {
        if (!t.has("sw_lat")) return false;
        return num(t, "sw_lat", 0) <= box[2] && num(t, "ne_lat", 0) >= box[0]
                && num(t, "sw_lng", 0) <= box[3] && num(t, "ne_lng", 0) >= box[1];
    }

    static double[] box(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        if (p.length != 4) return null;
        double[] b = new double[4];
        for (int i = 0; i < 4; i++) b[i] = Double.parseDouble(p[i].trim());
        return b;
    }

    /** A Google-style encoded polyline (precision 1e5) of at most max points. */
    static String polyline(List<double[]> pts, int max) {
        int step = Math.max(1, (pts.size() + max - 1) / max);
        List<long[]> rows = new ArrayList<>();
        for (int i = 0; i < pts.size(); i += step) {
            rows.add(new long[]{Math.round(pts.get(i)[0] * 1e5), Math.round(pts.get(i)[1] * 1e5)});
        }
        if ((pts.size() - 1) % step != 0) {
            double[] last = pts.get(pts.size() - 1);
            rows.add(new long[]{Math.round(last[0] * 1e5), Math.round(last[1] * 1e5)});
        }
        return encode(rows);
    }

    /** Encodes rows of integers column by column as deltas from the row before. */
    static String encode(List<long[]> rows) {
        StringBuilder sb = new StringBuilder();
        long[] prev = null;
        for (long[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                long v = row[i] - (prev == null ? 0 : prev[i]);
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            prev = row;
        }
        return sb.toString();
    }

    /**
     * Routing: each leg between two given points is a straight line with a flat profile. Each
     * point carries lat, lng (x1e5), distance along the leg and elevation (x100), surface and road
     * class (x10), the six values the app decodes.
     */
    static JsonObject straightRoute(String points) {
        JsonObject out = new JsonObject();
        JsonArray segments = new JsonArray();
        String[] p = points == null ? new String[0] : points.split(";");
        if (p.length < 2) {
            out.addProperty("error", "At least two points are needed");
            return out;
        }
        for (int i = 1; i < p.length; i++) {
            double[] a = latLng(p[i - 1]), b = latLng(p[i]);
            double len = metres(a[0], a[1], b[0], b[1]);
            int n = Math.max(1, (int) Math.ceil(len / 100));
            List<long[]> rows = new ArrayList<>();
            for (int k = 0; k <= n; k++) {
                double f = (double) k / n;
                rows.add(new long[]{Math.round((a[0] + (b[0] - a[0]) * f) * 1e5), Math.round((a[1] + (b[1] - a[1]) * f) * 1e5),
                        Math.round(len * f * 100), 0, 0, 0});
            }
            JsonObject seg = new JsonObject();
            seg.addProperty("points", encode(rows));
            seg.add("instructions", new JsonArray());
            segments.add(seg);
        }
        out.add("segments", segments);
        return out;
    }

    private static double[] latLng(String s) {
        String[] ll = s.split(",");
        return new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
    }
}
