// Replacement for the Orbital social backend (the real server can't be had): a small working in-memory server on
// 127.0.0.1, plain TCP, one JSON object per line, speaking the protocol the mod's OrbitalSocialNetwork reads.
package standin.backend;

import static standin.backend.Model.*;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class SocialBackend implements AutoCloseable {
    public record Report(String reporter, String target, String kind, String category, String details, long targetId, long groupId, long createdAt) {}

    static final Gson GSON = new Gson();
    static final int PROTOCOL = 4;
    static final long SESSION_TTL_MS = 30L * 86_400_000L;
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final SecureRandom RANDOM = new SecureRandom();

    final Object lock = new Object();
    final Map<UUID, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> byName = new HashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final List<Connection> connections = new ArrayList<>();
    final List<DirectMessage> messages = new ArrayList<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();
    final List<Gift> gifts = new ArrayList<>();
    final List<Report> reports = new ArrayList<>();
    final long bootTime = System.currentTimeMillis();
    private long nextId = 1;
    boolean paymentsEnabled, giftingEnabled = true;
    /** How old a friendship made through a request is when it starts (--friendship-age hours; 0 = made now). */
    long friendshipAgeMs;

    private final JsonObject seed;
    private final int startingCrystals;
    private final Map<String, List<String>> staffRanks = new HashMap<>();
    private final Set<String> legacyImportNames = new HashSet<>();
    final Social social;
    final Vault vault;
    private final ServerSocket server;
    private final Thread acceptThread;

    private SocialBackend(int port, JsonObject seed) throws IOException {
        this.seed = seed;
        startingCrystals = (int) num(seed, "starting_crystals", 0);
        child(seed, "staff").entrySet().forEach(e -> {
            List<String> ranks = new ArrayList<>();
            if (e.getValue().isJsonArray()) e.getValue().getAsJsonArray().forEach(r -> ranks.add(r.getAsString().toUpperCase(Locale.ROOT)));
            staffRanks.put(key(e.getKey()), ranks);
        });
        arr(seed, "legacy_import_names").forEach(n -> legacyImportNames.add(key(n.getAsString())));
        social = new Social(this);
        vault = new Vault(this, seed);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = Thread.ofPlatform().name("orbital-backend-accept").daemon(true).start(this::acceptLoop);
    }

    // ---------------------------------------------------------------- in-process API for tests and main

    public static SocialBackend start(int port) throws IOException { return start(port, null); }

    /** Starts on 127.0.0.1:port (0 = any free port) with the seed file at seedPath, or the bundled seed.json when null. */
    public static SocialBackend start(int port, Path seedPath) throws IOException {
        try (Reader reader = seedPath != null ? Files.newBufferedReader(seedPath, StandardCharsets.UTF_8) : bundledSeed()) {
            return new SocialBackend(port, GSON.fromJson(reader, JsonObject.class));
        }
    }

    private static Reader bundledSeed() throws IOException {
        InputStream in = SocialBackend.class.getResourceAsStream("seed.json");
        if (in == null) throw new IOException("standin/backend/seed.json is not on the class path");
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    public int port() { return server.getLocalPort(); }

    @Override public void close() {
        try { server.close(); } catch (IOException ignored) {}
        List<Connection> open;
        synchronized (lock) { open = List.copyOf(connections); }
        open.forEach(Connection::close);
    }

    /** Payments stay off unless a test turns them on; even then a checkout intent is answered unpaid. */
    public void setPaymentsEnabled(boolean enabled) { synchronized (lock) { paymentsEnabled = enabled; } }

    /** Lets a signed-up account import its legacy vault (once) and tells its clients through a fresh account state. */
    public void setLegacyImportAllowed(String name, boolean allowed) {
        synchronized (lock) { Account a = required(name); a.legacyImportAllowed = allowed; pushAccount(a); }
    }

    public void setGiftingEnabled(boolean enabled) {
        synchronized (lock) { giftingEnabled = enabled; accounts.values().forEach(this::pushStore); }
    }

    /** Credits crystals to a signed-up account and tells its clients with a reward notice (they then ask for state). */
    public void grantCrystals(String name, int amount) {
        synchronized (lock) {
            Account a = required(name);
            a.crystals = Math.max(0, a.crystals + amount);
            if (amount > 0) notice(a, "BETA_REWARD", "Beta Tester unlocked", "+" + String.format("%,d", amount) + " crystals • thanks for testing Orbital!", "SELF_PROFILE", "");
            sendTo(a, obj("type", "reward_notice", "amount", Math.max(0, amount)));
        }
    }

    /** Sets an item's sale price (null ends the sale) without telling clients: they see it at their next store request. */
    public void setSalePrice(String cosmeticId, Integer salePrice) {
        synchronized (lock) {
            Listing l = vault.items.get(cosmeticId);
            if (l == null) throw new IllegalArgumentException("No store item " + cosmeticId);
            vault.items.put(l.id(), new Listing(l.id(), l.name(), l.slot(), l.rarity(), l.price(), salePrice, l.available(),
                    l.availableUntil(), l.categories(), l.seasonal(), l.cosmeticIds()));
        }
    }

    /** Makes two signed-up accounts friends since the given time (to seed an older friendship). */
    public void befriend(String nameA, String nameB, Instant since) {
        synchronized (lock) {
            Account a = required(nameA), b = required(nameB);
            social.makeFriends(a, b, since.toEpochMilli());
            pushSnapshot(a); pushSnapshot(b);
        }
    }

    /** Gives a signed-up account these site ranks besides MEMBER (as seed.json's staff does by name) and tells it and its friends. */
    public void setRanks(String name, String... ranks) {
        synchronized (lock) {
            Account a = required(name);
            List<String> all = new ArrayList<>(List.of(ranks));
            all.add("MEMBER");
            a.ranks = List.copyOf(all);
            pushSnapshot(a); pushFriends(a);
        }
    }

    public List<Report> reports() { synchronized (lock) { return List.copyOf(reports); } }
    public JsonObject accountState(String name) { synchronized (lock) { return vault.accountState(required(name)); } }
    public JsonObject storeSnapshot(String name) { synchronized (lock) { return vault.storeSnapshot(required(name)); } }
    public JsonObject snapshot(String name) { synchronized (lock) { return social.snapshot(required(name)); } }
    public JsonObject groupsSnapshot(String name) { synchronized (lock) { return social.groupsSnapshot(required(name)); } }

    public static void main(String[] args) throws Exception {
        int port = 24816; Path seedPath = null; long friendshipAgeHours = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--seed")) seedPath = Path.of(args[i + 1]);
            else if (args[i].equals("--friendship-age")) friendshipAgeHours = Long.parseLong(args[i + 1]);
            else throw new IllegalArgumentException("Unknown option " + args[i] + " (use --port N, --seed file, --friendship-age hours)");
        }
        SocialBackend backend = start(port, seedPath);
        backend.friendshipAgeMs = friendshipAgeHours * 3_600_000L;
        System.out.println("Orbital backend replacement listening on 127.0.0.1:" + backend.port());
        backend.acceptThread.join();
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                Connection c = new Connection(socket);
                synchronized (lock) { connections.add(c); }
                Thread.ofVirtual().name("orbital-backend-connection").start(c::run);
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("Orbital backend replacement: accept failed: " + e);
            }
        }
    }

    /** One client connection; its packets are handled strictly in order, each under the state lock. */
    final class Connection {
        final Socket socket;
        private final BufferedWriter out;
        Account account;
        Session session;
        String challenge, helloName = "", helloUuid = "", deviceId = "", clientVersion = "";
        String rosterUuid = "", rosterName = "";
        private boolean closed;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isBlank()) continue;
                    JsonObject msg;
                    try { msg = GSON.fromJson(line, JsonObject.class); } catch (RuntimeException notAnObject) { continue; }
                    if (msg == null) continue;
                    synchronized (lock) {
                        if (closed) break;
                        try { handle(this, msg); }
                        catch (RuntimeException e) { System.err.println("Orbital backend replacement: " + str(msg, "type") + " failed: " + e); }
                    }
                }
            } catch (IOException ignored) {
            } finally {
                synchronized (lock) { detach(this); }
                close();
            }
        }

        synchronized void send(JsonObject packet) {
            if (closed) return;
            try { out.write(GSON.toJson(packet)); out.write('\n'); out.flush(); }
            catch (IOException e) { close(); }
        }

        synchronized void close() {
            if (closed) return;
            closed = true;
            try { socket.shutdownOutput(); } catch (IOException ignored) {}
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    private void detach(Connection c) {
        connections.remove(c);
        Account a = c.account;
        if (a == null || !a.connections.remove(c)) return;
        if (!a.online()) { a.lastSeen = System.currentTimeMillis(); pushPresence(a); }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(Connection c, JsonObject msg) {
        String type = str(msg, "type");
        if (c.account == null) {
            if (type.equals("hello")) hello(c, msg);
            else if (type.equals("auth_proof")) authProof(c, msg);
            return;
        }
        Account me = c.account;
        switch (type) {
            case "hello", "auth_proof" -> {}
            case "session_list" -> c.send(sessionList(c));
            case "session_revoke" -> {
                Session s = sessionsOf(me).stream().filter(x -> x.id == num(msg, "session_id", -1)).findFirst().orElse(null);
                if (s == null) { actionResult(c, type, false, "Session not found."); return; }
                revoke(s);
                if (s != c.session) { actionResult(c, type, true, "Session signed out."); c.send(sessionList(c)); }
            }
            case "session_revoke_others" -> {
                List<Session> others = sessionsOf(me).stream().filter(s -> s != c.session).toList();
                others.forEach(this::revoke);
                actionResult(c, type, true, "Signed out " + others.size() + " other session" + (others.size() == 1 ? "." : "s."));
                c.send(sessionList(c));
            }
            case "session_refresh" -> {
                Session s = c.session;
                sessions.remove(s.token);
                s.token = newToken(); s.expiresAt = System.currentTimeMillis() + SESSION_TTL_MS; s.lastUsed = System.currentTimeMillis();
                sessions.put(s.token, s);
                c.send(obj("type", "session_refresh", "session_token", s.token, "session_expires_at", s.expiresAt));
            }
            case "notification_history_request" -> {
                JsonArray items = new JsonArray();
                me.notices.stream().sorted(Comparator.comparingLong((Notice n) -> n.createdAt).reversed()).forEach(n -> items.add(obj(
                        "id", n.id, "kind", n.kind, "title", n.title, "message", n.message, "action", n.action, "target", n.target,
                        "created_at", n.createdAt, "read", n.read)));
                c.send(obj("type", "notification_history", "items", items));
            }
            case "notification_read" -> {
                long id = num(msg, "notification_id", -2);
                me.notices.stream().filter(n -> id == -1 || n.id == id).forEach(n -> n.read = true);
            }
            default -> { if (!social.handle(c, type, msg)) vault.handle(c, type, msg); }
        }
    }

    // ---------------------------------------------------------------- sign-in and sessions

    private void hello(Connection c, JsonObject msg) {
        long protocol = num(msg, "protocol", 0);
        if (protocol != PROTOCOL) { fail(c, "Orbital protocol " + protocol + " is not supported (this server speaks " + PROTOCOL + ")"); return; }
        c.helloName = str(msg, "username").trim(); c.helloUuid = str(msg, "uuid").trim();
        c.deviceId = str(msg, "device_id"); c.clientVersion = str(msg, "clientVersion");
        UUID uuid = parseUuid(c.helloUuid);
        if (!NAME.matcher(c.helloName).matches() || uuid == null) { fail(c, "Invalid Minecraft profile"); return; }
        String token = str(msg, "session_token");
        if (!token.isBlank()) {
            Session s = sessions.get(token);
            if (s != null && s.expiresAt > System.currentTimeMillis() && s.account.uuid.equals(uuid) && s.deviceId.equals(c.deviceId)) {
                Account a = s.account;
                if (!a.name.equals(c.helloName)) rename(a, c.helloName);
                signIn(c, s);
                return;
            }
            // Mentions "session", so the client drops its stored token; the challenge follows on this connection.
            c.send(obj("type", "error", "message", "Your Orbital session expired or was revoked. Signing in again..."));
        }
        byte[] bytes = new byte[20]; RANDOM.nextBytes(bytes);
        c.challenge = HexFormat.of().formatHex(bytes);
        c.send(obj("type", "auth_challenge", "method", "mojang", "server_id", c.challenge));
    }

    private void authProof(Connection c, JsonObject msg) {
        if (c.challenge == null || !c.challenge.equals(str(msg, "server_id"))) { fail(c, "Sign-in proof does not match the challenge"); return; }
        // Plain stand-in for Mojang's session check: the real backend would ask the session server whether
        // hello.username joined server_id (hasJoined); this replacement trusts the proof.
        c.challenge = null;
        UUID uuid = UUID.fromString(c.helloUuid);
        Account a = accounts.get(uuid);
        if (a == null) {
            a = new Account(uuid, c.helloName, System.currentTimeMillis(), startingCrystals, ranksFor(c.helloName));
            a.legacyImportAllowed = legacyImportNames.contains(key(c.helloName));
            accounts.put(uuid, a);
            claimName(a, c.helloName);
        } else if (!a.name.equals(c.helloName)) rename(a, c.helloName);
        long now = System.currentTimeMillis();
        String label = "Minecraft client" + (c.clientVersion.isBlank() ? "" : " " + c.clientVersion);
        // One session per device: a fresh sign-in (e.g. "Sign in again") ends the device's earlier one.
        for (Session old : sessionsOf(a)) if (old.deviceId.equals(c.deviceId)) revoke(old);
        Session s = new Session(nextId(), a, c.deviceId, label, now, now + SESSION_TTL_MS, newToken());
        sessions.put(s.token, s);
        signIn(c, s);
    }

    private void signIn(Connection c, Session s) {
        Account a = s.account;
        c.account = a; c.session = s;
        s.lastUsed = System.currentTimeMillis();
        boolean wasOnline = a.online();
        a.connections.add(c);
        c.send(obj("type", "hello_ok", "protocol", PROTOCOL, "username", a.name,
                "server_release", str(seed, "server_release"), "minimum_client_version", str(seed, "minimum_client_version"),
                "update_url", str(seed, "update_url"), "changelog_url", str(seed, "changelog_url"),
                "asset_manifest_url", System.getProperty("standin.backend.assetManifestUrl", str(seed, "asset_manifest_url")),
                "payments_enabled", paymentsEnabled, "gifting_enabled", giftingEnabled,
                "session_token", s.token, "session_expires_at", s.expiresAt));
        c.send(social.snapshot(a));
        if (!wasOnline) pushPresence(a);
    }

    private void fail(Connection c, String message) { c.send(obj("type", "error", "message", message)); c.close(); }

    private void rename(Account a, String newName) { byName.remove(key(a.name), a); claimName(a, newName); }

    /** A name now used by another Minecraft profile is taken from the account that held it before. */
    private void claimName(Account a, String name) {
        a.name = name;
        Account stale = byName.put(key(name), a);
        if (stale != null && stale != a) { stale.name = stale.name + "_" + stale.uuid.toString().substring(0, 4); byName.put(key(stale.name), stale); }
    }

    private List<String> ranksFor(String name) {
        List<String> ranks = new ArrayList<>(staffRanks.getOrDefault(key(name), List.of()));
        if (!ranks.contains("MEMBER")) ranks.add("MEMBER");
        return List.copyOf(ranks);
    }

    private List<Session> sessionsOf(Account a) { return sessions.values().stream().filter(s -> s.account == a).sorted(Comparator.comparingLong(s -> s.id)).toList(); }

    private JsonObject sessionList(Connection c) {
        JsonArray list = new JsonArray();
        for (Session s : sessionsOf(c.account)) list.add(obj("id", s.id, "device_id", s.deviceId, "label", s.label, "created_at", s.createdAt,
                "last_used", s.lastUsed, "expires_at", s.expiresAt, "current", s == c.session));
        return obj("type", "session_list", "sessions", list);
    }

    /** The token stops working and every connection signed in with it is told and closed. */
    private void revoke(Session s) {
        sessions.remove(s.token);
        for (Connection other : List.copyOf(s.account.connections)) if (other.session == s) {
            other.send(obj("type", "error", "message", "This Orbital session was revoked."));
            other.close();
        }
    }

    private static String newToken() { byte[] bytes = new byte[32]; RANDOM.nextBytes(bytes); return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

    // ---------------------------------------------------------------- shared helpers for Social and Vault

    long nextId() { return nextId++; }
    static String key(String name) { return name == null ? "" : name.trim().toLowerCase(Locale.ROOT); }
    Account find(String name) { return byName.get(key(name)); }
    private Account required(String name) {
        Account a = find(name);
        if (a == null) throw new IllegalArgumentException("No account named " + name + " (it must have signed in once)");
        return a;
    }
    static UUID parseUuid(String value) { try { return UUID.fromString(value.trim()); } catch (RuntimeException e) { return null; } }

    void sendTo(Account a, JsonObject packet) { for (Connection c : List.copyOf(a.connections)) c.send(packet); }
    void actionResult(Connection c, String action, boolean success, String message) {
        c.send(obj("type", "action_result", "action", action, "success", success, "message", message));
    }
    void pushSnapshot(Account a) { if (a.online()) sendTo(a, social.snapshot(a)); }
    void pushAccount(Account a) { if (a.online()) sendTo(a, vault.accountState(a)); }
    void pushStore(Account a) { if (a.online()) sendTo(a, vault.storeSnapshot(a)); }
    /** Friends see a changed profile, presence, loadout or gift settings through a fresh snapshot. */
    void pushFriends(Account a) { a.friends.keySet().forEach(this::pushSnapshot); }
    void pushGroup(Group g) { g.roles.keySet().forEach(m -> { if (m.online()) sendTo(m, social.groupsSnapshot(m)); }); }
    private void pushPresence(Account a) {
        pushFriends(a);
        groups.values().stream().filter(g -> g.roles.containsKey(a)).forEach(this::pushGroup);
    }

    void notice(Account to, String kind, String title, String message, String action, String target) {
        to.notices.add(new Notice(nextId(), kind, title, message, action, target, System.currentTimeMillis()));
        while (to.notices.size() > 250) to.notices.remove(0);
    }
}
