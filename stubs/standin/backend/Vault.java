// Stand-in for the Orbital social backend's vault and store side: catalogue from the seed, crystal balances,
// ownership, outfits and equipped items, purchases, gifts, legacy import and the (always unpaid) crystal checkout.
package standin.backend;

import static standin.backend.Model.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Vault {
    private static final long DAY_MS = 86_400_000L;
    private static final Set<String> CURRENCIES = Set.of("EUR", "GBP", "USD");
    private final SocialBackend b;
    final Map<String, Listing> items = new LinkedHashMap<>(), bundles = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, List<String>> wingVariants = new HashMap<>();
    private final Set<String> packs = new LinkedHashSet<>();

    Vault(SocialBackend backend, JsonObject seed) {
        b = backend;
        for (JsonElement e : arr(seed, "items")) { Listing l = listing(e.getAsJsonObject()); items.put(l.id(), l); }
        for (JsonElement e : arr(seed, "bundles")) { Listing l = listing(e.getAsJsonObject()); bundles.put(l.id(), l); }
        for (JsonElement e : arr(seed, "events")) {
            JsonObject o = e.getAsJsonObject();
            long start = num(o, "starts_at", b.bootTime), length = num(o, "days", 0) * DAY_MS;
            events.add(obj("id", str(o, "id"), "name", str(o, "name"), "description", str(o, "description"), "banner", str(o, "banner"),
                    "accent", str(o, "accent"), "starts_at", start, "ends_at", num(o, "ends_at", length > 0 ? start + length : 0),
                    "priority", num(o, "priority", 0), "announcement", str(o, "announcement")));
        }
        child(seed, "wing_variants").entrySet().forEach(e -> {
            List<String> ids = new ArrayList<>();
            e.getValue().getAsJsonArray().forEach(v -> ids.add(v.getAsString()));
            wingVariants.put(e.getKey(), ids);
        });
        arr(seed, "crystal_packs").forEach(p -> packs.add(p.getAsString()));
    }

    private Listing listing(JsonObject o) {
        List<String> categories = new ArrayList<>(), ids = new ArrayList<>();
        arr(o, "categories").forEach(x -> categories.add(x.getAsString()));
        arr(o, "cosmetic_ids").forEach(x -> ids.add(x.getAsString()));
        Integer sale = o.has("sale_price") ? (int) num(o, "sale_price", -1) : null;
        long until = o.has("available_days") ? b.bootTime + num(o, "available_days", 0) * DAY_MS : num(o, "available_until", 0);
        return new Listing(str(o, "id"), str(o, "name"), str(o, "slot"), str(o, "rarity"), (int) num(o, "price", 0), sale,
                !o.has("available") || flag(o, "available"), until, List.copyOf(categories), str(o, "seasonal"), List.copyOf(ids));
    }

    boolean handle(SocialBackend.Connection c, String type, JsonObject m) {
        Account me = c.account;
        switch (type) {
            case "state_request" -> c.send(accountState(me));
            case "store_request" -> c.send(storeSnapshot(me));
            case "purchase_cosmetic" -> purchase(c, me, items.get(str(m, "cosmetic_id")), flag(m, "equip"), type);
            case "purchase_bundle" -> purchase(c, me, bundles.get(str(m, "bundle_id")), flag(m, "equip"), type);
            case "gift_settings_set" -> {
                me.acceptGifts = flag(m, "accept");
                b.actionResult(c, type, true, me.acceptGifts ? "You now receive gifts from friends." : "Gift receiving is turned off.");
                b.pushFriends(me);
            }
            case "gift_send" -> giftSend(c, me, m);
            case "claim_gift" -> {
                long id = num(m, "gift_id", -1);
                Gift g = b.gifts.stream().filter(x -> x.id == id && x.to == me && x.claimedAt == 0).findFirst().orElse(null);
                if (g == null) { b.actionResult(c, type, false, "That gift is not waiting for you."); return true; }
                g.claimedAt = System.currentTimeMillis();
                me.owned.add(g.cosmeticId);
                b.actionResult(c, type, true, nameOf(g.cosmeticId) + " from " + g.from.name + " was added to your Vault.");
                b.pushStore(g.from); b.pushFriends(me); syncOthers(c);
            }
            case "crystal_pack_intent" -> {
                String pack = str(m, "pack_id"), currency = str(m, "currency");
                // Billing stand-in: no checkout is ever paid here, so no crystals are credited.
                b.actionResult(c, type, false, !packs.contains(pack) ? "Unknown crystal pack."
                        : !CURRENCIES.contains(currency) ? "Unsupported currency " + currency + "."
                        : !b.paymentsEnabled ? "Crystal purchases are not available on this server."
                        : "Checkout not completed: no payment was received, so no crystals were added.");
            }
            case "legacy_import" -> legacyImport(c, me, m);
            default -> { if (!outfit(c, type, me, m)) return false; }
        }
        return true;
    }

    private String nameOf(String cosmeticId) { Listing l = items.get(cosmeticId); return l == null ? cosmeticId : l.name(); }

    /** Other signed-in clients of the same account get the new state; the acting client asks for it itself. */
    private void syncOthers(SocialBackend.Connection c) {
        for (SocialBackend.Connection other : List.copyOf(c.account.connections)) if (other != c) other.send(accountState(c.account));
    }

    // ---------------------------------------------------------------- snapshots

    JsonObject accountState(Account a) {
        JsonArray outfits = new JsonArray();
        for (int i = 0; i < a.outfits.size(); i++) {
            Outfit o = a.outfits.get(i);
            outfits.add(obj("index", i, "name", o.name, "equipped", map(o.equipped), "wing_variants", map(o.wingVariants)));
        }
        JsonObject state = obj("type", "account_state", "crystals", a.crystals, "owned", strings(a.owned), "outfits", outfits,
                "active_outfit", a.activeOutfit, "owned_count", a.owned.size(), "profile", b.social.profile(a, a));
        if (a.legacyImportAllowed) state.addProperty("legacy_import_allowed", true);
        return state;
    }

    JsonObject storeSnapshot(Account a) {
        long now = System.currentTimeMillis();
        JsonArray eventList = new JsonArray(), itemList = new JsonArray(), bundleList = new JsonArray(), received = new JsonArray(), sent = new JsonArray(), claimed = new JsonArray();
        events.stream().filter(e -> num(e, "starts_at", 0) <= now && (num(e, "ends_at", 0) <= 0 || now < num(e, "ends_at", 0)))
                .sorted(Comparator.comparingLong((JsonObject e) -> num(e, "priority", 0)).reversed()).forEach(e -> eventList.add(e.deepCopy()));
        items.values().forEach(l -> itemList.add(listingJson(l, now, "slot", l.slot(), "seasonal", l.seasonal())));
        bundles.values().forEach(l -> bundleList.add(listingJson(l, now, "cosmetic_ids", strings(l.cosmeticIds()))));
        for (Gift g : b.gifts) {
            if (g.to == a && g.claimedAt == 0) received.add(obj("gift_id", g.id, "cosmetic_id", g.cosmeticId, "from", g.from.name, "granted_at", g.sentAt));
            if (g.to == a && g.claimedAt > 0) claimed.add(obj("gift_id", g.id, "cosmetic_id", g.cosmeticId, "from", g.from.name, "granted_at", g.sentAt, "claimed_at", g.claimedAt));
            if (g.from == a) sent.add(obj("gift_id", g.id, "cosmetic_id", g.cosmeticId, "to", g.to.name, "price", g.price, "sent_at", g.sentAt, "claimed_at", g.claimedAt));
        }
        return obj("type", "store_snapshot", "gifting_enabled", b.giftingEnabled, "accept_gifts", a.acceptGifts, "refresh_at", 0L,
                "events", eventList, "items", itemList, "bundles", bundleList, "gifts", received, "sent_gifts", sent, "claimed_gifts", claimed);
    }

    private static JsonObject listingJson(Listing l, long now, Object... extra) {
        JsonObject o = obj("id", l.id(), "name", l.name(), "rarity", l.rarity(), "price", l.price(), "effective_price", l.effectivePrice(),
                "sale_price", l.salePrice(), "available", l.availableAt(now), "available_from", 0L, "available_until", l.availableUntil(),
                "categories", strings(l.categories()));
        obj(extra).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    /** Cosmetic ids a friend can't be gifted: owned or waiting unclaimed. */
    Set<String> giftUnavailable(Account a) {
        Set<String> ids = new LinkedHashSet<>(a.owned);
        for (Gift g : b.gifts) if (g.to == a && g.claimedAt == 0) ids.add(g.cosmeticId);
        return ids;
    }

    // ---------------------------------------------------------------- purchases and gifts

    private void purchase(SocialBackend.Connection c, Account me, Listing l, boolean equip, String action) {
        if (l == null) { b.actionResult(c, action, false, "That item is not in the store."); return; }
        List<String> pieces = l.cosmeticIds().isEmpty() ? List.of(l.id()) : l.cosmeticIds();
        List<String> missing = pieces.stream().filter(id -> !me.owned.contains(id)).toList();
        // A bundle costs its store price, but never more than the catalogue price of the pieces still missing.
        int price = l.cosmeticIds().isEmpty() ? l.effectivePrice()
                : Math.min(l.effectivePrice(), missing.stream().mapToInt(id -> items.containsKey(id) ? items.get(id).price() : 0).sum());
        boolean giftWaiting = b.gifts.stream().anyMatch(g -> g.to == me && g.claimedAt == 0 && pieces.contains(g.cosmeticId));
        String refusal = missing.isEmpty() ? "You already own " + l.name() + "."
                : !l.availableAt(System.currentTimeMillis()) ? l.name() + " is not available right now."
                : giftWaiting ? "A gift with " + l.name() + " is waiting for you - claim it first."
                : me.crystals < price ? "Not enough crystals for " + l.name() + " (" + price + " needed)." : null;
        if (refusal != null) { b.actionResult(c, action, false, refusal); return; }
        me.crystals -= price;
        me.owned.addAll(pieces);
        if (equip) for (String id : pieces) if (items.containsKey(id)) me.active().equipped.put(items.get(id).slot(), id);
        b.actionResult(c, action, true, l.name());
        b.pushAccount(me); b.pushFriends(me);
    }

    private void giftSend(SocialBackend.Connection c, Account me, JsonObject m) {
        String action = "gift_send", requestId = str(m, "request_id");
        if (b.giftingEnabled && !requestId.isBlank() && me.giftRequests.containsKey(requestId)) {
            b.actionResult(c, action, true, me.giftRequests.get(requestId)); return; // the same request again: answered, not charged twice
        }
        Account to = b.find(str(m, "target"));
        Listing item = items.get(str(m, "cosmetic_id"));
        long now = System.currentTimeMillis();
        Long since = to == null ? null : me.friends.get(to);
        String refusal = !b.giftingEnabled ? "Gifting is disabled on this server."
                : requestId.isBlank() ? "The gift request has no id."
                : to == null ? "No Orbital player named " + str(m, "target").trim() + "."
                : to == me ? "You can't send a gift to yourself."
                : since == null ? "You can only send gifts to friends."
                : since <= 0 || now - since < DAY_MS ? "Gifts unlock after 24 hours of friendship with " + to.name + "."
                : !to.acceptGifts || me.blocked.contains(to) || to.blocked.contains(me) ? to.name + " is not accepting gifts."
                : item == null || !item.availableAt(now) || item.effectivePrice() <= 0 ? "This cosmetic can't be gifted right now."
                : num(m, "expected_price", -1) != item.effectivePrice() ? "The price of " + item.name() + " changed to " + item.effectivePrice() + " crystals. Review the gift again."
                : giftUnavailable(to).contains(item.id()) ? to.name + " already owns " + item.name() + " or has it pending."
                : me.crystals < item.effectivePrice() ? "Not enough crystals for this gift." : null;
        if (refusal != null) { b.actionResult(c, action, false, refusal); return; }
        me.crystals -= item.effectivePrice();
        b.gifts.add(new Gift(b.nextId(), me, to, item.id(), item.effectivePrice(), now));
        String message = item.name() + " was sent to " + to.name + ".";
        me.giftRequests.put(requestId, message);
        b.notice(to, "GIFT_RECEIVED", "New cosmetic gift", me.name + " sent you " + item.name() + ".", "GIFTS", "");
        b.actionResult(c, action, true, message);
        b.pushStore(to); b.pushFriends(to); syncOthers(c);
    }

    /** One-time import of a legacy vault the client asserts; only catalogue ids, owned pieces in their own slots and known variants are kept. */
    private void legacyImport(SocialBackend.Connection c, Account me, JsonObject m) {
        if (!me.legacyImportAllowed) { b.actionResult(c, "legacy_import", false, "Legacy import is not available for this account."); return; }
        me.legacyImportAllowed = false;
        int before = me.owned.size();
        for (JsonElement e : arr(m, "owned")) if (e.isJsonPrimitive() && items.containsKey(e.getAsString())) me.owned.add(e.getAsString());
        List<JsonObject> sent = new ArrayList<>();
        for (JsonElement e : arr(m, "outfits")) if (e.isJsonObject()) sent.add(e.getAsJsonObject());
        sent.sort(Comparator.comparingLong(o -> num(o, "index", 0)));
        List<Outfit> outfits = new ArrayList<>();
        for (JsonObject o : sent.subList(0, Math.min(10, sent.size()))) {
            String name = str(o, "name").trim();
            Outfit outfit = new Outfit(name.isEmpty() ? "Outfit " + (outfits.size() + 1) : name.length() > 32 ? name.substring(0, 32) : name);
            child(o, "equipped").entrySet().forEach(e -> {
                String id = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "";
                if (me.owned.contains(id) && items.get(id).slot().equals(e.getKey())) outfit.equipped.put(e.getKey(), id);
            });
            child(o, "wing_variants").entrySet().forEach(e -> {
                String variant = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "";
                if (wingVariants.getOrDefault(e.getKey(), List.of()).contains(variant)) outfit.wingVariants.put(e.getKey(), variant);
            });
            outfits.add(outfit);
        }
        if (!outfits.isEmpty()) {
            me.outfits.clear(); me.outfits.addAll(outfits);
            me.activeOutfit = (int) Math.max(0, Math.min(num(m, "active_outfit", 0), outfits.size() - 1));
        }
        b.actionResult(c, "legacy_import", true, "Imported " + (me.owned.size() - before) + " cosmetics and " + outfits.size() + " outfits.");
        b.pushAccount(me); b.pushFriends(me);
    }

    // ---------------------------------------------------------------- equipping and outfits

    private boolean outfit(SocialBackend.Connection c, String type, Account me, JsonObject m) {
        List<Outfit> outfits = me.outfits;
        int index = (int) num(m, "index", -1);
        boolean inRange = index >= 0 && index < outfits.size();
        String refusal = null;
        switch (type) {
            case "equip_cosmetic" -> {
                String id = str(m, "cosmetic_id");
                if (!me.owned.contains(id) || !items.containsKey(id)) refusal = "You don't own " + nameOf(id) + ".";
                else me.active().equipped.put(items.get(id).slot(), id);
            }
            case "unequip_slot" -> {
                if (!SLOTS.contains(str(m, "slot"))) refusal = "Unknown slot.";
                else me.active().equipped.remove(str(m, "slot"));
            }
            case "equip_bundle" -> {
                Listing bundle = bundles.get(str(m, "bundle_id"));
                if (bundle == null) refusal = "That set is not in the store.";
                else if (flag(m, "equip") && !me.owned.containsAll(bundle.cosmeticIds())) refusal = "You don't own every piece of " + bundle.name() + ".";
                else for (String id : bundle.cosmeticIds()) {
                    String slot = items.get(id).slot();
                    if (flag(m, "equip")) me.active().equipped.put(slot, id);
                    else me.active().equipped.remove(slot, id);
                }
            }
            case "wing_variant" -> {
                String id = str(m, "cosmetic_id"), variant = str(m, "variant");
                if (!wingVariants.getOrDefault(id, List.of()).contains(variant)) refusal = "Unknown wing variant.";
                else me.active().wingVariants.put(id, variant);
            }
            case "outfit_select" -> { if (!inRange) refusal = "Outfit not found."; else me.activeOutfit = index; }
            case "outfit_create" -> {
                if (outfits.size() >= 10) refusal = "You can have at most 10 outfits.";
                else { outfits.add(new Outfit("Outfit " + (outfits.size() + 1))); if (flag(m, "select")) me.activeOutfit = outfits.size() - 1; }
            }
            case "outfit_rename" -> {
                String name = str(m, "name").trim();
                if (!inRange) refusal = "Outfit not found.";
                else if (name.isEmpty() || name.length() > 32) refusal = "Outfit names need 1 to 32 characters.";
                else outfits.get(index).name = name;
            }
            case "outfit_delete" -> {
                if (!inRange) refusal = "Outfit not found.";
                else if (outfits.size() == 1) refusal = "You need at least one outfit.";
                else {
                    outfits.remove(index);
                    if (me.activeOutfit > index) me.activeOutfit--;
                    else if (me.activeOutfit == index) me.activeOutfit = Math.min(index, outfits.size() - 1);
                }
            }
            case "outfit_clear" -> { if (!inRange) refusal = "Outfit not found."; else outfits.get(index).equipped.clear(); }
            case "outfit_duplicate" -> {
                if (!inRange) refusal = "Outfit not found.";
                else if (outfits.size() >= 10) refusal = "You can have at most 10 outfits.";
                else {
                    Outfit source = outfits.get(index);
                    String name = source.name + " Copy";
                    for (int n = 2; taken(outfits, name); n++) name = source.name + " Copy " + n;
                    Outfit copy = new Outfit(name.length() > 32 ? name.substring(0, 32) : name);
                    copy.equipped.putAll(source.equipped); copy.wingVariants.putAll(source.wingVariants);
                    outfits.add(index + 1, copy);
                    if (me.activeOutfit >= index + 1) me.activeOutfit++;
                }
            }
            case "outfit_move" -> {
                int from = (int) num(m, "from", -1), to = (int) num(m, "to", -1);
                if (from < 0 || to < 0 || from >= outfits.size() || to >= outfits.size()) refusal = "Outfit not found.";
                else { Outfit active = me.active(); outfits.add(to, outfits.remove(from)); me.activeOutfit = outfits.indexOf(active); }
            }
            default -> { return false; }
        }
        // Success needs no answer: the client follows every change with state_request.
        if (refusal != null) b.actionResult(c, type, false, refusal);
        else { b.pushFriends(me); syncOthers(c); }
        return true;
    }

    private static boolean taken(List<Outfit> outfits, String name) { return outfits.stream().anyMatch(o -> o.name.equalsIgnoreCase(name)); }
}
