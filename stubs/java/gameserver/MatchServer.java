// Stand-in for the game's multiplayer socket server (the app's helpers.socket.SocketClient talks to
// it), for running and testing the app on this host. It listens on 127.0.0.1 only, behind the game
// server's own port (see PortFront): the app reaches it at Config.api_base_url + api_version +
// "socket?authToken=...". Every frame both ways is JSON {"event": name, "data": payload}.
//
// It is a plain stand-in: it knows users by the game server's sessions, pairs players searching a
// random match, relays friend invites, joins, cancels, loading progress and answers, plays the
// rounds over the logos it serves (/mp_images/), and reports the result. Finished and cancelled
// matches are written into the game server's matches, so the REST match lists show them. The
// rules are only what the client needs: a round ends when every player answered (or its time plus
// a grace period is up), a right answer scores one point, the higher total wins.
package gameserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class MatchServer extends WebSocketServer {

    /** Rounds of a match (fewer when fewer logos are served). */
    private static final int ROUNDS = 5;
    /** Seconds a round lasts for the players; the server waits a little longer for late answers. */
    private static final int ROUND_SECONDS = 15;
    private static final int GRACE_SECONDS = 5;

    /**
     * The logos served when the CDN directory has no mp_logos.json (an array of {id, name, image,
     * answerImage, options: [wrong answers]}); their images are the server's placeholders.
     */
    private static final String[][] DEFAULT_LOGOS = {
            {"101", "Acme", "Apex|Astra|Arco"},
            {"102", "Globex", "Globus|Galaxy|Glow"},
            {"103", "Initech", "Intel Tech|Initio|Inertia"},
            {"201", "Hooli", "Hula|Holo|Hoopla"},
            {"202", "Vandelay", "Vanderbilt|Valley|Vantage"},
            {"203", "Soylent", "Solent|Soya|Solvent"},
            {"301", "Umbrella", "Parasol|Umbra|Canopy"},
            {"302", "Wonka", "Wanko|Wonder|Winka"},
            {"303", "Stark", "Stork|Spark|Stack"},
            {"401", "Cyberdyne", "Cybertron|Dyna|Cypher"},
    };

    private final GameServer game;
    private final File cdnDir;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "match-rounds");
        t.setDaemon(true);
        return t;
    });
    private final CountDownLatch started = new CountDownLatch(1);
    /** The public port the app uses (for the image addresses). */
    private int publicPort;

    private static class Client {
        final WebSocket conn;
        final String userId;
        /** The match reserved by the last requestInviteLink, used by the next createMatch. */
        String reserved;
        /** The match the user is setting up or playing. */
        String current;

        Client(WebSocket conn, String userId) {
            this.conn = conn;
            this.userId = userId;
        }
    }

    private static class Match {
        final String id;
        final int size;
        final String creatorId;
        final List<String> invited = new ArrayList<>();
        final List<String> players = new ArrayList<>();
        String status = "Requests";
        JsonArray logos;
        final Map<String, Integer> progress = new LinkedHashMap<>();
        final Map<String, Integer> scores = new LinkedHashMap<>();
        final Map<String, String> answers = new LinkedHashMap<>();
        int round;
        ScheduledFuture<?> roundTimer;

        Match(String id, int size, String creatorId) {
            this.id = id;
            this.size = size;
            this.creatorId = creatorId;
        }

        boolean open() {
            return status.equals("Requests") || status.equals("Progress");
        }
    }

    private final Map<WebSocket, Client> clients = new LinkedHashMap<>();
    private final Map<String, Match> matches = new LinkedHashMap<>();
    /** Users searching a random match, oldest first. */
    private final List<String> searching = new ArrayList<>();

    MatchServer(GameServer game, File cdnDir) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.game = game;
        this.cdnDir = cdnDir;
        setReuseAddr(true);
    }

    /** Starts listening on a free loopback port; returns once bound. */
    void startAndWait(int publicPort) throws InterruptedException {
        this.publicPort = publicPort;
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    void shutdown() {
        timers.shutdownNow();
        try {
            stop(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- connections

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        String path = resource.contains("?") ? resource.substring(0, resource.indexOf('?')) : resource;
        String token = query(resource, "authToken");
        JsonObject user = path.matches("/v\\d+/socket") ? game.socketUser(token) : null;
        if (user == null) {
            conn.close(4401, "unauthorized");
            return;
        }
        synchronized (this) {
            Client client = new Client(conn, user.get("id").getAsString());
            clients.put(conn, client);
            presenceChanged(client.userId);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (this) {
            Client client = clients.remove(conn);
            if (client == null) {
                return;
            }
            if (connection(client.userId) != null) {
                return; // the user is still connected through another socket
            }
            searching.remove(client.userId);
            Match match = client.current != null ? matches.get(client.current) : null;
            if (match != null && match.open()) {
                cancel(match, client.userId, "playerDisconnect");
            }
            presenceChanged(client.userId);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("Match server: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject frame;
        try {
            frame = new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String event = frame.has("event") ? frame.get("event").getAsString() : "";
        JsonObject data = frame.has("data") && frame.get("data").isJsonObject() ? frame.getAsJsonObject("data") : new JsonObject();
        synchronized (this) {
            Client client = clients.get(conn);
            if (client == null) {
                return;
            }
            try {
                handle(client, event, data);
            } catch (RuntimeException e) {
                System.err.println("Match server: bad " + event + " event: " + e);
            }
        }
    }

    private void handle(Client me, String event, JsonObject data) {
        switch (event) {
            case "requestInviteLink": {
                me.reserved = game.newSocketMatchId();
                JsonObject out = new JsonObject();
                out.addProperty("matchId", me.reserved);
                out.addProperty("creatorId", me.userId);
                send(me.userId, "challengeRequest", out);
                break;
            }
            case "findRandomMatch":
                findRandomMatch(me);
                break;
            case "createMatch":
                createMatch(me, data);
                break;
            case "joinMatch":
                joinMatch(me, str(data, "matchId"));
                break;
            case "cancelMatch": {
                searching.remove(me.userId);
                Match match = me.current != null ? matches.get(me.current) : null;
                if (match != null && match.open() && match.round == 0) {
                    // An invited player who cancels before the first round rejects the invitation.
                    cancel(match, me.userId, match.invited.contains(me.userId) ? "playerReject" : "playerCancel");
                }
                break;
            }
            case "progress": {
                Match match = me.current != null ? matches.get(me.current) : null;
                if (match != null && match.logos != null && match.round == 0) {
                    match.progress.put(me.userId, data.has("progress") ? data.get("progress").getAsInt() : 0);
                    boolean ready = true;
                    for (String p : match.players) {
                        ready &= match.progress.getOrDefault(p, 0) >= 100;
                    }
                    if (ready) {
                        nextRound(match);
                    }
                }
                break;
            }
            case "answer":
                answer(me, data);
                break;
            case "leaveMatch": {
                Match match = matches.get(str(data, "matchId"));
                if (match != null && match.open() && match.players.contains(me.userId)) {
                    cancel(match, me.userId, "playerCancel");
                }
                break;
            }
            case "sendInvite": {
                Match match = me.current != null ? matches.get(me.current) : null;
                if (match != null && match.status.equals("Requests")) {
                    invite(match);
                }
                break;
            }
            case "prepareMessenger":
                // Nothing to prepare: the link works for every app.
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- matchmaking

    private void findRandomMatch(Client me) {
        leaveSetup(me);
        for (String other : new ArrayList<>(searching)) {
            if (!other.equals(me.userId) && connection(other) != null) {
                searching.remove(other);
                Match match = new Match(game.newSocketMatchId(), 2, other);
                match.players.add(other);
                match.players.add(me.userId);
                matches.put(match.id, match);
                start(match);
                return;
            }
        }
        if (!searching.contains(me.userId)) {
            searching.add(me.userId);
        }
    }

    /** Opens the match reserved for the user (or a new one) for the invited players. */
    private void createMatch(Client me, JsonObject data) {
        String id = me.reserved != null ? me.reserved : game.newSocketMatchId();
        Match match = matches.get(id);
        if (match == null || !match.creatorId.equals(me.userId) || !match.status.equals("Requests")) {
            if (match != null) {
                id = game.newSocketMatchId();
            }
            leaveSetup(me);
            match = new Match(id, data.has("size") ? Math.max(2, data.get("size").getAsInt()) : 2, me.userId);
            match.players.add(me.userId);
            matches.put(id, match);
        }
        me.reserved = null;
        me.current = id;
        if (data.has("opponents") && data.get("opponents").isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray("opponents")) {
                String other = e.getAsString();
                if (!other.equals(me.userId) && !match.invited.contains(other)) {
                    match.invited.add(other);
                }
            }
        }
        record(match);
        invite(match);
        for (String other : match.invited) {
            JsonObject status = new JsonObject();
            status.addProperty("id", other);
            status.addProperty("status", presence(other));
            send(me.userId, "status", status);
            if (presence(other).equals("Busy")) {
                JsonObject busy = new JsonObject();
                busy.addProperty("matchId", match.id);
                busy.add("player", game.socketPlayer(other));
                send(me.userId, "opponentBusy", busy);
            }
        }
    }

    private void invite(Match match) {
        for (String other : match.invited) {
            if (match.players.contains(other)) {
                continue;
            }
            JsonObject out = new JsonObject();
            out.addProperty("invitationType", "DEFAULT_MATCH_INVITE");
            out.add("opponentMatch", game.socketMatchRow(other, match.id));
            out.add("creator", game.socketPlayer(match.creatorId));
            send(other, "matchInvite", out);
        }
    }

    private void joinMatch(Client me, String matchId) {
        Match match = matchId != null ? matches.get(matchId) : null;
        String reason = null;
        if (match == null || !match.open()) {
            reason = match != null && match.status.equals("Finished") && match.players.contains(me.userId) ? "alreadyPlayed" : "unavailable";
        } else if (match.players.contains(me.userId)) {
            reason = match.logos != null ? "alreadyPlayed" : null;
        } else if (match.players.size() >= match.size) {
            reason = "full";
        }
        if (reason != null) {
            JsonObject out = new JsonObject();
            out.addProperty("reason", reason);
            out.add("match", matchJson(match, matchId));
            send(me.userId, "matchNotJoined", out);
            return;
        }
        if (!match.players.contains(me.userId)) {
            leaveSetup(me);
            match.players.add(me.userId);
        }
        me.current = match.id;
        if (match.players.size() >= match.size) {
            start(match);
        } else {
            record(match);
            JsonObject joined = new JsonObject();
            joined.add("match", matchJson(match, match.id));
            joined.add("players", players(match));
            for (String p : match.players) {
                send(p, "matchJoined", joined);
            }
        }
    }

    /** All players are in: the match, then the logos to preload. */
    private void start(Match match) {
        match.status = "Progress";
        match.logos = pickLogos();
        for (String p : match.players) {
            match.scores.put(p, 0);
            Client c = connection(p);
            if (c != null) {
                c.current = match.id;
            }
        }
        record(match);
        JsonObject joined = new JsonObject();
        joined.add("match", matchJson(match, match.id));
        joined.add("players", players(match));
        JsonObject loading = new JsonObject();
        loading.add("logos", match.logos);
        for (String p : match.players) {
            send(p, "matchJoined", joined);
            send(p, "loading", loading);
        }
    }

    /** The user's earlier search or waiting match ends when a new one starts. */
    private void leaveSetup(Client me) {
        searching.remove(me.userId);
        Match old = me.current != null ? matches.get(me.current) : null;
        if (old != null && old.open() && old.round == 0) {
            cancel(old, me.userId, "playerCancel");
        }
        me.current = null;
    }

    private void cancel(Match match, String byUserId, String reason) {
        if (match.roundTimer != null) {
            match.roundTimer.cancel(false);
        }
        match.status = "Canceled";
        record(match);
        JsonObject out = new JsonObject();
        out.add("match", matchJson(match, match.id));
        out.add("player", game.socketPlayer(byUserId));
        out.addProperty("reason", reason);
        List<String> told = new ArrayList<>(match.players);
        for (String other : match.invited) {
            if (!told.contains(other)) {
                told.add(other);
            }
        }
        for (String p : told) {
            Client c = connection(p);
            if (c != null && match.id.equals(c.current)) {
                c.current = null;
            }
            if (!p.equals(byUserId)) {
                send(p, "matchCancelled", out);
            }
        }
    }

    // ---------------------------------------------------------------- rounds

    private JsonArray pickLogos() {
        List<JsonObject> all = new ArrayList<>();
        File file = cdnDir != null ? new File(cdnDir, "mp_logos.json") : null;
        if (file != null && file.isFile()) {
            try {
                for (JsonElement e : new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
                    all.add(e.getAsJsonObject());
                }
            } catch (Exception e) {
                System.err.println("Match server: cannot read " + file + ": " + e);
            }
        }
        if (all.isEmpty()) {
            for (String[] logo : DEFAULT_LOGOS) {
                JsonObject o = new JsonObject();
                o.addProperty("id", logo[0]);
                o.addProperty("name", logo[1]);
                o.addProperty("image", logo[1].toLowerCase() + ".png");
                JsonArray options = new JsonArray();
                for (String option : logo[2].split("\\|")) {
                    options.add(option);
                }
                o.add("options", options);
                all.add(o);
            }
        }
        Collections.shuffle(all, random);
        String images = "http://127.0.0.1:" + publicPort + "/mp_images/";
        JsonArray out = new JsonArray();
        for (JsonObject logo : all.subList(0, Math.min(ROUNDS, all.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", str(logo, "id"));
            o.addProperty("questionImageUrl", images + str(logo, "image"));
            String answerImage = str(logo, "answerImage");
            o.addProperty("answerImageUrl", answerImage != null && !answerImage.isEmpty() ? images + answerImage : "");
            o.addProperty("answer", str(logo, "name"));
            List<String> options = new ArrayList<>();
            options.add(str(logo, "name"));
            if (logo.has("options")) {
                for (JsonElement e : logo.getAsJsonArray("options")) {
                    options.add(e.getAsString());
                }
            }
            Collections.shuffle(options, random);
            o.add("options", gson.toJsonTree(options));
            out.add(o);
        }
        return out;
    }

    private void answer(Client me, JsonObject data) {
        Match match = matches.get(str(data, "matchId"));
        if (match == null || !match.status.equals("Progress") || !match.players.contains(me.userId)
                || !data.has("round") || data.get("round").getAsInt() != match.round || match.answers.containsKey(me.userId)) {
            return;
        }
        String given = str(data, "answer");
        match.answers.put(me.userId, given != null ? given : "");
        String right = str(match.logos.get(match.round - 1).getAsJsonObject(), "answer");
        if (given != null && given.equalsIgnoreCase(right)) {
            match.scores.put(me.userId, match.scores.getOrDefault(me.userId, 0) + 1);
        }
        if (match.answers.size() >= match.players.size()) {
            nextRound(match);
        }
    }

    private void nextRound(final Match match) {
        if (match.roundTimer != null) {
            match.roundTimer.cancel(false);
        }
        if (match.round >= match.logos.size()) {
            finish(match);
            return;
        }
        match.round++;
        match.answers.clear();
        JsonObject out = new JsonObject();
        out.addProperty("round", match.round);
        out.addProperty("logoIndex", match.round - 1);
        out.addProperty("duration", ROUND_SECONDS);
        out.add("scores", gson.toJsonTree(match.scores));
        for (String p : match.players) {
            send(p, "round", out);
        }
        final int round = match.round;
        match.roundTimer = timers.schedule(() -> {
            synchronized (MatchServer.this) {
                if (match.status.equals("Progress") && match.round == round) {
                    nextRound(match);
                }
            }
        }, ROUND_SECONDS + GRACE_SECONDS, TimeUnit.SECONDS);
    }

    private void finish(Match match) {
        match.status = "Finished";
        String winner = null;
        int best = -1;
        boolean tie = false;
        for (Map.Entry<String, Integer> e : match.scores.entrySet()) {
            if (e.getValue() > best) {
                best = e.getValue();
                winner = e.getKey();
                tie = false;
            } else if (e.getValue() == best) {
                tie = true;
            }
        }
        String winnerId = tie ? null : winner;
        game.socketRecordMatch(match.id, match.size, match.status, match.players, match.scores, winnerId);
        for (String p : match.players) {
            int mine = match.scores.getOrDefault(p, 0);
            int theirs = 0;
            for (String other : match.players) {
                if (!other.equals(p)) {
                    theirs = Math.max(theirs, match.scores.getOrDefault(other, 0));
                }
            }
            JsonObject out = new JsonObject();
            out.add("opponentMatch", game.socketMatchRow(p, match.id));
            out.addProperty("userGameResultMessage", (winnerId == null ? "Draw " : p.equals(winnerId) ? "You won " : "You lost ") + mine + " - " + theirs);
            out.addProperty("opponentGameResultMessage", theirs + (theirs == 1 ? " point" : " points"));
            send(p, "matchFinished", out);
            Client c = connection(p);
            if (c != null && match.id.equals(c.current)) {
                c.current = null;
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Writes the match into the game server's matches (REST lists). */
    private void record(Match match) {
        List<String> everyone = new ArrayList<>(match.players);
        for (String other : match.invited) {
            if (!everyone.contains(other)) {
                everyone.add(other);
            }
        }
        game.socketRecordMatch(match.id, match.size, match.status, everyone, match.scores, null);
    }

    private JsonObject matchJson(Match match, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("size", match != null ? match.size : 2);
        o.addProperty("status", match != null ? match.status : "Canceled");
        return o;
    }

    private JsonArray players(Match match) {
        JsonArray out = new JsonArray();
        for (String p : match.players) {
            out.add(game.socketPlayer(p));
        }
        return out;
    }

    private Client connection(String userId) {
        for (Client c : clients.values()) {
            if (c.userId.equals(userId)) {
                return c;
            }
        }
        return null;
    }

    private String presence(String userId) {
        Client c = connection(userId);
        if (c == null) {
            return "Offline";
        }
        Match match = c.current != null ? matches.get(c.current) : null;
        return match != null && match.status.equals("Progress") ? "Busy" : "Online";
    }

    /** Creators waiting for this user hear when the user comes or goes. */
    private void presenceChanged(String userId) {
        for (Match match : matches.values()) {
            if (match.status.equals("Requests") && match.invited.contains(userId)) {
                JsonObject status = new JsonObject();
                status.addProperty("id", userId);
                status.addProperty("status", presence(userId));
                send(match.creatorId, "status", status);
            }
        }
    }

    private void send(String userId, String event, JsonElement data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        frame.add("data", data);
        String text = frame.toString();
        for (Client c : clients.values()) {
            if (c.userId.equals(userId) && c.conn.isOpen()) {
                c.conn.send(text);
            }
        }
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String query(String resource, String key) {
        int q = resource.indexOf('?');
        if (q < 0) {
            return null;
        }
        for (String pair : resource.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(key)) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            } catch (java.io.UnsupportedEncodingException e) {
                return null;
            }
        }
        return null;
    }
}
