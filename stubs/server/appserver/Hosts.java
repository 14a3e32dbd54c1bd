// Stands in for the outside hosts that the app's code names and that can't be had here: the map tile servers
// (tiles.cyclemap.example, tile.mapvendor.example, OpenStreetMap, Thunderforest, USGS, ArcGIS, the heatmap tiles),
// the elevation lookup (gis.routes.example/get_eles), Google's place search (maps.googleapis.com: autocomplete and
// details) and the sensor firmware lists (update.example/<product>/firmware.json).
//
// Reached as a phone reaches them, through the network: an HTTP proxy on 127.0.0.1 (opened once, kept for the
// process) that start() points the JVM's proxy settings at (http(s).proxyHost/Port; 127.* and localhost stay
// direct) and stop() takes them off again, so the app's own requests for those hosts come here; HTTPS ones through
// CONNECT, answered with a certificate for the host names that trust() makes at run time with the JDK's keytool and
// adds to the JVM's trust store (javax.net.ssl.trustStore). Other hosts get 502; while none is started, a kept
// connection ends as an unreachable host's would.
//
// Answers come from the AppServer's Store: tiles are a plain solid placeholder image for each z/x/y (with an ETag);
// elevations are the stored "elevations" ({lat, lng, elevation}) nearest each asked point; places are the stored
// "places" ({name, lat, lng}) whose name holds the typed text; a firmware list is the stored "firmware" item's
// "list" for its "product".
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class Hosts {
    static final Set<String> TILES = Set.of("tiles.cyclemap.example", "tile.mapvendor.example", "tile.openstreetmap.org",
            "tile.thunderforest.com", "basemap.nationalmap.gov", "server.arcgisonline.com", "heatmap.tileserver.example");
    static final String ELEVATION = "gis.routes.example", PLACES = "maps.googleapis.com", FIRMWARE = "update.example";
    private static final char[] PASSWORD = "hosts-stand-in".toCharArray();
    private static final Pattern TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)(\\.\\w+)?");

    private final Store store;
    /**
     * One proxy for the process, as a host outlives a test: the app's HTTP clients keep their connections to it and
     * reuse them (they don't retry a closed one). It answers from the store of the running stand-in.
     */
    private static ServerSocket socket;
    private static SSLContext tls;
    private static volatile Hosts current;
    private static byte[] tile;

    Hosts(Store store) {
        this.store = store;
    }

    /**
     * Makes the certificate for the stand-in host names once per JVM and has the JVM trust it. HTTP clients take the
     * trust store when they are built, so the test host calls this before the app builds its first one.
     */
    public static synchronized File trust() {
        String made = System.getProperty("appserver.hosts.keystore");
        if (made != null) return new File(made);
        try {
            File dir = java.nio.file.Files.createTempDirectory("hosts").toFile();
            File keys = new File(dir, "hosts.p12");
            StringBuilder names = new StringBuilder();
            for (String h : all()) names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(h);
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "hosts", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                    "-dname", "CN=stand-in hosts", "-ext", names.toString()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IOException("keytool: " + out);
            Certificate cert = load(keys).getCertificate("hosts");
            // The JVM's own trusted certificates stay trusted beside it.
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            File jdk = new File(System.getProperty("java.home"), "lib/security/cacerts");
            try (InputStream in = new FileInputStream(jdk)) {
                KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
                cacerts.load(in, "changeit".toCharArray());
                for (String a : Collections.list(cacerts.aliases())) trusted.setCertificateEntry(a, cacerts.getCertificate(a));
            } catch (Exception e) {
                // No readable JDK trust store: only the stand-in's certificate is trusted.
            }
            trusted.setCertificateEntry("appserver-hosts", cert);
            File trust = new File(dir, "trust.p12");
            try (OutputStream o = new FileOutputStream(trust)) {
                trusted.store(o, PASSWORD);
            }
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("appserver.hosts.keystore", keys.getPath());
            return keys;
        } catch (Exception e) {
            throw new IllegalStateException("Could not make the stand-in hosts' certificate", e);
        }
    }

    private static List<String> all() {
        List<String> out = new java.util.ArrayList<>(TILES);
        out.addAll(List.of(ELEVATION, PLACES, FIRMWARE));
        return out;
    }

    private static KeyStore load(File f) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    /** Answers from this stand-in's store and points the JVM's proxy settings at the proxy (opened once). */
    void start() throws IOException {
        current = this;
        open();
        String port = String.valueOf(socket.getLocalPort());
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
    }

    void stop() {
        for (String k : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) System.clearProperty(k);
        if (current == this) current = null;
    }

    private static synchronized void open() throws IOException {
        if (socket != null) return;
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(trust()), PASSWORD);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        } catch (Exception e) {
            throw new IOException(e);
        }
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    s.setTcpNoDelay(true);
                    Thread t = new Thread(() -> serve(s), "hosts");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "hosts-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(Socket s) {
        try (Socket plain = s) {
            InputStream in = new BufferedInputStream(plain.getInputStream());
            String[] line = readLine(in).split(" ");
            Map<String, String> head = headers(in);
            if (line[0].equals("CONNECT")) {
                String host = line[1].replaceAll(":\\d+$", "");
                OutputStream out = plain.getOutputStream();
                if (!all().contains(host)) {
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, 443, true)) {
                    secure.setUseClientMode(false);
                    InputStream sin = new BufferedInputStream(secure.getInputStream());
                    // The connection is kept for the client's next requests, as a server would.
                    for (String request = readLine(sin); !request.isEmpty(); request = readLine(sin)) {
                        headers(sin);
                        answer(secure.getOutputStream(), host, URI.create(request.split(" ")[1]));
                    }
                }
            } else {
                while (line.length > 1) {
                    URI uri = URI.create(line[1]);
                    answer(plain.getOutputStream(), uri.getHost() != null ? uri.getHost() : head.getOrDefault("host", ""), uri);
                    line = readLine(in).split(" ");
                    head = headers(in);
                }
            }
        } catch (IOException | RuntimeException e) {
            // The client went away: nothing to answer.
        }
    }

    private static void answer(OutputStream out, String host, URI uri) throws IOException {
        Hosts h = current;
        Map<String, String> q = query(uri.getRawQuery());
        String path = uri.getPath();
        int status = 200;
        String type = "application/json", etag = null;
        byte[] body;
        Matcher t = TILE.matcher(path);
        try {
            if (h == null) {
                // Between tests no host is there: the client's kept connection ends, as an unreachable host's would.
                throw new IOException("No stand-in running");
            } else if (TILES.contains(host) && t.matches()) {
                type = "image/png";
                etag = "\"" + t.group(1) + "-" + t.group(2) + "-" + t.group(3) + "\"";
                body = tile();
            } else if (host.equals(ELEVATION) && path.equals("/get_eles")) {
                body = bytes(h.elevations(q.getOrDefault("lats", ""), q.getOrDefault("lngs", "")));
            } else if (host.equals(PLACES) && path.equals("/maps/api/place/autocomplete/json")) {
                body = bytes(h.autocomplete(q.getOrDefault("input", ""), q.get("location")));
            } else if (host.equals(PLACES) && path.equals("/maps/api/place/details/json")) {
                body = bytes(h.details(q.getOrDefault("place_id", "")));
            } else if (host.equals(FIRMWARE) && path.matches("/[^/]+/firmware\\.json")) {
                String product = path.split("/")[1];
                List<JsonObject> found = h.store.list("firmware", f -> AppServer.str(f, "product").equals(product));
                if (found.isEmpty()) throw new AppServer.Fail(404, "No firmware list for " + product);
                body = bytes(found.get(0).get("list"));
            } else {
                throw new AppServer.Fail(all().contains(host) ? 404 : 502, "No such path on " + host + ": " + path);
            }
        } catch (AppServer.Fail f) {
            status = f.status;
            type = "application/json";
            body = bytes(f.body);
        }
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + (etag != null ? "\r\nETag: " + etag : "") + "\r\n\r\n";
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(head.getBytes(StandardCharsets.ISO_8859_1));
        reply.write(body);
        out.write(reply.toByteArray());
        out.flush();
    }

    /** The stored elevation nearest each asked point (lats and lngs as comma lists). */
    private JsonArray elevations(String lats, String lngs) {
        List<JsonObject> known = store.list("elevations");
        if (known.isEmpty()) throw new AppServer.Fail(404, "No elevations stored");
        String[] la = lats.split(","), lo = lngs.split(",");
        JsonArray out = new JsonArray();
        for (int i = 0; i < Math.min(la.length, lo.length); i++) {
            double lat = Double.parseDouble(la[i]), lng = Double.parseDouble(lo[i]);
            JsonObject near = Collections.min(known, java.util.Comparator.comparingDouble(e -> meters(lat, lng, e)));
            out.add(near.get("elevation"));
        }
        return out;
    }

    /** Stored places whose name holds the typed text, nearest first when a location is given. */
    private JsonObject autocomplete(String input, String location) {
        String typed = input.trim().toLowerCase();
        double[] at = location == null ? null : new double[]{Double.parseDouble(location.split(",")[0]), Double.parseDouble(location.split(",")[1])};
        JsonArray predictions = new JsonArray();
        store.list("places", p -> !typed.isEmpty() && AppServer.str(p, "name").toLowerCase().contains(typed)).stream()
                .sorted(java.util.Comparator.comparingDouble(p -> at == null ? 0 : meters(at[0], at[1], p)))
                .forEach(p -> {
                    JsonObject d = AppServer.obj("description", AppServer.str(p, "name"));
                    d.addProperty("place_id", AppServer.str(p, "id"));
                    d.addProperty("distance_meters", at == null ? 0 : (int) meters(at[0], at[1], p));
                    predictions.add(d);
                });
        JsonObject out = AppServer.obj("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        out.add("predictions", predictions);
        return out;
    }

    private JsonObject details(String placeId) {
        JsonObject p = store.get("places", placeId);
        if (p == null) return AppServer.obj("status", "NOT_FOUND");
        JsonObject location = AppServer.obj("lat", p.get("lat"));
        location.add("lng", p.get("lng"));
        JsonObject out = AppServer.obj("status", "OK");
        out.add("result", AppServer.obj("geometry", AppServer.obj("location", location)));
        return out;
    }

    private static double meters(double lat, double lng, JsonObject p) {
        double dLat = Math.toRadians(p.get("lat").getAsDouble() - lat);
        double dLng = Math.toRadians(p.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
        return 6_371_000 * Math.hypot(dLat, dLng);
    }

    /** A plain solid placeholder tile (no map is drawn). */
    private static synchronized byte[] tile() throws IOException {
        if (tile == null) {
            BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xE8E4D8));
            g.fillRect(0, 0, 256, 256);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            tile = png.toByteArray();
        }
        return tile;
    }

    private static byte[] bytes(Object json) {
        return Store.GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') b.append((char) c);
        return b.toString();
    }

    private static Map<String, String> headers(InputStream in) throws IOException {
        Map<String, String> out = new HashMap<>();
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) out.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
        }
        return out;
    }
}
