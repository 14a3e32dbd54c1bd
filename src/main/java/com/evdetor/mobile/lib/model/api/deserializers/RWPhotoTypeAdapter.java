/*
 * Reads a Photo from a full JSON object, a bare numeric or string id, or null, and writes it in
 * Gson's default reflective form.
 */
package com.evdetor.mobile.lib.model.api.deserializers;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.evdetor.mobile.lib.model.Photo;

import java.io.IOException;

public class RWPhotoTypeAdapter extends TypeAdapter<Photo> {
    /**
     * Taken from a fresh Gson with no custom adapters, so reading an object does not call back
     * into this adapter.
     */
    TypeAdapter<Photo> delegate = new Gson().getAdapter(Photo.class);

    @Override
    public void write(JsonWriter out, Photo photo) throws IOException {
        delegate.write(out, photo);
    }

    @Override
    public Photo read(JsonReader in) throws IOException {
        switch (in.peek()) {
            case BEGIN_OBJECT:
                return delegate.read(in);
            case NUMBER:
                // A number such as 42 becomes the string "42" and is passed as the first
                // constructor argument.
                return new Photo(Long.toString(in.nextLong()), null);
            case STRING:
                return new Photo(in.nextString(), null);
            case NULL:
                in.nextNull();
                return null;
            default:
                return null;
        }
    }
}
