/*
 * Turns a JSON string into a Gson-mapped CrashEvent, logging malformed input and returning an
 * event built from two nulls instead of throwing.
 */
package app.crash;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.mapbox.android.telemetry.CrashEvent;

public final class CrashEventParser {
    public static CrashEvent parseCrashEvent(String json) {
        Gson gson = new GsonBuilder().create();
        try {
            return gson.fromJson(json, CrashEvent.class);
        } catch (JsonSyntaxException parseError) {
            Log.e("ErrorUtils", parseError.toString());
            return new CrashEvent(null, null);
        }
    }
}
