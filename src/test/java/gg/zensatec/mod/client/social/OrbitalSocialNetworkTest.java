package gg.zensatec.mod.client.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.gui.OrbitalNotifications;
import gg.zensatec.mod.client.gui.OrbitalVaultData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import org.junit.jupiter.api.Test;

import standin.backend.SocialBackend;
import standin.game.Game;

class OrbitalSocialNetworkTest {
    private static final Path DIR = FabricLoader.getInstance().getConfigDir().resolve("orbital");
    /**
     * This file holds the session token the client offers on sign-in, and the "token" field it
     * sends as device_id.
     */
    private static final Path IDENTITY = DIR.resolve("social-identity.json");

    /** One JSON line connection: to the backend replacement as another account, or a fake server's side of the client. */
    private static final class Wire implements AutoCloseable {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;

        Wire(Socket socket) throws IOException {
            this.socket = socket;
            // Without this timeout a missing packet would hang the test. With it, readLine throws
            // after 5 s.
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Autoflush sends each println at once, so a packet never sits buffered while the test
            // waits for a reply.
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        }

        /** Signs in to the backend replacement as another player, answering the challenge as a client does. */
        static Wire signIn(String name, String device) throws IOException {
            Wire wire = new Wire(new Socket("127.0.0.1", TestGame.backend().port()));
            // Protocol 4 is the version the client itself speaks, and the uuid is the offline id
            // the player would have in game.
            wire.send("{\"type\":\"hello\",\"username\":\"" + name + "\",\"uuid\":\"" + Minecraft.offlineId(name) + "\",\"device_id\":\"" + device + "\",\"protocol\":4}");
            // Packets before hello_ok are skipped, except that each auth_challenge is answered
            // with its own server_id.
            for (JsonObject p; !(p = wire.read()).get("type").getAsString().equals("hello_ok"); )
                if (p.get("type").getAsString().equals("auth_challenge")) wire.send("{\"type\":\"auth_proof\",\"server_id\":\"" + p.get("server_id").getAsString() + "\"}");
            return wire;
        }

        /** The next packet, or null at the end of the stream; fails after 5 s of silence. */
        JsonObject read() throws IOException {
            String line = in.readLine();
            return line == null ? null : JsonParser.parseString(line).getAsJsonObject();
        }

        /** The packets already here, without waiting. */
        List<JsonObject> poll() {
            List<JsonObject> packets = new ArrayList<>();
            try {
                while (in.ready()) packets.add(read());
            } catch (IOException e) {
                // The exception is rethrown unchecked because poll is called inside TestGame.until
                // lambdas.
                throw new AssertionError(e);
            }
            return packets;
        }

        void send(String json) { out.println(json); }

        @Override public void close() throws IOException { socket.close(); }
    }

    /** Stands in for a backend the test speaks for itself, on a loopback address. */
    private static final class FakeServer implements AutoCloseable {
        final ServerSocket server;
        final BlockingQueue<Wire> accepted = new LinkedBlockingQueue<>();

        FakeServer(String address, int port) throws IOException {
            // Port 0 picks a free port. The socket binds only the given address, so a client must
            // reach exactly that address.
            server = new ServerSocket(port, 5, InetAddress.getByName(address));
            Thread.ofVirtual().start(() -> {
                try {
                    while (true) accepted.add(new Wire(server.accept()));
                } catch (IOException closed) {
                }
            });
        }

        /** The next connection the client opens within the time, or null. */
        Wire accept(long millis) throws InterruptedException { return accepted.poll(millis, TimeUnit.MILLISECONDS); }

        @Override public void close() throws IOException { server.close(); }
    }

    /** A second client as the next start of the game builds it, over network settings the test writes; the game's own are put back at once. */
    private static OrbitalSocialNetwork client(String settings) throws Exception {
        Path file = DIR.resolve("social-network.json");
        // The game's own settings are read before being overwritten, so they can be restored.
        String kept = Files.readString(file);
        Files.writeString(file, settings);
        // The test settings are in place only while the constructor runs, and the finally puts the
        // game's file back even if construction throws.
        try {
            var constructor = OrbitalSocialNetwork.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } finally {
            Files.writeString(file, kept);
        }
    }

    /** The backoff statuses the client shows (each once, in order) until the given one. */
    private static List<String> backoffUntil(OrbitalSocialNetwork client, String last) {
        List<String> shown = new ArrayList<>();
        TestGame.until(() -> {
            String message = client.connectionMessage();
            // The status is polled many times per second, so only a message that differs from the
            // last one recorded is added. Each backoff step then appears once.
            if (message.startsWith("Reconnecting") && (shown.isEmpty() || !shown.getLast().equals(message))) shown.add(message);
            return message.equals(last);
        });
        return shown;
    }

    private static String savedSessionToken() throws IOException {
        return JsonParser.parseString(Files.readString(IDENTITY)).getAsJsonObject().get("sessionToken").getAsString();
    }

    private static String type(JsonObject packet) { return packet.get("type").getAsString(); }

    private static OrbitalSocialNetwork connected() {
        TestGame.start();
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        // Being connected is not enough, since account state arrives after sign-in and tests read
        // it at once.
        TestGame.until(() -> network.isConnected() && network.accountStateReady());
        return network;
    }

    private static boolean toast(String title, String message) {
        return OrbitalNotifications.get().history().stream().anyMatch(e -> e.title().equals(title) && e.message().equals(message));
    }

    // ---------------------------------------------------------------- the jobs, against the backend replacement

    @Test
    void signsInAtStartAndAgainWithReconnectOnItsSavedSession() throws Exception {
        OrbitalSocialNetwork network = connected();
        assertEquals("Player", network.authenticatedUsername());
        String token = savedSessionToken();
        assertFalse(token.isBlank());
        network.reconnectNow();
        // reconnectNow drops the connection before returning, so this holds without waiting.
        assertFalse(network.isConnected());
        TestGame.until(network::isConnected);
        // The backend took the saved token back, so no new sign-in issued another one.
        assertEquals(token, savedSessionToken());
    }

    /** Player's presence in the snapshots a friend was pushed since the last look. */
    private static List<String> presenceSeenBy(Wire friend) {
        List<String> seen = new ArrayList<>();
        for (JsonObject packet : friend.poll())
            if (type(packet).equals("snapshot"))
                for (JsonElement f : packet.getAsJsonArray("friends"))
                    if (f.getAsJsonObject().get("username").getAsString().equals("Player")) seen.add(f.getAsJsonObject().get("presence").getAsString());
        return seen;
    }

    @Test
    void friendsSeeMainMenuOrInGameSentOnlyWhenItChanges() throws Exception {
        connected();
        Game.leaveWorld();
        // Presence is checked every 100 ticks, so this forces one check from the menu before the
        // friend exists.
        Game.tick(100); // one presence check in the menu, whatever an earlier sign-in last sent
        try (Wire pia = Wire.signIn("Pia5", "pia-device")) {
            TestGame.backend().befriend("Player", "Pia5", Instant.now());
            List<String> seen = new ArrayList<>();
            TestGame.until(() -> {
                seen.addAll(presenceSeenBy(pia));
                // Earlier pushes may show "In Game" from a previous test, so the wait is for the
                // latest one to be "Main Menu".
                return !seen.isEmpty() && seen.getLast().equals("Main Menu");
            });
            Game.joinWorld();
            TestGame.until(() -> presenceSeenBy(pia).contains("In Game"));
            // Two checks (every 100 ticks) with no change send nothing, so the friend is pushed nothing.
            Game.tick(210);
            Thread.sleep(300);
            assertEquals(List.of(), presenceSeenBy(pia));
            Game.leaveWorld();
            TestGame.until(() -> presenceSeenBy(pia).contains("Main Menu"));
            // The friendship is removed so it does not carry into other tests on the shared
            // backend.
            pia.send("{\"type\":\"friend_remove\",\"target\":\"Player\"}");
        } finally {
            Game.leaveWorld();
        }
    }

    @Test
    void orbitalPlayersInTheWorldAndTabListAreRecognisedWhileConnected() throws Exception {
        OrbitalSocialNetwork network = connected();
        // These offline ids are the UUIDs the joined players have in the world, and so what
        // recognition is asked about.
        UUID rhea = Minecraft.offlineId("Rhea6"), stray = Minecraft.offlineId("Stray6"), mask = Minecraft.offlineId("Mask6");
        try (Wire connection = Wire.signIn("Rhea6", "rhea-device")) {
            Game.joinWorld("Rhea6", "Stray6", "Mask6");
            // Mask6's tab entry shows an Orbital player's name (a nickname or proxy name), so it counts too.
            Game.tabDisplayName("Mask6", "[VIP] Rhea6");
            TestGame.until(() -> network.isRecognizedOrbitalUser(rhea) && network.isRecognizedOrbitalUser(mask));
            assertFalse(network.isRecognizedOrbitalUser(stray));
            // The local player counts as recognised while connected, without any peer.
            assertTrue(network.isRecognizedOrbitalUser(Game.minecraft().getGameProfile().id()));
            // Closing Rhea6's connection signs her out of the backend.
            connection.close();
            // Once Rhea6 has left Orbital, the next query no longer counts either.
            TestGame.until(() -> !network.isRecognizedOrbitalUser(rhea) && !network.isRecognizedOrbitalUser(mask));
        } finally {
            Game.leaveWorld();
        }
    }

    @Test
    void accountAndStoreFollowTheBackendAndTheirChangesRaiseToasts() throws Exception {
        OrbitalSocialNetwork network = connected();
        SocialBackend backend = TestGame.backend();
        OrbitalVaultData vault = OrbitalVaultData.get();
        JsonObject store = backend.storeSnapshot("Player");
        // The wait covers both the account balance and the store, since they arrive as separate
        // packets.
        TestGame.until(() -> vault.crystals() == backend.accountState("Player").get("crystals").getAsInt()
                && network.storeItems().size() == store.getAsJsonArray("items").size());
        List<String> owned = new ArrayList<>();
        backend.accountState("Player").getAsJsonArray("owned").forEach(id -> owned.add(id.getAsString()));
        assertEquals(Set.copyOf(owned), vault.ownedIds());
        assertTrue(network.selfRanks().contains("MEMBER"));
        assertEquals("Spring Festival", network.activeStoreEvent().name());

        // Buying across a collector threshold raises the tier toast; the purchases are the client's own requests.
        List<JsonObject> unowned = new ArrayList<>();
        for (JsonElement e : store.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            // addFirst builds the list in reverse store order, so the purchases below take items
            // from the end of the store.
            if (item.get("available").getAsBoolean() && !owned.contains(item.get("id").getAsString())) unowned.addFirst(item);
        }
        if (owned.isEmpty()) {
            // The grant equals the item's price, so the purchase is affordable whatever the
            // balance was.
            backend.grantCrystals("Player", unowned.getFirst().get("effective_price").getAsInt());
            network.purchaseCosmetic(unowned.removeFirst().get("id").getAsString(), false);
            TestGame.until(() -> network.selfOwnedCount() == 1);
        }
        int count = network.selfOwnedCount();
        // forOwnedCount is null below 5 owned, so the next tier is then TIER_1. For example, 7
        // owned is tier 1, the next tier needs 10, and 3 items are bought.
        OrbitalCollectorTier next = OrbitalCollectorTier.forOwnedCount(count) == null ? OrbitalCollectorTier.TIER_1 : OrbitalCollectorTier.forOwnedCount(count).next();
        List<JsonObject> buy = unowned.subList(0, next.requiredOwned() - count);
        int crystals = vault.crystals(), price = buy.stream().mapToInt(item -> item.get("effective_price").getAsInt()).sum();
        backend.grantCrystals("Player", price);
        // The grant must reach the client first, so the client's own purchases see the raised
        // balance.
        TestGame.until(() -> vault.crystals() == crystals + price);
        buy.forEach(item -> network.purchaseCosmetic(item.get("id").getAsString(), false));
        TestGame.until(() -> toast("Collector tier upgraded", next.label() + " unlocked!"));

        // The backend allows a legacy import: the client sends its vault once (which clears the flag) and applies the state
        // that follows. Allowed again in the same run, nothing is sent and the flagged state is ignored whole (balance too).
        try {
            backend.setLegacyImportAllowed("Player", true);
            // The flag disappears once the client has sent its vault, which proves the import
            // happened.
            TestGame.until(() -> !backend.accountState("Player").has("legacy_import_allowed"));
            int before = vault.crystals();
            backend.setLegacyImportAllowed("Player", true);
            backend.grantCrystals("Player", 50);
            // The toast shows the grant reached the client while the flag was set. The pause gives
            // any balance change time to land before the check that it did not.
            TestGame.until(() -> toast("Beta Tester unlocked", "+50 crystals • thanks for testing Orbital!"));
            Thread.sleep(500);
            assertEquals(before, vault.crystals());
            assertTrue(backend.accountState("Player").has("legacy_import_allowed"));
            backend.setLegacyImportAllowed("Player", false);
            // Clearing the flag lets the next state through, and it carries the 50 crystals held
            // back above.
            TestGame.until(() -> vault.crystals() == before + 50);
        } finally {
            // The flag is reset even on failure, so later tests see ordinary account state.
            backend.setLegacyImportAllowed("Player", false);
        }
    }

    // ---------------------------------------------------------------- the client's rules, against a fake server

    @Test
    void sessionTokenIsOfferedKeptOrDroppedAndTheChallengeNeedsASignedInAccount() throws Exception {
        TestGame.start();
        String identity = Files.readString(IDENTITY);
        JsonObject saved = JsonParser.parseString(identity).getAsJsonObject();
        saved.addProperty("sessionToken", "old-token");
        // A known saved token makes the hello's session_token checkable.
        Files.writeString(IDENTITY, saved.toString());
        User user = Game.minecraft().getUser();
        OrbitalSocialNetwork client = null;
        try (FakeServer server = new FakeServer("127.0.0.1", 0)) {
            client = client("{\"host\":\"127.0.0.1\",\"port\":" + server.server.getLocalPort() + "}");
            client.start();
            Wire first = server.accept(5000);
            JsonObject hello = first.read();
            // The device_id sent is the identity file's "token" field.
            assertEquals(List.of("hello", "Player", saved.get("token").getAsString(), "old-token", 4), List.of(type(hello),
                    hello.get("username").getAsString(), hello.get("device_id").getAsString(), hello.get("session_token").getAsString(), hello.get("protocol").getAsInt()));
            // An error that does not mention the session keeps the token; one that does drops it. Each challenge is
            // answered through the game's session service with a proof.
            first.send("{\"type\":\"error\",\"message\":\"Slow down\"}");
            first.send("{\"type\":\"auth_challenge\",\"method\":\"mojang\",\"server_id\":\"c0\"}");
            assertEquals("{\"type\":\"auth_proof\",\"server_id\":\"c0\"}", first.read().toString());
            // "Slow down" does not mention the session, so the saved token survives.
            assertEquals("old-token", savedSessionToken());
            first.send("{\"type\":\"error\",\"message\":\"Invalid session\"}");
            first.send("{\"type\":\"auth_challenge\",\"method\":\"mojang\",\"server_id\":\"c1\"}");
            assertEquals("{\"type\":\"auth_proof\",\"server_id\":\"c1\"}", first.read().toString());
            // "Invalid session" does mention it, so the saved token is blanked.
            assertEquals("", savedSessionToken());
            first.send("{\"type\":\"hello_ok\",\"protocol\":4,\"username\":\"Player\",\"session_token\":\"new-token\",\"server_release\":\"99.1\"}");
            List<String> sent = new ArrayList<>();
            // After hello_ok the client sends exactly these six packets, in this order, before
            // anything else.
            for (int i = 0; i < 6; i++) sent.add(type(first.read()));
            assertEquals(List.of("presence", "state_request", "store_request", "groups_request", "session_list", "notification_history_request"), sent);
            assertTrue(client.isConnected());
            assertEquals("new-token", savedSessionToken());
            // The server reports release 99.1, which is newer than the running version, so the
            // update toast appears.
            TestGame.until(() -> toast("Orbital update available", "Current " + OrbitalSocialNetwork.currentVersion() + " • latest 99.1"));

            // Dropped by the server: back at once, offering the saved token.
            first.close();
            Wire second = server.accept(5000);
            // The reconnect offers the token from the last hello_ok, not the old one.
            assertEquals("new-token", second.read().get("session_token").getAsString());
            // Signed out of Minecraft: the challenge fails with its message, no proof is sent and nothing retries.
            Game.minecraft().setUser(new User(""));
            second.send("{\"type\":\"auth_challenge\",\"method\":\"mojang\",\"server_id\":\"c2\"}");
            // null means the client closed the connection without sending a proof.
            assertNull(second.read());
            assertEquals("Sign in to Minecraft first.", client.connectionMessage());
            // Retries start after 1 s, as the next test shows, so 1.5 s without a new connection
            // means none was attempted.
            assertNull(server.accept(1500));
            Game.minecraft().setUser(user);

            // Another protocol: refused, and nothing retries either.
            client.reconnectNow();
            Wire third = server.accept(5000);
            third.read();
            // Protocol 3 differs from the client's 4.
            third.send("{\"type\":\"hello_ok\",\"protocol\":3,\"username\":\"Player\"}");
            assertNull(third.read());
            assertEquals("Orbital protocol mismatch", client.connectionMessage());
            assertFalse(client.isConnected());
            assertNull(server.accept(1500));
        } finally {
            // The test client is stopped, the user and identity file are restored, so the game's
            // own client goes on unaffected.
            if (client != null) client.stop();
            Game.minecraft().setUser(user);
            Files.writeString(IDENTITY, identity);
        }
    }

    @Test
    void tlsIsRequiredOffLoopbackAndADownBackendIsRetriedWithGrowingDelaysUntilItIsUp() throws Exception {
        TestGame.start();
        String identity = Files.readString(IDENTITY);
        List<OrbitalSocialNetwork> clients = new ArrayList<>();
        try {
            try (FakeServer remote = new FakeServer("127.0.0.2", 0)) {
                // 127.0.0.2 is not a loopback name to the client: plain TCP there is refused unless tlsRequired is off.
                String settings = "{\"host\":\"127.0.0.2\",\"port\":" + remote.server.getLocalPort() + ",\"tls\":false";
                OrbitalSocialNetwork refused = client(settings + "}");
                clients.add(refused);
                refused.start();
                // The refusal message gives way to the backoff status at once; no connection is made.
                assertEquals(List.of("Reconnecting to Orbital in 1s..."), backoffUntil(refused, "Reconnecting to Orbital in 1s..."));
                // The 1.5 s spans the 1 s retry, so that retry is refused too.
                assertNull(remote.accept(1500));
                assertFalse(refused.isConnected());
                OrbitalSocialNetwork allowed = client(settings + ",\"tlsRequired\":false}");
                clients.add(allowed);
                allowed.start();
                assertEquals("hello", type(remote.accept(5000).read()));
            }
            int port;
            // The probe only reserves a free port and closes at once, so nothing listens there
            // until the server below binds it.
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = probe.getLocalPort();
            }
            OrbitalSocialNetwork waiting = client("{\"host\":\"127.0.0.1\",\"port\":" + port + "}");
            clients.add(waiting);
            waiting.start();
            // The delay grows from 1 s to 2 s while nothing is listening.
            assertEquals(List.of("Reconnecting to Orbital in 1s...", "Reconnecting to Orbital in 2s..."), backoffUntil(waiting, "Reconnecting to Orbital in 2s..."));
            // Binding the probed port lets the client's next retry land here.
            try (FakeServer up = new FakeServer("127.0.0.1", port)) {
                Wire wire = up.accept(5000);
                assertEquals("hello", type(wire.read()));
                wire.send("{\"type\":\"hello_ok\",\"protocol\":4,\"username\":\"Player\"}");
                TestGame.until(() -> waiting.isConnected() && waiting.connectionMessage().equals("Connected as Player"));
            }
        } finally {
            // Every client built is stopped, including the refused one, because each keeps
            // retrying.
            clients.forEach(OrbitalSocialNetwork::stop);
            Files.writeString(IDENTITY, identity);
        }
    }

    @Test
    void offlineRequestsReplayAfterSignInAndStaleOrRepeatedResultsChangeNothing() throws Exception {
        TestGame.start();
        String identity = Files.readString(IDENTITY);
        OrbitalSocialNetwork client = null;
        try (FakeServer server = new FakeServer("127.0.0.1", 0)) {
            client = client("{\"host\":\"127.0.0.1\",\"port\":" + server.server.getLocalPort() + "}");
            // Asked for while offline: the newest of each kind is kept and sent, in order, once signed in.
            client.requestAccountState();
            client.markRead("Gwen5");
            client.requestAccountState();
            client.markNotificationRead(7);
            client.start();
            Wire wire = server.accept(5000);
            wire.read();
            wire.send("{\"type\":\"hello_ok\",\"protocol\":4,\"username\":\"Player\"}");
            List<JsonObject> sent = new ArrayList<>();
            // These nine packets are the three replayed requests followed by the six sent on every
            // sign-in. The first state request is dropped, and the newer one is sent in its own
            // place, after message_read.
            for (int i = 0; i < 9; i++) sent.add(wire.read());
            assertEquals(List.of("message_read", "state_request", "notification_read", "presence", "state_request", "store_request", "groups_request",
                    "session_list", "notification_history_request"), sent.stream().map(OrbitalSocialNetworkTest::type).toList());
            assertEquals("Gwen5", sent.get(0).get("target").getAsString());
            assertEquals(7, sent.get(2).get("notification_id").getAsInt());

            // Two queries (a new game connection asks at once); the answer to the older one arrives last and is ignored.
            Game.joinWorld("Stale5");
            client.refreshRecognizedPlayers();
            Game.joinWorld("Stale5");
            client.refreshRecognizedPlayers();
            // Request ids count from 1 on this fresh client.
            assertEquals(List.of(1L, 2L), List.of(wire.read().get("request_id").getAsLong(), wire.read().get("request_id").getAsLong()));
            UUID stale = Minecraft.offlineId("Stale5");
            wire.send("{\"type\":\"recognition_result\",\"request_id\":2,\"uuids\":[\"" + stale + "\"]}");
            // The answer to request 1 arrives after the one to request 2 and is dropped, so Stale5
            // stays recognised.
            wire.send("{\"type\":\"recognition_result\",\"request_id\":1,\"uuids\":[]}");
            // A store event and a gift are announced once a run, however often the store repeats them.
            String sender = "Fay" + System.nanoTime() % 1_000_000;
            String snapshot = "{\"type\":\"store_snapshot\",\"events\":[{\"id\":\"fair-" + sender + "\",\"name\":\"Fair " + sender
                    + "\",\"announcement\":\"The fair is on\"}],\"gifts\":[{\"gift_id\":" + System.nanoTime() + ",\"cosmetic_id\":\"cape_bee\",\"from\":\"" + sender + "\"}]}";
            wire.send(snapshot);
            wire.send(snapshot);
            // Handled in order, so once this list is in, so is everything before it.
            wire.send("{\"type\":\"session_list\",\"sessions\":[{\"id\":9,\"current\":true}]}");
            // The lambda needs an effectively final copy of client.
            OrbitalSocialNetwork fake = client;
            TestGame.until(() -> fake.sessions().size() == 1);
            assertTrue(client.isRecognizedOrbitalUser(stale));
            var history = OrbitalNotifications.get().history();
            // Exactly one announcement appears although the same snapshot was sent twice.
            assertEquals(1, history.stream().filter(e -> e.title().equals("Fair " + sender) && e.message().equals("The fair is on")).count());
            assertEquals(1, history.stream().filter(e -> e.message().equals(sender + " sent you " + OrbitalVaultData.get().find("cape_bee").name() + ".")).count());
        } finally {
            if (client != null) client.stop();
            Game.leaveWorld();
            Files.writeString(IDENTITY, identity);
        }
    }
}
