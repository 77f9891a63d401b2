// Stand-in for the game's own servers (the REST API in ApiUrls and the image CDN), for running and
// testing the app on this host. It answers from what it was sent and what it has stored; it listens
// on 127.0.0.1 only. The app reaches it through its settings (Config.api_base_url = "http://127.0.0.1:<port>/",
// Config.cdn_url = "http://127.0.0.1:<port>/cdn/", Config.mp_images_cdn_url = "http://127.0.0.1:<port>/mp_images/").
// The same port also carries the multiplayer socket (MatchServer, at <port>/<version>/socket; PortFront
// relays each connection to the REST server or to the socket server).
//
// Start: java -cp <classes>:<gson jar> gameserver.GameServer <port> [--data FILE] [--cdn-dir DIR]
//   --data FILE   keep the stored state in FILE (read at start, written after each change)
//   --cdn-dir DIR serve CDN files from DIR first; any other image path gets a placeholder PNG
package gameserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class GameServer {

    /** API paths: /<version>/<endpoint>, the version being Config.api_version (v1/, v2/ ...). */
    private static final java.util.regex.Pattern API = java.util.regex.Pattern.compile("/v\\d+/(.*)");
    private static final long ONLINE_WINDOW_MS = 5 * 60 * 1000;

    private final HttpServer http;
    private PortFront front;
    private MatchServer matchServer;
    private final File dataFile;
    private final File cdnDir;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());

    /** Everything the server stores; written to --data as one JSON object. */
    private JsonObject state = new JsonObject();

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: gameserver.GameServer <port> [--data FILE] [--cdn-dir DIR]");
            System.exit(2);
        }
        File data = null;
        File cdn = null;
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--data")) {
                data = new File(args[i + 1]);
            } else if (args[i].equals("--cdn-dir")) {
                cdn = new File(args[i + 1]);
            }
        }
        GameServer server = start(Integer.parseInt(args[0]), data, cdn);
        System.out.println("Game server stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port). dataFile and cdnDir may be null. */
    public static GameServer start(int port, File dataFile, File cdnDir) throws IOException {
        GameServer server = new GameServer(port, dataFile, cdnDir);
        server.http.start();
        server.matchServer = new MatchServer(server, cdnDir);
        try {
            server.front = new PortFront(port, server.http.getAddress().getPort(), 0);
            server.matchServer.startAndWait(server.front.getPort());
            server.front.setSocketPort(server.matchServer.getPort());
        } catch (IOException | InterruptedException | RuntimeException e) {
            server.stop();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        return server;
    }

    private GameServer(int port, File dataFile, File cdnDir) throws IOException {
        this.dataFile = dataFile;
        this.cdnDir = cdnDir;
        if (dataFile != null && dataFile.isFile()) {
            state = new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (String key : new String[]{"users", "sessions", "identities", "devices", "gameData", "matches", "fbFriends"}) {
            if (!state.has(key)) {
                state.add(key, key.equals("matches") ? new JsonArray() : new JsonObject());
            }
        }
        if (!state.has("nextUserId")) {
            state.addProperty("nextUserId", 1);
        }
        // The public port is PortFront's; the REST server listens on a free port behind it.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
    }

    public int getPort() {
        return front.getPort();
    }

    public void stop() {
        if (front != null) {
            front.stop();
        }
        if (matchServer != null) {
            matchServer.shutdown();
        }
        http.stop(0);
    }

    /** "METHOD path" of every request received, oldest first. */
    public List<String> getRequestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static class ApiError extends Exception {
        final int status;
        final int code;
        final String action;

        ApiError(int status, int code, String action, String message) {
            super(message);
            this.status = status;
            this.code = code;
            this.action = action;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] raw = readAll(ex.getRequestBody());
            requestLog.add(method + " " + path);
            synchronized (this) {
                reply = route(method, path, query, ex, raw);
            }
        } catch (ApiError e) {
            JsonObject err = new JsonObject();
            err.addProperty("code", e.code);
            err.addProperty("action", e.action);
            err.addProperty("friendlyMessage", e.getMessage());
            reply = json(e.status, err);
        } catch (RuntimeException e) {
            JsonObject err = new JsonObject();
            err.addProperty("code", 500);
            err.addProperty("action", "none");
            err.addProperty("friendlyMessage", "");
            reply = json(500, err);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, HttpExchange ex, byte[] raw) throws ApiError, IOException {
        if (path.startsWith("/cdn/")) {
            return image(path.substring("/cdn/".length()));
        }
        if (path.startsWith("/mp_images/")) {
            return image("mp_images/" + path.substring("/mp_images/".length()));
        }
        java.util.regex.Matcher versioned = API.matcher(path);
        String endpoint = versioned.matches() ? versioned.group(1) : null;
        if (endpoint != null && endpoint.startsWith("assets/images/region_icons_36px/")) {
            return image(endpoint);
        }
        if (path.equals("/imageCredits")) {
            return imageCredits();
        }
        if (path.equals("/applinks")) {
            return html("<html><head><title>App links</title></head><body><p>Open the game app on your device.</p></body></html>");
        }
        if (path.equals("/twitterCard")) {
            String id = query.getOrDefault("logoId", "");
            return html("<html><head><meta name=\"twitter:card\" content=\"summary\"><meta name=\"twitter:title\" content=\"Logo "
                    + escape(id) + "\"></head><body><p>Logo " + escape(id) + "</p></body></html>");
        }
        if (endpoint == null) {
            throw new ApiError(404, 404, "none", "Not found");
        }
        JsonObject body = method.equals("POST") ? parseBody(raw) : new JsonObject();
        // GET calls carry device and authToken as query parameters (or as headers).
        if (!method.equals("POST")) {
            String token = query.containsKey("authToken") ? query.get("authToken") : ex.getRequestHeaders().getFirst("authToken");
            String device = query.containsKey("device") ? query.get("device") : ex.getRequestHeaders().getFirst("device");
            if (token != null) {
                body.addProperty("authToken", token);
            }
            if (device != null) {
                try {
                    body.add("device", new JsonParser().parse(device));
                } catch (RuntimeException e) {
                    body.addProperty("device", device);
                }
            }
        }
        switch (method + " " + endpoint) {
            case "POST auth":
                return json(200, auth(body));
            case "POST deauth":
                return json(200, deauth(body));
            case "GET user":
                return json(200, user(requireUser(body)));
            case "POST friends":
                return json(200, updateFacebookFriends(body));
            case "GET friends":
                return json(200, mpFriends(requireUser(body)));
            case "GET friends/spStats":
                return json(200, spStats(requireUser(body)));
            case "POST gameData/kb":
                return json(200, gameData(body, "kb"));
            case "POST gameData/mc":
                return json(200, gameData(body, "mc"));
            case "POST gameData/reset":
                return json(200, resetGameData(body));
            case "GET matches":
                return json(200, matches(requireUser(body), null));
            case "GET matches/findBy":
                return json(200, matches(requireUser(body), query.get("group")));
            default:
                if (method.equals("GET") && endpoint.startsWith("matches/withOpponent/")) {
                    return json(200, matchesWithOpponent(requireUser(body), endpoint.substring("matches/withOpponent/".length())));
                }
                throw new ApiError(404, 404, "none", "Not found");
        }
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject users() {
        return state.getAsJsonObject("users");
    }

    private JsonObject sessions() {
        return state.getAsJsonObject("sessions");
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String deviceKey(JsonObject body) {
        JsonElement device = body.get("device");
        if (device == null || device.isJsonNull()) {
            return "";
        }
        if (device.isJsonObject()) {
            JsonObject d = device.getAsJsonObject();
            for (String k : new String[]{"id", "deviceId", "device_id", "uuid", "advertisingId"}) {
                if (d.has(k) && !d.get(k).isJsonNull()) {
                    return d.get(k).getAsString();
                }
            }
        }
        return device.toString();
    }

    private JsonObject createUser(JsonObject from, String via) {
        int n = state.get("nextUserId").getAsInt();
        state.addProperty("nextUserId", n + 1);
        JsonObject user = from != null ? from.deepCopy() : new JsonObject();
        String id = String.valueOf(n);
        user.addProperty("id", id);
        user.addProperty("secret", newToken().substring(0, 16));
        if (!user.has("name") || user.get("name").getAsString().isEmpty()) {
            user.addProperty("name", (via.equals("guest") ? "Guest " : "Player ") + id);
        }
        user.addProperty("via", via);
        users().add(id, user);
        return user;
    }

    private JsonObject startSession(JsonObject user, JsonObject body) {
        String token = newToken();
        JsonObject session = new JsonObject();
        session.addProperty("userId", user.get("id").getAsString());
        session.addProperty("device", deviceKey(body));
        sessions().add(token, session);
        user.addProperty("lastSeen", System.currentTimeMillis());
        state.getAsJsonObject("devices").addProperty(deviceKey(body), user.get("id").getAsString());
        JsonObject reply = new JsonObject();
        reply.add("user", publicUser(user));
        reply.addProperty("authToken", token);
        save();
        return reply;
    }

    private JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("via");
        copy.remove("lastSeen");
        return copy;
    }

    private JsonObject sessionUser(String token) {
        if (token == null || token.isEmpty() || !sessions().has(token)) {
            return null;
        }
        String id = sessions().getAsJsonObject(token).get("userId").getAsString();
        return users().has(id) ? users().getAsJsonObject(id) : null;
    }

    private JsonObject requireUser(JsonObject body) throws ApiError {
        JsonObject user = sessionUser(str(body, "authToken"));
        if (user == null) {
            throw new ApiError(401, 201, "reauth", "Your session has expired. Please log in again.");
        }
        user.addProperty("lastSeen", System.currentTimeMillis());
        return user;
    }

    /**
     * Guest: a new guest user (carrying the local user's data when sent). Facebook or Google: the
     * user already linked to that account, else the guest last active on this device, upgraded, else
     * a new user.
     */
    private JsonObject auth(JsonObject body) throws ApiError {
        String via = str(body, "via");
        String token = str(body, "token");
        JsonObject local = body.has("user") && body.get("user").isJsonObject() ? body.getAsJsonObject("user") : null;
        if (via == null || via.isEmpty()) {
            throw new ApiError(400, 400, "none", "The login method is missing.");
        }
        if (via.equals("guest")) {
            return startSession(createUser(local, "guest"), body);
        }
        if (token == null || token.isEmpty()) {
            throw new ApiError(400, via.equals("facebook") ? 204 : 400, via.equals("facebook") ? "reauth" : "none",
                    "The " + via + " login could not be verified. Please log in again.");
        }
        String identity = via + ":" + token;
        JsonObject identities = state.getAsJsonObject("identities");
        JsonObject user = null;
        if (identities.has(identity)) {
            user = users().getAsJsonObject(identities.get(identity).getAsString());
        }
        if (user == null) {
            JsonElement deviceUser = state.getAsJsonObject("devices").get(deviceKey(body));
            if (deviceUser != null && users().has(deviceUser.getAsString())) {
                JsonObject candidate = users().getAsJsonObject(deviceUser.getAsString());
                if ("guest".equals(str(candidate, "via"))) {
                    user = candidate;
                    user.addProperty("via", via);
                    if (("Guest " + user.get("id").getAsString()).equals(str(user, "name"))) {
                        user.addProperty("name", "Player " + user.get("id").getAsString());
                    }
                }
            }
        }
        if (user == null) {
            user = createUser(local, via);
        }
        identities.addProperty(identity, user.get("id").getAsString());
        return startSession(user, body);
    }

    /** Ends the session of authToken (if any) and starts a new guest. */
    private JsonObject deauth(JsonObject body) {
        String token = str(body, "authToken");
        if (token != null) {
            sessions().remove(token);
        }
        return startSession(createUser(null, "guest"), body);
    }

    private JsonObject user(JsonObject user) {
        save();
        return publicUser(user);
    }

    // ---------------------------------------------------------------- friends

    /** Records the Facebook account of the session's user; users with one count as friends. */
    private JsonObject updateFacebookFriends(JsonObject body) throws ApiError {
        JsonObject user = requireUser(body);
        String token = str(body, "token");
        if (token == null || token.isEmpty()) {
            throw new ApiError(400, 204, "reauth", "Facebook login is needed to find your friends.");
        }
        state.getAsJsonObject("fbFriends").addProperty(user.get("id").getAsString(), token);
        save();
        return new JsonObject();
    }

    private List<JsonObject> friendsOf(JsonObject user, boolean includeSelf) {
        List<JsonObject> list = new ArrayList<>();
        String self = user.get("id").getAsString();
        boolean linked = state.getAsJsonObject("fbFriends").has(self);
        for (String id : state.getAsJsonObject("fbFriends").keySet()) {
            if (!users().has(id) || (id.equals(self) && !includeSelf) || !linked) {
                continue;
            }
            list.add(users().getAsJsonObject(id));
        }
        if (includeSelf && !linked) {
            list.add(user);
        }
        return list;
    }

    private static int intAt(JsonObject o, String obj, String key) {
        if (o.has(obj) && o.get(obj).isJsonObject()) {
            JsonObject inner = o.getAsJsonObject(obj);
            if (inner.has(key) && inner.get(key).isJsonPrimitive()) {
                return inner.get(key).getAsInt();
            }
        }
        return 0;
    }

    private JsonArray mpFriends(JsonObject user) {
        JsonArray out = new JsonArray();
        long now = System.currentTimeMillis();
        for (JsonObject f : friendsOf(user, false)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", f.get("id").getAsString());
            o.addProperty("name", str(f, "name"));
            o.addProperty("picture", orEmpty(str(f, "picture")));
            o.addProperty("country", orEmpty(str(f, "country")));
            o.addProperty("level", f.has("level") ? f.get("level").getAsInt() : 1);
            long seen = f.has("lastSeen") ? f.get("lastSeen").getAsLong() : 0;
            o.addProperty("status", now - seen < ONLINE_WINDOW_MS ? "Online" : "Offline");
            out.add(o);
        }
        return out;
    }

    /** The friends and the user, ranked by solved logos. */
    private JsonObject spStats(JsonObject user) {
        List<JsonObject> people = friendsOf(user, true);
        people.sort((a, b) -> intAt(b, "spStats", "logosSolved") - intAt(a, "spStats", "logosSolved"));
        JsonArray friends = new JsonArray();
        int rank = 0;
        for (JsonObject p : people) {
            rank++;
            JsonObject o = new JsonObject();
            o.addProperty("id", p.get("id").getAsString());
            o.addProperty("name", str(p, "name"));
            o.addProperty("picture", orEmpty(str(p, "picture")));
            o.addProperty("rank", rank);
            o.addProperty("level", Math.max(1, intAt(p, "spStats", "level")));
            o.addProperty("solvedCount", intAt(p, "spStats", "logosSolved"));
            o.addProperty("score", intAt(p, "spStats", "logosSolved"));
            friends.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("friends", friends);
        return out;
    }

    // ---------------------------------------------------------------- game data

    /**
     * Keeps the mode's data when sent (the device's copy is the newest) and merges a sent user into
     * the stored one; answers with what it now holds.
     */
    private JsonObject gameData(JsonObject body, String mode) throws ApiError {
        JsonObject user = requireUser(body);
        String id = user.get("id").getAsString();
        JsonObject store = state.getAsJsonObject("gameData");
        if (!store.has(id)) {
            store.add(id, new JsonObject());
        }
        JsonObject mine = store.getAsJsonObject(id);
        JsonElement data = body.get("data");
        if (data != null && !data.isJsonNull()) {
            mine.add(mode, data);
        }
        if (body.has("user") && body.get("user").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("user").entrySet()) {
                if (!e.getKey().equals("id") && !e.getKey().equals("secret")) {
                    user.add(e.getKey(), e.getValue());
                }
            }
        }
        save();
        JsonObject out = new JsonObject();
        out.add("data", mine.has(mode) ? mine.get(mode) : JsonNull.INSTANCE);
        out.add("user", publicUser(user));
        return out;
    }

    private JsonObject resetGameData(JsonObject body) throws ApiError {
        JsonObject user = requireUser(body);
        String id = user.get("id").getAsString();
        state.getAsJsonObject("gameData").remove(id);
        user.add("spStats", new JsonObject());
        user.getAsJsonObject("spStats").addProperty("logosSolved", 0);
        user.getAsJsonObject("spStats").addProperty("level", 1);
        save();
        JsonObject out = new JsonObject();
        out.addProperty("reset", true);
        return out;
    }

    // ---------------------------------------------------------------- matches

    private List<JsonObject> matchesOf(String userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : state.getAsJsonArray("matches")) {
            JsonObject m = e.getAsJsonObject();
            for (JsonElement p : m.getAsJsonArray("players")) {
                if (p.getAsString().equals(userId)) {
                    list.add(m);
                    break;
                }
            }
        }
        return list;
    }

    private JsonObject player(String id) {
        JsonObject u = users().has(id) ? users().getAsJsonObject(id) : new JsonObject();
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("name", orEmpty(str(u, "name")));
        p.addProperty("picture", orEmpty(str(u, "picture")));
        p.addProperty("country", orEmpty(str(u, "country")));
        p.addProperty("level", u.has("level") ? u.get("level").getAsInt() : 1);
        long seen = u.has("lastSeen") ? u.get("lastSeen").getAsLong() : 0;
        p.addProperty("status", System.currentTimeMillis() - seen < ONLINE_WINDOW_MS ? "Online" : "Offline");
        return p;
    }

    private JsonObject matchJson(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(m, "id"));
        o.addProperty("size", m.get("size").getAsInt());
        o.addProperty("status", str(m, "status"));
        o.addProperty("winnerId", str(m, "winnerId"));
        o.addProperty("createdAt", m.get("createdAt").getAsLong());
        JsonArray players = new JsonArray();
        for (JsonElement p : m.getAsJsonArray("players")) {
            players.add(player(p.getAsString()));
        }
        o.add("players", players);
        return o;
    }

    private static String group(JsonObject match) {
        String status = str(match, "status");
        if ("Finished".equals(status) || "Canceled".equals(status) || "Expired".equals(status) || "Rejected".equals(status)) {
            return "Finished";
        }
        if ("Requests".equals(status)) {
            return "Requests";
        }
        return "Progress";
    }

    private static int score(JsonObject match, String playerId) {
        JsonObject scores = match.getAsJsonObject("scores");
        return scores != null && scores.has(playerId) ? scores.get(playerId).getAsInt() : 0;
    }

    /**
     * One row per opponent: the latest match against them gives the row's id, group and scores;
     * all finished ones give the wins and losses. group (may be null) keeps only that group's rows;
     * the counts cover all rows.
     */
    private JsonObject matches(JsonObject user, String group) {
        String self = user.get("id").getAsString();
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        for (JsonObject m : matchesOf(self)) {
            for (JsonElement p : m.getAsJsonArray("players")) {
                String other = p.getAsString();
                if (other.equals(self)) {
                    continue;
                }
                JsonObject row = rows.get(other);
                if (row == null) {
                    row = new JsonObject();
                    JsonArray opponents = new JsonArray();
                    opponents.add(player(other));
                    row.add("opponents", opponents);
                    row.addProperty("myWins", 0);
                    row.addProperty("myLosses", 0);
                    rows.put(other, row);
                }
                row.addProperty("id", str(m, "id"));
                row.addProperty("group", group(m));
                row.addProperty("status", str(m, "status"));
                row.addProperty("myScore", score(m, self));
                row.addProperty("opponentScore", score(m, other));
                row.addProperty("updatedAt", m.has("updatedAt") ? m.get("updatedAt").getAsLong() : m.get("createdAt").getAsLong());
                String winner = str(m, "winnerId");
                if (self.equals(winner)) {
                    row.addProperty("myWins", row.get("myWins").getAsInt() + 1);
                } else if (other.equals(winner)) {
                    row.addProperty("myLosses", row.get("myLosses").getAsInt() + 1);
                }
            }
        }
        JsonArray list = new JsonArray();
        int progress = 0, finished = 0, requests = 0;
        for (JsonObject row : rows.values()) {
            String g = row.get("group").getAsString();
            switch (g) {
                case "Finished": finished++; break;
                case "Requests": requests++; break;
                default: progress++;
            }
            if (group == null || group.isEmpty() || group.equalsIgnoreCase(g)) {
                list.add(row);
            }
        }
        JsonObject counts = new JsonObject();
        counts.addProperty("progress", progress);
        counts.addProperty("finished", finished);
        counts.addProperty("requests", requests);
        JsonObject out = new JsonObject();
        out.add("opponentMatches", list);
        out.add("groupCounts", counts);
        return out;
    }

    private JsonObject matchesWithOpponent(JsonObject user, String opponentId) {
        JsonArray list = new JsonArray();
        for (JsonObject m : matchesOf(user.get("id").getAsString())) {
            for (JsonElement p : m.getAsJsonArray("players")) {
                if (p.getAsString().equals(opponentId)) {
                    list.add(matchJson(m));
                    break;
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("matches", list);
        return out;
    }

    // ---------------------------------------------------------------- for the socket server (MatchServer)

    /** The user of a session token, or null. */
    synchronized JsonObject socketUser(String token) {
        JsonObject user = sessionUser(token);
        if (user != null) {
            user.addProperty("lastSeen", System.currentTimeMillis());
        }
        return user;
    }

    synchronized JsonObject socketPlayer(String id) {
        return player(id);
    }

    synchronized String newSocketMatchId() {
        int n = state.has("nextSocketMatchId") ? state.get("nextSocketMatchId").getAsInt() : 1;
        state.addProperty("nextSocketMatchId", n + 1);
        return "s" + n;
    }

    /** Adds or updates a match played over the socket, so the match lists show it. */
    synchronized void socketRecordMatch(String id, int size, String status, List<String> players, Map<String, Integer> scores, String winnerId) {
        JsonObject match = null;
        for (JsonElement e : state.getAsJsonArray("matches")) {
            if (id.equals(str(e.getAsJsonObject(), "id"))) {
                match = e.getAsJsonObject();
            }
        }
        if (match == null) {
            match = new JsonObject();
            match.addProperty("id", id);
            match.addProperty("createdAt", System.currentTimeMillis());
            state.getAsJsonArray("matches").add(match);
        }
        match.addProperty("size", size);
        match.addProperty("status", status);
        JsonArray list = new JsonArray();
        for (String p : players) {
            list.add(p);
        }
        match.add("players", list);
        match.add("scores", gson.toJsonTree(scores));
        if (winnerId != null) {
            match.addProperty("winnerId", winnerId);
        }
        match.addProperty("updatedAt", System.currentTimeMillis());
        save();
    }

    /** The user's match-list row of the match (as GET matches gives it). */
    synchronized JsonObject socketMatchRow(String userId, String matchId) {
        JsonObject user = users().has(userId) ? users().getAsJsonObject(userId) : null;
        if (user != null) {
            for (JsonElement row : matches(user, null).getAsJsonArray("opponentMatches")) {
                if (matchId.equals(str(row.getAsJsonObject(), "id"))) {
                    return row.getAsJsonObject();
                }
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", matchId);
        row.add("opponents", new JsonArray());
        return row;
    }

    // ---------------------------------------------------------------- images and pages

    private Reply image(String relPath) throws ApiError, IOException {
        String rel = URLDecoder.decode(relPath, "UTF-8");
        if (rel.contains("..")) {
            throw new ApiError(404, 404, "none", "Not found");
        }
        if (cdnDir != null) {
            File f = new File(cdnDir, rel);
            if (f.isFile()) {
                String name = f.getName().toLowerCase();
                String type = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                        : name.endsWith(".webp") ? "image/webp" : "image/png";
                return new Reply(200, type, Files.readAllBytes(f.toPath()));
            }
        }
        String lower = rel.toLowerCase();
        if (!(lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".webp"))) {
            throw new ApiError(404, 404, "none", "Not found");
        }
        return new Reply(200, "image/png", placeholderPng(rel));
    }

    private Reply imageCredits() {
        StringBuilder sb = new StringBuilder("<html><head><title>Image credits</title></head><body><h1>Image credits</h1><ul>");
        List<String> names = new ArrayList<>();
        if (cdnDir != null && cdnDir.isDirectory()) {
            collect(cdnDir, "", names);
        }
        Collections.sort(names);
        for (String n : names) {
            sb.append("<li>").append(escape(n)).append("</li>");
        }
        if (names.isEmpty()) {
            sb.append("<li>All images are placeholders drawn by this server.</li>");
        }
        return html(sb.append("</ul></body></html>").toString());
    }

    private static void collect(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, prefix + f.getName() + "/", out);
            } else {
                out.add(prefix + f.getName());
            }
        }
    }

    /** A 64x64 PNG whose colours follow from the path, stored uncompressed so it is over 500 bytes. */
    static byte[] placeholderPng(String seed) {
        int w = 64, h = 64;
        int hash = seed.hashCode();
        int r = (hash >> 16) & 0xff, g = (hash >> 8) & 0xff, b = hash & 0xff;
        ByteArrayOutputStream rawRows = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            rawRows.write(0);
            for (int x = 0; x < w; x++) {
                boolean edge = x < 4 || y < 4 || x >= w - 4 || y >= h - 4;
                rawRows.write(edge ? 255 - r : (r + x * 2) & 0xff);
                rawRows.write(edge ? 255 - g : (g + y * 2) & 0xff);
                rawRows.write(edge ? 255 - b : b);
            }
        }
        Deflater deflater = new Deflater(Deflater.NO_COMPRESSION);
        deflater.setInput(rawRows.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            idat.write(buf, 0, n);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", ihdr);
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int len = data.length;
        out.write(len >>> 24);
        out.write(len >>> 16);
        out.write(len >>> 8);
        out.write(len);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write((int) (c >>> 24));
        out.write((int) (c >>> 16));
        out.write((int) (c >>> 8));
        out.write((int) c);
    }

    // ---------------------------------------------------------------- helpers

    private Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String page) {
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    private static JsonObject parseBody(byte[] raw) throws ApiError {
        if (raw.length == 0) {
            return new JsonObject();
        }
        try {
            JsonElement e = new JsonParser().parse(new String(raw, StandardCharsets.UTF_8));
            if (e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // reported below
        }
        throw new ApiError(400, 400, "none", "The request could not be read.");
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            out.put(k, v);
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void save() {
        if (dataFile == null) {
            return;
        }
        try {
            Files.write(dataFile.toPath(), gson.toJson(state).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("Could not write " + dataFile + ": " + e);
        }
    }
}
