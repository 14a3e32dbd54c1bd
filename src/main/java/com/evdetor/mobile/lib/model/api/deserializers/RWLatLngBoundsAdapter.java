/*
 * Serializes a LatLngBounds to JSON as an array of its four corner points, each written through
 * the shared RWGson instance.
 */
package com.evdetor.mobile.lib.model.api.deserializers;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.evdetor.mobile.core.model.LatLng;
import com.evdetor.mobile.core.model.LatLngBounds;
import com.evdetor.mobile.lib.model.api.RWGson;

import java.io.IOException;

public class RWLatLngBoundsAdapter extends TypeAdapter<LatLngBounds> {

    @Override
    public LatLngBounds read(JsonReader in) throws IOException {
        return null;
    }

    @Override
    public void write(JsonWriter out, LatLngBounds latLngBounds) throws IOException {
        // Corners go around the rectangle in the order northeast, northwest, southwest, southeast.
        // For example, northeast (10, 20) and southwest (0, 5) give (10, 20), (10, 5), (0, 5), (0,
        // 20).
        out.beginArray();
        RWGson.getGson().toJson(latLngBounds.getNortheast(),LatLng.class, out);
        RWGson.getGson().toJson(new LatLng(
                latLngBounds.getNortheast().getLatitude(),
                latLngBounds.getSouthwest().getLongitude()
        ), LatLng.class, out);
        RWGson.getGson().toJson(latLngBounds.getSouthwest(),LatLng.class, out);
        RWGson.getGson().toJson(new LatLng(
                latLngBounds.getSouthwest().getLatitude(),
                latLngBounds.getNortheast().getLongitude()
        ), LatLng.class, out);
        out.endArray();
    }
}
