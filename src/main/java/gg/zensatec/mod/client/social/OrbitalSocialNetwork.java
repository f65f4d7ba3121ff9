/*
 * Keeps one long-lived connection to a social backend and mirrors what the server reports in
 * memory for the client UI: friends, direct messages, store, gifts, groups, sessions and profiles.
 * The connection speaks one JSON object per line. connectOnce opens a TLS or plain socket, writes
 * a hello directly, and hands the reader to readLoop. readLoop passes each line to handle, which
 * dispatches on the type field and replaces the matching cached state while holding the instance
 * monitor. Outgoing actions are built by packet and go through send, which copies each one onto a
 * single-threaded executor; sendSafe instead keeps a capped, de-duplicated queue of refresh
 * packets while offline, and flushSafeQueue replays it after hello_ok. Listeners hear about
 * changes on the game thread whenever a client instance exists, and connection settings and
 * identity tokens live in JSON files under the config directory.
 */
package gg.zensatec.mod.client.social;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.zensatec.mod.client.gui.OrbitalAssetManager;
import gg.zensatec.mod.client.gui.OrbitalNotifications;
import gg.zensatec.mod.client.gui.OrbitalSounds;
import gg.zensatec.mod.client.gui.OrbitalVaultData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * First-party Orbital social client.
 */
public final class OrbitalSocialNetwork {
    /**
     * Sent in every hello and compared with the protocol field of hello_ok; any other value there
     * makes the client disconnect with a mismatch message instead of becoming connected.
     */
    private static final int PROTOCOL_VERSION = 4;

    /**
     * Immutable profile view produced by parseProfile. privacy maps setting names such as
     * show_online to flags. disconnect rebuilds the profiles held in friend entries with online
     * set to false and presence set to Offline, keeping every other field.
     */
    public record ProfileData(String uuid, String username, String bio, String status, String favoriteServer,
                              String banner, String selectedBadge, List<String> badgeShowcase,
                              Map<String, Boolean> privacy, long createdAt, long lastSeen, int friendCount,
                              int ownedCount, int collectorTier, boolean online, String presence) {
        /**
         * Placeholder profile with blank text, the banner value "orbital" (the same fallback
         * parseProfile and updateProfile use), zero counts and an Offline presence; null arguments
         * become empty strings, so the result can still be keyed by username.
         */
        public static ProfileData empty(String username, String uuid) { return new ProfileData(uuid == null ? "" : uuid, username == null ? "" : username, "", "", "", "orbital", "", List.of(), Map.of(), 0L, 0L, 0, 0, 0, false, "Offline"); }
    }
    /**
     * Built only from the friends array of a snapshot. unavailableGiftIds holds the ids listed
     * under gift_unavailable, and disconnect replaces each friend with a copy marked offline that
     * keeps every other field.
     */
    public record Friend(String username, boolean online, String presence, String uuid, List<String> ranks,
                         Map<String, String> equipped, int ownedCount, ProfileData profile, long friendSince,
                         boolean acceptsGifts, Set<String> unavailableGiftIds) {}
    /**
     * Cached result of a profile_data reply, stored in publicProfiles under the lowercase
     * username; publicProfile can also build one on the fly from a friend entry.
     */
    public record PublicProfile(ProfileData profile, List<String> ranks, Map<String, String> equipped, int ownedCount) {}
    public record Request(String username, boolean incoming) {}
    /**
     * A readAt of zero or less means unread; the server sends read_at, and a missing value is
     * parsed as 0.
     */
    public record Message(long id, String from, String to, String text, long timestamp, long readAt) { public boolean read() { return readAt > 0L; } }
    /**
     * salePrice is null when sale_price is absent or JSON null, and -1 when the field is present
     * but cannot be read as an int, because intValue then returns its fallback.
     */
    public record StoreItem(String id, String name, String slot, String rarity, int price, int effectivePrice, Integer salePrice, boolean available, long availableFrom, long availableUntil, List<String> categories, String seasonal) {
        /**
         * A sale counts only for a non-negative sale price below the list price. For example,
         * price 500 with salePrice 350 is on sale, while 500 with 500, or with -1, is not.
         */
        public boolean onSale() { return salePrice != null && salePrice >= 0 && salePrice < price; }
        /**
         * Case-insensitive comparison against the item's category list; a null id is rejected
         * before the stream runs.
         */
        public boolean category(String id) { if (id == null) return false; return categories.stream().anyMatch(value -> value.equalsIgnoreCase(id)); }
    }
    /**
     * Mirrors StoreItem for a group of cosmetics; cosmeticIds keeps the server order, and prices
     * are clamped to zero or more by handleStoreSnapshot.
     */
    public record StoreBundle(String id, String name, List<String> cosmeticIds, String rarity, int price, int effectivePrice, Integer salePrice, boolean available, long availableFrom, long availableUntil, List<String> categories) {}
    /**
     * Gifts waiting to be claimed; handleStoreSnapshot uses a giftId of -1 when the id is missing
     * or unreadable, and only ids of zero or more are ever announced.
     */
    public record Gift(long giftId, String cosmeticId, String from, long grantedAt) {}
    public record SentGift(long giftId, String cosmeticId, String to, int price, long sentAt, long claimedAt) {}
    public record ClaimedGift(long giftId, String cosmeticId, String from, long receivedAt, long claimedAt) {}
    public record StoreEvent(String id, String name, String description, String banner, String accent, long startsAt, long endsAt, int priority, String announcement) {}
    public record GroupMember(String uuid, String username, String role, boolean online) {}
    public record GroupMessage(long id, String from, String text, long timestamp) {}
    /**
     * role is the local user's role in the group (MEMBER when absent), and unread is clamped to
     * zero or more by handleGroupsSnapshot.
     */
    public record GroupChat(long id, String name, String ownerUuid, String role, long createdAt, long updatedAt, List<GroupMember> members, List<GroupMessage> messages, int unread) {}
    /**
     * current is the server's flag for the session this client is using, copied from the
     * session_list reply.
     */
    public record SessionInfo(long id, String deviceId, String label, long createdAt, long lastUsed, long expiresAt, boolean current) {}

    /**
     * Listener callbacks run on the game thread through Minecraft.execute when a client instance
     * exists, and otherwise directly on the calling network thread; every method has an empty
     * default so implementations override only what they use.
     */
    public interface Listener {
        default void onSocialChanged() {}
        default void onConnectionChanged(boolean connected, String message) {}
        default void onActionResult(String action, boolean success, String message) {}
    }

    private static final Gson GSON = new Gson();
    /**
     * Used only to generate the 32-byte device token when none is stored or the stored one is too
     * short.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Created eagerly, so class initialization already reads the config and identity files from
     * disk through the constructor.
     */
    private static final OrbitalSocialNetwork INSTANCE = new OrbitalSocialNetwork();
    /**
     * Both JSON files live in an orbital folder inside the Fabric config directory; loadConfig and
     * loadIdentity create the folder when it is missing.
     */
    private final Path configDir = FabricLoader.getInstance().getConfigDir().resolve("orbital");
    private final Path networkConfig = configDir.resolve("social-network.json");
    private final Path identityFile = configDir.resolve("social-identity.json");
    /**
     * A copy-on-write list lets listeners be added or removed while a notification is iterating,
     * without locking.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by lowercase username; iteration follows the order of the friends array in the last
     * snapshot, because handleSnapshot clears and refills the map.
     */
    private final Map<String, Friend> friends = new LinkedHashMap<>();
    private final Map<String, PublicProfile> publicProfiles = new LinkedHashMap<>();
    /**
     * Lowercase username to a map of wing cosmetic id to variant, filled from profile_data replies
     * and snapshot friend entries; cleared when the game connection changes and on disconnect.
     */
    private final Map<String, Map<String, String>> worldWingVariants = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, List<Message>> conversations = new LinkedHashMap<>();
    private final List<String> blockedUsers = new ArrayList<>();
    private final List<String> mutedUsers = new ArrayList<>();
    /**
     * Lowercase peer to unread count; entries are removed rather than stored as zero, so
     * totalUnread is a plain sum.
     */
    private final Map<String, Integer> unreadByUser = new HashMap<>();
    /**
     * Lowercase peer to the epoch millisecond until which the peer counts as typing; each
     * typing=true packet sets it 2.2 seconds ahead, and isTyping removes expired entries when it
     * finds them.
     */
    private final Map<String, Long> typingUntil = new HashMap<>();
    /**
     * Last time a message_read acknowledgement was sent per lowercase peer, used by markRead to
     * throttle acks to one per 750 ms.
     */
    private final Map<String, Long> readAckSentAt = new HashMap<>();
    /**
     * Gift ids already announced in this run; nothing in this class clears the set, so a gift
     * toast appears at most once per id, even across reconnects.
     */
    private final Set<Long> seenGiftIds = new HashSet<>();
    private final Set<String> seenStoreEventIds = new HashSet<>();
    /**
     * The three lastSnapshot fields hold the previous snapshot's online flags, friend keys and
     * incoming request keys, so handleSnapshot can diff the next snapshot against them.
     */
    private final Map<String, Boolean> lastSnapshotOnline = new HashMap<>();
    private final Set<String> lastSnapshotIncoming = new HashSet<>();
    private final Set<String> lastSnapshotFriends = new HashSet<>();
    /**
     * Stays false until the first snapshot has been processed, which keeps the initial friend list
     * from triggering request, online and accepted notifications.
     */
    private boolean hasSnapshotHistory;
    private boolean hasSelfProfileHistory;
    /**
     * Lowercase key of the conversation the user has open; incoming messages from this peer do not
     * add to unread or show a toast.
     */
    private String activeConversation = "";
    private List<String> selfRanks = List.of();
    private long selfCreatedAt;
    private int selfOwnedCount;
    private ProfileData selfProfile = ProfileData.empty("", "");
    private final Map<String, StoreItem> storeItems = new LinkedHashMap<>();
    private final Map<String, StoreBundle> storeBundles = new LinkedHashMap<>();
    private final List<Gift> gifts = new ArrayList<>();
    private final List<SentGift> sentGifts = new ArrayList<>();
    private final List<ClaimedGift> claimedGifts = new ArrayList<>();
    /**
     * Written by handleStoreSnapshot inside the monitor but read without it, hence volatile.
     */
    private volatile boolean giftingEnabled;
    private volatile boolean giftReceivingEnabled;
    private final List<StoreEvent> storeEvents = new ArrayList<>();
    private final Map<Long, GroupChat> groups = new LinkedHashMap<>();
    private final List<SessionInfo> sessions = new ArrayList<>();
    private long storeRefreshAt;
    /**
     * Becomes true after the first account_state that is applied normally (not the legacy import
     * prompt); nothing in this class resets it.
     */
    private volatile boolean accountStateReady;
    /**
     * Makes sure the legacy import is sent at most once per run, even if the server asks again
     * after a reconnect.
     */
    private volatile boolean legacyImportSent;
    /**
     * compareAndSet on this flag keeps at most one reconnect thread running; the thread clears it
     * in a finally block.
     */
    private final AtomicBoolean reconnectLoopRunning = new AtomicBoolean(false);
    /**
     * Guarded by its own monitor, not by this, so sendSafe can queue packets without contending
     * with snapshot handling.
     */
    private final Deque<JsonObject> queuedSafePackets = new ArrayDeque<>();
    private final Set<UUID> recognizedOrbitalUsers = new HashSet<>();
    private volatile long lastRecognitionQueryAt;
    /**
     * The game connection object seen by the last recognition query; refreshRecognizedPlayers
     * compares it by identity to detect a change of server or world.
     */
    private volatile Object lastRecognitionNetworkHandler;
    /**
     * Lowercase player name to the time its profile was last requested for world cosmetics; pruned
     * once the map grows past 256 entries.
     */
    private final Map<String, Long> worldCosmeticProfileRequests = new HashMap<>();
    private long lastWorldCosmeticProfileRequestAt;
    /**
     * recognitionRequestSequence numbers each recognition query, and latestRecognitionRequest
     * records the newest one, so older recognition_result replies can be discarded.
     */
    private long recognitionRequestSequence;
    private long latestRecognitionRequest;
    /**
     * A single worker thread keeps packets in the order send submitted them; the virtual threads
     * are named with a numeric suffix starting at 0.
     */
    private final ExecutorService outboundExecutor =
            Executors.newSingleThreadExecutor(Thread.ofVirtual().name("Orbital-Social-Send-", 0L).factory());
    /**
     * Serializes every socket write, whether it comes from the executor, the hello in connectOnce
     * or the auth proof on the reader thread.
     */
    private final Object writeLock = new Object();
    /**
     * Counts failed connection attempts for the backoff in startReconnectLoop; capped at 8 and
     * reset to 0 on hello_ok.
     */
    private int reconnectAttempt;
    /**
     * socket and writer are replaced as a pair. send and writeNow compare writer by identity to
     * spot a connection that changed while a packet was queued.
     */
    private volatile Socket socket;
    private volatile BufferedWriter writer;
    /**
     * Becomes true only through setConnection after hello_ok; until then send drops packets and
     * sendSafe queues them.
     */
    private volatile boolean connected;
    private volatile String connectionMessage = "Offline";
    private volatile String authenticatedUsername = "";
    /**
     * Set by stop and cleared by reconnectNow; while true, neither the reconnect loop nor readLoop
     * tries to reconnect.
     */
    private volatile boolean stopping;

    public static final String DEFAULT_HOST = "api.social.example";
    public static final int DEFAULT_PORT = 24816;
    public static final String DEFAULT_ASSET_MANIFEST_URL = "https://cdn.social.example/manifest.json";
    /**
     * Written into a newly created network config file as assetPublicKey and returned by
     * builtinAssetPublicKey; loadConfig does not read that field back.
     */
    public static final String BUILTIN_ASSET_PUBLIC_KEY = "MCowBQYDK2VwAyEA9N1cWx8GL1NpPILWHUSg/BdH8HLDGZtietHzU24JMd4=";

    private String host = DEFAULT_HOST;
    private int port = DEFAULT_PORT;
    /**
     * autoConnect gates start, and tlsEnabled and tlsRequired decide in connectOnce whether a
     * plain socket may be used; all three can be overridden by the network config file.
     */
    private boolean autoConnect = true;
    private boolean tlsEnabled = true;
    private boolean tlsRequired = true;
    /**
     * Long-lived random device identifier, persisted in the identity file and sent as device_id in
     * every hello.
     */
    private String deviceToken;
    /**
     * Session token from hello_ok or session_refresh; it is sent with the hello when not blank,
     * and cleared by reauthenticate or by any error message that mentions a session.
     */
    private String sessionToken = "";
    private long sessionExpiresAt;
    /**
     * These server-provided values (release, minimum version, update and changelog links, payments
     * flag) are overwritten on each hello_ok; assetManifestUrl changes only when the server sends
     * a non-blank one.
     */
    private String serverRelease = "";
    private String minimumClientVersion = "";
    private String updateUrl = "";
    private String changelogUrl = "";
    private String assetManifestUrl = DEFAULT_ASSET_MANIFEST_URL;
    private boolean paymentsEnabled;

    /**
     * Public key for signed cosmetic asset manifests, built into the client.
     */
    public static String builtinAssetPublicKey() { return BUILTIN_ASSET_PUBLIC_KEY; }

    public static String defaultAssetManifestUrl() { return DEFAULT_ASSET_MANIFEST_URL; }
    /**
     * Uses the version of the mod container with id orbital, falling back to 0.1.0 when that
     * container is not found.
     */
    public static String currentVersion() { return FabricLoader.getInstance().getModContainer("orbital").map(container -> container.getMetadata().getVersion().getFriendlyString()).orElse("0.1.0"); }
    public synchronized String serverRelease() { return serverRelease; }
    public synchronized String minimumClientVersion() { return minimumClientVersion; }
    public synchronized String updateUrl() { return updateUrl; }
    public synchronized String changelogUrl() { return changelogUrl; }
    public synchronized String assetManifestUrl() { return assetManifestUrl; }
    public synchronized boolean paymentsEnabled() { return paymentsEnabled; }
    /**
     * compareVersions returns 0 for a blank serverRelease, so no update is reported before
     * hello_ok. With current 1.2.0 and release 1.3, the segments 2 and 3 differ, so the result is
     * -1 and an update is available.
     */
    public synchronized boolean updateAvailable() { return compareVersions(currentVersion(), serverRelease) < 0; }
    /**
     * Same comparison against minimumClientVersion; for example current 1.4.2 against minimum 1.5
     * gives -1, so an update is required.
     */
    public synchronized boolean updateRequired() { return compareVersions(currentVersion(), minimumClientVersion) < 0; }

    /**
     * loadConfig runs before loadIdentity, and both swallow I/O errors; if anything fails,
     * loadIdentity still ends with an in-memory device token.
     */
    private OrbitalSocialNetwork() { loadConfig(); loadIdentity(); }
    public static OrbitalSocialNetwork get() { return INSTANCE; }

    /**
     * Returns an immutable copy of the friend map's values, so callers iterate safely while
     * snapshots replace the map.
     */
    public synchronized List<Friend> friends() { return List.copyOf(friends.values()); }
    public synchronized Friend friend(String username) { return friends.get(key(username)); }
    public synchronized List<String> selfRanks() { return List.copyOf(selfRanks); }

    /**
     * Looks up ranks in a fixed order: first a match on the local player's in-world entity or
     * session profile (by UUID or case-insensitive name) returns selfRanks, then a public profile
     * or friend under the same name, then a public profile or friend whose stored UUID equals the
     * given one. An empty rank list in a profile or friend entry falls through to the next source,
     * and an empty list is returned when nothing matches.
     */
    public synchronized List<String> ranksForBadge(UUID uuid, String username) {
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            if (client.player != null) {
                String serverSelfName = client.player.getName().getString();
                // The in-world player can differ from the session profile on some servers, so both
                // identities are checked before the cached profile data.
                if (uuid != null && uuid.equals(client.player.getUUID()))
                    return List.copyOf(selfRanks);
                if (username != null && serverSelfName != null && username.equalsIgnoreCase(serverSelfName))
                    return List.copyOf(selfRanks);
            }
            if (client.getGameProfile() != null) {
                UUID selfUuid = client.getGameProfile().id(); String selfName = client.getGameProfile().name();
                if (uuid != null && selfUuid != null && uuid.equals(selfUuid)) return List.copyOf(selfRanks);
                if (username != null && selfName != null && username.equalsIgnoreCase(selfName)) return List.copyOf(selfRanks);
            }
        }
        // A name lookup goes first because it is a direct map access; the UUID scans below walk
        // every cached entry.
        if (username != null && !username.isBlank()) {
            PublicProfile profile = publicProfiles.get(key(username));
            if (profile != null && profile.ranks() != null && !profile.ranks().isEmpty()) return List.copyOf(profile.ranks());
            Friend friend = friends.get(key(username));
            if (friend != null && friend.ranks() != null && !friend.ranks().isEmpty()) return List.copyOf(friend.ranks());
        }
        if (uuid != null) {
            for (PublicProfile profile : publicProfiles.values()) {
                if (profile == null || profile.profile() == null || profile.ranks() == null || profile.ranks().isEmpty()) continue;
                String profileUuid = profile.profile().uuid();
                if (profileUuid == null || profileUuid.isBlank()) continue;
                // Stored UUIDs are strings from the server; an entry that does not parse as a UUID
                // is skipped instead of ending the search.
                try { if (uuid.equals(UUID.fromString(profileUuid))) return List.copyOf(profile.ranks()); }
                catch (IllegalArgumentException ignored) {}
            }
            for (Friend friend : friends.values()) {
                if (friend == null || friend.ranks() == null || friend.ranks().isEmpty()) continue;
                String friendUuid = friend.uuid();
                if (friendUuid == null || friendUuid.isBlank()) continue;
                try { if (uuid.equals(UUID.fromString(friendUuid))) return List.copyOf(friend.ranks()); }
                catch (IllegalArgumentException ignored) {}
            }
        }
        return List.of();
    }
    public synchronized long selfCreatedAt() { return selfCreatedAt; }
    public synchronized int selfOwnedCount() { return selfOwnedCount; }
    public synchronized ProfileData selfProfile() { return selfProfile; }
    public synchronized List<StoreItem> storeItems() { return List.copyOf(storeItems.values()); }
    /**
     * A null id is looked up as the empty key, so it returns an item only if the server sent one
     * with an empty id.
     */
    public synchronized StoreItem storeItem(String id) { return storeItems.get(id == null ? "" : id); }
    public synchronized List<StoreBundle> storeBundles() { return List.copyOf(storeBundles.values()); }
    public synchronized StoreBundle storeBundle(String id) { return storeBundles.get(id == null ? "" : id); }
    public synchronized List<Gift> gifts() { return List.copyOf(gifts); }
    public synchronized List<SentGift> sentGifts() { return List.copyOf(sentGifts); }
    public synchronized List<ClaimedGift> claimedGifts() { return List.copyOf(claimedGifts); }
    /** Gifting only counts as enabled while connected. */
    public boolean giftingEnabled() { return connected && giftingEnabled; }
    public boolean giftReceivingEnabled() { return giftReceivingEnabled; }
    public synchronized List<StoreEvent> storeEvents() { return List.copyOf(storeEvents); }
    /**
     * The first event in the server's order counts as the active one; handleStoreSnapshot keeps
     * that order and does not sort by priority.
     */
    public synchronized StoreEvent activeStoreEvent() { return storeEvents.isEmpty() ? null : storeEvents.get(0); }
    public synchronized List<GroupChat> groups() { return List.copyOf(groups.values()); }
    public synchronized GroupChat group(long id) { return groups.get(id); }
    public synchronized List<SessionInfo> sessions() { return List.copyOf(sessions); }
    public synchronized long storeRefreshAt() { return storeRefreshAt; }
    public boolean accountStateReady() { return accountStateReady; }

    public synchronized List<Request> requests() { return List.copyOf(requests); }

    /**
     * Unknown peers get an empty list; known conversations are copied so callers never see later
     * appends or trims.
     */
    public synchronized List<Message> conversation(String username) {
        List<Message> list = conversations.get(key(username));
        return list == null ? List.of() : List.copyOf(list);
    }

    public synchronized List<String> blockedUsers() { return List.copyOf(blockedUsers); }
    /**
     * Compares lowercased names one by one, because blockedUsers keeps the names as the server
     * spelled them.
     */
    public synchronized boolean isBlocked(String username) { String wanted = key(username); return blockedUsers.stream().anyMatch(name -> key(name).equals(wanted)); }
    public synchronized List<String> mutedUsers() { return List.copyOf(mutedUsers); }
    public synchronized boolean isMuted(String username) { String wanted = key(username); return mutedUsers.stream().anyMatch(name -> key(name).equals(wanted)); }
    /**
     * Counts are stored under lowercase keys, so "Alex" and "alex" read the same entry.
     */
    public synchronized int unreadCount(String username) { return unreadByUser.getOrDefault(key(username), 0); }
    public synchronized int totalUnread() { return unreadByUser.values().stream().mapToInt(Integer::intValue).sum(); }
    /**
     * An expired entry is removed on read; for example, a typing packet at t=10000 sets 12200, so
     * a check at 12500 returns false and drops the entry.
     */
    public synchronized boolean isTyping(String username) { Long until = typingUntil.get(key(username)); if (until == null) return false; if (until < System.currentTimeMillis()) { typingUntil.remove(key(username)); return false; } return true; }
    /**
     * Opening a conversation clears its unread count locally; passing null or an empty name clears
     * the active conversation and leaves the counts alone.
     */
    public synchronized void setActiveConversation(String username) { activeConversation = key(username); if (!activeConversation.isEmpty()) unreadByUser.remove(activeConversation); }
    /**
     * The local unread count is always cleared, but an acknowledgement goes to the server only for
     * a non-blank name and at most once per 750 ms per peer. Calls at t=1000 and t=1500 send one
     * ack, and a call at t=1800 sends a second. The ack goes through sendSafe, so while offline
     * only the newest ack per target stays queued.
     */
    public synchronized void markRead(String username) { String peer = key(username); unreadByUser.remove(peer); long now = System.currentTimeMillis(); long last = readAckSentAt.getOrDefault(peer, 0L); if (username == null || username.isBlank() || now - last < 750L) return; readAckSentAt.put(peer, now); JsonObject o = packet("message_read"); o.addProperty("target", username); sendSafe(o); }

    public boolean isConnected() { return connected; }
    public String connectionMessage() { return connectionMessage; }
    public String authenticatedUsername() { return authenticatedUsername; }
    public synchronized boolean isFriend(String username) { return friends.containsKey(key(username)); }
    public synchronized boolean hasPendingRequest(String username) {
        String wanted = key(username);
        return requests.stream().anyMatch(request -> key(request.username()).equals(wanted));
    }
    /**
     * Counts only requests received from other users; outgoing requests share the same list with
     * incoming set to false.
     */
    public synchronized long incomingRequestCount() { return requests.stream().filter(Request::incoming).count(); }

    public void addListener(Listener listener) { listeners.add(listener); }
    public void removeListener(Listener listener) { listeners.remove(listener); }

    /**
     * Does nothing when autoConnect is off in the config file or after stop; otherwise starts the
     * backoff loop unless one is already running.
     */
    public void start() { if (!autoConnect || stopping) return; startReconnectLoop(); }
    /**
     * stopping stays true until reconnectNow, so neither readLoop nor a failed write will
     * reconnect afterwards.
     */
    public void stop() { stopping = true; disconnect(); }
    /**
     * Clears stopping, drops any current connection (marking friends offline and clearing world
     * data), and starts a fresh reconnect loop.
     */
    public void reconnectNow() { stopping = false; disconnect(); startReconnectLoop(); }

    /**
     * The friend and block actions go through send, so they are dropped silently while offline;
     * the result arrives later as an action_result or a new snapshot.
     */
    public void sendFriendRequest(String username) { JsonObject o = packet("friend_request"); o.addProperty("target", username); send(o); }
    public void acceptFriendRequest(String username) { JsonObject o = packet("friend_accept"); o.addProperty("target", username); send(o); }
    public void declineFriendRequest(String username) { JsonObject o = packet("friend_decline"); o.addProperty("target", username); send(o); }
    public void cancelFriendRequest(String username) { JsonObject o = packet("friend_cancel"); o.addProperty("target", username); send(o); }
    public void removeFriend(String username) { JsonObject o = packet("friend_remove"); o.addProperty("target", username); send(o); }
    public void blockUser(String username) { JsonObject o = packet("friend_block"); o.addProperty("target", username); send(o); }
    public void unblockUser(String username) { JsonObject o = packet("friend_unblock"); o.addProperty("target", username); send(o); }
    /**
     * Unlike the friend actions, mute and unmute replace a null name with an empty string before
     * sending.
     */
    public void muteUser(String username) { JsonObject o = packet("user_mute"); o.addProperty("target", username == null ? "" : username); send(o); }
    public void unmuteUser(String username) { JsonObject o = packet("user_unmute"); o.addProperty("target", username == null ? "" : username); send(o); }
    /**
     * The three report methods share the report_submit type and differ in kind and the extra ids;
     * a missing category becomes other and missing details become empty.
     */
    public void reportPlayer(String username, String category, String details) {
        JsonObject o = packet("report_submit"); o.addProperty("target", username == null ? "" : username);
        o.addProperty("kind", "player"); o.addProperty("category", category == null ? "other" : category);
        o.addProperty("details", details == null ? "" : details); send(o);
    }
    public void reportDirectMessage(String username, long messageId, String category, String details) {
        JsonObject o = packet("report_submit"); o.addProperty("target", username == null ? "" : username);
        o.addProperty("kind", "dm"); o.addProperty("target_id", messageId);
        o.addProperty("category", category == null ? "other" : category); o.addProperty("details", details == null ? "" : details); send(o);
    }
    public void reportGroupMessage(String username, long groupId, long messageId, String category, String details) {
        JsonObject o = packet("report_submit"); o.addProperty("target", username == null ? "" : username);
        o.addProperty("kind", "group_message"); o.addProperty("group_id", groupId); o.addProperty("target_id", messageId);
        o.addProperty("category", category == null ? "other" : category); o.addProperty("details", details == null ? "" : details); send(o);
    }
    /**
     * Blank targets are ignored; typing updates are not queued while offline because they go
     * through send.
     */
    public void sendTyping(String username, boolean typing) { if (username == null || username.isBlank()) return; JsonObject o = packet("typing"); o.addProperty("target", username); o.addProperty("typing", typing); send(o); }

    /**
     * Trims the text, ignores empty messages and cuts longer ones to the first 500 characters. For
     * example, 620 characters are sent as characters 0 to 499. The message appears locally only
     * when the server echoes it back as a dm packet.
     */
    public void sendMessage(String username, String text) {
        String clean = text == null ? "" : text.trim();
        if (clean.isEmpty()) return;
        if (clean.length() > 500) clean = clean.substring(0, 500);
        JsonObject o = packet("dm");
        o.addProperty("target", username);
        o.addProperty("text", clean);
        send(o);
    }

    /**
     * Ignored unless the client is connected and the last store snapshot enabled gifting; the
     * local giftReceivingEnabled flag changes only when a later store snapshot reports
     * accept_gifts.
     */
    public void setGiftReceivingEnabled(boolean enabled) {
        if (!giftingEnabled()) return;
        JsonObject o = packet("gift_settings_set");
        o.addProperty("accept", enabled);
        send(o);
    }

    /**
     * Subject to the same gifting check. The recipient is trimmed, null strings become empty, and
     * requestId and expectedPrice are passed on unchanged for the server to evaluate.
     */
    public void sendCosmeticGift(String recipient, String cosmeticId, String requestId, int expectedPrice) {
        if (!giftingEnabled()) return;
        JsonObject o = packet("gift_send"); o.addProperty("target", recipient == null ? "" : recipient.trim());
        o.addProperty("cosmetic_id", cosmeticId == null ? "" : cosmeticId);
        o.addProperty("request_id", requestId == null ? "" : requestId); o.addProperty("expected_price", expectedPrice); send(o);
    }
    /**
     * Purchases and equips only send the request; owned items and outfits change when the server
     * sends a new account_state, and failures show up through action_result.
     */
    public void purchaseCosmetic(String cosmeticId, boolean equip) { JsonObject o = packet("purchase_cosmetic"); o.addProperty("cosmetic_id", cosmeticId == null ? "" : cosmeticId); o.addProperty("equip", equip); send(o); }
    public void equipCosmetic(String cosmeticId) { JsonObject o = packet("equip_cosmetic"); o.addProperty("cosmetic_id", cosmeticId == null ? "" : cosmeticId); send(o); }
    public void unequipSlot(String slot) { JsonObject o = packet("unequip_slot"); o.addProperty("slot", slot == null ? "" : slot); send(o); }
    public void purchaseBundle(String bundleId, boolean equip) { JsonObject o = packet("purchase_bundle"); o.addProperty("bundle_id", bundleId == null ? "" : bundleId); o.addProperty("equip", equip); send(o); }
    public void equipBundle(String bundleId, boolean equip) { JsonObject o = packet("equip_bundle"); o.addProperty("bundle_id", bundleId == null ? "" : bundleId); o.addProperty("equip", equip); send(o); }
    /**
     * Outfit operations address outfits by the index the server reported in account_state;
     * moveOutfitServer sends both the source and the target index.
     */
    public void selectOutfitServer(int index) { JsonObject o = packet("outfit_select"); o.addProperty("index", index); send(o); }
    public void createOutfitServer(boolean select) { JsonObject o = packet("outfit_create"); o.addProperty("select", select); send(o); }
    public void renameOutfitServer(int index, String name) { JsonObject o = packet("outfit_rename"); o.addProperty("index", index); o.addProperty("name", name == null ? "" : name); send(o); }
    public void deleteOutfitServer(int index) { JsonObject o = packet("outfit_delete"); o.addProperty("index", index); send(o); }
    public void clearOutfitServer(int index) { JsonObject o = packet("outfit_clear"); o.addProperty("index", index); send(o); }
    public void duplicateOutfitServer(int index) { JsonObject o = packet("outfit_duplicate"); o.addProperty("index", index); send(o); }
    public void moveOutfitServer(int from, int to) { JsonObject o = packet("outfit_move"); o.addProperty("from", from); o.addProperty("to", to); send(o); }
    public void setWingVariantServer(String cosmeticId, String variant) { JsonObject o = packet("wing_variant"); o.addProperty("cosmetic_id", cosmeticId == null ? "" : cosmeticId); o.addProperty("variant", variant == null ? "" : variant); send(o); }
    /**
     * Member names are trimmed, and null or blank names are left out; a null member list sends an
     * empty array.
     */
    public void createGroup(String name, List<String> members) { JsonObject o = packet("group_create"); o.addProperty("name", name == null ? "" : name); JsonArray a = new JsonArray(); if (members != null) for (String member : members) if (member != null && !member.isBlank()) a.add(member.trim()); o.add("members", a); send(o); }
    public void sendGroupMessage(long groupId, String text) { JsonObject o = packet("group_message"); o.addProperty("group_id", groupId); o.addProperty("text", text == null ? "" : text.trim()); send(o); }
    /**
     * Sent through sendSafe, which while offline keeps only the newest read marker per group id.
     */
    public void markGroupRead(long groupId) { JsonObject o = packet("group_read"); o.addProperty("group_id", groupId); sendSafe(o); }
    public void inviteToGroup(long groupId, String username) { JsonObject o = packet("group_invite"); o.addProperty("group_id", groupId); o.addProperty("target", username == null ? "" : username); send(o); }
    public void leaveGroup(long groupId) { JsonObject o = packet("group_leave"); o.addProperty("group_id", groupId); send(o); }
    public void renameGroup(long groupId, String name) { JsonObject o = packet("group_rename"); o.addProperty("group_id", groupId); o.addProperty("name", name == null ? "" : name); send(o); }
    public void kickFromGroup(long groupId, String username, String reason) { JsonObject o = packet("group_kick"); o.addProperty("group_id", groupId); o.addProperty("target", username == null ? "" : username); o.addProperty("reason", reason == null ? "" : reason); send(o); }
    public void setGroupRole(long groupId, String username, String role) { JsonObject o = packet("group_role_set"); o.addProperty("group_id", groupId); o.addProperty("target", username == null ? "" : username); o.addProperty("role", role == null ? "MEMBER" : role); send(o); }
    public void deleteGroupMessage(long messageId, String reason) { JsonObject o = packet("group_message_delete"); o.addProperty("message_id", messageId); o.addProperty("reason", reason == null ? "" : reason); send(o); }
    public void deleteDirectMessage(long messageId, String reason) { JsonObject o = packet("message_delete"); o.addProperty("message_id", messageId); o.addProperty("reason", reason == null ? "" : reason); send(o); }
    /**
     * These refresh requests go through sendSafe, so while offline each type is queued once and
     * replayed after the next hello_ok.
     */
    public void requestGroups() { sendSafe(packet("groups_request")); }
    public void requestSessions() { sendSafe(packet("session_list")); }
    public void requestNotificationHistory() { sendSafe(packet("notification_history_request")); }
    public void markNotificationRead(long id) { JsonObject o = packet("notification_read"); o.addProperty("notification_id", id); sendSafe(o); }
    /**
     * Session revocation and refresh use send and are therefore dropped while offline.
     */
    public void revokeSession(long id) { JsonObject o = packet("session_revoke"); o.addProperty("session_id", id); send(o); }
    public void revokeOtherSessions() { send(packet("session_revoke_others")); }
    public void refreshSession() { send(packet("session_refresh")); }
    /**
     * Clears and persists the session token before reconnecting, so the next hello carries only
     * the device id and authentication starts over.
     */
    public synchronized void reauthenticate() { sessionToken = ""; sessionExpiresAt = 0L; saveIdentity(); reconnectNow(); }
    public void requestAccountState() { sendSafe(packet("state_request")); }
    public void requestStoreState() { sendSafe(packet("store_request")); }

    /**
     * Sends owned ids, every legacy outfit with its equipped map and wing variants, and the active
     * outfit index, built from the vault's local data; it runs only when an account_state asks for
     * it.
     */
    private void sendLegacyOwnerImport(OrbitalVaultData vault) {
        JsonObject o = packet("legacy_import");
        JsonArray owned = new JsonArray(); for (String id : vault.ownedIds()) owned.add(id); o.add("owned", owned);
        JsonArray outfits = new JsonArray();
        for (OrbitalVaultData.ServerOutfit outfit : vault.legacyOutfitSnapshot()) {
            JsonObject item = new JsonObject(); item.addProperty("index", outfit.index()); item.addProperty("name", outfit.name());
            JsonObject equipped = new JsonObject(); if (outfit.equipped() != null) for (Map.Entry<String, String> entry : outfit.equipped().entrySet()) equipped.addProperty(entry.getKey(), entry.getValue());
            JsonObject variants = new JsonObject(); if (outfit.wingVariants() != null) for (Map.Entry<String, String> entry : outfit.wingVariants().entrySet()) variants.addProperty(entry.getKey(), entry.getValue());
            item.add("equipped", equipped); item.add("wing_variants", variants); outfits.add(item);
        }
        o.add("outfits", outfits); o.addProperty("active_outfit", vault.activeOutfitIndex()); send(o);
    }
    public void claimGift(long giftId) { JsonObject o = packet("claim_gift"); o.addProperty("gift_id", giftId); send(o); }
    /**
     * A missing currency is sent as EUR and a missing pack id as an empty string; the checkout
     * itself is handled by the server's reply.
     */
    public void createCrystalCheckout(String packId, String currency) { JsonObject o = packet("crystal_pack_intent"); o.addProperty("pack_id", packId == null ? "" : packId); o.addProperty("currency", currency == null ? "EUR" : currency); send(o); }
    /**
     * Returns null for null arguments, for players without stored variants and for wings without a
     * variant entry.
     */
    public synchronized String worldWingVariant(String username, String wingId) { if (username == null || wingId == null) return null; Map<String, String> variants = worldWingVariants.get(key(username)); return variants == null ? null : variants.get(wingId); }

    /**
     * Keeps only primitive values with a key of at most 96 characters and a variant of at most 48;
     * a missing wing_variants object gives an empty map, and the result is immutable.
     */
    private static Map<String, String> readWorldWingVariants(JsonObject owner) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object(owner, "wing_variants").entrySet()) {
            if (!entry.getValue().isJsonPrimitive()) continue;
            String key = entry.getKey(), variant = entry.getValue().getAsString();
            if (key.length() <= 96 && variant.length() <= 48) result.put(key, variant);
        }
        return Map.copyOf(result);
    }

    /**
     * A fetched public profile wins over the friend entry, because profile_data replies are the
     * newest per-player data; otherwise a friend is turned into a PublicProfile on the fly.
     */
    public synchronized PublicProfile publicProfile(String username) {
        if (username == null) return null;
        PublicProfile recent = publicProfiles.get(key(username));
        if (recent != null) return recent;
        Friend friend = friends.get(key(username));
        if (friend != null) return new PublicProfile(friend.profile(), friend.ranks(), friend.equipped(), friend.ownedCount());
        return null;
    }

    /**
     * Returns early when offline, so no profile request is queued for later, even though the
     * packet would otherwise go through sendSafe.
     */
    public void requestProfile(String username) {
        if (username == null || username.isBlank() || !connected) return;
        JsonObject o = packet("profile_get"); o.addProperty("target", username.trim()); sendSafe(o);
    }

    /**
     * Null text fields become empty strings, except banner, which falls back to orbital; null
     * badges are skipped, and a privacy value that is null or false is sent as false.
     */
    public void updateProfile(String bio, String status, String favoriteServer, String banner, String selectedBadge, List<String> badgeShowcase, Map<String, Boolean> privacy) {
        JsonObject o = packet("profile_update");
        o.addProperty("bio", bio == null ? "" : bio); o.addProperty("status", status == null ? "" : status);
        o.addProperty("favorite_server", favoriteServer == null ? "" : favoriteServer);
        o.addProperty("banner", banner == null ? "orbital" : banner); o.addProperty("selected_badge", selectedBadge == null ? "" : selectedBadge);
        JsonArray showcase = new JsonArray(); if (badgeShowcase != null) for (String badge : badgeShowcase) if (badge != null) showcase.add(badge); o.add("badge_showcase", showcase);
        JsonObject p = new JsonObject(); if (privacy != null) for (Map.Entry<String, Boolean> entry : privacy.entrySet()) p.addProperty(entry.getKey(), Boolean.TRUE.equals(entry.getValue())); o.add("privacy", p);
        send(o);
    }

    /**
     * A null presence is sent as Online; sendSafe keeps only the newest presence packet while
     * offline.
     */
    public void updatePresence(String presence) { JsonObject o = packet("presence"); o.addProperty("presence", presence == null ? "Online" : presence); sendSafe(o); }

    /**
     * Returns whether the player is the local player or recognized as an Orbital user.
     */
    public boolean isRecognizedOrbitalUser(UUID uuid) {
        return isRecognizedOrbitalUser(uuid, null);
    }

    /**
     * Matches the local player by UUID or username; any other player must be in
     * the recognized set.
     */
    public boolean isRecognizedOrbitalUser(UUID uuid, String username) {
        // The local player counts as recognized without any server reply, matched by in-world UUID
        // or name first and then by the session profile, because the two can differ on some
        // servers.
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            if (client.player != null) {
                UUID serverSelfUuid = client.player.getUUID();
                String serverSelfName = client.player.getName().getString();
                if (uuid != null && uuid.equals(serverSelfUuid)) return true;
                if (username != null && serverSelfName != null && username.equalsIgnoreCase(serverSelfName)) return true;
            }
            if (client.getGameProfile() != null) {
                UUID selfUuid = client.getGameProfile().id();
                String selfName = client.getGameProfile().name();
                if (uuid != null && uuid.equals(selfUuid)) return true;
                if (username != null && selfName != null && username.equalsIgnoreCase(selfName)) return true;
            }
        }
        // Only the UUID is checked against the server's recognized set; the username is used
        // solely for the local-player checks above.
        synchronized (this) {
            return uuid != null && recognizedOrbitalUsers.contains(uuid);
        }
    }

    /** Also accepts the tab-list entry with the same UUID or a unique tab-list username match. */
    public boolean isRecognizedWorldPlayer(UUID worldUuid, String worldName) {
        // Tries the entity's own identity first, then the tab-list entry with the same UUID, and
        // finally a tab-list entry whose profile name matches the world name case-insensitively.
        if (isRecognizedOrbitalUser(worldUuid, worldName)) return true;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getConnection() == null) return false;
        if (worldUuid != null) {
            PlayerInfo sameUuid = client.getConnection().getPlayerInfo(worldUuid);
            if (sameUuid != null && sameUuid.getProfile() != null && isRecognizedOrbitalUser(sameUuid.getProfile().id(), sameUuid.getProfile().name())) return true;
        }
        if (worldName == null || worldName.isBlank()) return false;
        // If two tab-list entries share the name case-insensitively, the result is false, because
        // no single profile can be picked.
        PlayerInfo onlyMatch = null;
        for (PlayerInfo entry : client.getConnection().getOnlinePlayers()) {
            if (entry == null || entry.getProfile() == null) continue;
            String tabName = entry.getProfile().name();
            if (tabName == null || !tabName.equalsIgnoreCase(worldName)) continue;
            if (onlyMatch != null) return false;
            onlyMatch = entry;
        }
        return onlyMatch != null && isRecognizedOrbitalUser(onlyMatch.getProfile().id(), onlyMatch.getProfile().name());
    }

    /**
     * Sends a recognition query for the local player, the loaded world players
     * and the tab-list entries, at most every 4 seconds per connection.
     */
    public void refreshRecognizedPlayers() {
        // Builds a recognition_query listing the local player, every loaded player entity and
        // every tab-list entry, capped at 256 UUIDs. It also adds all username candidates per tab
        // entry, and finally sends the query through sendSafe.
        Minecraft client = Minecraft.getInstance();
        Object networkHandler = client == null ? null : client.getConnection();
        // When the game connection is gone, recognition state is reset once so the next server
        // starts clean; while merely offline from the backend, existing state is left alone.
        if (!connected || networkHandler == null) {
            if (networkHandler == null && lastRecognitionNetworkHandler != null) {
                synchronized (this) { recognizedOrbitalUsers.clear(); }
                lastRecognitionNetworkHandler = null;
                lastRecognitionQueryAt = 0L;
            }
            return;
        }
        long now = System.currentTimeMillis();
        // Compared by identity, so joining another server (a new connection object) counts as a
        // change even within 4 seconds of the last query.
        boolean connectionChanged = networkHandler != lastRecognitionNetworkHandler;
        if (connectionChanged) {
            synchronized (this) {
                // A new game connection starts with empty per-world profile data.
                recognizedOrbitalUsers.clear();
                publicProfiles.clear();
                worldWingVariants.clear();
                worldCosmeticProfileRequests.clear();
                lastWorldCosmeticProfileRequestAt = 0L;
            }
        }
        // Profile fetches have their own throttle, independent of the query below.
        refreshWorldCosmeticProfiles(client, now);
        // For example, a query at t=10000 suppresses calls until t=14000 unless the game
        // connection changed; the profile refresh above still runs on every call.
        if (!connectionChanged && now - lastRecognitionQueryAt < 4_000L) return;
        lastRecognitionNetworkHandler = networkHandler;
        lastRecognitionQueryAt = now;
        // requested holds each UUID once, in insertion order, and forms the uuids array; the 256
        // cap applies to its size, including the local UUIDs.
        LinkedHashSet<UUID> requested = new LinkedHashSet<>();
        JsonArray players = new JsonArray();
        if (client.getGameProfile() != null && client.getGameProfile().id() != null) {
            requested.add(client.getGameProfile().id());
            // The local UUIDs are added to the recognized set immediately, so the local player is
            // recognized before any reply arrives.
            synchronized (this) { recognizedOrbitalUsers.add(client.getGameProfile().id()); }
        }
        if (client.player != null && client.player.getUUID() != null) {
            requested.add(client.player.getUUID());
            synchronized (this) { recognizedOrbitalUsers.add(client.player.getUUID()); }
        }
        // Query every loaded player entity, not just tab-listed players.
        if (client.level != null) {
            for (Player player : client.level.players()) {
                if (player == null || player.getUUID() == null) continue;
                // Once 256 UUIDs are collected, remaining world players are skipped.
                if (requested.size() >= 256) break;
                UUID worldUuid = player.getUUID();
                if (!requested.add(worldUuid)) continue;
                JsonObject worldPlayer = new JsonObject(); worldPlayer.addProperty("uuid", worldUuid.toString());
                String worldName = player.getName().getString();
                if (worldName != null && !worldName.isBlank()) worldPlayer.addProperty("username", worldName);
                players.add(worldPlayer);
            }
        }
        for (PlayerInfo entry : client.getConnection().getOnlinePlayers()) {
            if (entry == null || entry.getProfile() == null || entry.getProfile().id() == null) continue;
            UUID uuid = entry.getProfile().id();
            JsonObject player = null;
            // Looks for a world-player entry with the same UUID so the tab data is merged into it
            // instead of creating a duplicate; this is a linear scan per tab entry.
            for (JsonElement element : players) {
                if (element.isJsonObject() && uuid.toString().equalsIgnoreCase(string(element.getAsJsonObject(), "uuid"))) { player = element.getAsJsonObject(); break; }
            }
            if (player == null) {
                // Tab entries not seen in the world are added until the cap; at 256 the whole
                // tab-list loop stops, including the merging for later entries.
                if (requested.size() >= 256) break;
                requested.add(uuid);
                player = new JsonObject(); player.addProperty("uuid", uuid.toString());
                players.add(player);
            }
            String name = entry.getProfile().name();
            // An in-world name added earlier is kept; the tab profile name is only added when the
            // entry has none.
            if (!player.has("username") && name != null && !name.isBlank()) player.addProperty("username", name);
            // Every username candidate seen for this UUID: profile name and
            // username-like parts of the tab display name.
            JsonArray usernames = new JsonArray();
            if (name != null && !name.isBlank()) usernames.add(name);
            for (String candidate : recognitionNameCandidates(entry)) usernames.add(candidate);
            player.add("usernames", usernames);
        }
        // Make sure the session profile is always part of the query.
        if (client.getGameProfile() != null && client.getGameProfile().id() != null) {
            UUID selfUuid = client.getGameProfile().id();
            boolean selfIncluded = false;
            for (JsonElement element : players) {
                if (element.isJsonObject() && selfUuid.toString().equalsIgnoreCase(string(element.getAsJsonObject(), "uuid"))) {
                    selfIncluded = true; break;
                }
            }
            // The session profile can be missing from players when it differs from the in-world
            // UUID, because requested may already contain it without a players entry.
            if (!selfIncluded) {
                JsonObject self=new JsonObject(); self.addProperty("uuid", selfUuid.toString());
                if(client.getGameProfile().name()!=null) self.addProperty("username", client.getGameProfile().name()); players.add(self);
            }
        }
        JsonArray uuids = new JsonArray();
        for (UUID uuid : requested) uuids.add(uuid.toString());
        JsonObject request = packet("recognition_query");
        request.add("players", players);
        // Also report the in-world identity of the local player.
        if (client.player != null) {
            UUID serverSelfUuid = client.player.getUUID();
            // Sent only when the player entity exists, which lets the server relate the in-world
            // identity to the authenticated account.
            if (serverSelfUuid != null) request.addProperty("self_roster_uuid", serverSelfUuid.toString());
            String serverSelfName = client.player.getName().getString();
            if (serverSelfName != null && !serverSelfName.isBlank()) request.addProperty("self_roster_name", serverSelfName);
        }
        long requestId;
        // The id is allocated under the monitor so that concurrent callers get increasing ids and
        // latestRecognitionRequest always holds the highest one.
        synchronized (this) { requestId = ++recognitionRequestSequence; latestRecognitionRequest = requestId; }
        request.addProperty("request_id", requestId);
        request.add("uuids", uuids);
        sendSafe(request);
    }

    /**
     * Requests the profile of at most one recognized remote world player per second,
     * choosing the one that was requested least recently.
     */
    private void refreshWorldCosmeticProfiles(Minecraft client, long now) {
        // Returns early without a world or player entity and when a profile was requested less
        // than one second ago; otherwise picks one recognized remote player by name.
        if (client.level == null || client.player == null || now - lastWorldCosmeticProfileRequestAt < 1_000L) return;
        String nextName = null;
        long oldest = Long.MAX_VALUE;
        synchronized (this) {
            for (Player player : client.level.players()) {
                if (player == client.player) continue;
                // isRecognizedOrbitalUser takes the monitor again, which is allowed because Java
                // monitors are reentrant.
                if (!isRecognizedOrbitalUser(player.getUUID(), player.getName().getString())) continue;
                String name = player.getName().getString();
                if (name.isBlank()) continue;
                String nameKey = key(name);
                long last = worldCosmeticProfileRequests.getOrDefault(nameKey, 0L);
                // Each player is re-requested at most every 15 seconds, oldest first.
                if (now - last >= 15_000L && last < oldest) { nextName = name; oldest = last; }
            }
            if (nextName == null) return;
            worldCosmeticProfileRequests.put(key(nextName), now);
            // Once the map grows past 256 names, entries older than one minute are dropped, and
            // the current player is kept since it was just stamped.
            if (worldCosmeticProfileRequests.size() > 256) worldCosmeticProfileRequests.entrySet().removeIf(entry -> now - entry.getValue() > 60_000L);
            lastWorldCosmeticProfileRequestAt = now;
        }
        // The request is sent outside the monitor; requestProfile itself returns early if the
        // backend connection dropped meanwhile.
        requestProfile(nextName);
    }

    /**
     * Collects the profile name and every run of letters, digits and underscores of 3 to 16
     * characters in the visible tab display name, in first-seen order and without duplicates. For
     * example, "[VIP] Steve_99" yields VIP and Steve_99.
     */
    private static List<String> recognitionNameCandidates(
            PlayerInfo entry) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        if (entry == null || entry.getProfile() == null) return List.of();
        addRecognitionNameCandidate(candidates, entry.getProfile().name());
        // Every contiguous username-like run of 3 to 16 characters in the tab
        // display name is offered as a candidate too.
        Component displayName = entry.getTabListDisplayName();
        if (displayName != null) {
            String visible = displayName.getString();
            int start = -1;
            // The loop goes one past the end, with usernameChar false there, so a run that reaches
            // the end of the text is still flushed.
            for (int i = 0; i <= visible.length(); i++) {
                boolean usernameChar = i < visible.length() && isMinecraftUsernameChar(visible.charAt(i));
                if (usernameChar) { if (start < 0) start = i; continue; }
                if (start >= 0) {
                    int length = i - start;
                    if (length >= 3 && length <= 16)
                        addRecognitionNameCandidate(candidates, visible.substring(start, i));
                    start = -1;
                }
            }
        }
        return List.copyOf(candidates);
    }

    private static void addRecognitionNameCandidate(
            Set<String> candidates, String value) {
        // Rejects values outside 3 to 16 characters or with any character other than ASCII
        // letters, digits or underscore; for example, "Jo" and "Ünal" are rejected.
        if (value == null || value.length() < 3 || value.length() > 16) return;
        for (int i = 0; i < value.length(); i++)
            if (!isMinecraftUsernameChar(value.charAt(i))) return;
        candidates.add(value);
    }

    private static boolean isMinecraftUsernameChar(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9') || c == '_';
    }

    /**
     * Every outgoing packet starts as an object holding only its type field; callers add the rest.
     */
    private JsonObject packet(String type) { JsonObject o = new JsonObject(); o.addProperty("type", type); return o; }

    /**
     * Backoff after each failed attempt: attempt 1 waits 1 s, then 2, 4, 8 and 16 s, and attempt 6
     * onward waits 30 s, because 1000 shifted by 5 is 32000, capped at 30000. The loop ends on
     * success, on stop, when already connected or when interrupted.
     */
    private void startReconnectLoop() {
        if (!reconnectLoopRunning.compareAndSet(false, true)) return;
        Thread.ofVirtual().name("Orbital-Social-Reconnect").start(() -> {
            try { while (!stopping && !connected && !connectOnce()) { reconnectAttempt = Math.min(8, reconnectAttempt + 1); long delay = Math.min(30_000L, 1_000L << Math.min(5, reconnectAttempt - 1)); setConnection(false, "Reconnecting to Orbital in " + Math.max(1, delay / 1_000L) + "s..."); try { Thread.sleep(delay); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); return; } } }
            finally { reconnectLoopRunning.set(false); }
        });
    }

    /** Opens the connection and sends the hello; returns false if that failed. */
    private boolean connectOnce() {
        // Without a game profile, no hello can be built, so the attempt fails and the loop backs
        // off.
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getGameProfile() == null) { setConnection(false, "Waiting for Minecraft profile"); return false; }
        setConnection(false, "Connecting...");
        try {
            Socket s;
            if (tlsEnabled) {
                // The connect timeout is 4 seconds; the HTTPS endpoint identification setting
                // makes the handshake check the certificate against the host name.
                SSLSocket ssl = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
                ssl.connect(new InetSocketAddress(host, port), 4_000);
                SSLParameters parameters = ssl.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(parameters);
                ssl.startHandshake();
                s = ssl;
            } else {
                // With TLS off, a plain socket is refused unless tlsRequired is false or the host
                // is a loopback address.
                if (tlsRequired && !isLoopbackHost(host)) { setConnection(false, "TLS is required for this Orbital server"); return false; }
                s = new Socket(); s.connect(new InetSocketAddress(host, port), 4_000);
            }
            s.setTcpNoDelay(true);
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            // socket and writer are published before hello_ok, but connected stays false, so send
            // still drops packets and sendSafe keeps queuing until authentication completes.
            socket = s; writer = w;
            JsonObject hello = packet("hello");
            hello.addProperty("username", client.getGameProfile().name());
            hello.addProperty("uuid", client.getGameProfile().id().toString());
            hello.addProperty("device_id", deviceToken);
            // A stored session token is sent when present; otherwise the server falls back to the
            // challenge flow handled in handle.
            if (sessionToken != null && !sessionToken.isBlank()) hello.addProperty("session_token", sessionToken);
            hello.addProperty("clientVersion", currentVersion());
            hello.addProperty("protocol", PROTOCOL_VERSION);
            // Written directly so it goes out before anything from the outbound queue.
            writeNow(hello);
            // Each connection gets its own reader thread bound to its socket, so a late-ending old
            // reader can tell whether it still owns the connection.
            Thread.ofVirtual().name("Orbital-Social-Reader").start(() -> readLoop(reader, s));
            return true;
        } catch (Exception e) {
            // Any failure, including the TLS handshake, clears the half-open connection and
            // reports the backend as unavailable, returning false to the loop.
            disconnect();
            setConnection(false, "Offline - backend unavailable");
            return false;
        }
    }

    /**
     * Reads until end of stream; a malformed line or socket error ends the loop. Only the reader
     * whose socket is still current disconnects and schedules a reconnect, so a replaced
     * connection's reader exits quietly.
     */
    private void readLoop(BufferedReader reader, Socket ownedSocket) {
        try { String line; while ((line = reader.readLine()) != null) { JsonObject msg = GSON.fromJson(line, JsonObject.class); if (msg != null) handle(msg); } }
        catch (Exception ignored) {}
        finally {
            if (socket == ownedSocket) {
                disconnect();
                if (!stopping) { setConnection(false, "Disconnected - retrying"); scheduleReconnect(); }
            }
        }
    }

    /**
     * Runs on the reader thread; string never returns null, so a missing type matches no case and
     * the message is ignored, like any unknown type.
     */
    private void handle(JsonObject msg) {
        String type = string(msg, "type");
        switch (type) {
            // For the development method the proof is sent without a join; otherwise
            // OrbitalMinecraftAuth.joinChallenge decides, and a failure disconnects with its
            // message.
            case "auth_challenge" -> {
                String method = string(msg, "method"), serverId = string(msg, "server_id");
                boolean ok; String detail;
                if ("development".equals(method)) { ok = true; detail = "Development authentication"; }
                else {
                    OrbitalMinecraftAuth.Result result = OrbitalMinecraftAuth.joinChallenge(serverId);
                    ok = result.success(); detail = result.message();
                }
                if (!ok) { setConnection(false, detail); disconnect(); return; }
                JsonObject proof = packet("auth_proof");
                proof.addProperty("server_id", serverId);
                // Written directly, because connected is still false here and send would drop the
                // packet; a write error just disconnects, and reconnection is left to readLoop's
                // finally block.
                try { writeNow(proof); } catch (IOException ignored) { disconnect(); }
            }
            // A mismatched protocol disconnects before any state is stored.
            case "hello_ok" -> {
                int protocol = intValue(msg, "protocol", 0);
                if (protocol != PROTOCOL_VERSION) { setConnection(false, "Orbital protocol mismatch"); disconnect(); return; }
                authenticatedUsername = string(msg, "username");
                serverRelease = string(msg, "server_release");
                minimumClientVersion = string(msg, "minimum_client_version");
                updateUrl = string(msg, "update_url");
                changelogUrl = string(msg, "changelog_url");
                String serverAssetManifestUrl = string(msg, "asset_manifest_url");
                if (!serverAssetManifestUrl.isBlank()) assetManifestUrl = serverAssetManifestUrl;
                paymentsEnabled = bool(msg, "payments_enabled");
                String freshSession = string(msg, "session_token");
                // A new session token replaces the stored one and is persisted together with its
                // expiry.
                if (!freshSession.isBlank()) { sessionToken = freshSession; sessionExpiresAt = longValue(msg, "session_expires_at", 0L); saveIdentity(); }
                reconnectAttempt = 0;
                // connected must be true before the queue is flushed, because flushSafeQueue hands
                // packets to send, which drops them while offline.
                setConnection(true, "Connected as " + authenticatedUsername);
                // Queued packets go first, then presence and the initial account, store, groups,
                // sessions and notification-history requests, each through sendSafe and the single
                // writer thread.
                flushSafeQueue(); updatePresence(currentPresence()); requestAccountState(); requestStoreState(); requestGroups(); requestSessions(); requestNotificationHistory();
                // A required update takes precedence, so at most one update notice appears per
                // hello_ok.
                if (updateRequired()) OrbitalNotifications.get().info("Orbital update required", "Current " + currentVersion() + " • minimum " + minimumClientVersion);
                else if (updateAvailable()) OrbitalNotifications.get().info("Orbital update available", "Current " + currentVersion() + " • latest " + serverRelease);
                if (!assetManifestUrl.isBlank()) OrbitalAssetManager.get().refreshAsync(assetManifestUrl);
            }
            case "account_state" -> handleAccountState(msg);
            case "store_snapshot" -> handleStoreSnapshot(msg);
            case "snapshot" -> handleSnapshot(msg);
            // These events carry no state here; listeners are told to refresh, and the data itself
            // arrives in later snapshots.
            case "friend_request", "friend_accepted", "friend_removed", "presence" -> notifyChanged();
            case "typing" -> {
                String from = string(msg, "from"); boolean typing = bool(msg, "typing");
                // typing=true extends the window by 2.2 seconds from now, and typing=false ends it
                // at once.
                synchronized (this) { if (typing) typingUntil.put(key(from), System.currentTimeMillis() + 2_200L); else typingUntil.remove(key(from)); }
                notifyChanged();
            }
            case "dm" -> {
                String from = string(msg, "from");
                String to = string(msg, "to");
                String text = string(msg, "text");
                long ts = longValue(msg, "timestamp", System.currentTimeMillis());
                boolean showToast = false;
                synchronized (this) {
                    // For messages sent by this account, the conversation is filed under the
                    // recipient, otherwise under the sender, both compared case-insensitively.
                    String peer = from.equalsIgnoreCase(authenticatedUsername) ? to : from;
                    String peerKey = key(peer);
                    conversations.computeIfAbsent(peerKey, k -> new ArrayList<>()).add(new Message(longValue(msg, "id", 0L), from, to, text, ts, longValue(msg, "read_at", 0L)));
                    trimConversation(conversations.get(peerKey));
                    // Only messages from others in a conversation that is not open count as unread
                    // and raise a toast; a message also ends that peer's typing indicator.
                    if (!from.equalsIgnoreCase(authenticatedUsername) && !peerKey.equals(activeConversation)) { unreadByUser.merge(peerKey, 1, Integer::sum); showToast = true; }
                    typingUntil.remove(peerKey);
                }
                // The toast is shown after the monitor is released, so notification code never
                // runs while holding the social lock.
                if (showToast) OrbitalNotifications.get().directMessage(from, text);
                notifyChanged();
            }
            case "recognition_result" -> {
                long requestId = longValue(msg, "request_id", 0L);
                Set<UUID> recognized = new HashSet<>();
                for (JsonElement element : array(msg, "uuids")) {
                    if (!element.isJsonPrimitive()) continue;
                    try { recognized.add(UUID.fromString(element.getAsString())); }
                    catch (IllegalArgumentException ignored) {}
                }
                synchronized (this) {
                    // Ignore results of queries older than the latest one sent.
                    if (requestId > 0L && requestId < latestRecognitionRequest) break;
                    recognizedOrbitalUsers.clear();
                    recognizedOrbitalUsers.addAll(recognized);
                }
                // The local session profile always stays recognized.
                Minecraft client = Minecraft.getInstance();
                // The local session UUID is re-added after each replacement, so a reply that omits
                // it cannot un-recognize the local player.
                if (connected && client != null && client.getGameProfile() != null && client.getGameProfile().id() != null)
                    synchronized (this) { recognizedOrbitalUsers.add(client.getGameProfile().id()); }
            }
            case "profile_data" -> {
                JsonObject profileJson = object(msg, "profile");
                // Username and UUID come from the nested profile when present, otherwise from the
                // top-level message.
                String username = stringOr(profileJson, "username", string(msg, "username"));
                String uuid = stringOr(profileJson, "uuid", string(msg, "uuid"));
                ProfileData parsed = parseProfile(profileJson, username, uuid);
                List<String> ranks = new ArrayList<>(); for (JsonElement rank : array(msg, "ranks")) if (rank.isJsonPrimitive()) ranks.add(rank.getAsString());
                Map<String, String> equipped = new LinkedHashMap<>(); for (Map.Entry<String, JsonElement> entry : object(msg, "equipped").entrySet()) if (entry.getValue().isJsonPrimitive()) equipped.put(entry.getKey(), entry.getValue().getAsString());
                synchronized (this) {
                    // owned_count at the top level wins; otherwise the value parsed from the
                    // profile is used.
                    publicProfiles.put(key(parsed.username()), new PublicProfile(parsed, List.copyOf(ranks), Map.copyOf(equipped), intValue(msg, "owned_count", parsed.ownedCount())));
                    // A profile without wing variants drops any previously stored ones.
                    if (msg.has("wing_variants")) worldWingVariants.put(key(parsed.username()), readWorldWingVariants(msg));
                    else worldWingVariants.remove(key(parsed.username()));
                }
                notifyChanged();
            }
            case "groups_snapshot" -> handleGroupsSnapshot(msg);
            // The message is not added locally; a toast is shown for messages from others and a
            // full groups snapshot is requested, which brings the new message and unread counts.
            case "group_message" -> {
                long gid = longValue(msg, "group_id", -1);
                String groupName = stringOr(msg, "group_name", "Group");
                String from = string(msg, "from");
                String text = string(msg, "text");
                if (!from.equalsIgnoreCase(authenticatedUsername)) OrbitalNotifications.get().groupMessage(gid, groupName, from, text);
                requestGroups();
            }
            // Each item is handed to the notification store, which merges server-side history by
            // id.
            case "notification_history" -> {
                for (JsonElement e : array(msg, "items")) {
                    if (!e.isJsonObject()) continue;
                    JsonObject n = e.getAsJsonObject();
                    OrbitalNotifications.get().mergeServerHistory(longValue(n, "id", 0), string(n, "kind"), string(n, "title"), string(n, "message"), string(n, "action"), string(n, "target"), longValue(n, "created_at", 0), bool(n, "read"));
                }
                notifyChanged();
            }
            case "session_list" -> handleSessionList(msg);
            // An empty token leaves the stored session unchanged; the session list is re-requested
            // either way to show new expiry times.
            case "session_refresh" -> {
                String token = string(msg, "session_token");
                if (!token.isBlank()) { sessionToken = token; sessionExpiresAt = longValue(msg, "session_expires_at", 0L); saveIdentity(); }
                requestSessions();
            }
            case "reward_notice", "beta_reward" -> {
                // Negative amounts are clamped to zero and show no toast; account state is
                // re-requested so the new crystal balance arrives.
                int amount = Math.max(0, intValue(msg, "amount", 0));
                if (amount > 0) OrbitalNotifications.get().betaTesterReward(amount);
                requestAccountState();
            }
            case "messages_read" -> notifyChanged();
            case "action_result" -> {
                String action = string(msg, "action");
                boolean success = bool(msg, "success");
                String message = string(msg, "message");
                // Failures for purchase, equip, outfit and gift actions show the server message
                // with an error sound; for successful gift, purchase and equip actions the message
                // and sound are specific. Every action_result still reaches listeners through
                // notifyAction.
                if (!success && (action.startsWith("purchase_") || action.startsWith("equip_") || action.startsWith("outfit_") || action.equals("gift_send") || action.equals("claim_gift"))) { OrbitalNotifications.get().info("Orbital", message); OrbitalSounds.error(); }
                else if (success && action.equals("gift_send")) { OrbitalNotifications.get().info("Gift sent", message); OrbitalSounds.success(); }
                else if (success && action.startsWith("purchase_")) { OrbitalNotifications.get().purchaseSuccessful(message); OrbitalSounds.crystal(); }
                else if (success && action.startsWith("equip_")) { OrbitalNotifications.get().info("Cosmetics updated", message); OrbitalSounds.success(); }
                notifyAction(action, success, message);
            }
            // Any error message containing session, in any letter case, discards the stored
            // session token so the next connection authenticates again.
            case "error" -> { connectionMessage = string(msg, "message"); if (connectionMessage.toLowerCase(Locale.ROOT).contains("session")) { sessionToken = ""; sessionExpiresAt = 0L; saveIdentity(); } notifyConnection(); }
        }
    }

    /**
     * Replaces friends, requests, blocks, mutes, the own profile and conversations from one full
     * snapshot while holding the monitor, and collects differences against the previous snapshot.
     * Notifications are sent only after the lock is released.
     */
    private void handleSnapshot(JsonObject msg) {
        List<String> newIncomingRequests = new ArrayList<>();
        List<String> newlyOnlineFriends = new ArrayList<>();
        List<String> newlyAcceptedFriends = new ArrayList<>();
        List<String> newlyUnlockedRanks = new ArrayList<>();
        synchronized (this) {
            // Each snapshot is authoritative: the lists are cleared first, so entries the server
            // no longer sends disappear.
            friends.clear(); requests.clear(); blockedUsers.clear(); mutedUsers.clear();
            for (JsonElement e : array(msg, "friends")) {
                if (!e.isJsonObject()) continue;
                JsonObject f = e.getAsJsonObject();
                List<String> ranks = new ArrayList<>();
                for (JsonElement rank : array(f, "ranks")) if (rank.isJsonPrimitive()) ranks.add(rank.getAsString());
                Map<String, String> equipped = new LinkedHashMap<>();
                JsonObject equippedJson = object(f, "equipped");
                for (Map.Entry<String, JsonElement> entry : equippedJson.entrySet()) if (entry.getValue().isJsonPrimitive()) equipped.put(entry.getKey(), entry.getValue().getAsString());
                ProfileData profile = parseProfile(object(f, "profile"), string(f, "username"), string(f, "uuid"));
                // A friend entry without wing_variants removes previously stored variants for that
                // name.
                if (f.has("wing_variants")) worldWingVariants.put(key(string(f, "username")), readWorldWingVariants(f));
                else worldWingVariants.remove(key(string(f, "username")));
                // When presence is missing, it follows the online flag (Online or Offline);
                // owned_count is clamped to zero or more.
                Friend friend = new Friend(string(f, "username"), bool(f, "online"), stringOr(f, "presence", bool(f, "online") ? "Online" : "Offline"), string(f, "uuid"), List.copyOf(ranks), Map.copyOf(equipped), Math.max(0, intValue(f, "owned_count", 0)), profile, longValue(f, "friend_since", 0L), bool(f, "accepts_gifts"), readGiftUnavailable(f));
                friends.put(key(friend.username()), friend);
                // Friends not in the previous snapshot count as newly accepted, but only after the
                // first snapshot.
                if (hasSnapshotHistory && !lastSnapshotFriends.contains(key(friend.username()))) newlyAcceptedFriends.add(friend.username());
            }
            JsonObject self = object(msg, "self");
            List<String> parsedSelfRanks = new ArrayList<>(); for (JsonElement rank : array(self, "ranks")) if (rank.isJsonPrimitive()) parsedSelfRanks.add(rank.getAsString());
            // Newly gained ranks other than MEMBER are announced after the first snapshot.
            if (hasSelfProfileHistory) for (String rank : parsedSelfRanks) {
                boolean alreadyHad = selfRanks.stream().anyMatch(oldRank -> oldRank.equalsIgnoreCase(rank));
                if (!alreadyHad && !"MEMBER".equalsIgnoreCase(rank)) newlyUnlockedRanks.add(rank);
            }
            selfRanks = List.copyOf(parsedSelfRanks);
            selfCreatedAt = longValue(self, "created_at", 0L);
            selfOwnedCount = Math.max(0, intValue(self, "owned_count", 0));
            // The self profile is parsed from the self object itself, with that object's username
            // and uuid as fallbacks.
            selfProfile = parseProfile(self, string(self, "username"), string(self, "uuid"));
            hasSelfProfileHistory = true;
            JsonArray incoming = array(msg, "incoming");
            Set<String> currentIncoming = new LinkedHashSet<>();
            // Each incoming name becomes an incoming Request; names not in the previous snapshot
            // trigger a friend-request notification after the first snapshot.
            for (JsonElement e : incoming) { String username = e.getAsString(); requests.add(new Request(username, true)); currentIncoming.add(key(username)); if (hasSnapshotHistory && !lastSnapshotIncoming.contains(key(username))) newIncomingRequests.add(username); }
            JsonArray outgoing = array(msg, "outgoing");
            for (JsonElement e : outgoing) requests.add(new Request(e.getAsString(), false));
            JsonArray blocked = array(msg, "blocked");
            for (JsonElement e : blocked) { String name = e.getAsString(); if (name != null && !name.isBlank()) blockedUsers.add(name); }
            JsonArray muted = array(msg, "muted");
            for (JsonElement e : muted) { String name = e.getAsString(); if (name != null && !name.isBlank()) mutedUsers.add(name); }

            Map<String, Boolean> currentOnline = new HashMap<>();
            for (Friend friend : friends.values()) {
                String friendKey = key(friend.username());
                currentOnline.put(friendKey, friend.online());
                // A friend counts as sharing online status unless its privacy map says show_online
                // is false; a missing key counts as shared.
                boolean sharesOnline = friend.profile() == null
                        || friend.profile().privacy() == null
                        || friend.profile().privacy().getOrDefault("show_online", true);
                // For example, a friend offline in the last snapshot and online now raises an
                // online toast, while one who was just added does not, because it is missing from
                // lastSnapshotFriends.
                if (hasSnapshotHistory && friend.online() && sharesOnline
                        && lastSnapshotFriends.contains(friendKey)
                        && !lastSnapshotOnline.getOrDefault(friendKey, false))
                    newlyOnlineFriends.add(friend.username());
            }
            // The new state becomes the baseline for the next diff.
            lastSnapshotOnline.clear(); lastSnapshotOnline.putAll(currentOnline);
            lastSnapshotFriends.clear(); lastSnapshotFriends.addAll(friends.keySet());
            lastSnapshotIncoming.clear(); lastSnapshotIncoming.addAll(currentIncoming);
            hasSnapshotHistory = true;

            JsonArray history = array(msg, "messages");
            // Conversations are rebuilt from the snapshot history and then trimmed to the newest
            // 100 messages per peer.
            conversations.clear();
            for (JsonElement e : history) {
                if (!e.isJsonObject()) continue;
                JsonObject m = e.getAsJsonObject();
                Message message = new Message(longValue(m, "id", 0), string(m, "from"), string(m, "to"), string(m, "text"), longValue(m, "timestamp", System.currentTimeMillis()), longValue(m, "read_at", 0));
                String peer = message.from().equalsIgnoreCase(authenticatedUsername) ? message.to() : message.from();
                conversations.computeIfAbsent(key(peer), k -> new ArrayList<>()).add(message);
            }
            for (List<Message> list : conversations.values()) trimConversation(list);
            JsonObject unread = object(msg, "unread"); unreadByUser.clear();
            // Counts of zero or less and unreadable values are skipped, so only positive counts
            // are stored.
            for (Map.Entry<String, JsonElement> entry : unread.entrySet()) { try { int count = Math.max(0, entry.getValue().getAsInt()); if (count > 0) unreadByUser.put(key(entry.getKey()), count); } catch (Exception ignored) {} }
            // The open conversation never shows unread, even if the server still counts messages
            // there.
            if (!activeConversation.isEmpty()) unreadByUser.remove(activeConversation);
        }
        for (String username : newIncomingRequests) OrbitalNotifications.get().friendRequest(username);
        for (String username : newlyOnlineFriends) OrbitalNotifications.get().friendOnline(username);
        for (String username : newlyAcceptedFriends) OrbitalNotifications.get().friendAccepted(username);
        for (String rankId : newlyUnlockedRanks) {
            // The rank label is used when OrbitalProfileRank knows the id; otherwise the raw id is
            // shown.
            OrbitalProfileRank rank = OrbitalProfileRank.fromId(rankId);
            OrbitalNotifications.get().badgeUnlocked(rank == null ? rankId : rank.label());
        }
        notifyChanged();
    }

    /**
     * Applies owned cosmetics, outfits, crystals and the active outfit to the vault, then updates
     * the self profile and ranks, and finally announces a collector tier upgrade.
     */
    private void handleAccountState(JsonObject msg) {
        int oldOwned = selfOwnedCount;
        OrbitalVaultData vault = OrbitalVaultData.get();
        // When the server allows a legacy import, the local vault is uploaded once and the rest of
        // the message is skipped; the server is expected to send a normal account state
        // afterwards.
        if (bool(msg, "legacy_import_allowed")) { if (!legacyImportSent) { legacyImportSent = true; sendLegacyOwnerImport(vault); } return; }
        Set<String> owned = new LinkedHashSet<>(); for (JsonElement e : array(msg, "owned")) if (e.isJsonPrimitive()) owned.add(e.getAsString());
        List<OrbitalVaultData.ServerOutfit> outfits = new ArrayList<>();
        for (JsonElement e : array(msg, "outfits")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            Map<String, String> equipped = new LinkedHashMap<>(); for (Map.Entry<String, JsonElement> entry : object(o, "equipped").entrySet()) if (entry.getValue().isJsonPrimitive()) equipped.put(entry.getKey(), entry.getValue().getAsString());
            Map<String, String> variants = new LinkedHashMap<>(); for (Map.Entry<String, JsonElement> entry : object(o, "wing_variants").entrySet()) if (entry.getValue().isJsonPrimitive()) variants.put(entry.getKey(), entry.getValue().getAsString());
            // A missing index falls back to the outfit's position, and a missing name to "Outfit
            // n", numbered from 1.
            outfits.add(new OrbitalVaultData.ServerOutfit(intValue(o, "index", outfits.size()), stringOr(o, "name", "Outfit " + (outfits.size() + 1)), equipped, variants));
        }
        int crystals = Math.max(0, intValue(msg, "crystals", 0));
        int active = Math.max(0, intValue(msg, "active_outfit", 0));
        // Crystals and the active index are clamped to zero or more before the vault applies them.
        vault.applyServerAccountState(crystals, owned, outfits, active);
        JsonObject profileJson = object(msg, "profile");
        ProfileData parsed = parseProfile(profileJson, string(profileJson, "username"), string(profileJson, "uuid"));
        synchronized (this) {
            List<String> ranks = new ArrayList<>(); for (JsonElement rank : array(profileJson, "ranks")) if (rank.isJsonPrimitive()) ranks.add(rank.getAsString());
            selfRanks = List.copyOf(ranks);
            selfCreatedAt = parsed.createdAt();
            // owned_count at the top level wins over the profile's value and is clamped to zero or
            // more.
            selfOwnedCount = Math.max(0, intValue(msg, "owned_count", parsed.ownedCount()));
            selfProfile = parsed;
            accountStateReady = true;
        }
        OrbitalCollectorTier before = OrbitalCollectorTier.forOwnedCount(Math.max(0, oldOwned));
        OrbitalCollectorTier after = OrbitalCollectorTier.forOwnedCount(Math.max(0, selfOwnedCount));
        // Only an increase after a previously known count is announced; for example, going from 0
        // to 12 owned (first load) shows nothing, while a tier level rising from 1 to 2 shows the
        // new label.
        if (oldOwned > 0 && after != null && (before == null || after.level() > before.level()))
            OrbitalNotifications.get().collectorTierUpgraded(after.label());
        notifyChanged();
    }

    /**
     * Only primitive entries are kept, and the result is an immutable set.
     */
    private static Set<String> readGiftUnavailable(JsonObject friend) {
        Set<String> ids = new HashSet<>();
        for (JsonElement e : array(friend, "gift_unavailable")) if (e.isJsonPrimitive()) ids.add(e.getAsString());
        return Set.copyOf(ids);
    }

    /**
     * Replaces the whole store, gift and event state from one snapshot under the monitor; newly
     * seen events and gifts are collected and announced after the lock is released.
     */
    private void handleStoreSnapshot(JsonObject msg) {
        List<Gift> newlySeenGifts = new ArrayList<>();
        List<StoreEvent> newlySeenEvents = new ArrayList<>();
        synchronized (this) {
            giftingEnabled = bool(msg, "gifting_enabled");
            giftReceivingEnabled = bool(msg, "accept_gifts");
            storeItems.clear(); storeBundles.clear(); gifts.clear(); sentGifts.clear(); claimedGifts.clear(); storeEvents.clear();
            storeRefreshAt = longValue(msg, "refresh_at", 0L);
            // Events keep the server order; an event with a non-blank id that was not seen before
            // is announced once per run, and only when it has an announcement text.
            for (JsonElement e : array(msg, "events")) { if (!e.isJsonObject()) continue; JsonObject o=e.getAsJsonObject(); StoreEvent event=new StoreEvent(string(o,"id"),string(o,"name"),string(o,"description"),string(o,"banner"),string(o,"accent"),longValue(o,"starts_at",0),longValue(o,"ends_at",0),intValue(o,"priority",0),string(o,"announcement")); storeEvents.add(event); if(!event.id().isBlank()&&seenStoreEventIds.add(event.id())) newlySeenEvents.add(event); }
            for (JsonElement e : array(msg, "items")) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                // effective_price falls back to price, and both are clamped to zero or more; for
                // example price 500 without effective_price gives 500 and 500. Items are keyed by
                // id, so a duplicate id keeps the last entry.
                List<String> categories=new ArrayList<>(); for(JsonElement c:array(o,"categories")) if(c.isJsonPrimitive()) categories.add(c.getAsString()); Integer sale=o.has("sale_price")&&!o.get("sale_price").isJsonNull()?intValue(o,"sale_price",-1):null; StoreItem item = new StoreItem(string(o, "id"), string(o, "name"), string(o, "slot"), string(o, "rarity"), Math.max(0, intValue(o,"price",0)), Math.max(0, intValue(o,"effective_price",intValue(o,"price",0))), sale, bool(o, "available"), longValue(o,"available_from",0), longValue(o,"available_until",0), List.copyOf(categories), string(o,"seasonal")); storeItems.put(item.id(), item);
            }
            for (JsonElement e : array(msg, "bundles")) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                List<String> ids = new ArrayList<>(); for (JsonElement c : array(o, "cosmetic_ids")) if (c.isJsonPrimitive()) ids.add(c.getAsString());
                List<String> categories=new ArrayList<>(); for(JsonElement c:array(o,"categories")) if(c.isJsonPrimitive()) categories.add(c.getAsString()); Integer sale=o.has("sale_price")&&!o.get("sale_price").isJsonNull()?intValue(o,"sale_price",-1):null; StoreBundle bundle = new StoreBundle(string(o, "id"), string(o, "name"), List.copyOf(ids), string(o, "rarity"), Math.max(0, intValue(o,"price",0)), Math.max(0, intValue(o,"effective_price",intValue(o,"price",0))), sale, bool(o, "available"), longValue(o,"available_from",0), longValue(o,"available_until",0), List.copyOf(categories)); storeBundles.put(bundle.id(), bundle);
            }
            for (JsonElement e : array(msg, "sent_gifts")) { if (!e.isJsonObject()) continue; JsonObject o=e.getAsJsonObject(); sentGifts.add(new SentGift(longValue(o,"gift_id",-1),string(o,"cosmetic_id"),string(o,"to"),Math.max(0,intValue(o,"price",0)),longValue(o,"sent_at",0),longValue(o,"claimed_at",0))); }
            for (JsonElement e : array(msg, "claimed_gifts")) { if (!e.isJsonObject()) continue; JsonObject o=e.getAsJsonObject(); claimedGifts.add(new ClaimedGift(longValue(o,"gift_id",-1),string(o,"cosmetic_id"),string(o,"from"),longValue(o,"granted_at",0),longValue(o,"claimed_at",0))); }
            // Gifts with an id of zero or more are announced the first time the id is seen in this
            // run; unreadable ids become -1 and are never announced.
            for (JsonElement e : array(msg, "gifts")) { if (!e.isJsonObject()) continue; JsonObject o=e.getAsJsonObject(); Gift gift=new Gift(longValue(o,"gift_id",-1),string(o,"cosmetic_id"),string(o,"from"),longValue(o,"granted_at",0)); gifts.add(gift); if(gift.giftId()>=0&&seenGiftIds.add(gift.giftId())) newlySeenGifts.add(gift); }
        }
        for (StoreEvent event : newlySeenEvents) if (!event.announcement().isBlank()) OrbitalNotifications.get().info(event.name(), event.announcement());
        for (Gift gift : newlySeenGifts) {
            // The gift toast uses the cosmetic's local name when the vault knows the id, and the
            // raw id otherwise.
            OrbitalVaultData.Cosmetic cosmetic = OrbitalVaultData.get().find(gift.cosmeticId());
            String name = cosmetic == null ? gift.cosmeticId() : cosmetic.name();
            OrbitalNotifications.get().giftReceived(gift.from(), name);
        }
        notifyChanged();
    }

    /**
     * Reads the profile fields with fallbacks: uuid and username from the given values when
     * missing, banner orbital, presence Offline; privacy entries that are not readable as booleans
     * are skipped.
     */
    private ProfileData parseProfile(JsonObject o, String fallbackName, String fallbackUuid) {
        if (o == null) o = new JsonObject();
        List<String> showcase = new ArrayList<>(); for (JsonElement e : array(o, "badge_showcase")) if (e.isJsonPrimitive()) showcase.add(e.getAsString());
        Map<String, Boolean> privacy = new LinkedHashMap<>(); for (Map.Entry<String, JsonElement> entry : object(o, "privacy").entrySet()) try { privacy.put(entry.getKey(), entry.getValue().getAsBoolean()); } catch (Exception ignored) {}
        return new ProfileData(stringOr(o, "uuid", fallbackUuid == null ? "" : fallbackUuid), stringOr(o, "username", fallbackName == null ? "" : fallbackName), string(o, "bio"), string(o, "status"), string(o, "favorite_server"), stringOr(o, "banner", "orbital"), string(o, "selected_badge"), List.copyOf(showcase), Map.copyOf(privacy), longValue(o, "created_at", 0L), longValue(o, "last_seen", 0L), Math.max(0, intValue(o, "friend_count", 0)), intValue(o, "owned_count", 0), Math.max(0, intValue(o, "collector_tier", 0)), bool(o, "online"), stringOr(o, "presence", "Offline"));
    }

    /**
     * Removes the oldest messages from the front until at most 100 remain; the lists are in
     * arrival order.
     */
    private void trimConversation(List<Message> list) { while (list.size() > 100) list.remove(0); }
    /**
     * Does nothing while offline; otherwise the server's reply to the state request refreshes the
     * own profile.
     */
    public void publishProfileState() { if (connected) requestAccountState(); }

    /**
     * Online, packets go straight to send; offline, they are queued under the queue monitor
     * instead.
     */
    private void sendSafe(JsonObject packet) {
        synchronized (queuedSafePackets) {
            if (!connected || writer == null) {
                // While offline only the newest packet per key is queued, at most 32 in total.
                String key=safePacketKey(packet); if(!key.isBlank()) queuedSafePackets.removeIf(existing->key.equals(safePacketKey(existing)));
                // When full, the oldest entry is dropped first, so 32 queued packets plus one new
                // one leave the newest 32; a deep copy keeps later caller changes out of the
                // queue.
                if (queuedSafePackets.size()>=32) queuedSafePackets.removeFirst(); queuedSafePackets.addLast(packet.deepCopy()); return; }
        }
        send(packet);
    }

    /**
     * Keys decide replacement while offline: plain refresh types collapse to one entry per type,
     * while profile, read and notification packets collapse per target or id. For example, two
     * message_read packets for Alex share the key message_read:alex; unknown types give an empty
     * key and are never replaced.
     */
    private String safePacketKey(JsonObject packet) {
        if(packet==null||!packet.has("type")) return "";
        String type=packet.get("type").getAsString();
        return switch(type){
            case "state_request","store_request","groups_request","notification_history_request","presence","recognition_query"->type;
            case "profile_get"->type+":"+key(string(packet,"target"));
            case "message_read"->type+":"+(packet.has("target")?packet.get("target").getAsString().toLowerCase(Locale.ROOT):"");
            case "group_read"->type+":"+(packet.has("group_id")?packet.get("group_id").getAsString():"");
            case "notification_read"->type+":"+(packet.has("notification_id")?packet.get("notification_id").getAsString():"");
            default->"";
        };
    }

    private void flushSafeQueue() {
        // The queue is drained under its monitor and sent outside it, so sendSafe calls during the
        // flush are not blocked by socket writes.
        List<JsonObject> pending; synchronized (queuedSafePackets) { pending = new ArrayList<>(); while (!queuedSafePackets.isEmpty()) pending.add(queuedSafePackets.removeFirst()); }
        for (JsonObject packet : pending) send(packet);
    }

    /**
     * The current writer is captured at call time, and the packet is deep-copied, so later changes
     * by the caller do not affect the write.
     */
    private void send(JsonObject packet) {
        BufferedWriter expectedWriter = writer;
        if (packet == null || !connected || expectedWriter == null) return;
        JsonObject copy = packet.deepCopy();
        outboundExecutor.execute(() -> {
            // Re-checked on the worker thread, since the connection may have dropped or been
            // replaced while the task waited.
            if (!connected || writer != expectedWriter) return;
            try { writeNow(copy, expectedWriter); }
            catch (IOException ignored) { if (writer == expectedWriter) { disconnect(); if (!stopping) startReconnectLoop(); } }
        });
    }

    /**
     * Writes on the calling thread with whatever writer is current; used for the hello and auth
     * proof, which bypass the queue.
     */
    private void writeNow(JsonObject packet) throws IOException {
        BufferedWriter current = writer;
        if (current == null) throw new IOException("Not connected");
        writeNow(packet, current);
    }

    private void writeNow(JsonObject packet, BufferedWriter expectedWriter) throws IOException {
        synchronized (writeLock) {
            // The identity check and the write happen under writeLock, so a line is never written
            // to a writer that has just been replaced.
            if (writer != expectedWriter) throw new IOException("Connection changed");
            expectedWriter.write(GSON.toJson(packet));
            expectedWriter.newLine();
            expectedWriter.flush();
        }
    }

    /**
     * Clears the connection and all per-world recognition and profile data, resets the recognition
     * counters, and keeps the friend list with every entry marked offline so the UI still shows
     * it.
     */
    private synchronized void disconnect() {
        connected = false; writer = null; Socket s = socket; socket = null;
        if (s != null) try { s.close(); } catch (IOException ignored) {}
        recognizedOrbitalUsers.clear();
        publicProfiles.clear();
        worldWingVariants.clear();
        worldCosmeticProfileRequests.clear(); lastWorldCosmeticProfileRequestAt = 0L; lastRecognitionQueryAt = 0L;
        lastRecognitionNetworkHandler = null; recognitionRequestSequence = 0L; latestRecognitionRequest = 0L;
        if (!friends.isEmpty()) {
            Map<String, Friend> stale = new LinkedHashMap<>();
            for (Friend friend : friends.values()) {
                ProfileData p = friend.profile();
                // Every profile field is kept; only online becomes false and presence becomes
                // Offline. A friend without a profile gets an empty one.
                ProfileData offlineProfile = p == null ? ProfileData.empty(friend.username(), friend.uuid()) : new ProfileData(p.uuid(), p.username(), p.bio(), p.status(), p.favoriteServer(), p.banner(), p.selectedBadge(), p.badgeShowcase(), p.privacy(), p.createdAt(), p.lastSeen(), p.friendCount(), p.ownedCount(), p.collectorTier(), false, "Offline");
                stale.put(key(friend.username()), new Friend(friend.username(), false, "Offline", friend.uuid(), friend.ranks(), friend.equipped(), friend.ownedCount(), offlineProfile, friend.friendSince(), friend.acceptsGifts(), friend.unavailableGiftIds()));
            }
            friends.clear(); friends.putAll(stale);
        }
    }
    /**
     * Updates both values before notifying, so listeners read a matching pair.
     */
    private void setConnection(boolean value, String message) { connected = value; connectionMessage = message; notifyConnection(); }
    /**
     * Change notifications are posted to the game thread when a client exists, so listeners can
     * update UI state without locking.
     */
    private void notifyChanged() { Minecraft client = Minecraft.getInstance(); Runnable r = () -> listeners.forEach(Listener::onSocialChanged); if (client != null) client.execute(r); else r.run(); }
    /**
     * Waits 350 ms before starting the reconnect loop and checks again that the client has not
     * stopped or reconnected in the meantime.
     */
    private void scheduleReconnect() { Thread.ofVirtual().name("Orbital-Social-Reconnect-Delay").start(() -> { try { Thread.sleep(350L); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); return; } if (!stopping && !connected) startReconnectLoop(); }); }
    private void notifyConnection() { Minecraft client = Minecraft.getInstance(); Runnable r = () -> listeners.forEach(l -> l.onConnectionChanged(connected, connectionMessage)); if (client != null) client.execute(r); else r.run(); }
    private void notifyAction(String action, boolean success, String message) { Minecraft client = Minecraft.getInstance(); Runnable r = () -> listeners.forEach(listener -> listener.onActionResult(action, success, message)); if (client != null) client.execute(r); else r.run(); }
    /**
     * Reported as In Game while a world is loaded and as Main Menu otherwise; without a client
     * instance it is Online.
     */
    private String currentPresence() { Minecraft client = Minecraft.getInstance(); if (client == null) return "Online"; return client.level == null ? "Main Menu" : "In Game"; }

    /**
     * Reads host, port, autoConnect, TLS flags and the asset manifest URL when the file exists;
     * otherwise writes a new file with the current defaults. Errors are ignored and leave the
     * defaults in place.
     */
    private void loadConfig() {
        try {
            Files.createDirectories(configDir);
            if (Files.exists(networkConfig)) {
                JsonObject o = GSON.fromJson(Files.readString(networkConfig), JsonObject.class);
                // Missing TLS keys default to on for remote hosts and off for loopback ones; for
                // example, host localhost without a tls key connects in plain text.
                if (o != null) { host = stringOr(o, "host", host); port = o.has("port") ? o.get("port").getAsInt() : port; autoConnect = !o.has("autoConnect") || o.get("autoConnect").getAsBoolean(); tlsEnabled = o.has("tls") ? o.get("tls").getAsBoolean() : !isLoopbackHost(host); tlsRequired = o.has("tlsRequired") ? o.get("tlsRequired").getAsBoolean() : !isLoopbackHost(host); assetManifestUrl = stringOr(o, "assetManifestUrl", assetManifestUrl); }
            } else {
                JsonObject o = new JsonObject(); o.addProperty("host", host); o.addProperty("port", port); o.addProperty("autoConnect", autoConnect); o.addProperty("tls", tlsEnabled); o.addProperty("tlsRequired", tlsRequired); o.addProperty("assetManifestUrl", assetManifestUrl);
                o.addProperty("assetPublicKey", BUILTIN_ASSET_PUBLIC_KEY);
                Files.writeString(networkConfig, GSON.toJson(o), StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Loads the device token, session token and expiry; a missing token or one shorter than 32
     * characters is replaced by 32 random bytes in URL-safe Base64 without padding (43 characters)
     * and saved.
     */
    private void loadIdentity() {
        try { Files.createDirectories(configDir); if (Files.exists(identityFile)) { JsonObject o = GSON.fromJson(Files.readString(identityFile), JsonObject.class); deviceToken = o == null ? null : stringOr(o, "token", null); sessionToken = o == null ? "" : stringOr(o, "sessionToken", ""); sessionExpiresAt = o == null ? 0L : longValue(o, "sessionExpiresAt", 0L); }
            // If reading fails, a new token is generated but not saved, so the next start may
            // generate another one.
            if (deviceToken == null || deviceToken.length() < 32) { byte[] bytes = new byte[32]; RANDOM.nextBytes(bytes); deviceToken = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); saveIdentity(); }
        } catch (Exception e) { byte[] bytes = new byte[32]; RANDOM.nextBytes(bytes); deviceToken = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
    }

    /**
     * Writes the file in full each time, with null tokens stored as empty strings; errors are
     * ignored.
     */
    private synchronized void saveIdentity() {
        try { Files.createDirectories(configDir); JsonObject o = new JsonObject(); o.addProperty("token", deviceToken == null ? "" : deviceToken); o.addProperty("sessionToken", sessionToken == null ? "" : sessionToken); o.addProperty("sessionExpiresAt", sessionExpiresAt); Files.writeString(identityFile, GSON.toJson(o), StandardCharsets.UTF_8); }
        catch (Exception ignored) {}
    }

    /**
     * Matches only these three literal loopback names, after trimming and lowercasing; other
     * loopback addresses count as remote.
     */
    private static boolean isLoopbackHost(String value) {
        if (value == null) return false;
        String h = value.trim().toLowerCase(Locale.ROOT);
        return h.equals("127.0.0.1") || h.equals("localhost") || h.equals("::1");
    }

    /**
     * Replaces all groups from the snapshot; members default to MEMBER, and groups are keyed by
     * id, so a duplicate id keeps the last one.
     */
    private void handleGroupsSnapshot(JsonObject msg) {
        synchronized (this) {
            groups.clear();
            for (JsonElement element : array(msg, "groups")) {
                if (!element.isJsonObject()) continue;
                JsonObject g = element.getAsJsonObject();
                List<GroupMember> members = new ArrayList<>();
                for (JsonElement me : array(g, "members")) {
                    if (!me.isJsonObject()) continue;
                    JsonObject m = me.getAsJsonObject();
                    members.add(new GroupMember(string(m, "uuid"), string(m, "username"), stringOr(m, "role", "MEMBER"), bool(m, "online")));
                }
                List<GroupMessage> messages = new ArrayList<>();
                for (JsonElement ge : array(g, "messages")) {
                    if (!ge.isJsonObject()) continue;
                    JsonObject m = ge.getAsJsonObject();
                    messages.add(new GroupMessage(longValue(m, "id", 0), string(m, "from"), string(m, "text"), longValue(m, "timestamp", 0)));
                }
                GroupChat group = new GroupChat(longValue(g, "id", 0), stringOr(g, "name", "Group"), string(g, "owner_uuid"), stringOr(g, "role", "MEMBER"), longValue(g, "created_at", 0), longValue(g, "updated_at", 0), List.copyOf(members), List.copyOf(messages), Math.max(0, intValue(g, "unread", 0)));
                groups.put(group.id(), group);
            }
        }
        notifyChanged();
    }

    /**
     * Replaces the session list in server order; a missing label becomes Minecraft client.
     */
    private void handleSessionList(JsonObject msg) { synchronized (this) { sessions.clear(); for (JsonElement e : array(msg, "sessions")) { if (!e.isJsonObject()) continue; JsonObject o = e.getAsJsonObject(); sessions.add(new SessionInfo(longValue(o,"id",0),string(o,"device_id"),stringOr(o,"label","Minecraft client"),longValue(o,"created_at",0),longValue(o,"last_used",0),longValue(o,"expires_at",0),bool(o,"current"))); } } notifyChanged(); }

    /**
     * Splits on dots, plus and minus signs and compares the numeric prefixes segment by segment,
     * treating missing segments as 0. For example, 1.10.0+build against 1.9 compares 10 with 9 and
     * returns 1; a blank right side always compares equal.
     */
    private static int compareVersions(String left, String right) { if(right==null||right.isBlank()) return 0; String[] a=(left==null?"":left).split("[.+-]"), b=right.split("[.+-]"); int n=Math.max(a.length,b.length); for(int i=0;i<n;i++){ int av=i<a.length?numericPrefix(a[i]):0,bv=i<b.length?numericPrefix(b[i]):0; if(av!=bv) return Integer.compare(av,bv);} return 0; }
    /**
     * Returns the leading digits as a number capped at one million, or 0 when the segment starts
     * with a non-digit; for example rc1 gives 0 and 3rc1 gives 3.
     */
    private static int numericPrefix(String value) { int n=0; boolean any=false; for(int i=0;i<value.length();i++){char c=value.charAt(i); if(!Character.isDigit(c)) break; any=true; n=Math.min(1_000_000,n*10+(c-'0'));} return any?n:0; }
    /**
     * Lowercase keys make all name lookups case-insensitive; null becomes the empty key.
     */
    private static String key(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }
    private static String string(JsonObject o, String k) { return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString(); }
    /**
     * An empty string counts as missing, so a field sent as "" still takes the fallback.
     */
    private static String stringOr(JsonObject o, String k, String fallback) { String s = string(o, k); return s.isEmpty() ? fallback : s; }
    private static boolean bool(JsonObject o, String k) { return o != null && o.has(k) && o.get(k).getAsBoolean(); }
    /**
     * longValue and intValue return the fallback both for missing keys and for values that cannot
     * be converted.
     */
    private static long longValue(JsonObject o, String k, long fallback) { try { return o.has(k) ? o.get(k).getAsLong() : fallback; } catch (Exception e) { return fallback; } }
    private static int intValue(JsonObject o, String k, int fallback) { try { return o.has(k) ? o.get(k).getAsInt() : fallback; } catch (Exception e) { return fallback; } }
    /**
     * array and object return a new empty container instead of null, so callers can loop without
     * null checks.
     */
    private static JsonArray array(JsonObject o, String k) { return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }
    private static JsonObject object(JsonObject o, String k) { return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject(); }
}
