// Stands in for the app's backend, its HTTP API, which can't be had here. A small working server
// on 127.0.0.1 (a free port) with an in-memory Store, answering the paths and JSON shapes of the
// app's request and response classes (snake_case, as RWGson names fields). Point the app at it
// with pref_server_key = "custom" and pref_custom_server_key = start()'s URL.
//
// Calls carry the auth token in the x-rwgps-auth-token header (ApiKeyInterceptor) or an
// auth_token parameter; calls that act for a user answer 401 without a valid one.
// Accounts:   POST /users.json (user[email], user[password], user[display_name]: sign-up)
//             POST /users/current.json (email, password: log-in)   GET /users/current.json (token)
//             Both answer {"user": {..., "auth_token"}, "labs": {}, "auth_token"}.
//             POST /forgot_password.json (email: the mail with the /reset_password/<token> link goes to
//             the store's "mails")   POST /reset_password.json (reset_token, password, password_confirmation)
//             GET|PATCH|DELETE /users/{id}.json   GET /users/search.json
// The other paths are listed in routes() below.
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class AppServer {
    interface Handler {
        Object handle(Req r, String[] g) throws IOException;
    }

    private record Route(Set<String> methods, Pattern pattern, Handler handler) {}

    /** Ends a call with a status and a JSON body ({"error": message} unless given). */
    static final class Fail extends RuntimeException {
        final int status;
        final JsonObject body;

        Fail(int status, String message) {
            this(status, obj("error", message));
        }

        Fail(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
            // Version 3 requests read their failure from "errors".
            JsonObject e = obj("error_code", String.valueOf(status));
            e.add("error_message", body.get("error"));
            JsonArray errors = new JsonArray();
            errors.add(e);
            body.add("errors", errors);
        }
    }

    private final Store store = new Store();
    /** The outside hosts the app names (tiles, elevations, places, firmware lists), started and stopped with this. */
    private final Hosts hosts = new Hosts(store);
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;
    private ExecutorService executor;

    public AppServer() {
        routes();
    }

    public Store store() {
        return store;
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL, e.g. http://127.0.0.1:40123. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::exchange);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "app-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        hosts.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        hosts.stop();
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new AppServer().start());
    }

    private void exchange(HttpExchange ex) throws IOException {
        Req r = null;
        try {
            r = new Req(ex);
            String token = token(r);
            r.user = store.userForToken(token);
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(r.path);
                if (!route.methods.contains(r.method) || !m.matches()) continue;
                String[] g = new String[m.groupCount() + 1];
                for (int i = 0; i <= m.groupCount(); i++) g[i] = m.group(i);
                Object out;
                synchronized (store) {
                    out = route.handler.handle(r, g);
                }
                if (out instanceof JsonElement json) r.sendJson(200, json);
                return;
            }
            throw new Fail(404, "No route for " + r.method + " " + r.path);
        } catch (Fail f) {
            reply(ex, r, f.status, f.body);
        } catch (RuntimeException e) {
            reply(ex, r, 400, new Fail(400, String.valueOf(e)).body);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, Req r, int status, JsonObject body) throws IOException {
        if (r != null) {
            r.sendJson(status, body);
        } else {
            byte[] b = body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
        }
    }

    private void on(String methods, String regex, Handler h) {
        routes.add(new Route(Set.of(methods.split("\\|")), Pattern.compile(regex), h));
    }

    private void routes() {
        // accounts and users
        on("POST", "/users\\.json", (r, g) -> signUp(r));
        on("POST", "/users/current\\.json", (r, g) -> logIn(r));
        on("GET", "/users/current\\.json", (r, g) -> account(me(r), token(r)));
        on("POST", "/forgot_password\\.json", (r, g) -> forgotPassword(r));
        on("POST", "/reset_password\\.json", (r, g) -> resetPassword(r));
        on("GET", "/users/search\\.json", (r, g) -> searchUsers(r));
        on("GET", "/users/(\\d+)\\.json", (r, g) -> obj("user", publicUser(userOr404(g[1]))));
        on("PATCH|PUT", "/users/(\\d+)\\.json", (r, g) -> updateUser(r, g[1]));
        on("DELETE", "/users/(\\d+)\\.json", (r, g) -> deleteUser(r, g[1]));
        on("GET", "/users/(\\d+)/(routes|trips)\\.json", (r, g) -> userTroutes(r, g[1], g[2]));
        on("GET", "/users/(\\d+)/favorites\\.json", (r, g) -> favorites(r, g[1]));
        on("GET", "/users/(\\d+)/career_stats\\.json", (r, g) -> careerStats(r, g[1]));
        on("GET", "/users/(\\d+)/stats_histogram\\.json", (r, g) -> statsHistogram(r, g[1]));
        on("GET", "/users/(\\d+)/clubs\\.json", (r, g) -> results(store.list("clubs", c -> has(c, "member_ids", g[1]))));
        on("GET", "/users/(\\d+)/segment_matches\\.json", (r, g) -> userSegmentMatches(r, g[1]));
        on("POST", "/users/(\\d+)/live\\.json", (r, g) -> liveLog(r, g[1]));
        on("POST", "/set_preference\\.json", (r, g) -> setPreference(r));
        on("POST", "/gcm_connect\\.json", (r, g) -> {
            JsonObject reg = copyParams(r);
            store.add("push_registrations", reg, me(r).id);
            return obj("success", true);
        });
        // routes and trips
        on("POST", "/routes/mobile_create\\.json|/routes\\.json", (r, g) -> createTroute(r, "routes"));
        on("POST", "/trips\\.json", (r, g) -> createTroute(r, "trips"));
        on("GET", "/trips/sync\\.json", (r, g) -> syncTrips(r));
        on("GET", "/routes/sync_related\\.json", (r, g) -> syncRoutes(r));
        on("GET", "/(routes|trips)/(\\d+)\\.json", (r, g) -> show(r, g[1], visible(r, g[1], g[2])));
        on("PUT|PATCH", "/(routes|trips)/(\\d+)\\.json", (r, g) -> updateTroute(r, g[1], g[2]));
        on("DELETE", "/(routes|trips)/(\\d+)\\.json", (r, g) -> deleteTroute(r, g[1], g[2]));
        on("POST", "/(routes|trips)/(\\d+)/(like|unlike)\\.json", (r, g) -> like(r, g[1], g[2], g[3].equals("like")));
        on("GET", "/(routes|trips)/(\\d+)/checkup\\.json", (r, g) -> checkup(r, g[1], g[2]));
        on("GET", "/trips/(\\d+)/card\\.jpg", (r, g) -> card(r, visible(r, "trips", g[1])));
        on("GET", "/users/(\\d+)/photos\\.json", (r, g) -> userPhotos(r, g[1]));
        on("GET", "/(routes|trips)/(\\d+)/photos\\.json", (r, g) -> {
            visible(r, g[1], g[2]);
            return results(store.list("photos", p -> str(p, "parent_id").equals(g[2]) && str(p, "parent_type").equals(singular(g[1]))));
        });
        on("GET|POST", "/(route|trip|event|photo|segment|goal|club)s/([\\w-]+)/comments\\.json", (r, g) -> comments(r, g[1], g[2]));
        on("POST", "/remember/(\\w+)/(\\d+)\\.json", (r, g) -> pin(r, g[1], g[2]));
        on("POST", "/forget/(\\w+)/(\\d+)\\.json", (r, g) -> unpin(r, g[1], g[2]));
        on("DELETE", "/related_routes/(\\d+)\\.json", (r, g) -> deleteRelated(r, g[1]));
        on("GET", "/live_logs/(\\d+)\\.json", (r, g) -> itemOr404("live_logs", g[1]));
        // explore and search
        on("GET", "/explore\\.json", (r, g) -> explore(r));
        on("GET", "/explore/autocomplete\\.json", (r, g) -> autocomplete(r));
        on("GET", "/find/search\\.json", (r, g) -> findSearch(r));
        // photos
        on("POST", "/upload/photos\\.json", (r, g) -> uploadPhoto(r));
        on("GET", "/photos/(\\d+)\\.json", (r, g) -> obj("photo", itemOr404("photos", g[1])));
        on("DELETE", "/photos/(\\d+)\\.json", (r, g) -> deletePhoto(r, g[1]));
        on("POST", "/photos/(\\d+)/highlight\\.json", (r, g) -> highlightPhoto(r, g[1]));
        on("GET", "/photos/(\\d+)(/.*)?\\.jpg", (r, g) -> {
            byte[] b = store.blobs.get("photos/" + g[1]);
            if (b == null) throw new Fail(404, "No such photo");
            r.send(200, "image/jpeg", b);
            return null;
        });
        // follows and notifications
        on("POST", "/follows\\.json", (r, g) -> follow(r));
        on("GET", "/follows\\.json", (r, g) -> listFollows(r));
        on("PUT|PATCH", "/follows/(\\d+)\\.json", (r, g) -> updateFollow(r, g[1]));
        on("DELETE", "/follows/(\\d+)\\.json", (r, g) -> {
            ownedOr403(r, "follows", g[1]);
            store.remove("follows", Long.parseLong(g[1]));
            return obj("success", true);
        });
        on("GET", "/notifications\\.json", (r, g) -> {
            List<JsonObject> mine = store.list("notifications", n -> Store.owner(n) == me(r).id);
            java.util.Collections.reverse(mine);
            JsonObject out = results(mine);
            out.addProperty("total_count", mine.size());
            return out;
        });
        on("POST", "/notifications/mark_seen\\.json", (r, g) -> {
            for (String id : r.param("ids[]", "").split(",")) {
                if (!id.isEmpty()) store.update(ownedOr403(r, "notifications", id), obj("read_status", "seen"));
            }
            return obj("success", true);
        });
        on("POST|PUT", "/notifications/(\\d+)(/seen)?\\.json", (r, g) -> {
            store.update(ownedOr403(r, "notifications", g[1]), obj("read_status", "seen"));
            return obj("success", true);
        });
        // events, clubs, goals, segments
        on("POST", "/(events|clubs|goals|segments)\\.json", (r, g) -> createItem(r, g[1]));
        on("GET", "/(events|clubs|goals)\\.json", (r, g) -> results(store.list(g[1], o -> Tracks.num(o, "visibility", 0) == 0)));
        on("GET", "/events/([\\w-]+)\\.json", (r, g) -> event(r, g[1], false));
        on("POST", "/events/([\\w-]+)/(join|leave)\\.json", (r, g) -> joinEvent(r, g[1], g[2].equals("join")));
        on("GET", "/users/(\\d+)/events\\.json", (r, g) -> userEvents(r, g[1]));
        on("GET", "/clubs/(\\d+)\\.json", (r, g) -> obj("club", itemOr404("clubs", g[1])));
        on("POST", "/clubs/(\\d+)/join\\.json", (r, g) -> obj("club", addTo(itemOr404("clubs", g[1]), "member_ids", me(r).id)));
        on("GET", "/clubs/(\\d+)/routes\\.json", (r, g) -> clubRoutes(r, g[1]));
        on("POST", "/clubs/(\\d+)/routes\\.json", (r, g) -> {
            JsonObject club = itemOr404("clubs", g[1]);
            if (!has(club, "member_ids", String.valueOf(me(r).id))) throw new Fail(403, "Not a member");
            return obj("club", addTo(club, "route_ids", Long.parseLong(visible(r, "routes", r.param("route_id")).get("id").getAsString())));
        });
        on("GET", "/goals/(\\d+)\\.json", (r, g) -> goal(r, g[1]));
        on("POST", "/goals/(\\d+)/join\\.json", (r, g) -> joinGoal(r, g[1]));
        on("GET", "/goals/(\\d+)/participants\\.json", (r, g) -> participants(r, g[1]));
        on("POST", "/goal_participants/(\\d+)/(accept|decline)\\.json", (r, g) -> {
            JsonObject p = ownedOr403(r, "goal_participants", g[1]);
            store.update(p, obj("status", g[2].equals("accept") ? "1" : "4"));
            return obj("goal_participant", participant(p));
        });
        on("DELETE", "/goal_participants/(\\d+)\\.json", (r, g) -> {
            ownedOr403(r, "goal_participants", g[1]);
            store.remove("goal_participants", Long.parseLong(g[1]));
            return obj("success", true);
        });
        on("GET", "/goal_participants/(\\d+)/trips\\.json", (r, g) -> paged(goalTrips(itemOr404("goal_participants", g[1])), r));
        on("POST", "/goal_participants/(\\d+)/exclude\\.json", (r, g) -> {
            JsonObject p = ownedOr403(r, "goal_participants", g[1]);
            addTo(p, "excluded_trip_ids", Long.parseLong(r.param("trip_id", "0")));
            return paged(goalTrips(p), r);
        });
        on("GET", "/segments/([\\w-]+)\\.json", (r, g) -> {
            JsonObject seg = itemOr404("segments", g[1]), out = summary(seg);
            // Segment reads its track as a route body's: "data": {"track": [points]} (SegmentDisplayActivity's map).
            out.add("data", obj("track", seg.get("track_points")));
            return obj("segment", out);
        });
        on("GET", "/segments/([\\w-]+)/matches\\.json", (r, g) -> segmentMatches(r, itemOr404("segments", g[1])));
        // app codes, experiences, purchases, misc
        on("GET", "/app_code/([^/]+)\\.json", (r, g) -> appCode(r, g[1]));
        on("GET", "/experiences/([\\w-]+)\\.json", (r, g) -> experience(g[1]));
        on("GET", "/andpids2\\.json", (r, g) -> Store.GSON.toJsonTree(store.skus));
        on("POST", "/access_tokens/create_from_sku\\.json", (r, g) -> {
            // No purchase can be verified with the store here: the answer is always unpaid.
            store.add("purchase_attempts", copyParams(r), me(r).id);
            JsonObject out = obj("success", false);
            out.addProperty("reason", "The purchase could not be verified");
            out.addProperty("code", 402);
            return out;
        });
        on("POST", "/create_ticket\\.json", (r, g) -> {
            store.add("tickets", r.json != null ? r.json : copyParams(r), r.user == null ? 0 : r.user.id);
            return new JsonObject();
        });
        on("POST", "/upload/logs", (r, g) -> {
            JsonObject log = obj("filename", r.param("Filedata.filename", "log"));
            store.add("logs", log, r.user == null ? 0 : r.user.id);
            store.blobs.put("logs/" + log.get("id").getAsString(), r.files.getOrDefault("Filedata", new byte[0]));
            return obj("success", true);
        });
        on("POST", "/create_from_facebook_app\\.json|/fb_email_attach\\.json|/fb_email_finalize\\.json", (r, g) -> {
            // E-mail finalize requests are kept (the app sends the link's key as a header) so a test can count them.
            if (r.path.startsWith("/fb_email_finalize")) store.add("email_finalizations", obj("key", r.header("key")), 0);
            throw new Fail(422, "Facebook sign-in is not available on this server");
        });
        on("GET|POST", "/mrp_route", (r, g) -> Tracks.straightRoute(r.param("points")));
        // surface-type rules for track colours: the stored rule set, first match first
        on("GET", "/surface_types\\.json", (r, g) -> {
            if (store.list("surface_rules").isEmpty()) throw new Fail(404, "No surface rules");
            return obj("rules", store.list("surface_rules"));
        });
        // an organization's (club's) public events; an experience's pack: the files stored for it, zipped
        on("GET", "/organizations/(\\d+)/events\\.json", (r, g) -> groupedEvents(store.list("events",
                e -> str(e, "organization_id").equals(g[1]) && Tracks.num(e, "visibility", 0) == 0), r.user == null ? "" : String.valueOf(r.user.id)));
        on("GET", "/experiences/([\\w-]+)/package\\.zip", (r, g) -> {
            r.send(200, "application/zip", pack(g[1]));
            return null;
        });
    }

    // ---- helpers

    static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value instanceof JsonElement e ? e : Store.GSON.toJsonTree(value));
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean has(JsonObject o, String listKey, String id) {
        JsonElement e = o.get(listKey);
        if (e == null || !e.isJsonArray()) return false;
        for (JsonElement x : e.getAsJsonArray()) if (x.getAsString().equals(id)) return true;
        return false;
    }

    private JsonObject addTo(JsonObject o, String listKey, long id) {
        if (!has(o, listKey, String.valueOf(id))) {
            JsonArray a = o.has(listKey) && o.get(listKey).isJsonArray() ? o.getAsJsonArray(listKey) : new JsonArray();
            a.add(id);
            store.update(o, obj(listKey, a));
        }
        return o;
    }

    static String singular(String kind) {
        return kind.substring(0, kind.length() - 1);
    }

    private static String token(Req r) {
        String t = r.header("x-rwgps-auth-token");
        if (t == null || t.isEmpty()) t = r.param("auth_token");
        String auth = r.header("Authorization");
        if ((t == null || t.isEmpty()) && auth != null && auth.startsWith("Bearer ")) t = auth.substring(7);
        return t;
    }

    private static Store.User me(Req r) {
        if (r.user == null) throw new Fail(401, "You need to log in");
        return r.user;
    }

    private static JsonObject copyParams(Req r) {
        JsonObject o = new JsonObject();
        r.params.forEach(o::addProperty);
        return o;
    }

    private Store.User userOr404(String id) {
        Store.User u = store.user(Long.parseLong(id));
        if (u == null) throw new Fail(404, "No such user");
        return u;
    }

    private JsonObject itemOr404(String kind, String id) {
        JsonObject o = store.get(kind, id);
        if (o == null) throw new Fail(404, "No such " + singular(kind));
        return o;
    }

    private JsonObject ownedOr403(Req r, String kind, String id) {
        JsonObject o = itemOr404(kind, id);
        if (Store.owner(o) != me(r).id) throw new Fail(403, "Not yours");
        return o;
    }

    private JsonObject results(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        JsonObject out = obj("results", a);
        out.addProperty("results_count", list.size());
        return out;
    }

    /** One page of the list: after last_id (or from offset), count (or limit) items, 20 by default. */
    private JsonObject paged(List<JsonObject> all, Req r) {
        int from = Integer.parseInt(r.param("offset", "0"));
        String lastId = r.param("last_id");
        if (lastId != null) {
            for (int i = 0; i < all.size(); i++) if (str(all.get(i), "id").equals(lastId)) from = i + 1;
        }
        int count = Integer.parseInt(r.param("count", r.param("limit", "20")));
        JsonObject out = results(all.subList(Math.min(from, all.size()), Math.min(all.size(), from + count)));
        out.addProperty("results_count", all.size());
        return out;
    }

    // ---- accounts

    JsonObject publicUser(Store.User u) {
        JsonObject o = u.profile.deepCopy();
        o.remove("info_ok");
        o.addProperty("id", String.valueOf(u.id));
        o.addProperty("created_at", u.createdAt);
        o.addProperty("account_level", u.accountLevel);
        return o;
    }

    private JsonObject currentUser(Store.User u, String token) {
        JsonObject o = publicUser(u);
        o.addProperty("email", u.email);
        if (token != null) o.addProperty("auth_token", token);
        o.addProperty("is_shadow_user", false);
        o.add("privileges", Store.GSON.toJsonTree(u.privileges()));
        o.add("preferences", u.preferences.deepCopy());
        JsonArray favs = new JsonArray();
        for (JsonObject f : store.list("favorites", f -> Store.owner(f) == u.id)) favs.add(favorite(f));
        o.add("slim_favorites", favs);
        JsonArray goals = new JsonArray();
        for (JsonObject p : store.list("goal_participants", p -> Store.owner(p) == u.id)) goals.add(participant(p));
        o.add("relevant_goal_participants", goals);
        o.add("gear", Store.GSON.toJsonTree(store.list("gear", x -> Store.owner(x) == u.id)));
        return o;
    }

    private JsonObject account(Store.User u, String token) {
        JsonObject out = obj("user", currentUser(u, token));
        out.add("labs", new JsonObject());
        out.addProperty("auth_token", token);
        // A message the server holds for the user (store kind "server_dialogs": title, body, accept, dismiss,
        // accept_url, require_accept); the app shows the latest on its home screen.
        List<JsonObject> dialogs = store.list("server_dialogs", d -> Store.owner(d) == u.id);
        if (!dialogs.isEmpty()) out.add("dialog", dialogs.get(dialogs.size() - 1));
        return out;
    }

    private JsonObject signUp(Req r) {
        JsonObject f = r.fields("user");
        String email = f.has("email") ? str(f, "email") : r.param("email");
        String password = f.has("password") ? str(f, "password") : r.param("password");
        String name = f.has("display_name") ? str(f, "display_name") : f.has("name") ? str(f, "name") : r.param("name");
        Store.User u;
        try {
            u = store.signUp(email, password, name);
        } catch (IllegalArgumentException e) {
            throw fieldError(e.getMessage());
        }
        for (String k : new String[]{"first_name", "last_name", "info_ok", "time_zone", "locale"}) {
            if (f.has(k)) u.profile.add(k, f.get(k));
        }
        return account(u, store.newToken(u));
    }

    private static Fail fieldError(String message) {
        String[] kv = message.split(":", 2);
        JsonObject body = obj("error", kv[0] + " " + kv[1]);
        body.add("field_errors", obj(kv[0], List.of(kv[1])));
        return new Fail(422, body);
    }

    private JsonObject logIn(Req r) {
        JsonObject f = r.fields("user");
        String email = f.has("email") ? str(f, "email") : r.param("email");
        String password = f.has("password") ? str(f, "password") : r.param("password");
        Store.User u = store.logIn(email, password);
        if (u == null) throw new Fail(401, "Invalid email or password");
        return account(u, store.newToken(u));
    }

    private JsonObject forgotPassword(Req r) {
        Store.User u = store.userByEmail(r.param("email"));
        // The answer does not tell whether the address has an account; the mail goes to the outbox.
        if (u != null) {
            JsonObject mail = obj("to", u.email);
            mail.addProperty("subject", "Reset your password");
            String token = store.newResetToken(u);
            mail.addProperty("reset_token", token);
            mail.addProperty("link", baseUrl() + "/reset_password/" + token);
            store.add("mails", mail, u.id);
        }
        return obj("success", true);
    }

    private static void checkNewPassword(String password, String confirmation) {
        if (password == null || password.length() < Store.MIN_PASSWORD) throw fieldError("password:is too short (minimum is " + Store.MIN_PASSWORD + " characters)");
        if (confirmation != null && !confirmation.equals(password)) throw fieldError("password_confirmation:doesn't match Password");
    }

    private JsonObject resetPassword(Req r) {
        String password = r.param("password");
        checkNewPassword(password, r.param("password_confirmation"));
        Store.User u = store.takeResetToken(r.param("reset_token", r.param("token")));
        if (u == null) throw new Fail(422, "The reset link is invalid or has expired");
        store.setPassword(u, password);
        return obj("success", true);
    }

    private JsonObject updateUser(Req r, String id) {
        Store.User u = me(r);
        if (u.id != Long.parseLong(id)) throw new Fail(403, "Not your account");
        JsonObject f = r.fields("user");
        if (f.has("password")) {
            // The token is enough to set a new password; a current one, when sent, must be right.
            if (f.has("current_password") && !store.checkPassword(u, str(f, "current_password"))) throw fieldError("current_password:is incorrect");
            checkNewPassword(str(f, "password"), f.has("password_confirmation") ? str(f, "password_confirmation") : null);
            store.setPassword(u, str(f, "password"));
        }
        if (f.has("email")) {
            String email = str(f, "email");
            Store.User other = store.userByEmail(email);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fieldError("email:is invalid");
            if (other != null && other != u) throw fieldError("email:has already been taken");
            u.email = email;
        }
        for (Map.Entry<String, JsonElement> e : f.entrySet()) {
            if (!Set.of("password", "current_password", "password_confirmation", "email", "id", "photo").contains(e.getKey())) {
                u.profile.add(e.getKey(), e.getValue());
            }
        }
        byte[] photo = r.files.get("user[photo]");
        if (photo != null) {
            JsonObject p = addPhoto(u, obj("parent_type", "user"), photo);
            u.profile.addProperty("highlighted_photo_id", p.get("id").getAsString());
            u.profile.addProperty("highlighted_photo_checksum", str(p, "checksum"));
        }
        return account(u, token(r));
    }

    private JsonObject deleteUser(Req r, String id) {
        Store.User u = me(r);
        if (u.id != Long.parseLong(id)) throw new Fail(403, "Not your account");
        store.deleteUser(u);
        return obj("success", true);
    }

    private JsonObject searchUsers(Req r) {
        String q = r.param("search[query]", r.param("query", "")).toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (Store.User u : store.users()) {
            JsonObject p = publicUser(u);
            String text = (str(p, "display_name") + " " + str(p, "name") + " " + str(p, "first_name") + " " + str(p, "last_name")).toLowerCase(Locale.ROOT);
            if (text.contains(q)) found.add(p);
        }
        return paged(found, r);
    }

    private JsonObject setPreference(Req r) {
        Store.User u = me(r);
        String key = r.param("key");
        if (key == null || key.isEmpty()) throw new Fail(422, "key is required");
        String raw = r.param("value", "null");
        JsonElement value = raw.equals("null") ? JsonNull.INSTANCE
                : raw.equals("true") || raw.equals("false") ? new JsonPrimitive(Boolean.parseBoolean(raw))
                : raw.matches("-?\\d+(\\.\\d+)?") ? new JsonPrimitive(Double.parseDouble(raw)) : new JsonPrimitive(raw);
        // These live on the user itself in the app's account data; the rest are preferences.
        if (Set.of("email_on_comment", "email_on_message", "email_on_update", "visibility", "lat", "lng").contains(key)) {
            u.profile.add(key, value);
        } else {
            u.preferences.add(key, value);
        }
        return obj("status", 200);
    }

    // ---- routes and trips

    private boolean canSee(Req r, JsonObject t) {
        return Tracks.num(t, "visibility", 0) == 0 || r.user != null && Store.owner(t) == r.user.id
                || !str(t, "privacy_code").isEmpty() && str(t, "privacy_code").equals(r.param("privacy_code"));
    }

    private JsonObject visible(Req r, String kind, String id) {
        JsonObject t = itemOr404(kind, id);
        if (!canSee(r, t)) throw new Fail(403, "This " + singular(kind) + " is private");
        return t;
    }

    private JsonObject summary(JsonObject t) {
        JsonObject s = t.deepCopy();
        for (String k : Tracks.HEAVY) s.remove(k);
        return s;
    }

    private JsonObject withUser(JsonObject t) {
        Store.User owner = store.user(Store.owner(t));
        if (owner != null) t.add("user", publicUser(owner));
        return t;
    }

    /** The V3 answer for one route or trip: the full item, permissions, and the owner and photos in extras. */
    private JsonObject show(Req r, String kind, JsonObject t) {
        JsonObject full = withUser(t.deepCopy());
        List<JsonObject> likes = store.list("likes", l -> str(l, "item_type").equals(kind) && str(l, "item_id").equals(str(t, "id")));
        full.addProperty("likes_count", likes.size());
        full.addProperty("liked_by_current_user", r.user != null && likes.stream().anyMatch(l -> Store.owner(l) == r.user.id));
        JsonArray photos = new JsonArray();
        store.list("photos", p -> str(p, "parent_type").equals(singular(kind)) && str(p, "parent_id").equals(str(t, "id"))).forEach(photos::add);
        full.add("photos", photos);
        if (r.user == null || Store.owner(t) != r.user.id) full.remove("metadata");
        JsonObject out = obj(singular(kind), full);
        out.add("permissions", obj("navigate", r.user != null && List.of(r.user.privileges()).contains("navigate")));
        JsonArray extras = new JsonArray();
        if (full.has("user")) extras.add(extra("user", str(full.getAsJsonObject("user"), "id"), full.get("user")));
        photos.forEach(p -> extras.add(extra("photo", str(p.getAsJsonObject(), "id"), p)));
        out.add("extras", extras);
        return out;
    }

    private static JsonObject extra(String type, String id, JsonElement value) {
        JsonObject e = obj("type", type);
        e.addProperty("id", id);
        e.add(type, value);
        return e;
    }

    /** Stores a route or trip from the body: JSON {"route": {...}} / {"trip": {...}} or form fields. */
    private JsonObject createTroute(Req r, String kind) {
        Store.User u = me(r);
        JsonObject f = r.fields(singular(kind));
        JsonElement id = f.remove("id");
        if (id != null && !id.isJsonNull() && store.get(kind, id.getAsString()) != null) return updateTroute(r, kind, id.getAsString());
        prepare(r, f, kind);
        if (!f.has("privacy_code")) f.addProperty("privacy_code", HexFormat.of().formatHex(java.security.SecureRandom.getSeed(4)));
        if (!f.has("visibility") || f.get("visibility").isJsonNull()) f.addProperty("visibility", 0);
        if (!f.has("name") || str(f, "name").isBlank()) f.addProperty("name", kind.equals("trips") ? "Ride" : "Route");
        store.add(kind, f, u.id);
        if (kind.equals("routes")) related(u, f.get("id").getAsLong(), "created");
        return show(r, kind, f);
    }

    private void prepare(Req r, JsonObject f, String kind) {
        f.addProperty("type", singular(kind));
        for (String k : List.of("name", "description")) if (f.has(k) && f.get(k).isJsonNull()) f.remove(k);
        if (r.json != null && r.json.has("metadata")) f.add("metadata", r.json.get("metadata"));
        if (f.has("track_points")) {
            f.remove("simplified_polyline");
            Tracks.summarize(f);
        }
        if (f.has("visibility") && f.get("visibility").isJsonPrimitive()) f.addProperty("visibility", (int) Tracks.num(f, "visibility", 0));
    }

    private JsonObject updateTroute(Req r, String kind, String id) {
        JsonObject t = ownedOr403(r, kind, id);
        JsonObject f = r.fields(singular(kind));
        if (f.has("track_points")) {
            for (String k : List.of("distance", "elevation_gain", "elevation_loss", "duration", "moving_time")) t.remove(k);
        }
        prepare(r, f, kind);
        store.update(t, f);
        if (kind.equals("trips")) {
            // Saving a live-logged trip finishes its live log.
            for (JsonObject log : store.list("live_logs", l -> str(l, "trip_id").equals(id))) store.update(log, obj("finalized", true));
            store.update(t, obj("live_logging", false));
        }
        return show(r, kind, t);
    }

    private JsonObject deleteTroute(Req r, String kind, String id) {
        ownedOr403(r, kind, id);
        store.remove(kind, Long.parseLong(id));
        for (JsonObject rel : store.list("related_routes", x -> kind.equals("routes") && str(x, "route_id").equals(id))) {
            store.remove("related_routes", rel.get("id").getAsLong());
        }
        for (JsonObject fav : store.list("favorites", x -> str(x, "favorited_object_type").equals(singular(kind)) && str(x, "favorited_object_id").equals(id))) {
            store.remove("favorites", fav.get("id").getAsLong());
        }
        return obj("success", true);
    }

    private void related(Store.User u, long routeId, String action) {
        JsonObject rel = obj("route_id", routeId);
        rel.addProperty("action", action);
        store.add("related_routes", rel, u.id);
    }

    private List<JsonObject> sorted(List<JsonObject> list, Req r) {
        String by = r.param("order_by", "id");
        Comparator<JsonObject> c = by.equals("name") ? Comparator.comparing((JsonObject o) -> str(o, by).toLowerCase(Locale.ROOT))
                : by.equals("created_at") ? Comparator.comparingLong((JsonObject o) -> Store.millis(str(o, by)))
                : Comparator.comparingDouble((JsonObject o) -> Tracks.num(o, by, 0));
        list.sort(r.param("order_dir", "desc").equals("asc") ? c : c.reversed());
        return list;
    }

    private JsonObject userTroutes(Req r, String userId, String kind) {
        String q = r.param("query", "").toLowerCase(Locale.ROOT);
        List<JsonObject> list = store.list(kind, t -> String.valueOf(Store.owner(t)).equals(userId) && canSee(r, t)
                && str(t, "name").toLowerCase(Locale.ROOT).contains(q));
        return paged(sorted(list, r).stream().map(this::summary).collect(Collectors.toList()), r);
    }

    /** Changes since the time "since": created or updated items, ids deleted, paged after "last". */
    private JsonObject syncPage(Req r, List<JsonObject> changed, String key) {
        changed.sort(Comparator.comparingLong(o -> o.get("id").getAsLong()));
        long last = Long.parseLong(r.param("last", "0"));
        int limit = Integer.parseInt(r.param("limit", "100"));
        List<JsonObject> after = changed.stream().filter(o -> o.get("id").getAsLong() > last).collect(Collectors.toList());
        List<JsonObject> page = after.subList(0, Math.min(limit, after.size()));
        JsonObject out = obj(key, Store.GSON.toJsonTree(page));
        out.addProperty("more", after.size() > page.size());
        out.addProperty("size", page.size());
        return out;
    }

    private JsonObject syncTrips(Req r) {
        Store.User u = me(r);
        long since = Store.millis(r.param("since"));
        List<JsonObject> changed = store.list("trips", t -> Store.owner(t) == u.id && Store.millis(str(t, "updated_at")) >= since)
                .stream().map(this::summary).collect(Collectors.toList());
        JsonObject out = syncPage(r, changed, "created_updated");
        out.add("deleted", store.deletedSince("trips", u.id, since));
        return out;
    }

    /** The user's related routes (own and pinned) changed since "since", with the routes themselves. */
    private JsonObject syncRoutes(Req r) {
        Store.User u = me(r);
        long since = Store.millis(r.param("since"));
        List<JsonObject> rels = store.list("related_routes", x -> Store.owner(x) == u.id && Store.millis(str(x, "created_at")) >= since);
        JsonObject out = syncPage(r, rels, "created_updated");
        JsonArray routes = new JsonArray();
        for (JsonObject rel : store.list("related_routes", x -> Store.owner(x) == u.id)) {
            JsonObject route = store.get("routes", str(rel, "route_id"));
            if (route != null && Store.millis(str(route, "updated_at")) >= since && canSee(r, route) && !routes.contains(summary(route))) {
                routes.add(summary(route));
            }
        }
        out.add("routes", routes);
        out.add("deleted", store.deletedSince("related_routes", u.id, since));
        return out;
    }

    private JsonObject like(Req r, String kind, String id, boolean like) {
        Store.User u = me(r);
        JsonObject t = visible(r, kind, id);
        List<JsonObject> mine = store.list("likes", l -> Store.owner(l) == u.id && str(l, "item_type").equals(kind) && str(l, "item_id").equals(id));
        if (like && mine.isEmpty()) {
            JsonObject l = obj("item_type", kind);
            l.addProperty("item_id", id);
            store.add("likes", l, u.id);
            notify(Store.owner(t), str(publicUser(u), "display_name") + " liked your " + singular(kind) + " " + str(t, "name"), singular(kind), id);
        }
        if (!like) mine.forEach(l -> store.remove("likes", l.get("id").getAsLong()));
        return show(r, kind, t);
    }

    private JsonObject checkup(Req r, String kind, String id) {
        JsonObject t = visible(r, kind, id);
        JsonObject out = obj("updated_at", t.get("updated_at"));
        out.addProperty("nav_enabled", r.user != null && List.of(r.user.privileges()).contains("navigate"));
        if (r.user != null && Store.owner(t) == r.user.id) out.add("privacy_code", t.get("privacy_code"));
        return out;
    }

    /** A share card: the trip's track drawn with its name, distance and climb. */
    private Object card(Req r, JsonObject t) throws IOException {
        BufferedImage img = new BufferedImage(600, 315, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 315);
        List<double[]> pts = Tracks.positions(t);
        if (pts.size() > 1) {
            double swLat = Tracks.num(t, "sw_lat", 0), swLng = Tracks.num(t, "sw_lng", 0);
            double h = Math.max(1e-9, Tracks.num(t, "ne_lat", 0) - swLat), w = Math.max(1e-9, Tracks.num(t, "ne_lng", 0) - swLng);
            double scale = Math.min(260 / w, 200 / h);
            g.setColor(new Color(0xE8, 0x4B, 0x1C));
            for (int i = 1; i < pts.size(); i++) {
                g.drawLine(320 + (int) ((pts.get(i - 1)[1] - swLng) * scale), 250 - (int) ((pts.get(i - 1)[0] - swLat) * scale),
                        320 + (int) ((pts.get(i)[1] - swLng) * scale), 250 - (int) ((pts.get(i)[0] - swLat) * scale));
            }
        }
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString(str(t, "name"), 20, 40);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 18));
        g.drawString(String.format(Locale.US, "%.1f km", Tracks.num(t, "distance", 0) / 1000), 20, 90);
        g.drawString(String.format(Locale.US, "%.0f m climb", Tracks.num(t, "elevation_gain", 0)), 20, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        r.send(200, "image/jpeg", out.toByteArray());
        return null;
    }

    private JsonElement comments(Req r, String type, String id) {
        if (type.equals("route") || type.equals("trip")) visible(r, type + "s", id);
        Predicate<JsonObject> here = c -> str(c, "parent_type").equals(type) && str(c, "parent_id").equals(id);
        if (r.method.equals("POST")) {
            Store.User u = me(r);
            JsonObject f = r.fields("comment");
            String text = f.has("comment") ? str(f, "comment") : f.has("text") ? str(f, "text") : r.param("comment", "");
            if (text.isBlank()) throw new Fail(422, "A comment needs text");
            JsonObject c = obj("comment", text);
            c.addProperty("parent_type", type);
            c.addProperty("parent_id", id);
            store.add("comments", c, u.id);
            JsonObject parent = store.get(type + "s", id);
            if (parent != null) notify(Store.owner(parent), str(publicUser(u), "display_name") + " commented: " + text, type, id);
            return withUser(c.deepCopy());
        }
        JsonArray out = new JsonArray();
        store.list("comments", here).forEach(c -> out.add(withUser(c.deepCopy())));
        return out;
    }

    private static JsonObject favorite(JsonObject f) {
        JsonObject o = obj("favorited_object_type", f.get("favorited_object_type"));
        o.add("favorited_object_id", f.get("favorited_object_id"));
        o.addProperty("id", str(f, "id"));
        return o;
    }

    private JsonObject pin(Req r, String type, String id) {
        Store.User u = me(r);
        visible(r, type + "s", id);
        List<JsonObject> mine = store.list("favorites", f -> Store.owner(f) == u.id && str(f, "favorited_object_type").equals(type)
                && str(f, "favorited_object_id").equals(id));
        JsonObject fav = mine.isEmpty() ? null : mine.get(0);
        if (fav == null) {
            fav = obj("favorited_object_type", type);
            fav.addProperty("favorited_object_id", id);
            fav.addProperty("source", r.param("source", ""));
            store.add("favorites", fav, u.id);
            if (type.equals("route")) related(u, Long.parseLong(id), "pinned");
        }
        JsonObject out = obj("favorite", favorite(fav));
        out.addProperty("id", str(fav, "id"));
        return out;
    }

    private JsonObject unpin(Req r, String type, String id) {
        Store.User u = me(r);
        List<JsonObject> mine = store.list("favorites", f -> Store.owner(f) == u.id && str(f, "favorited_object_type").equals(type)
                && str(f, "favorited_object_id").equals(id));
        mine.forEach(f -> store.remove("favorites", f.get("id").getAsLong()));
        for (JsonObject rel : store.list("related_routes", x -> Store.owner(x) == u.id && str(x, "action").equals("pinned") && str(x, "route_id").equals(id))) {
            if (type.equals("route")) store.remove("related_routes", rel.get("id").getAsLong());
        }
        return obj("success", !mine.isEmpty());
    }

    private JsonObject deleteRelated(Req r, String id) {
        JsonObject rel = ownedOr403(r, "related_routes", id);
        store.remove("related_routes", rel.get("id").getAsLong());
        if (str(rel, "action").equals("pinned")) {
            for (JsonObject f : store.list("favorites", f -> Store.owner(f) == r.user.id && str(f, "favorited_object_type").equals("route")
                    && str(f, "favorited_object_id").equals(str(rel, "route_id")))) {
                store.remove("favorites", f.get("id").getAsLong());
            }
        }
        return obj("success", true);
    }

    private JsonObject favorites(Req r, String userId) {
        if (me(r).id != Long.parseLong(userId)) throw new Fail(403, "Favorites are private");
        String type = r.param("object_type");
        List<JsonObject> favs = store.list("favorites", f -> Store.owner(f) == r.user.id && (type == null || str(f, "favorited_object_type").equals(type)));
        java.util.Collections.reverse(favs);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : favs) {
            String t = str(f, "favorited_object_type");
            JsonObject item = store.get(t + "s", str(f, "favorited_object_id"));
            if (item == null || !canSee(r, item)) continue;
            JsonObject entry = obj("type", t);
            entry.add(t, withUser(summary(item)));
            entry.addProperty("favid", str(f, "id"));
            out.add(entry);
        }
        return paged(out, r);
    }

    private JsonObject liveLog(Req r, String userId) {
        Store.User u = me(r);
        if (u.id != Long.parseLong(userId)) throw new Fail(403, "Not your account");
        JsonObject body = r.json != null ? r.json : new JsonObject();
        String tripId = str(body, "trip_id");
        JsonObject trip = tripId.isEmpty() ? null : store.get("trips", tripId);
        if (trip != null && Store.owner(trip) != u.id) throw new Fail(403, "Not your trip");
        if (trip == null) {
            trip = obj("name", "Live ride");
            trip.addProperty("type", "trip");
            trip.addProperty("visibility", (int) Tracks.num(body, "visibility", 0));
            trip.addProperty("privacy_code", HexFormat.of().formatHex(java.security.SecureRandom.getSeed(4)));
            trip.add("track_points", new JsonArray());
            store.add("trips", trip, u.id);
        }
        // New points are appended to the ones already received.
        JsonArray pts = Tracks.points(trip);
        if (body.has("track_points")) pts.addAll(body.getAsJsonArray("track_points"));
        trip.add("track_points", pts);
        for (String k : List.of("distance", "elevation_gain", "elevation_loss", "duration", "moving_time")) trip.remove(k);
        Tracks.summarize(trip);
        store.update(trip, obj("live_logging", true));
        String id = str(trip, "id");
        List<JsonObject> logs = store.list("live_logs", l -> str(l, "trip_id").equals(id));
        JsonObject log = logs.isEmpty() ? store.add("live_logs", obj("trip_id", id), u.id) : logs.get(0);
        store.update(log, obj("updates_count", (int) Tracks.num(log, "updates_count", 0) + 1));
        log.addProperty("update_interval", (int) Tracks.num(body, "update_interval", 0));
        log.addProperty("finalized", false);
        trip.add("live_log", log.deepCopy());
        JsonObject tripRef = obj("id", id);
        tripRef.add("privacy_code", trip.get("privacy_code"));
        JsonObject out = obj("trip", tripRef);
        out.add("riders", new JsonArray());
        out.addProperty("stop_recording", false);
        out.addProperty("break_ride", false);
        return out;
    }

    // ---- stats

    private List<JsonObject> tripsOf(long userId) {
        return store.list("trips", t -> Store.owner(t) == userId);
    }

    private static JsonObject totals(List<JsonObject> trips, long photos) {
        JsonObject o = new JsonObject();
        o.addProperty("trips", trips.size());
        o.addProperty("distance", trips.stream().mapToDouble(t -> Tracks.num(t, "distance", 0)).sum());
        o.addProperty("moving_time", (long) trips.stream().mapToDouble(t -> Tracks.num(t, "moving_time", Tracks.num(t, "duration", 0))).sum());
        o.addProperty("elevation_gain", trips.stream().mapToDouble(t -> Tracks.num(t, "elevation_gain", 0)).sum());
        o.addProperty("calories_burned", (long) trips.stream().mapToDouble(t -> Tracks.num(t, "calories", 0)).sum());
        o.addProperty("photos_uploaded", photos);
        return o;
    }

    /** The [start, end) window of an interval ("week", "month", "year", "career") and its value; the stats view sends
     *  months and days without zero padding ("2026-3", "2026-3-5"). */
    private static java.time.LocalDate[] window(String interval, String value) {
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneOffset.UTC);
        switch (interval == null ? "career" : interval) {
            case "year": {
                int y = value == null || value.isEmpty() ? today.getYear() : Integer.parseInt(value.substring(0, 4));
                return new java.time.LocalDate[]{java.time.LocalDate.of(y, 1, 1), java.time.LocalDate.of(y + 1, 1, 1)};
            }
            case "month": {
                java.time.YearMonth m = value == null || value.isEmpty() ? java.time.YearMonth.from(today)
                        : java.time.YearMonth.of(Integer.parseInt(value.split("[-T]")[0]), Integer.parseInt(value.split("[-T]")[1]));
                return new java.time.LocalDate[]{m.atDay(1), m.plusMonths(1).atDay(1)};
            }
            case "week": {
                java.time.LocalDate d = value == null || value.isEmpty() ? today : java.time.LocalDate.of(Integer.parseInt(value.split("[-T]")[0]),
                        Integer.parseInt(value.split("[-T]")[1]), Integer.parseInt(value.split("[-T]")[2]));
                java.time.LocalDate start = d.minusDays(d.getDayOfWeek().getValue() - 1);
                return new java.time.LocalDate[]{start, start.plusWeeks(1)};
            }
            default:
                return new java.time.LocalDate[]{java.time.LocalDate.of(1970, 1, 1), today.plusYears(100)};
        }
    }

    private static boolean within(JsonObject t, java.time.LocalDate[] w) {
        String at = str(t, "departed_at").isEmpty() ? str(t, "created_at") : str(t, "departed_at");
        long ms = Store.millis(at);
        return ms >= w[0].atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()
                && ms < w[1].atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private JsonObject careerStats(Req r, String userId) {
        java.time.LocalDate[] w = window(r.param("interval"), r.param("interval_value"));
        List<JsonObject> trips = tripsOf(userOr404(userId).id).stream().filter(t -> within(t, w)).collect(Collectors.toList());
        return totals(trips, store.list("photos", p -> String.valueOf(Store.owner(p)).equals(userId)).size());
    }

    /** Totals for the interval and a bar per sub-interval (days of a week, days of a month, months, years). */
    private JsonObject statsHistogram(Req r, String userId) {
        String interval = r.param("interval", "career");
        java.time.LocalDate[] w = window(interval, r.param("interval_value"));
        List<JsonObject> trips = tripsOf(userOr404(userId).id).stream().filter(t -> within(t, w)).collect(Collectors.toList());
        JsonObject total = totals(trips, 0);
        total.addProperty("description", interval + " " + w[0]);
        JsonObject out = obj("interval", total);
        out.add("available_data", obj("distance", "Distance"));
        JsonArray subs = new JsonArray();
        boolean years = interval.equals("career"), months = interval.equals("year");
        java.time.LocalDate from = years ? trips.stream().map(t -> java.time.LocalDate.ofInstant(java.time.Instant.ofEpochMilli(Store.millis(str(t, "departed_at").isEmpty() ? str(t, "created_at") : str(t, "departed_at"))), java.time.ZoneOffset.UTC))
                .min(Comparator.naturalOrder()).orElse(java.time.LocalDate.now()).withDayOfYear(1) : w[0];
        java.time.LocalDate to = years ? java.time.LocalDate.now().plusYears(1).withDayOfYear(1) : w[1];
        double max = 1;
        List<Object[]> bars = new ArrayList<>();
        for (java.time.LocalDate d = from; d.isBefore(to); d = years ? d.plusYears(1) : months ? d.plusMonths(1) : d.plusDays(1)) {
            java.time.LocalDate[] sw = {d, years ? d.plusYears(1) : months ? d.plusMonths(1) : d.plusDays(1)};
            double dist = trips.stream().filter(t -> within(t, sw)).mapToDouble(t -> Tracks.num(t, "distance", 0)).sum();
            max = Math.max(max, dist);
            bars.add(new Object[]{d, dist});
        }
        for (Object[] b : bars) {
            JsonObject datum = obj("bar_height", (float) ((double) b[1] / max));
            datum.addProperty("description", String.format(Locale.US, "%.1f km", (double) b[1] / 1000));
            datum.addProperty("color", "#FF000000");
            JsonObject sub = obj("description", b[0].toString());
            if (years || months) {
                sub.addProperty("linked_interval_type", years ? "year" : "month");
                sub.addProperty("linked_interval_value", b[0].toString());
            }
            sub.add("data", obj("distance", datum));
            subs.add(sub);
        }
        out.add("subintervals", subs);
        return out;
    }

    // ---- explore and search

    private boolean matches(JsonObject t, String q) {
        if (q == null || q.isBlank()) return true;
        String text = (str(t, "name") + " " + str(t, "description") + " " + str(t, "locality") + " " + str(t, "administrative_area")).toLowerCase(Locale.ROOT);
        for (String word : q.toLowerCase(Locale.ROOT).split("\\s+")) if (!text.contains(word)) return false;
        return true;
    }

    private List<JsonObject> publicTroutes(Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>(store.list("routes", t -> Tracks.num(t, "visibility", 0) == 0 && filter.test(t)));
        out.addAll(store.list("trips", t -> Tracks.num(t, "visibility", 0) == 0 && filter.test(t)));
        return out;
    }

    private JsonObject explore(Req r) {
        double[] box = Tracks.box(r.param("bounding_box", r.param("finger")));
        String q = r.param("q");
        // The app's filters send metres: length_min/max (distance), elevation_min/max (climb).
        double min = Double.parseDouble(r.param("length_min", "0")), max = Double.parseDouble(r.param("length_max", "1e12"));
        double eMin = Double.parseDouble(r.param("elevation_min", "0")), eMax = Double.parseDouble(r.param("elevation_max", "1e12"));
        List<JsonObject> found = publicTroutes(t -> (box == null || Tracks.meets(t, box)) && matches(t, q)
                && Tracks.num(t, "distance", 0) >= min && Tracks.num(t, "distance", 0) <= max
                && Tracks.num(t, "elevation_gain", 0) >= eMin && Tracks.num(t, "elevation_gain", 0) <= eMax);
        if (r.param("lat") != null && r.param("lng") != null) {
            double lat = Double.parseDouble(r.param("lat")), lng = Double.parseDouble(r.param("lng"));
            found.sort(Comparator.comparingDouble(t -> Tracks.metres(lat, lng, Tracks.num(t, "first_lat", 0), Tracks.num(t, "first_lng", 0))));
        }
        JsonObject out = paged(found.stream().map(this::summary).collect(Collectors.toList()), r);
        JsonObject meta = obj("api_version", 3);
        JsonObject props = new JsonObject();
        if (box != null) {
            JsonArray b = new JsonArray();
            b.add(latLng(box[0], box[1]));
            b.add(latLng(box[2], box[3]));
            props.add("bounding_box", b);
        }
        // The next page is the same query from the next offset.
        int next = Integer.parseInt(r.param("offset", "0")) + out.getAsJsonArray("results").size();
        if (next < found.size() && r.param("last_id") == null) {
            StringBuilder url = new StringBuilder("/explore.json?offset=" + next);
            r.params.forEach((k, v) -> {
                if (!k.equals("offset")) url.append('&').append(enc(k)).append('=').append(enc(v));
            });
            props.addProperty("next_page_url", url.toString());
        }
        meta.add("explore", props);
        out.add("meta", meta);
        JsonArray extras = new JsonArray();
        found.stream().map(Store::owner).distinct().map(store::user).filter(java.util.Objects::nonNull)
                .forEach(u -> extras.add(extra("user", String.valueOf(u.id), publicUser(u))));
        out.add("extras", extras);
        return out;
    }

    private JsonObject autocomplete(Req r) {
        String q = r.param("q", "");
        double[] box = Tracks.box(r.param("bounding_box"));
        JsonArray results = new JsonArray();
        for (JsonObject t : store.list("routes", t -> Tracks.num(t, "visibility", 0) == 0 && matches(t, q))) {
            if (results.size() >= 10) break;
            JsonObject k = obj("type", "route");
            k.addProperty("title", str(t, "name"));
            k.addProperty("subtitle", String.format(Locale.US, "%.1f km %s", Tracks.num(t, "distance", 0) / 1000, str(t, "locality")).trim());
            k.addProperty("id", str(t, "id"));
            if (t.has("sw_lat")) {
                JsonArray b = new JsonArray();
                b.add(latLng(Tracks.num(t, "sw_lat", 0), Tracks.num(t, "sw_lng", 0)));
                b.add(latLng(Tracks.num(t, "ne_lat", 0), Tracks.num(t, "ne_lng", 0)));
                k.add("bounding_box", b);
                k.add("center", latLng(Tracks.num(t, "first_lat", 0), Tracks.num(t, "first_lng", 0)));
            }
            // Routes in the map view come first.
            if (box != null && Tracks.meets(t, box)) {
                JsonArray front = new JsonArray();
                front.add(k);
                front.addAll(results);
                results = front;
            } else {
                results.add(k);
            }
        }
        for (Store.User u : store.users()) {
            if (results.size() < 10 && str(publicUser(u), "display_name").toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) {
                JsonObject k = obj("type", "user");
                k.addProperty("title", str(publicUser(u), "display_name"));
                k.addProperty("id", String.valueOf(u.id));
                results.add(k);
            }
        }
        return obj("results", results);
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static JsonObject latLng(double lat, double lng) {
        JsonObject o = obj("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    /** With route_id/trip_id: routes near that one; otherwise a keyword search over public routes. */
    private JsonObject findSearch(Req r) {
        String type = r.param("route_id") != null ? "route" : r.param("trip_id") != null ? "trip" : null;
        if (type != null) {
            JsonObject base = visible(r, type + "s", r.param(type + "_id"));
            List<JsonObject> near = store.list("routes", t -> Tracks.num(t, "visibility", 0) == 0 && !str(t, "id").equals(str(base, "id")));
            near.sort(Comparator.comparingDouble(t -> Tracks.metres(Tracks.num(base, "first_lat", 0), Tracks.num(base, "first_lng", 0),
                    Tracks.num(t, "first_lat", 0), Tracks.num(t, "first_lng", 0))));
            JsonArray recs = new JsonArray();
            JsonArray extras = new JsonArray();
            for (JsonObject t : near.subList(0, Math.min(5, near.size()))) {
                JsonObject ref = obj("id", str(t, "id"));
                ref.add("privacy_code", t.get("privacy_code"));
                ref.addProperty("type", "route");
                recs.add(ref);
                extras.add(extra("route", str(t, "id"), withUser(summary(t))));
            }
            JsonObject out = obj(type, obj("recommendations", recs));
            out.add("extras", extras);
            return out;
        }
        String q = r.param("search[keywords]", r.param("search[query]", r.param("search[q]", r.param("q"))));
        double[] box = Tracks.box(r.param("search[bounding_box]"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : publicTroutes(t -> matches(t, q) && (box == null || Tracks.meets(t, box)))) {
            JsonObject entry = obj("type", str(t, "type"));
            entry.add(str(t, "type"), withUser(summary(t)));
            found.add(entry);
        }
        return paged(found, r);
    }

    // ---- photos

    private JsonObject addPhoto(Store.User u, JsonObject p, byte[] bytes) {
        store.add("photos", p, u.id);
        try {
            p.addProperty("checksum", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes)).substring(0, 10));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        p.addProperty("size", bytes.length);
        store.blobs.put("photos/" + p.get("id").getAsString(), bytes);
        return p;
    }

    /** A user's photos as PhotoListJob reads them: {"photos": [...]}, one page. */
    private JsonObject userPhotos(Req r, String userId) {
        JsonObject out = paged(store.list("photos", p -> String.valueOf(Store.owner(p)).equals(userId)
                && (store.get(str(p, "parent_type") + "s", str(p, "parent_id")) == null || canSee(r, store.get(str(p, "parent_type") + "s", str(p, "parent_id"))))), r);
        out.add("photos", out.remove("results"));
        return out;
    }

    private JsonObject uploadPhoto(Req r) {
        Store.User u = me(r);
        byte[] bytes = r.files.get("Filedata");
        if (bytes == null || bytes.length == 0) throw new Fail(422, "No photo in the upload");
        JsonObject fields = new JsonObject();
        for (String k : List.of("parent_type", "parent_id", "caption", "lat", "lng", "captured_at")) {
            if (r.param(k) != null) fields.addProperty(k, r.param(k));
        }
        String photoId = r.param("photo_id");
        JsonObject p;
        if (photoId != null && !photoId.isEmpty() && store.get("photos", photoId) != null) {
            p = store.update(ownedOr403(r, "photos", photoId), fields);
            store.blobs.put("photos/" + photoId, bytes);
        } else {
            p = addPhoto(u, fields, bytes);
        }
        JsonObject parent = store.get(str(p, "parent_type") + "s", str(p, "parent_id"));
        if (parent != null && Store.owner(parent) == u.id) addTo(parent, "photo_ids", p.get("id").getAsLong());
        return obj("photo", p);
    }

    private JsonObject deletePhoto(Req r, String id) {
        JsonObject p = ownedOr403(r, "photos", id);
        store.remove("photos", Long.parseLong(id));
        store.blobs.remove("photos/" + id);
        JsonObject parent = store.get(str(p, "parent_type") + "s", str(p, "parent_id"));
        if (parent != null && parent.has("photo_ids")) {
            JsonArray left = new JsonArray();
            parent.getAsJsonArray("photo_ids").forEach(x -> { if (!x.getAsString().equals(id)) left.add(x); });
            store.update(parent, obj("photo_ids", left));
        }
        return obj("success", true);
    }

    private JsonObject highlightPhoto(Req r, String id) {
        JsonObject p = ownedOr403(r, "photos", id);
        JsonObject parent = store.get(str(p, "parent_type") + "s", str(p, "parent_id"));
        JsonObject fields = obj("highlighted_photo_id", id);
        fields.add("highlighted_photo_checksum", p.get("checksum"));
        if (parent != null && Store.owner(parent) == r.user.id) store.update(parent, fields);
        else if (str(p, "parent_type").equals("user") || parent == null) fields.entrySet().forEach(e -> r.user.profile.add(e.getKey(), e.getValue()));
        return obj("success", true);
    }

    // ---- follows and notifications

    /** A notification for the user about an item (type "route", "trip", "user", ...). */
    private void notify(long userId, String title, String type, String id) {
        if (userId <= 0 || store.user(userId) == null) return;
        JsonObject n = obj("title", title);
        n.addProperty("rich_title", title);
        n.addProperty("lockscreen_hint", title);
        JsonObject target = obj("type", type);
        target.addProperty("url", "/" + type + "s/" + id);
        target.addProperty("id", Long.parseLong(id));
        n.add("text_target", target);
        n.add("image_target", target);
        n.addProperty("read_status", "unseen");
        n.addProperty("archived", false);
        store.add("notifications", n, userId);
    }

    private JsonObject follow(Req r) {
        Store.User u = me(r);
        JsonObject f = r.fields("follow");
        String itemId = str(f, "item_id");
        Store.User target = userOr404(itemId);
        if (target.id == u.id) throw new Fail(422, "You can't follow yourself");
        String level = str(f, "level").isEmpty() ? "follow" : str(f, "level").toLowerCase(Locale.ROOT);
        List<JsonObject> existing = store.list("follows", x -> Store.owner(x) == u.id && str(x, "item_id").equals(itemId));
        JsonObject fo;
        if (existing.isEmpty()) {
            fo = obj("item_type", str(f, "item_type").isEmpty() ? "User" : str(f, "item_type"));
            fo.addProperty("item_id", itemId);
            fo.addProperty("level", level);
            store.add("follows", fo, u.id);
            if (level.equals("follow") || level.equals("friend")) notify(target.id, str(publicUser(u), "display_name") + " followed you", "user", String.valueOf(u.id));
        } else {
            fo = store.update(existing.get(0), obj("level", level));
        }
        return obj("follow", fo);
    }

    private JsonObject listFollows(Req r) {
        Store.User u = me(r);
        String itemId = r.param("item_id");
        String me = String.valueOf(u.id);
        List<JsonObject> list = store.list("follows", x -> itemId != null
                ? Store.owner(x) == u.id && str(x, "item_id").equals(itemId)
                : Store.owner(x) == u.id || str(x, "item_id").equals(me));
        JsonObject out = results(list);
        if ("users".equals(r.param("extras"))) {
            JsonArray extras = new JsonArray();
            list.stream().flatMap(x -> java.util.stream.Stream.of(Store.owner(x), Long.parseLong(str(x, "item_id")))).distinct()
                    .map(store::user).filter(java.util.Objects::nonNull)
                    .forEach(x -> extras.add(extra("user", String.valueOf(x.id), publicUser(x))));
            out.add("extras", extras);
        }
        return out;
    }

    private JsonObject updateFollow(Req r, String id) {
        JsonObject fo = ownedOr403(r, "follows", id);
        String level = str(r.fields("follow"), "level");
        if (level.isEmpty()) throw new Fail(422, "follow[level] is required");
        return obj("follow", store.update(fo, obj("level", level.toLowerCase(Locale.ROOT))));
    }

    // ---- events, clubs, goals, segments

    private JsonObject createItem(Req r, String kind) {
        Store.User u = me(r);
        JsonObject f = r.fields(singular(kind));
        f.remove("id");
        // Id lists sent as form fields come as "1,2,3".
        for (Map.Entry<String, JsonElement> e : new ArrayList<>(f.entrySet())) {
            if (e.getKey().endsWith("_ids") && e.getValue().isJsonPrimitive()) {
                JsonArray ids = new JsonArray();
                for (String id : e.getValue().getAsString().split(",")) if (!id.isBlank()) ids.add(Long.parseLong(id.trim()));
                f.add(e.getKey(), ids);
            }
        }
        if (kind.equals("segments")) {
            // A segment is a stretch of a route or trip: its points from start_index to end_index.
            JsonObject from = visible(r, str(f, "source_type").isEmpty() ? "routes" : str(f, "source_type"), str(f, "source_id"));
            JsonArray pts = Tracks.points(from);
            int a = (int) Tracks.num(f, "start_index", 0), b = (int) Tracks.num(f, "end_index", pts.size() - 1);
            JsonArray slice = new JsonArray();
            for (int i = Math.max(0, a); i <= Math.min(b, pts.size() - 1); i++) {
                JsonObject p = pts.get(i).getAsJsonObject().deepCopy();
                p.remove("d");
                slice.add(p);
            }
            f.add("track_points", slice);
            Tracks.summarize(f);
        }
        store.add(kind, f, u.id);
        f.addProperty("slug", str(f, "id"));
        if (kind.equals("clubs")) addTo(f, "member_ids", u.id);
        return obj(singular(kind), kind.equals("segments") ? summary(f) : f);
    }

    private JsonObject event(Req r, String id, boolean join) {
        JsonObject e = itemOr404("events", id);
        boolean open = Tracks.num(e, "visibility", 0) == 0 || !str(e, "rsvp_code").isEmpty() && str(e, "rsvp_code").equals(r.param("rsvp_code"));
        if (!open && (r.user == null || !has(e, "participant_ids", String.valueOf(r.user.id)) && Store.owner(e) != r.user.id)) {
            throw new Fail(403, "This event is private");
        }
        if (join || r.param("rsvp_code") != null && r.user != null) addTo(e, "participant_ids", me(r).id);
        JsonObject out = e.deepCopy();
        out.addProperty("is_participant", r.user != null && has(e, "participant_ids", String.valueOf(r.user.id)));
        JsonArray routes = new JsonArray();
        if (e.has("route_ids")) {
            for (JsonElement rid : e.getAsJsonArray("route_ids")) {
                JsonObject route = store.get("routes", rid.getAsString());
                if (route != null) routes.add(withUser(summary(route)));
            }
        }
        out.add("routes", routes);
        return obj("event", out);
    }

    /** Join or leave: the answer tells whether the user now takes part (EventJoinRequest reads is_participant). */
    private JsonObject joinEvent(Req r, String id, boolean join) {
        Store.User u = me(r);
        JsonObject e = join ? store.get("events", str(event(r, id, true).getAsJsonObject("event"), "id")) : itemOr404("events", id);
        if (!join && has(e, "participant_ids", String.valueOf(u.id))) {
            JsonArray left = new JsonArray();
            for (JsonElement x : e.getAsJsonArray("participant_ids")) if (x.getAsLong() != u.id) left.add(x);
            store.update(e, obj("participant_ids", left));
        }
        return obj("is_participant", has(e, "participant_ids", String.valueOf(u.id)));
    }

    /** The events a user runs or takes part in, grouped as upcoming (or undated) and past. */
    private JsonObject userEvents(Req r, String userId) {
        long uid = userOr404(userId).id;
        return groupedEvents(store.list("events", e -> (Store.owner(e) == uid || has(e, "participant_ids", userId))
                && (Tracks.num(e, "visibility", 0) == 0 || r.user != null && r.user.id == uid)), userId);
    }

    private JsonObject groupedEvents(List<JsonObject> events, String userId) {
        JsonArray upcoming = new JsonArray(), past = new JsonArray();
        for (JsonObject e : events) {
            String at = str(e, "starts_at").isEmpty() ? str(e, "starts_on") : str(e, "starts_at");
            JsonObject item = e.deepCopy();
            item.addProperty("is_participant", has(e, "participant_ids", userId));
            (at.isEmpty() || Store.millis(at) >= System.currentTimeMillis() ? upcoming : past).add(item);
        }
        JsonArray groups = new JsonArray();
        JsonObject up = obj("name", "Upcoming");
        up.add("items", upcoming);
        groups.add(up);
        JsonObject gone = obj("name", "Past");
        gone.add("items", past);
        groups.add(gone);
        return obj("groups", groups);
    }

    private JsonObject clubRoutes(Req r, String id) {
        JsonObject club = itemOr404("clubs", id);
        // An invitation's code (JoinClubRouteListRequest) makes the caller a member; a wrong one is refused with the
        // status the request fails on (CachedNetRequest.deliver: 401), as any other would read as the club's routes.
        String code = r.param("invite_code");
        if (code != null && !code.equals(str(club, "invite_code"))) throw new Fail(401, "Wrong join code");
        if (code != null) addTo(club, "member_ids", me(r).id);
        List<JsonObject> list = new ArrayList<>();
        if (club.has("route_ids")) {
            for (JsonElement rid : club.getAsJsonArray("route_ids")) {
                JsonObject route = store.get("routes", rid.getAsString());
                if (route != null && matches(route, r.param("query"))) list.add(summary(route));
            }
        }
        return paged(sorted(list, r), r);
    }

    private JsonObject participant(JsonObject p) {
        JsonObject out = p.deepCopy();
        Store.User u = store.user(Store.owner(p));
        if (u != null) out.add("user", publicUser(u));
        JsonObject goal = store.get("goals", str(p, "goal_id"));
        if (goal != null) {
            out.add("goal", goal.deepCopy());
            List<JsonObject> trips = goalTrips(p);
            JsonObject params = new JsonObject();
            params.addProperty("distance", String.valueOf(trips.stream().mapToDouble(t -> Tracks.num(t, "distance", 0)).sum()));
            params.addProperty("elevation_gain", String.valueOf(trips.stream().mapToDouble(t -> Tracks.num(t, "elevation_gain", 0)).sum()));
            params.addProperty("trips", String.valueOf(trips.size()));
            if (goal.has("target")) params.addProperty("target", str(goal, "target"));
            out.add("goal_params", params);
        }
        return out;
    }

    /** The participant's trips that count for the goal: in its date range and not excluded. */
    private List<JsonObject> goalTrips(JsonObject p) {
        JsonObject goal = store.get("goals", str(p, "goal_id"));
        if (goal == null) return new ArrayList<>();
        long from = str(goal, "starts_on").isEmpty() ? 0 : Store.millis(str(goal, "starts_on"));
        long to = str(goal, "ends_on").isEmpty() ? Long.MAX_VALUE : Store.millis(str(goal, "ends_on")) + 86_400_000L;
        return tripsOf(Store.owner(p)).stream().filter(t -> {
            long at = Store.millis(str(t, "departed_at").isEmpty() ? str(t, "created_at") : str(t, "departed_at"));
            return at >= from && at < to && !has(p, "excluded_trip_ids", str(t, "id"));
        }).map(this::summary).collect(Collectors.toList());
    }

    private JsonObject goal(Req r, String id) {
        JsonObject goal = itemOr404("goals", id);
        if (Tracks.num(goal, "visibility", 0) != 0 && !str(goal, "privacy_code").equals(r.param("privacy_code"))
                && (r.user == null || Store.owner(goal) != r.user.id)) {
            throw new Fail(403, "This goal is private");
        }
        JsonObject out = obj("goal", withUser(goal.deepCopy()));
        if (r.user != null) {
            store.list("goal_participants", p -> str(p, "goal_id").equals(id) && Store.owner(p) == r.user.id)
                    .forEach(p -> out.add("goal_participant", participant(p)));
        }
        return out;
    }

    private JsonObject joinGoal(Req r, String id) {
        Store.User u = me(r);
        goal(r, id);
        List<JsonObject> mine = store.list("goal_participants", p -> str(p, "goal_id").equals(id) && Store.owner(p) == u.id);
        JsonObject p = mine.isEmpty() ? store.add("goal_participants", obj("goal_id", id), u.id) : mine.get(0);
        store.update(p, obj("status", "1"));
        return obj("goal_participant", participant(p));
    }

    private JsonObject participants(Req r, String id) {
        itemOr404("goals", id);
        List<JsonObject> ps = store.list("goal_participants", p -> str(p, "goal_id").equals(id)).stream()
                .map(this::participant).collect(Collectors.toList());
        ps.sort(Comparator.comparingDouble((JsonObject p) -> -Tracks.num(p.getAsJsonObject("goal_params"), "distance", 0)));
        for (int i = 0; i < ps.size(); i++) ps.get(i).addProperty("rank", i + 1);
        JsonObject out = results(ps);
        out.remove("results_count");
        out.addProperty("results_count", ps.size());
        return out;
    }

    /**
     * The efforts over the segment: a trip passes within 30 m of its start and later within 30 m
     * of its end. The best effort per rider by default; "all" keeps every one, "friends" only
     * riders the caller follows. Sent slowest first.
     */
    private JsonObject segmentMatches(Req r, JsonObject seg) {
        List<JsonObject> efforts = efforts(seg, t -> canSee(r, t));
        if (r.param("friends") != null && r.user != null) {
            Set<String> followed = store.list("follows", f -> Store.owner(f) == r.user.id).stream().map(f -> str(f, "item_id")).collect(Collectors.toSet());
            followed.add(String.valueOf(r.user.id));
            efforts.removeIf(e -> !followed.contains(str(e, "user_id")));
        }
        if (r.param("all") == null) {
            Map<String, JsonObject> best = new LinkedHashMap<>();
            for (JsonObject e : efforts) best.merge(str(e, "user_id"), e, (a, b) -> Tracks.num(a, "duration", 0) <= Tracks.num(b, "duration", 0) ? a : b);
            efforts = new ArrayList<>(best.values());
        }
        efforts.sort(Comparator.comparingDouble(e -> Tracks.num(e, "duration", 0)));
        for (int i = 0; i < efforts.size(); i++) efforts.get(i).addProperty("rank", i + 1);
        java.util.Collections.reverse(efforts);
        return obj("segment_matches", Store.GSON.toJsonTree(efforts));
    }

    private List<JsonObject> efforts(JsonObject seg, Predicate<JsonObject> tripFilter) {
        List<double[]> sp = Tracks.positions(seg);
        List<JsonObject> out = new ArrayList<>();
        if (sp.size() < 2) return out;
        double[] s0 = sp.get(0), s1 = sp.get(sp.size() - 1);
        for (JsonObject t : store.list("trips", tripFilter)) {
            List<double[]> tp = Tracks.positions(t);
            int start = -1;
            for (int i = 0; i < tp.size(); i++) {
                double[] p = tp.get(i);
                if (start < 0 && Tracks.metres(p[0], p[1], s0[0], s0[1]) < 30) start = i;
                else if (start >= 0 && Tracks.metres(p[0], p[1], s1[0], s1[1]) < 30) {
                    double duration = p[3] - tp.get(start)[3];
                    JsonObject e = obj("id", str(t, "id") + "-" + str(seg, "id"));
                    // A segment carries its name as "title" (the app's Segment); an effort names it "name".
                    e.add("name", seg.has("title") ? seg.get("title") : seg.get("name"));
                    e.addProperty("slug", str(seg, "slug"));
                    e.addProperty("duration", (long) duration);
                    e.addProperty("average_speed", duration > 0 ? Tracks.num(seg, "distance", 0) / duration * 3.6 : 0);
                    e.addProperty("departed_at", java.time.Instant.ofEpochSecond((long) tp.get(start)[3]).toString());
                    e.add("created_at", t.get("created_at"));
                    e.addProperty("user_id", String.valueOf(Store.owner(t)));
                    Store.User u = store.user(Store.owner(t));
                    if (u != null) e.add("user_as_json_big", publicUser(u));
                    e.addProperty("root_parent_id", str(t, "id"));
                    out.add(e);
                    start = -1;
                }
            }
        }
        for (JsonObject e : out) e.addProperty("efforts", out.stream().filter(x -> str(x, "user_id").equals(str(e, "user_id"))).count());
        return out;
    }

    private JsonObject userSegmentMatches(Req r, String userId) {
        JsonArray all = new JsonArray();
        for (JsonObject seg : store.list("segments")) {
            efforts(seg, t -> String.valueOf(Store.owner(t)).equals(userId) && canSee(r, t)).forEach(all::add);
        }
        // The app reads a user's efforts under "matches" (UsersSegmentMatchesResponse).
        return obj("matches", all);
    }

    // ---- app codes and experiences (from the store)

    private JsonObject appCode(Req r, String code) {
        List<JsonObject> found = store.list("app_codes", c -> str(c, "code").equalsIgnoreCase(code));
        if (found.isEmpty()) {
            JsonObject out = obj("app_code", JsonNull.INSTANCE);
            out.addProperty("error", "Invalid Code");
            throw new Fail(404, out);
        }
        JsonObject c = found.get(0);
        JsonObject use = obj("code", code);
        use.addProperty("device_model", r.param("device_model", ""));
        store.add("app_code_uses", use, r.user == null ? 0 : r.user.id);
        return obj("app_code", obj("uri", str(c, "uri")));
    }

    private JsonObject experience(String id) throws IOException {
        JsonObject e = itemOr404("experiences", id).deepCopy();
        JsonArray extras = new JsonArray();
        for (String[] part : new String[][]{{"package", "experience_package"}, {"club", "club"}, {"app_code_use", "app_code_use"}}) {
            JsonElement v = e.remove(part[0]);
            if (v != null && v.isJsonObject()) extras.add(extra(part[1], str(v.getAsJsonObject(), "id"), v));
            // A pack made of stored files is served here, with the size of the zip it sends.
            if (part[0].equals("package") && v != null && v.isJsonObject() && !store.list("experience_files", f -> str(f, "experience_id").equals(id)).isEmpty()) {
                v.getAsJsonObject().addProperty("package_url", baseUrl() + "/experiences/" + id + "/package.zip");
                v.getAsJsonObject().addProperty("package_file_size", pack(id).length);
            }
        }
        JsonObject out = obj("experience", e);
        out.add("extras", extras);
        return out;
    }

    /** The files stored for an experience ("experience_files": experience_id, path, content), zipped. */
    private byte[] pack(String id) throws IOException {
        List<JsonObject> files = store.list("experience_files", f -> str(f, "experience_id").equals(id));
        if (files.isEmpty()) throw new Fail(404, "No pack for this experience");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            for (JsonObject f : files) {
                java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(str(f, "path"));
                entry.setTime(0); // the same bytes on every call, so the size given with the experience holds
                zip.putNextEntry(entry);
                zip.write(str(f, "content").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
