/*
 * Converts LatLng to and from JSON. It reads either an object with named coordinates or a
 * two-element array, and writes non-null values as [latitude, longitude] and null as JSON null.
 */
package com.evdetor.mobile.lib.model.api.deserializers;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.evdetor.mobile.core.model.LatLng;

import java.io.IOException;

public class RWLatLngTypeAdapter extends TypeAdapter<LatLng> {
    @Override
    public LatLng read(JsonReader in) throws IOException {
        // Coordinates missing from the input stay 0.0. Any other token, including JSON null, is
        // skipped and yields (0, 0) rather than null.
        double lat = 0.0;
        double lng = 0.0;

        if (in.peek() == JsonToken.BEGIN_OBJECT) {
            in.beginObject();
            while (in.hasNext()) {
                String next = in.nextName();
                // Both the long names and the single letters y and x are accepted, and unknown
                // keys are skipped so extra fields do not stop parsing.
                switch (next) {
                    case "latitude":
                    case "y":
                        lat = in.nextDouble();
                        break;
                    case "longitude":
                    case "x":
                        lng = in.nextDouble();
                        break;
                    default:
                        in.skipValue();
                        break;
                }
            }
            in.endObject();
        } else if (in.peek() == JsonToken.BEGIN_ARRAY){
            // The array form is read as latitude first, then longitude, and endArray expects the
            // array to close right after the second number.
            in.beginArray();
            lat = in.nextDouble();
            lng = in.nextDouble();
            in.endArray();
        } else {
            in.skipValue();
        }

        return new LatLng(lat, lng);
    }

    @Override
    public void write(JsonWriter out, LatLng latLng) throws IOException {
        if (latLng != null) {
            out.beginArray();
            out.value(latLng.getLatitude());
            out.value(latLng.getLongitude());
            out.endArray();
        } else {
            out.nullValue();
        }
    }
}
