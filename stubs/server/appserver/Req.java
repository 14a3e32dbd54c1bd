// Stands in for the app's backend (see AppServer): one HTTP exchange. Reads the query, form,
// multipart and JSON bodies the app's request classes send (gzip bodies included) into one
// parameter map, and writes the JSON answer.
package appserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class Req {
    final HttpExchange ex;
    final String method;
    final String path;
    /** Query, form and multipart text fields; a later source replaces an earlier one. */
    final Map<String, String> params = new LinkedHashMap<>();
    /** Multipart file parts: field name to bytes. */
    final Map<String, byte[]> files = new LinkedHashMap<>();
    /** The body when it is JSON, else null. */
    JsonObject json;
    /** Set by AppServer once the token is checked; null for an anonymous call. */
    Store.User user;

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        method = ex.getRequestMethod().toUpperCase();
        path = ex.getRequestURI().getRawPath();
        decodeForm(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        // The app may gzip a body; the magic bytes say so as well as the header does.
        if (body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b
                || "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        }
        String rawType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String type = rawType.toLowerCase();
        if (body.length == 0) return;
        if (type.startsWith("multipart/")) {
            multipart(body, rawType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else if (type.contains("json") || body[0] == '{') {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) json = e.getAsJsonObject();
        } else {
            decodeForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    String param(String name) {
        return params.get(name);
    }

    String param(String name, String fallback) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    /**
     * The fields sent as "prefix[key]" (form style, as in "route[name]"), or the object under
     * "prefix" in a JSON body.
     */
    JsonObject fields(String prefix) {
        JsonObject out = new JsonObject();
        if (json != null && json.has(prefix) && json.get(prefix).isJsonObject()) {
            out = json.getAsJsonObject(prefix).deepCopy();
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            String k = e.getKey();
            if (k.startsWith(prefix + "[")) {
                out.addProperty(k.substring(prefix.length() + 1).replaceAll("]$", ""), e.getValue());
            }
        }
        return out;
    }

    private void decodeForm(String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            // A repeated list key (ids[]=1&ids[]=2) keeps every value, comma-joined.
            params.merge(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8),
                    (a, b) -> k.endsWith("%5B%5D") || k.endsWith("[]") ? a + "," + b : b);
        }
    }

    private void multipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = head.replaceAll("(?s).*?[;\\s]name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                files.put(name, content);
                params.put(name + ".filename", head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
            } else {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    void sendJson(int status, JsonElement body) throws IOException {
        send(status, "application/json; charset=utf-8", Store.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
