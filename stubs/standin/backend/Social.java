// Stand-in for the Orbital social backend's social side: friends, requests, blocks, mutes, direct messages,
// typing, groups, presence, recognition, public profiles, reports and moderation deletes.
package standin.backend;

import static standin.backend.Model.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Social {
    private static final Set<String> REPORT_CATEGORIES = Set.of("spam", "harassment", "scam", "inappropriate", "other");
    private static final Map<String, Integer> GROUP_RANK = Map.of("OWNER", 3, "ADMIN", 2, "MEMBER", 1);
    private final SocialBackend b;

    Social(SocialBackend backend) { b = backend; }

    boolean handle(SocialBackend.Connection c, String type, JsonObject m) {
        Account me = c.account;
        switch (type) {
            case "friend_request" -> friendRequest(c, me, str(m, "target"));
            case "friend_accept", "friend_decline", "friend_cancel", "friend_remove", "friend_block", "friend_unblock", "user_mute", "user_unmute" ->
                    relation(c, type, me, str(m, "target"));
            case "dm" -> directMessage(c, me, str(m, "target"), str(m, "text"));
            case "typing" -> {
                Account to = b.find(str(m, "target"));
                if (to != null && to != me && canReach(me, to) && !to.muted.contains(me))
                    b.sendTo(to, obj("type", "typing", "from", me.name, "typing", flag(m, "typing")));
            }
            case "message_read" -> markRead(me, b.find(str(m, "target")));
            case "message_delete" -> {
                if (!me.staff()) { b.actionResult(c, type, false, "Only Orbital staff can delete messages."); return true; }
                DirectMessage dm = b.messages.stream().filter(x -> x.id == num(m, "message_id", -1)).findFirst().orElse(null);
                if (dm == null) { b.actionResult(c, type, false, "Message not found."); return true; }
                b.messages.remove(dm);
                b.actionResult(c, type, true, "Message deleted.");
                b.pushSnapshot(dm.from); b.pushSnapshot(dm.to);
            }
            case "report_submit" -> report(c, me, m);
            case "profile_get" -> profileGet(c, me, str(m, "target").trim());
            case "profile_update" -> profileUpdate(c, me, m);
            case "presence" -> {
                String presence = str(m, "presence").trim();
                me.presence = presence.isEmpty() ? "Online" : presence.length() > 32 ? presence.substring(0, 32) : presence;
                b.pushFriends(me);
            }
            case "recognition_query" -> recognition(c, m);
            case "groups_request" -> c.send(groupsSnapshot(me));
            case "group_create", "group_message", "group_read", "group_invite", "group_leave", "group_rename", "group_kick", "group_role_set", "group_message_delete" ->
                    group(c, type, me, m);
            default -> { return false; }
        }
        return true;
    }

    // ---------------------------------------------------------------- friends, blocks, mutes

    void makeFriends(Account a, Account x, long since) {
        a.friends.put(x, since); x.friends.put(a, since);
        a.outgoing.remove(x); x.outgoing.remove(a);
    }

    private void friendRequest(SocialBackend.Connection c, Account me, String target) {
        String action = "friend_request";
        Account to = b.find(target);
        if (to == null) { b.actionResult(c, action, false, "No Orbital player named " + target.trim() + "."); return; }
        if (to == me) { b.actionResult(c, action, false, "You can't add yourself."); return; }
        if (me.friends.containsKey(to)) { b.actionResult(c, action, false, "You are already friends with " + to.name + "."); return; }
        if (me.blocked.contains(to)) { b.actionResult(c, action, false, "Unblock " + to.name + " first."); return; }
        if (to.blocked.contains(me) || (!to.allows("allow_friend_requests") && !to.outgoing.contains(me))) {
            b.actionResult(c, action, false, to.name + " is not accepting friend requests."); return;
        }
        if (me.outgoing.contains(to)) { b.actionResult(c, action, false, "Friend request already sent to " + to.name + "."); return; }
        if (to.outgoing.contains(me)) {
            makeFriends(me, to, System.currentTimeMillis() - b.friendshipAgeMs);
            b.notice(to, "FRIEND_ACCEPTED", "Friend request accepted", "You and " + me.name + " are now friends.", "PROFILE", me.name);
            b.actionResult(c, action, true, "You and " + to.name + " are now friends.");
        } else {
            me.outgoing.add(to);
            b.notice(to, "FRIEND_REQUEST", "Friend request received", me.name + " sent you a friend request.", "SOCIAL_REQUESTS", me.name);
            b.actionResult(c, action, true, "Friend request sent to " + to.name + ".");
        }
        b.pushSnapshot(me); b.pushSnapshot(to);
    }

    private void relation(SocialBackend.Connection c, String action, Account me, String target) {
        Account x = b.find(target);
        if (x == null || x == me) { b.actionResult(c, action, false, "No Orbital player named " + target.trim() + "."); return; }
        String message;
        switch (action) {
            case "friend_accept" -> {
                if (!x.outgoing.contains(me)) { b.actionResult(c, action, false, "No friend request from " + x.name + "."); return; }
                makeFriends(me, x, System.currentTimeMillis() - b.friendshipAgeMs);
                b.notice(x, "FRIEND_ACCEPTED", "Friend request accepted", "You and " + me.name + " are now friends.", "PROFILE", me.name);
                message = "You and " + x.name + " are now friends.";
            }
            case "friend_decline" -> {
                if (!x.outgoing.remove(me)) { b.actionResult(c, action, false, "No friend request from " + x.name + "."); return; }
                message = "Declined " + x.name + "'s friend request.";
            }
            case "friend_cancel" -> {
                if (!me.outgoing.remove(x)) { b.actionResult(c, action, false, "No pending request to " + x.name + "."); return; }
                message = "Cancelled your friend request to " + x.name + ".";
            }
            case "friend_remove" -> {
                if (me.friends.remove(x) == null) { b.actionResult(c, action, false, x.name + " is not on your friends list."); return; }
                x.friends.remove(me);
                message = x.name + " was removed from your friends.";
            }
            case "friend_block" -> {
                if (!me.blocked.add(x)) { b.actionResult(c, action, false, x.name + " is already blocked."); return; }
                me.friends.remove(x); x.friends.remove(me); me.outgoing.remove(x); x.outgoing.remove(me);
                message = x.name + " is blocked.";
            }
            case "friend_unblock" -> {
                if (!me.blocked.remove(x)) { b.actionResult(c, action, false, x.name + " is not blocked."); return; }
                message = x.name + " is unblocked.";
            }
            case "user_mute" -> {
                if (!me.muted.add(x)) { b.actionResult(c, action, false, x.name + " is already muted."); return; }
                message = x.name + " is muted.";
            }
            default -> {
                if (!me.muted.remove(x)) { b.actionResult(c, action, false, x.name + " is not muted."); return; }
                message = x.name + " is unmuted.";
            }
        }
        b.actionResult(c, action, true, message);
        b.pushSnapshot(me); b.pushSnapshot(x);
    }

    /** Neither side blocks the other. */
    private static boolean canReach(Account from, Account to) { return !from.blocked.contains(to) && !to.blocked.contains(from); }

    // ---------------------------------------------------------------- direct messages

    /** The text is kept as sent (the client trims and cuts it); a longer one is refused, not cut. */
    private void directMessage(SocialBackend.Connection c, Account me, String target, String text) {
        Account to = b.find(target);
        String refusal = to == null ? "No Orbital player named " + target.trim() + "."
                : to == me ? "You can't message yourself."
                : text.isBlank() ? "Message is empty."
                : text.length() > 500 ? "Messages are limited to 500 characters."
                : !canReach(me, to) ? "You can't message " + to.name + "."
                : !me.friends.containsKey(to) && !to.allows("allow_messages") ? to.name + " only accepts messages from friends." : null;
        if (refusal != null) { b.actionResult(c, "dm", false, refusal); return; }
        DirectMessage dm = new DirectMessage(b.nextId(), me, to, text, System.currentTimeMillis());
        b.messages.add(dm);
        JsonObject live = dmJson(dm);
        live.addProperty("type", "dm");
        b.sendTo(me, live);
        if (!to.muted.contains(me)) {
            b.sendTo(to, live);
            b.notice(to, "MESSAGE", "Message from " + me.name, text, "CHAT", me.name);
        }
    }

    private void markRead(Account me, Account peer) {
        if (peer == null) return;
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (DirectMessage dm : b.messages) if (dm.from == peer && dm.to == me && dm.readAt == 0) { dm.readAt = now; changed = true; }
        if (!changed) return;
        b.sendTo(peer, obj("type", "messages_read", "from", me.name));
        b.pushSnapshot(peer); b.pushSnapshot(me);
    }

    private static JsonObject dmJson(DirectMessage dm) {
        return obj("id", dm.id, "from", dm.from.name, "to", dm.to.name, "text", dm.text, "timestamp", dm.timestamp, "read_at", dm.readAt);
    }

    // ---------------------------------------------------------------- snapshot and profiles

    JsonObject snapshot(Account me) {
        JsonArray friends = new JsonArray();
        me.friends.forEach((f, since) -> {
            boolean cosmetics = f.allows("show_cosmetics");
            JsonObject entry = obj("username", f.name, "online", visiblyOnline(f, me), "presence", visiblyOnline(f, me) ? f.presence : "Offline",
                    "uuid", f.uuid.toString(), "ranks", strings(f.ranks), "equipped", map(cosmetics ? f.active().equipped : Map.of()),
                    "owned_count", f.allows("show_collection") ? f.owned.size() : 0, "profile", profile(f, me), "friend_since", since,
                    "accepts_gifts", f.acceptGifts, "gift_unavailable", strings(b.vault.giftUnavailable(f)));
            if (cosmetics) entry.add("wing_variants", map(f.active().wingVariants));
            friends.add(entry);
        });
        List<Account> incoming = b.accounts.values().stream().filter(a -> a.outgoing.contains(me)).toList();
        Map<Account, List<DirectMessage>> byPeer = new LinkedHashMap<>();
        // Messages from a player this account mutes stay out of its view (history and unread) while the mute lasts.
        for (DirectMessage dm : b.messages) if (dm.from == me || dm.to == me && !me.muted.contains(dm.from)) byPeer.computeIfAbsent(dm.peerOf(me), k -> new ArrayList<>()).add(dm);
        List<DirectMessage> history = new ArrayList<>();
        JsonObject unread = new JsonObject();
        byPeer.forEach((peer, list) -> {
            history.addAll(list.subList(Math.max(0, list.size() - 100), list.size()));
            long count = me.muted.contains(peer) ? 0 : list.stream().filter(dm -> dm.to == me && dm.readAt == 0).count();
            if (count > 0) unread.addProperty(peer.name, count);
        });
        history.sort((x, y) -> Long.compare(x.id, y.id));
        JsonArray messages = new JsonArray();
        history.forEach(dm -> messages.add(dmJson(dm)));
        return obj("type", "snapshot", "friends", friends, "self", profile(me, me), "incoming", names(incoming), "outgoing", names(me.outgoing),
                "blocked", names(me.blocked), "muted", names(me.muted), "messages", messages, "unread", unread);
    }

    private static boolean visiblyOnline(Account a, Account viewer) { return a.online() && (a == viewer || a.allows("show_online")); }

    /** Profile object as another player (or the owner) may see it; the owner's copy also carries ranks. */
    JsonObject profile(Account a, Account viewer) { return profile(a, viewer, a.name); }

    private JsonObject profile(Account a, Account viewer, String shownName) {
        boolean self = a == viewer;
        boolean online = visiblyOnline(a, viewer);
        JsonObject p = obj("uuid", a.uuid.toString(), "username", shownName,
                "bio", self || a.allows("show_bio") ? a.bio : "", "status", self || a.allows("show_status") ? a.status : "",
                "favorite_server", self || a.allows("show_favorite_server") ? a.favoriteServer : "", "banner", a.banner,
                "selected_badge", a.selectedBadge, "badge_showcase", strings(a.showcase), "privacy", map(a.privacy), "created_at", a.createdAt,
                "last_seen", self || a.allows("show_last_seen") ? (a.online() ? System.currentTimeMillis() : a.lastSeen) : 0L,
                "friend_count", a.friends.size(), "owned_count", self || a.allows("show_collection") ? a.owned.size() : -1,
                "collector_tier", 0, "online", online, "presence", online ? a.presence : "Offline");
        if (self) p.add("ranks", strings(a.ranks));
        return p;
    }

    private void profileGet(SocialBackend.Connection c, Account me, String target) {
        Account a = b.find(target);
        String shownName = a == null ? target : a.name;
        if (a == null) for (SocialBackend.Connection other : b.connections)
            if (other.account != null && other.rosterName.equalsIgnoreCase(target) && !target.isEmpty()) { a = other.account; shownName = other.rosterName; break; }
        if (a == null || a.blocked.contains(me) || (a != me && !a.allows("profile_visible") && !a.friends.containsKey(me))) {
            b.actionResult(c, "profile_get", false, "Player not found"); return;
        }
        boolean cosmetics = a == me || a.allows("show_cosmetics");
        JsonObject data = obj("type", "profile_data", "username", shownName, "uuid", a.uuid.toString(), "profile", profile(a, me, shownName),
                "ranks", strings(a.ranks), "equipped", map(cosmetics ? a.active().equipped : Map.of()),
                "owned_count", a == me || a.allows("show_collection") ? a.owned.size() : -1);
        if (cosmetics) data.add("wing_variants", map(a.active().wingVariants));
        c.send(data);
    }

    private void profileUpdate(SocialBackend.Connection c, Account me, JsonObject m) {
        String bio = str(m, "bio"), status = str(m, "status"), server = str(m, "favorite_server"), banner = str(m, "banner"), badge = str(m, "selected_badge");
        LinkedHashSet<String> showcase = new LinkedHashSet<>();
        for (JsonElement e : arr(m, "badge_showcase")) if (e.isJsonPrimitive() && !e.getAsString().isBlank()) showcase.add(e.getAsString());
        String refusal = bio.length() > 160 ? "Bio is limited to 160 characters." : status.length() > 64 ? "Status is limited to 64 characters."
                : server.length() > 96 ? "Favourite server is limited to 96 characters." : badge.length() > 64 ? "Badge id is too long."
                : banner.length() > 64 ? "Banner is invalid." : showcase.size() > 5 || showcase.stream().anyMatch(s -> s.length() > 64) ? "Showcase holds at most 5 badges." : null;
        if (refusal != null) { b.actionResult(c, "profile_update", false, refusal); return; }
        me.bio = bio; me.status = status; me.favoriteServer = server; me.banner = banner.isBlank() ? "orbital" : banner; me.selectedBadge = badge;
        me.showcase = List.copyOf(showcase);
        JsonObject privacy = child(m, "privacy");
        for (String k : PRIVACY_KEYS) if (privacy.has(k) && privacy.get(k).isJsonPrimitive()) me.privacy.put(k, flag(privacy, k));
        b.actionResult(c, "profile_update", true, "Profile saved.");
        b.pushSnapshot(me); b.pushFriends(me);
    }

    // ---------------------------------------------------------------- recognition

    /**
     * Answers which of the asked players are Orbital users connected now: the UUID of a connected account, a roster UUID a
     * connected client reported for itself, or a listed name equal to a connected player's Orbital or roster name.
     */
    private void recognition(SocialBackend.Connection c, JsonObject m) {
        c.rosterUuid = str(m, "self_roster_uuid").trim().toLowerCase(Locale.ROOT);
        c.rosterName = str(m, "self_roster_name").trim();
        Set<String> rosterUuids = new HashSet<>(), onlineNames = new HashSet<>();
        for (SocialBackend.Connection other : b.connections) {
            if (other.account == null) continue;
            if (!other.rosterUuid.isEmpty()) rosterUuids.add(other.rosterUuid);
            onlineNames.add(SocialBackend.key(other.account.name));
            if (!other.rosterName.isEmpty()) onlineNames.add(SocialBackend.key(other.rosterName));
        }
        Set<String> found = new LinkedHashSet<>();
        List<JsonObject> asked = new ArrayList<>();
        for (JsonElement e : arr(m, "players")) if (e.isJsonObject()) asked.add(e.getAsJsonObject());
        for (JsonElement e : arr(m, "uuids")) if (e.isJsonPrimitive()) asked.add(obj("uuid", e.getAsString()));
        for (JsonObject player : asked) {
            UUID uuid = SocialBackend.parseUuid(str(player, "uuid"));
            if (uuid == null) continue;
            boolean orbital = b.accounts.containsKey(uuid) && b.accounts.get(uuid).online() || rosterUuids.contains(uuid.toString()) || onlineNames.contains(SocialBackend.key(str(player, "username")));
            for (JsonElement n : arr(player, "usernames")) orbital |= n.isJsonPrimitive() && onlineNames.contains(SocialBackend.key(n.getAsString()));
            if (orbital) found.add(uuid.toString());
        }
        c.send(obj("type", "recognition_result", "request_id", num(m, "request_id", 0), "uuids", strings(found)));
    }

    // ---------------------------------------------------------------- reports

    private void report(SocialBackend.Connection c, Account me, JsonObject m) {
        String kind = str(m, "kind"), category = str(m, "category").toLowerCase(Locale.ROOT), details = str(m, "details").trim();
        if (!REPORT_CATEGORIES.contains(category)) category = "other";
        if (details.length() > 240) details = details.substring(0, 240);
        Account target = b.find(str(m, "target"));
        long targetId = num(m, "target_id", 0), groupId = num(m, "group_id", 0);
        String refusal = target == null ? "No Orbital player named " + str(m, "target").trim() + "." : target == me ? "You can't report yourself." : null;
        if (refusal == null && kind.equals("dm") && b.messages.stream().noneMatch(dm -> dm.id == targetId && dm.from == target && dm.to == me)) refusal = "Message not found.";
        if (refusal == null && kind.equals("group_message")) {
            Group g = b.groups.get(groupId);
            if (g == null || !g.roles.containsKey(me) || g.messages.stream().noneMatch(gm -> gm.id() == targetId && gm.from() == target)) refusal = "Message not found.";
        }
        if (refusal == null && !Set.of("player", "dm", "group_message").contains(kind)) refusal = "Unknown report type.";
        if (refusal != null) { b.actionResult(c, "report_submit", false, refusal); return; }
        b.reports.add(new SocialBackend.Report(me.name, target.name, kind, category, details, targetId, groupId, System.currentTimeMillis()));
        System.out.println("Orbital backend replacement: report from " + me.name + " about " + target.name + " (" + kind + ", " + category + ")"
                + (details.isEmpty() ? "" : ": " + details));
        b.actionResult(c, "report_submit", true, "Report received. Thank you for helping keep Orbital safe.");
    }

    // ---------------------------------------------------------------- groups

    JsonObject groupsSnapshot(Account me) {
        JsonArray list = new JsonArray();
        for (Group g : b.groups.values()) {
            if (!g.roles.containsKey(me)) continue;
            JsonArray members = new JsonArray(), messages = new JsonArray();
            g.roles.forEach((a, role) -> members.add(obj("uuid", a.uuid.toString(), "username", a.name, "role", role, "online", visiblyOnline(a, me))));
            g.messages.forEach(gm -> messages.add(obj("id", gm.id(), "from", gm.from().name, "text", gm.text(), "timestamp", gm.timestamp())));
            Account owner = g.owner();
            list.add(obj("id", g.id, "name", g.name, "owner_uuid", owner == null ? "" : owner.uuid.toString(), "role", g.roles.get(me),
                    "created_at", g.createdAt, "updated_at", g.updatedAt, "members", members, "messages", messages, "unread", g.unread.getOrDefault(me, 0)));
        }
        return obj("type", "groups_snapshot", "groups", list);
    }

    /** A player can be put into a group by a friend while they allow group invites (the "Group invites" toggle); never across a block. */
    private static boolean canAdd(Account by, Account who) { return canReach(by, who) && by.friends.containsKey(who) && who.allows("allow_group_invites"); }

    private void group(SocialBackend.Connection c, String action, Account me, JsonObject m) {
        long now = System.currentTimeMillis();
        if (action.equals("group_create")) {
            String name = str(m, "name").trim();
            if (name.isEmpty() || name.length() > 40) { b.actionResult(c, action, false, "Group names need 1 to 40 characters."); return; }
            List<Account> members = new ArrayList<>();
            for (JsonElement e : arr(m, "members")) {
                Account who = e.isJsonPrimitive() ? b.find(e.getAsString()) : null;
                if (who == null) { b.actionResult(c, action, false, "No Orbital player named " + (e.isJsonPrimitive() ? e.getAsString().trim() : "?") + "."); return; }
                if (who == me || members.contains(who)) continue;
                if (!canAdd(me, who)) { b.actionResult(c, action, false, who.name + " can't be added to groups."); return; }
                members.add(who);
            }
            Group g = new Group(b.nextId(), name, now);
            g.roles.put(me, "OWNER");
            members.forEach(x -> g.roles.put(x, "MEMBER"));
            b.groups.put(g.id, g);
            b.actionResult(c, action, true, "Group " + name + " created.");
            b.pushGroup(g);
            return;
        }
        if (action.equals("group_message_delete")) {
            if (!me.staff()) { b.actionResult(c, action, false, "Only Orbital staff can delete messages."); return; }
            long id = num(m, "message_id", -1);
            for (Group g : b.groups.values()) if (g.messages.removeIf(gm -> gm.id() == id)) {
                b.actionResult(c, action, true, "Message deleted.");
                b.pushGroup(g);
                return;
            }
            b.actionResult(c, action, false, "Message not found.");
            return;
        }
        Group g = b.groups.get(num(m, "group_id", -1));
        if (g == null || !g.roles.containsKey(me)) {
            if (action.equals("group_read")) c.send(groupsSnapshot(me));
            else b.actionResult(c, action, false, "You are not in that group.");
            return;
        }
        String myRole = g.roles.get(me);
        switch (action) {
            case "group_message" -> {
                String text = str(m, "text").trim();
                if (text.length() > 500) text = text.substring(0, 500);
                if (text.isEmpty()) { b.actionResult(c, action, false, "Message is empty."); return; }
                g.messages.add(new GroupMessage(b.nextId(), me, text, now));
                while (g.messages.size() > 200) g.messages.remove(0);
                g.updatedAt = now;
                JsonObject live = obj("type", "group_message", "group_id", g.id, "group_name", g.name, "from", me.name, "text", text);
                for (Account member : g.roles.keySet()) {
                    if (member != me && member.muted.contains(me)) continue;
                    if (member != me) {
                        g.unread.merge(member, 1, Integer::sum);
                        b.notice(member, "GROUP_MESSAGE", g.name, me.name + ": " + text, "GROUP", Long.toString(g.id));
                    }
                    b.sendTo(member, live);
                }
            }
            case "group_read" -> { g.unread.remove(me); c.send(groupsSnapshot(me)); }
            case "group_invite" -> {
                Account who = b.find(str(m, "target"));
                if (who == null) { b.actionResult(c, action, false, "No Orbital player named " + str(m, "target").trim() + "."); return; }
                if (g.roles.containsKey(who)) { b.actionResult(c, action, false, who.name + " is already in " + g.name + "."); return; }
                if (!canAdd(me, who)) { b.actionResult(c, action, false, who.name + (me.friends.containsKey(who) ? " is not accepting group invites." : " is not your friend.")); return; }
                g.roles.put(who, "MEMBER");
                g.updatedAt = now;
                b.notice(who, "INFO", g.name, me.name + " added you to the group.", "GROUP", Long.toString(g.id));
                b.actionResult(c, action, true, who.name + " joined " + g.name + ".");
                b.pushGroup(g);
            }
            case "group_leave" -> {
                g.roles.remove(me); g.unread.remove(me);
                if (g.roles.isEmpty()) b.groups.remove(g.id);
                else if (myRole.equals("OWNER")) {
                    Account heir = g.roles.entrySet().stream().filter(e -> e.getValue().equals("ADMIN")).map(Map.Entry::getKey).findFirst()
                            .orElse(g.roles.keySet().iterator().next());
                    g.roles.put(heir, "OWNER");
                }
                b.actionResult(c, action, true, "You left " + g.name + ".");
                b.sendTo(me, groupsSnapshot(me));
                b.pushGroup(g);
            }
            case "group_rename" -> {
                String name = str(m, "name").trim();
                if (GROUP_RANK.get(myRole) < 2) { b.actionResult(c, action, false, "Only the owner or an admin can rename the group."); return; }
                if (name.isEmpty() || name.length() > 40) { b.actionResult(c, action, false, "Group names need 1 to 40 characters."); return; }
                g.name = name; g.updatedAt = now;
                b.actionResult(c, action, true, "Group renamed to " + name + ".");
                b.pushGroup(g);
            }
            case "group_kick" -> {
                Account who = b.find(str(m, "target"));
                if (who == null || !g.roles.containsKey(who)) { b.actionResult(c, action, false, str(m, "target").trim() + " is not in " + g.name + "."); return; }
                if (who == me || GROUP_RANK.get(myRole) < 2 || GROUP_RANK.get(myRole) <= GROUP_RANK.get(g.roles.get(who))) {
                    b.actionResult(c, action, false, "You can't remove " + who.name + " from " + g.name + "."); return;
                }
                g.roles.remove(who); g.unread.remove(who);
                String reason = str(m, "reason").trim();
                b.notice(who, "INFO", g.name, "You were removed from the group." + (reason.isEmpty() ? "" : " Reason: " + reason), "NONE", "");
                b.actionResult(c, action, true, who.name + " was removed from " + g.name + ".");
                b.sendTo(who, groupsSnapshot(who));
                b.pushGroup(g);
            }
            case "group_role_set" -> {
                Account who = b.find(str(m, "target"));
                String role = str(m, "role").trim().toUpperCase(Locale.ROOT);
                if (role.isEmpty()) role = "MEMBER";
                if (!myRole.equals("OWNER")) { b.actionResult(c, action, false, "Only the owner can change roles."); return; }
                if (who == null || who == me || !g.roles.containsKey(who)) { b.actionResult(c, action, false, str(m, "target").trim() + " is not another member of " + g.name + "."); return; }
                if (!GROUP_RANK.containsKey(role)) { b.actionResult(c, action, false, "Unknown role " + role + "."); return; }
                if (role.equals("OWNER")) g.roles.put(me, "ADMIN");
                g.roles.put(who, role);
                b.actionResult(c, action, true, who.name + " is now " + role + ".");
                b.pushGroup(g);
            }
            default -> {}
        }
    }
}
