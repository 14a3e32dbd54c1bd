/*
 * Wraps an open InputStream as an OkHttp request body with a fixed media type, streaming its bytes
 * straight into the request sink.
 */
package com.evdetor.mobile.lib.model.api;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.internal.Util;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class InputStreamBody extends RequestBody {
    private MediaType contentType;
    private InputStream stream;

    public InputStreamBody(MediaType contentType, InputStream stream) {
        this.contentType = contentType;
        this.stream = stream;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try  {
            // The stream is copied whole and then closed in the finally block, even when the copy
            // fails, so an instance can be written only once.
            source = Okio.source(stream);
            sink.writeAll(source);
        } finally {
            Util.closeQuietly(source);
        }
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }
}
