package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Test;

/** Sign-up, log-in, a route saved as the app sends it (gzipped JSON), then the user's list. */
public class AppServerTest {
    private final AppServer server = new AppServer();
    private final HttpClient http = HttpClient.newHttpClient();
    private int status;

    @After
    public void stop() {
        server.stop();
    }

    private JsonObject call(String base, String method, String path, String token, String type, byte[] body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (token != null) b.header("x-rwgps-auth-token", token);
        if (type != null) b.header("Content-Type", type);
        HttpResponse<String> res = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        status = res.statusCode();
        return JsonParser.parseString(res.body()).getAsJsonObject();
    }

    private static byte[] form(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void signUpLogInSaveRouteAndList() throws Exception {
        String base = server.start();
        String formType = "application/x-www-form-urlencoded";
        call(base, "POST", "/users.json", null, formType, form("user[email]=ann@example.org&user[password]=secret1&user[display_name]=Ann"));
        assertEquals(200, status);

        call(base, "POST", "/users/current.json", null, formType, form("email=ann@example.org&password=wrong"));
        assertEquals(401, status);
        JsonObject account = call(base, "POST", "/users/current.json", null, formType, form("email=ann@example.org&password=secret1"));
        String token = account.getAsJsonObject("user").get("auth_token").getAsString();
        String userId = account.getAsJsonObject("user").get("id").getAsString();

        String route = "{\"route\":{\"id\":null,\"name\":\"River loop\",\"visibility\":0,\"track_points\":["
                + "{\"x\":-122.6,\"y\":45.5,\"e\":10},{\"x\":-122.6,\"y\":45.51,\"e\":30}]}}";
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(form(route));
        }
        call(base, "POST", "/routes/mobile_create.json", null, "application/json", form(route));
        assertEquals(401, status);
        JsonObject saved = call(base, "POST", "/routes/mobile_create.json", token, "application/json", gz.toByteArray());
        assertEquals(200, status);
        assertEquals(1112, saved.getAsJsonObject("route").get("distance").getAsDouble(), 1);

        JsonObject list = call(base, "GET", "/users/" + userId + "/routes.json", token, null, null);
        assertEquals(1, list.get("results_count").getAsInt());
        JsonObject listed = list.getAsJsonArray("results").get(0).getAsJsonObject();
        assertEquals("River loop", listed.get("name").getAsString());
        assertEquals(20, listed.get("elevation_gain").getAsDouble(), 0.001);
        assertNotNull(listed.get("simplified_polyline"));
    }
}
