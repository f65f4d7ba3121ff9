// Stand-in for the Orbital social backend's data model: the in-memory records the replacement server keeps.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Model {
    private Model() {}

    static final List<String> PRIVACY_KEYS = List.of("show_online", "show_last_seen", "show_favorite_server", "show_collection",
            "show_cosmetics", "show_bio", "show_status", "show_featured_outfit", "show_friendship", "allow_messages",
            "allow_friend_requests", "allow_group_invites", "profile_visible");
    static final Set<String> SLOTS = Set.of("CAPE", "HEADWEAR", "EARS", "BACK", "WINGS", "HANDHELD", "BALLOON", "PET", "EFFECT");
    static final Set<String> STAFF_RANKS = Set.of("OWNER", "ADMIN", "MODERATOR");

    static final class Account {
        final UUID uuid;
        String name;
        final long createdAt;
        long lastSeen;
        List<String> ranks;
        int crystals;
        final Set<String> owned = new LinkedHashSet<>();
        final List<Outfit> outfits = new ArrayList<>(List.of(new Outfit("Outfit 1")));
        int activeOutfit;
        boolean acceptGifts = true, legacyImportAllowed;
        String presence = "Online", bio = "", status = "", favoriteServer = "", banner = "orbital", selectedBadge = "";
        List<String> showcase = List.of();
        final Map<String, Boolean> privacy = new LinkedHashMap<>();
        final Map<Account, Long> friends = new LinkedHashMap<>();
        final Set<Account> outgoing = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(), muted = new LinkedHashSet<>();
        final Map<String, String> giftRequests = new HashMap<>();
        final List<Notice> notices = new ArrayList<>();
        final List<SocialBackend.Connection> connections = new ArrayList<>();

        Account(UUID uuid, String name, long createdAt, int crystals, List<String> ranks) {
            this.uuid = uuid; this.name = name; this.createdAt = createdAt; this.lastSeen = createdAt; this.crystals = crystals; this.ranks = ranks;
            for (String key : PRIVACY_KEYS) privacy.put(key, true);
        }
        boolean online() { return !connections.isEmpty(); }
        boolean allows(String privacyKey) { return privacy.getOrDefault(privacyKey, true); }
        boolean staff() { return ranks.stream().anyMatch(STAFF_RANKS::contains); }
        Outfit active() { return outfits.get(activeOutfit); }
    }

    static final class Outfit {
        String name;
        final Map<String, String> equipped = new LinkedHashMap<>(), wingVariants = new LinkedHashMap<>();
        Outfit(String name) { this.name = name; }
    }

    static final class Session {
        final long id, createdAt;
        final Account account;
        final String deviceId, label;
        long lastUsed, expiresAt;
        String token;
        Session(long id, Account account, String deviceId, String label, long now, long expiresAt, String token) {
            this.id = id; this.account = account; this.deviceId = deviceId; this.label = label; this.createdAt = now; this.lastUsed = now; this.expiresAt = expiresAt; this.token = token;
        }
    }

    static final class DirectMessage {
        final long id, timestamp;
        final Account from, to;
        final String text;
        long readAt;
        DirectMessage(long id, Account from, Account to, String text, long timestamp) { this.id = id; this.from = from; this.to = to; this.text = text; this.timestamp = timestamp; }
        Account peerOf(Account me) { return from == me ? to : from; }
    }

    static final class Group {
        final long id, createdAt;
        String name;
        long updatedAt;
        final Map<Account, String> roles = new LinkedHashMap<>();
        final Map<Account, Integer> unread = new HashMap<>();
        final List<GroupMessage> messages = new ArrayList<>();
        Group(long id, String name, long now) { this.id = id; this.name = name; this.createdAt = now; this.updatedAt = now; }
        Account owner() { return roles.entrySet().stream().filter(e -> e.getValue().equals("OWNER")).map(Map.Entry::getKey).findFirst().orElse(null); }
    }

    record GroupMessage(long id, Account from, String text, long timestamp) {}

    static final class Gift {
        final long id, sentAt;
        final Account from, to;
        final String cosmeticId;
        final int price;
        long claimedAt;
        Gift(long id, Account from, Account to, String cosmeticId, int price, long sentAt) { this.id = id; this.from = from; this.to = to; this.cosmeticId = cosmeticId; this.price = price; this.sentAt = sentAt; }
    }

    static final class Notice {
        final long id, createdAt;
        final String kind, title, message, action, target;
        boolean read;
        Notice(long id, String kind, String title, String message, String action, String target, long createdAt) {
            this.id = id; this.kind = kind; this.title = title; this.message = message; this.action = action; this.target = target; this.createdAt = createdAt;
        }
    }

    /** A store listing (item or bundle); cosmeticIds is empty for a single item. */
    record Listing(String id, String name, String slot, String rarity, int price, Integer salePrice, boolean available,
                   long availableUntil, List<String> categories, String seasonal, List<String> cosmeticIds) {
        int effectivePrice() { return salePrice != null && salePrice >= 0 && salePrice < price ? salePrice : price; }
        boolean availableAt(long now) { return available && (availableUntil <= 0 || now < availableUntil); }
    }

    // ---- JSON helpers: reading never throws, building takes key/value pairs ----

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }
    static long num(JsonObject o, String key, long fallback) {
        try { JsonElement e = o.get(key); return e != null && e.isJsonPrimitive() ? e.getAsLong() : fallback; } catch (RuntimeException e) { return fallback; }
    }
    static boolean flag(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : Boolean.parseBoolean(e.getAsString()));
    }
    static JsonArray arr(JsonObject o, String key) { JsonElement e = o == null ? null : o.get(key); return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray(); }
    static JsonObject child(JsonObject o, String key) { JsonElement e = o == null ? null : o.get(key); return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(); }

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof JsonElement e) o.add(key, e);
            else if (value instanceof Number n) o.addProperty(key, n);
            else if (value instanceof Boolean b) o.addProperty(key, b);
            else if (value == null) o.add(key, JsonNull.INSTANCE);
            else o.addProperty(key, value.toString());
        }
        return o;
    }
    static JsonArray strings(Collection<String> values) { JsonArray a = new JsonArray(); values.forEach(a::add); return a; }
    static JsonArray names(Collection<Account> accounts) { JsonArray a = new JsonArray(); accounts.forEach(x -> a.add(x.name)); return a; }
    static JsonObject map(Map<String, ?> values) { JsonObject o = new JsonObject(); values.forEach((k, v) -> o.add(k, obj("v", v).get("v"))); return o; }
}
