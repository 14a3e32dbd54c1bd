// Stands in for the app's backend (see AppServer): its in-memory store. Accounts with salted
// password hashes and auth tokens, and every other thing (routes, trips, photos, comments,
// follows, notifications, events, clubs, goals, segments, app codes, experiences, ...) as JSON
// items by kind. Deletions are remembered so that sync can report them.
package appserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class Store {
    static final Gson GSON = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Privileges of every account; premium levels (2 and up) get all of the app's permissions. */
    static final String[] BASIC = {"upload_trip", "upload_route", "mobile_planner"};
    /** The app asks for at least 4 characters (UpdatePasswordAction); the server agrees. */
    static final int MIN_PASSWORD = 4;
    static final String[] PREMIUM = {"navigate", "livelog", "offline", "add_poi", "estimated_time", "personal_heatmaps"};

    public static final class User {
        public final long id;
        public String email;
        String salt, hash;
        public int accountLevel;
        /** Profile fields as the app names them (first_name, display_name, description, ...). */
        public final JsonObject profile = new JsonObject();
        public final JsonObject preferences = new JsonObject();
        final String createdAt = now();

        User(long id) { this.id = id; }

        public String[] privileges() {
            List<String> p = new ArrayList<>(List.of(BASIC));
            if (accountLevel >= 2) p.addAll(List.of(PREMIUM));
            return p.toArray(new String[0]);
        }
    }

    private long nextId = 1;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Long> resetTokens = new HashMap<>();
    private final Map<String, LinkedHashMap<Long, JsonObject>> items = new HashMap<>();
    private final List<JsonObject> deletions = new ArrayList<>();
    /** Uploaded files (photo images, logs) by "kind/id". */
    final Map<String, byte[]> blobs = new HashMap<>();
    /** The product ids offered for purchase (/andpids2.json). */
    public final List<String> skus = new ArrayList<>();

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    /** Epoch milliseconds of an ISO 8601 instant, a yyyy-MM-dd date, or epoch seconds or millis. */
    static long millis(String s) {
        if (s == null || s.isBlank()) return 0;
        s = s.trim();
        if (s.matches("\\d+(\\.\\d+)?")) {
            double v = Double.parseDouble(s);
            return (long) (v < 1e11 ? v * 1000 : v);
        }
        if (s.matches("\\d{4}-\\d{2}-\\d{2}")) s += "T00:00:00Z";
        return java.time.OffsetDateTime.parse(s.replace(' ', 'T').replaceAll("([+-]\\d{2})(\\d{2})$", "$1:$2")).toInstant().toEpochMilli();
    }

    // ---- accounts

    public synchronized User signUp(String email, String password, String name) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new IllegalArgumentException("email:is invalid");
        if (userByEmail(email) != null) throw new IllegalArgumentException("email:has already been taken");
        if (password == null || password.length() < MIN_PASSWORD) throw new IllegalArgumentException("password:is too short (minimum is " + MIN_PASSWORD + " characters)");
        User u = new User(nextId++);
        u.email = email.trim();
        setPassword(u, password);
        String display = name == null || name.isBlank() ? email.substring(0, email.indexOf('@')) : name.trim();
        u.profile.addProperty("display_name", display);
        u.profile.addProperty("name", display);
        users.put(u.id, u);
        return u;
    }

    public synchronized User logIn(String email, String password) {
        User u = userByEmail(email);
        return u != null && password != null && hash(u.salt, password).equals(u.hash) ? u : null;
    }

    synchronized boolean checkPassword(User u, String password) {
        return password != null && hash(u.salt, password).equals(u.hash);
    }

    synchronized void setPassword(User u, String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        u.salt = HexFormat.of().formatHex(salt);
        u.hash = hash(u.salt, password);
    }

    /** A new auth token for the user; earlier tokens stay valid until the account goes. */
    public synchronized String newToken(User u) {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        tokens.put(token, u.id);
        return token;
    }

    synchronized User userForToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    public synchronized User user(long id) {
        return users.get(id);
    }

    synchronized User userByEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    synchronized String newResetToken(User u) {
        String t = HexFormat.of().formatHex(RANDOM.generateSeed(8));
        resetTokens.put(t, u.id);
        return t;
    }

    synchronized User takeResetToken(String token) {
        Long id = token == null ? null : resetTokens.remove(token);
        return id == null ? null : users.get(id);
    }

    synchronized void deleteUser(User u) {
        users.remove(u.id);
        tokens.values().removeIf(id -> id == u.id);
        for (String kind : items.keySet()) {
            for (JsonObject o : list(kind)) if (owner(o) == u.id) remove(kind, o.get("id").getAsLong());
        }
    }

    // ---- items

    static long owner(JsonObject o) {
        JsonElement e = o.get("user_id");
        try {
            return e == null || e.isJsonNull() ? -1 : e.getAsLong();
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /** Stores a new item of the kind, giving it an id, an owner and its time stamps. */
    public synchronized JsonObject add(String kind, JsonObject o, long userId) {
        long id = nextId++;
        o.addProperty("id", id);
        if (userId > 0) o.addProperty("user_id", userId);
        if (!o.has("created_at") || o.get("created_at").isJsonNull()) o.addProperty("created_at", now());
        o.addProperty("updated_at", now());
        items.computeIfAbsent(kind, k -> new LinkedHashMap<>()).put(id, o);
        return o;
    }

    public synchronized JsonObject get(String kind, String id) {
        LinkedHashMap<Long, JsonObject> m = items.get(kind);
        if (m == null || id == null) return null;
        try {
            return m.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            // Events and segments are also found by slug.
            for (JsonObject o : m.values()) if (o.has("slug") && id.equals(o.get("slug").getAsString())) return o;
            return null;
        }
    }

    /** Copies the given fields onto the item and stamps it updated. */
    public synchronized JsonObject update(JsonObject o, JsonObject fields) {
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            if (!e.getKey().equals("id") && !e.getKey().equals("user_id")) o.add(e.getKey(), e.getValue());
        }
        o.addProperty("updated_at", now());
        return o;
    }

    public synchronized List<JsonObject> list(String kind) {
        LinkedHashMap<Long, JsonObject> m = items.get(kind);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }

    synchronized List<JsonObject> list(String kind, java.util.function.Predicate<JsonObject> filter) {
        return list(kind).stream().filter(filter).collect(Collectors.toList());
    }

    synchronized boolean remove(String kind, long id) {
        LinkedHashMap<Long, JsonObject> m = items.get(kind);
        JsonObject o = m == null ? null : m.remove(id);
        if (o == null) return false;
        JsonObject d = new JsonObject();
        d.addProperty("kind", kind);
        d.addProperty("id", id);
        d.addProperty("user_id", owner(o));
        d.addProperty("at", now());
        deletions.add(d);
        return true;
    }

    /** Ids of the user's items of the kind deleted at or after the instant. */
    synchronized JsonArray deletedSince(String kind, long userId, long since) {
        JsonArray out = new JsonArray();
        for (JsonObject d : deletions) {
            if (d.get("kind").getAsString().equals(kind) && owner(d) == userId
                    && millis(d.get("at").getAsString()) >= since) {
                out.add(d.get("id").getAsLong());
            }
        }
        return out;
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
