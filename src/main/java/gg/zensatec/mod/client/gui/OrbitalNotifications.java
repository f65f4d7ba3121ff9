/*
 * Shows short-lived notification toasts in the top-right corner and keeps a saved, read-tracked
 * history of the notifications it shows. The public event methods clean up their input and pass it
 * to push. push filters by user settings, drops repeated friend events, adds a toast and a history
 * entry, and writes the history to JSON. render draws a copy of the toast list, and the
 * end-of-tick handler turns a fresh left click on a toast into its action, which opens a screen.
 * Server notifications arrive through mergeServerHistory under negative ids, and marking those
 * read is passed on to the social network.
 */
package gg.zensatec.mod.client.gui;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Central Orbital app notification system.
 *
 * <p>Toasts are temporary and non-blocking. History is persisted locally to
 * %config%/orbital/notification-history.json.
 * Action notifications are clickable from the toast or from a history entry.</p>
 */
public final class OrbitalNotifications {
    /**
     * Each kind carries the glyph drawn in the toast's icon box, a default title, and the ARGB
     * color used for the icon border and glyph. push also switches on the kind to apply the
     * settings filters, the duplicate check and the sound.
     */
    public enum Kind {
        FRIEND_REQUEST("+", "Friend request received", 0xFFC084FC),
        FRIEND_ONLINE("•", "Friend came online", 0xFF62F28A),
        FRIEND_ACCEPTED("✓", "Friend request accepted", 0xFF87EAB8),
        MESSAGE("✉", "New message", 0xFF69B7FF),
        GROUP_MESSAGE("G", "New group message", 0xFF8B9CFF),
        COSMETIC_EQUIPPED("✓", "Cosmetic equipped", 0xFFB97AFF),
        PURCHASE_SUCCESS("◆", "Purchase successful", 0xFFFFC857),
        GIFT_RECEIVED("◆", "New cosmetic gift", 0xFFD2A4FF),
        OUTFIT_EQUIPPED("O", "Outfit equipped", 0xFF6ED8FF),
        BADGE_UNLOCK("★", "Badge unlocked", 0xFFFF8EEA),
        COLLECTOR_UPGRADE("C", "Collector upgraded", 0xFFFFC857),
        BETA_REWARD("B", "Beta Tester reward", 0xFF9C7CFF),
        INFO("i", "Orbital", 0xFFA855F7);

        final String icon;
        final String defaultTitle;
        final int iconColor;

        Kind(String icon, String defaultTitle, int iconColor) {
            this.icon = icon;
            this.defaultTitle = defaultTitle;
            this.iconColor = iconColor;
        }
    }

    /**
     * Says what a click on a toast or history entry does; runAction maps each value to a screen,
     * and its name is what HistoryEntry stores.
     */
    private enum Action {
        NONE,
        SOCIAL,
        CHAT,
        GROUP,
        VAULT,
        GIFTS,
        PROFILE,
        QUICK_FRIEND,
        SELF_PROFILE
    }

    /**
     * One visible toast. targetUsername holds whatever the action needs: a player name, a group id
     * as decimal text, or an empty string. The toast is removed once createdAtMs plus durationMs
     * has passed.
     */
    private record Toast(
            long id,
            Kind kind,
            String title,
            String message,
            Action action,
            String targetUsername,
            long createdAtMs,
            long durationMs
    ) {}

    /**
     * Saved form of a notification. kind and action are stored as enum names, so Gson writes them
     * as plain strings; openHistoryEntry converts them back and falls back to INFO and NONE for
     * unknown names. Local ids are positive and server ids are negative.
     */
    public record HistoryEntry(long id, String kind, String title, String message, String action, String target, long createdAtMs, boolean read) {}

    private static final OrbitalNotifications INSTANCE = new OrbitalNotifications();
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("orbital", "notification_toasts");

    /**
     * Toast box size and spacing in GUI-scaled pixels; row i sits at y = 12 + i * 65, so the fifth
     * toast starts at y = 272.
     */
    private static final int TOAST_W = 252;
    private static final int TOAST_H = 58;
    private static final int GAP = 7;
    private static final int MARGIN = 12;
    private static final int MAX_VISIBLE = 5;

    /**
     * ARGB colors; render passes every one of them through withAlpha, which replaces the alpha
     * byte with the fade value, so the alpha written here is discarded there.
     */
    private static final int PURPLE = 0xFFA855F7;
    private static final int PANEL = 0xF218161C;
    private static final int PANEL_HOVER = 0xF326202D;
    private static final int BORDER = 0xFF493653;
    private static final int TEXT = 0xFFF7F1FF;
    private static final int MUTED = 0xFFBCAEC8;

    /**
     * Newest first: push inserts at index 0, so the index is also the toast's row, and the oldest
     * sits at the end where trimming removes it.
     */
    private final List<Toast> toasts = new ArrayList<>();
    /**
     * Kept newest first because push inserts at 0 and mergeServerHistory sorts by createdAtMs; the
     * duplicate scan in push relies on this order to stop early.
     */
    private final List<HistoryEntry> history = new ArrayList<>();
    private static final int MAX_HISTORY = 250;
    private static final Gson GSON = new Gson();
    /**
     * Gson needs this token to know the list holds HistoryEntry records, because the element type
     * is erased at runtime.
     */
    private static final Type HISTORY_TYPE = new TypeToken<List<HistoryEntry>>() {}.getType();
    private final Path historyFile = FabricLoader.getInstance().getConfigDir()
            .resolve("orbital")
            .resolve("notification-history.json");
    /**
     * Next id for a locally pushed notification; loadHistory moves it past the largest stored id
     * so new ids do not repeat saved ones.
     */
    private long nextId = 1;
    private boolean initialized;
    /**
     * Left button state seen on the previous tick, so tick acts only on the press edge and not on
     * every tick the button is held.
     */
    private boolean lastLeftMouseDown;

    private OrbitalNotifications() {}

    public static OrbitalNotifications get() {
        return INSTANCE;
    }

    /**
     * Loads the history and registers the HUD layer and the end-of-tick handler; the flag makes
     * later calls do nothing, so the callbacks are registered once.
     */
    public synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        loadHistory();
        HudElementRegistry.addLast(HUD_ID, (context, tickCounter) -> {
            Minecraft client = Minecraft.getInstance();
            // The HUD layer only draws toasts while no screen is open.
            if (client.gui.screen() == null) {
                render(context);
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    /**
     * The event helpers replace null or blank names with a fallback and choose the action and a
     * base duration; push raises any duration below 2200 ms.
     */
    public void friendRequest(String username) {
        String name = safeName(username);
        push(Kind.FRIEND_REQUEST, "Friend request received", name + " sent you a friend request.", Action.SOCIAL, name, 6500L);
    }

    public void friendOnline(String username) {
        String name = safeName(username);
        push(Kind.FRIEND_ONLINE, "Friend came online", name + " is now online.", Action.QUICK_FRIEND, name, 5200L);
    }

    public void friendAccepted(String username) {
        String name = safeName(username);
        push(Kind.FRIEND_ACCEPTED, "Friend request accepted", "You and " + name + " are now friends.", Action.QUICK_FRIEND, name, 6500L);
    }


    public void cosmeticEquipped(String cosmeticName) {
        String name = cosmeticName == null || cosmeticName.isBlank() ? "Cosmetic" : cosmeticName;
        push(Kind.COSMETIC_EQUIPPED, "Cosmetic equipped", name + " is now equipped.", Action.VAULT, "", 4200L);
    }

    public void cosmeticSetEquipped(String setName) {
        String name = setName == null || setName.isBlank() ? "Cosmetic set" : setName;
        push(Kind.COSMETIC_EQUIPPED, "Set equipped", name + " is now equipped.", Action.VAULT, "", 4400L);
    }

    public void purchaseSuccessful(String itemName) {
        String name = itemName == null || itemName.isBlank() ? "Purchase" : itemName;
        push(Kind.PURCHASE_SUCCESS, "Purchase successful", name + " was added to your Vault.", Action.VAULT, "", 5200L);
    }

    public void outfitEquipped(String outfitName) {
        String name = outfitName == null || outfitName.isBlank() ? "Outfit" : outfitName;
        push(Kind.OUTFIT_EQUIPPED, "Outfit equipped", name + " is now active.", Action.VAULT, "", 4400L);
    }

    public void directMessage(String username, String text) {
        String name = safeName(username);
        // Only blank or null text gets the placeholder; long previews are cut to width when drawn,
        // not here.
        String preview = text == null || text.isBlank() ? "Sent you a message." : text.trim();
        push(Kind.MESSAGE, "Message from " + name, preview, Action.CHAT, name, 6500L);
    }


    public void giftReceived(String username, String cosmeticName) {
        // Unlike the other helpers, a blank cosmetic name is kept; only null gets the fallback.
        push(Kind.GIFT_RECEIVED, "New cosmetic gift", safeName(username) + " sent you " + (cosmeticName == null ? "a cosmetic" : cosmeticName) + ".", Action.GIFTS, "", 7000L);
    }

    public void groupMessage(long groupId, String groupName, String username, String text) {
        String group = groupName == null || groupName.isBlank() ? "Group" : groupName;
        String sender = safeName(username);
        String preview = text == null || text.isBlank() ? "Sent a group message." : text.trim();
        // The group id goes into the target field as decimal text; runAction parses it back for
        // the GROUP action.
        push(Kind.GROUP_MESSAGE, group, sender + ": " + preview, Action.GROUP, Long.toString(groupId), 6500L);
    }


    public void badgeUnlocked(String badgeName) {
        String name = badgeName == null || badgeName.isBlank() ? "New badge" : badgeName;
        push(Kind.BADGE_UNLOCK, "Badge unlocked", name + " is now on your Orbital profile.", Action.SELF_PROFILE, "", 6200L);
    }

    public void collectorTierUpgraded(String tierName) {
        String name = tierName == null || tierName.isBlank() ? "Cosmetic Collector" : tierName;
        push(Kind.COLLECTOR_UPGRADE, "Collector tier upgraded", name + " unlocked!", Action.SELF_PROFILE, "", 6200L);
    }

    public void betaTesterReward(int crystals) {
        // Negative amounts show as 0; %,d adds the default locale's grouping separators, so 12500
        // shows as 12,500 in an English locale.
        String amount = String.format("%,d", Math.max(0, crystals));
        push(Kind.BETA_REWARD, "Beta Tester unlocked", "+" + amount + " crystals • thanks for testing Orbital!", Action.SELF_PROFILE, "", 8500L);
    }

    public void info(String title, String message) {
        push(Kind.INFO, title == null || title.isBlank() ? Kind.INFO.defaultTitle : title, message == null ? "" : message, Action.NONE, "", 4500L);
    }

    /**
     * Records and shows one notification. Filtered kinds return before anything is stored, so they
     * leave neither a toast nor a history entry. Expired toasts are removed first, so the trim to
     * five below counts only live toasts.
     */
    private synchronized void push(Kind kind, String title, String message, Action action, String targetUsername, long durationMs) {
        // Friend and message kinds are dropped when friend notifications are off.
        if (!OrbitalSettings.get().friendNotifications()
                && (kind == Kind.FRIEND_REQUEST || kind == Kind.FRIEND_ONLINE || kind == Kind.FRIEND_ACCEPTED || kind == Kind.MESSAGE || kind == Kind.GROUP_MESSAGE)) {
            return;
        }
        // Equip, outfit and purchase kinds are dropped the same way when cosmetic notifications are off.
        if (!OrbitalSettings.get().cosmeticNotifications()
                && (kind == Kind.COSMETIC_EQUIPPED || kind == Kind.OUTFIT_EQUIPPED || kind == Kind.PURCHASE_SUCCESS)) {
            return;
        }
        long now = System.currentTimeMillis();
        removeExpired(now);
        if (kind == Kind.FRIEND_ONLINE || kind == Kind.FRIEND_REQUEST || kind == Kind.FRIEND_ACCEPTED) {
            // Skip a duplicate of a recent friend event for the same player; history is scanned newest first.
            for (HistoryEntry existing : history) {
                // Stops at the first entry older than 4000 ms. Example: a FRIEND_ONLINE for the
                // same name pushed 3 s ago blocks this one, while one pushed 5 s ago does not.
                if (now - existing.createdAtMs() > 4000L) break;
                if (existing.kind().equals(kind.name())
                        && existing.target().equals(targetUsername == null ? "" : targetUsername)) {
                    return;
                }
            }
        }
        // The same id goes on the toast and on the history entry, which lets a toast click mark
        // its entry read.
        long id = nextId++;
        String target = targetUsername == null ? "" : targetUsername;
        // Durations below 2200 ms are raised to it, so every toast lasts well beyond its 260 ms
        // slide-in and 420 ms fade-out.
        toasts.add(0, new Toast(id, kind, title, message, action, target, now, Math.max(2200L, durationMs)));
        history.add(0, new HistoryEntry(id, kind.name(), title, message, action.name(), target, now, false));
        while (history.size() > MAX_HISTORY) history.remove(history.size() - 1);
        saveHistory();
        while (toasts.size() > MAX_VISIBLE) toasts.remove(toasts.size() - 1);

        // Sounds play for only some kinds; the rest stay silent.
        switch (kind) {
            case FRIEND_ONLINE, COSMETIC_EQUIPPED, OUTFIT_EQUIPPED -> OrbitalSounds.success();
            case PURCHASE_SUCCESS, BADGE_UNLOCK, COLLECTOR_UPGRADE, BETA_REWARD -> OrbitalSounds.crystal();
            default -> {
            }
        }
    }

    /**
     * Draws each live toast as a sliding, fading card. The list is copied under the lock, so
     * drawing and font measuring happen outside it while push and tick may change the real list.
     */
    public void render(GuiGraphicsExtractor context) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || context == null) return;
        long now = System.currentTimeMillis();
        List<Toast> snapshot;
        synchronized (this) {
            removeExpired(now);
            if (toasts.isEmpty()) return;
            snapshot = List.copyOf(toasts);
        }

        int scaledW = client.getWindow().getGuiScaledWidth();
        int mouseX = (int) Math.round(client.mouseHandler.getScaledXPos(client.getWindow()));
        int mouseY = (int) Math.round(client.mouseHandler.getScaledYPos(client.getWindow()));

        // Row position comes from the index, so a faded toast that is skipped keeps its slot and
        // the rows below it do not move up.
        for (int i = 0; i < snapshot.size() && i < MAX_VISIBLE; i++) {
            Toast toast = snapshot.get(i);
            float visibility = visibility(toast, now);
            if (visibility <= 0.01f) continue;

            int y = MARGIN + i * (TOAST_H + GAP);
            // targetX puts the card's right edge 12 px from the window edge; with a scaled width
            // of 480, targetX is 216.
            int targetX = scaledW - MARGIN - TOAST_W;
            int x = animatedX(toast, now, targetX);
            boolean hovered = inside(mouseX, mouseY, x, y, TOAST_W, TOAST_H);

            // Example: visibility 0.5 gives round(127.5) = 128, and withAlpha(PURPLE, 128) then
            // yields 0x80A855F7.
            int alpha = Math.max(0, Math.min(255, Math.round(255.0F * visibility)));
            int panel = withAlpha(hovered ? PANEL_HOVER : PANEL, alpha);
            OrbitalDraw.shadow(context, x, y, TOAST_W, TOAST_H, 3);
            OrbitalDraw.roundedRect(context, x, y, TOAST_W, TOAST_H, 4, panel);
            OrbitalDraw.roundedBorder(context, x, y, TOAST_W, TOAST_H, 4, withAlpha(hovered ? PURPLE : BORDER, alpha));
            // Purple accent stripe 3 px wide down the left edge, inset 4 px from top and bottom.
            context.fill(x, y + 4, x + 3, y + TOAST_H - 4, withAlpha(PURPLE, alpha));

            int iconX = x + 10;
            int iconY = y + 12;
            OrbitalDraw.roundedRect(context, iconX, iconY, 24, 24, 3, withAlpha(0xFF2C2134, alpha));
            OrbitalDraw.roundedBorder(context, iconX, iconY, 24, 24, 3, withAlpha(toast.kind.iconColor, alpha));
            context.centeredText(client.font, Component.literal(toast.kind.icon), iconX + 12, iconY + 8, withAlpha(toast.kind.iconColor, alpha));

            int textX = x + 43;
            // 199 px leaves room for the 43 px icon column on the left and 10 px of padding on the
            // right.
            int maxTextW = TOAST_W - 53;
            context.text(client.font, Component.literal(trim(client, toast.title, maxTextW)), textX, y + 8, withAlpha(TEXT, alpha));
            context.text(client.font, Component.literal(trim(client, toast.message, maxTextW)), textX, y + 22, withAlpha(MUTED, alpha));
            if (toast.action != Action.NONE) {
                // The hint line is drawn only for toasts with an action, and it brightens on hover
                // like the border.
                String hint = switch (toast.action) {
                    case SOCIAL -> "Click to open Social";
                    case CHAT -> "Click to open chat";
                    case GROUP -> "Click to open group";
                    case VAULT -> "Click to open Vault";
                    case GIFTS -> "Click to open gift inbox";
                    case PROFILE -> "Click to view profile";
                    case QUICK_FRIEND -> "Click for friend actions";
                    case SELF_PROFILE -> "Click to view your profile";
                    default -> "";
                };
                context.text(client.font, Component.literal(hint), textX, y + 38, withAlpha(hovered ? 0xFFD8B4FE : 0xFF8E789E, alpha));
            }

            // The remaining share of the toast's life sets the bottom progress bar; halfway
            // through, 249 * 0.5 = 124.5 rounds to 125 px. The bar's alpha is capped at 180.
            float remaining = Math.max(0.0F, Math.min(1.0F, 1.0F - ((now - toast.createdAtMs) / (float) toast.durationMs)));
            int progressW = Math.round((TOAST_W - 3) * remaining);
            if (progressW > 0) {
                context.fill(x + 3, y + TOAST_H - 2, x + 3 + progressW, y + TOAST_H, withAlpha(PURPLE, Math.min(alpha, 180)));
            }
        }
    }

    /**
     * Runs at the end of each client tick. It clears expired toasts and turns a fresh left press
     * over a toast with an action into that action. The button state is read straight from GLFW,
     * not from a screen's mouse events.
     */
    private void tick(Minecraft client) {
        if (client == null) return;
        long now = System.currentTimeMillis();
        long handle = client.getWindow().handle();
        boolean leftDown = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        boolean clickedThisTick = leftDown && !lastLeftMouseDown;
        // Updated before any early return, so a press held across ticks is never counted twice.
        lastLeftMouseDown = leftDown;
        synchronized (this) {
            removeExpired(now);
            if (toasts.isEmpty()) return;
        }
        // Clicks are hit-tested only while a screen is open; with no screen the method stops here.
        if (!clickedThisTick || client.gui.screen() == null) return;

        int mouseX = (int) Math.round(client.mouseHandler.getScaledXPos(client.getWindow()));
        int mouseY = (int) Math.round(client.mouseHandler.getScaledYPos(client.getWindow()));
        int scaledW = client.getWindow().getGuiScaledWidth();
        Toast clicked = null;
        synchronized (this) {
            // The hit test repeats render's row layout and slide offset for the same index and
            // time, so the clickable box matches where the card is drawn; toasts without an action
            // are passed over.
            int limit = Math.min(MAX_VISIBLE, toasts.size());
            for (int i = 0; i < limit; i++) {
                Toast toast = toasts.get(i);
                if (toast.action == Action.NONE) continue;
                int y = MARGIN + i * (TOAST_H + GAP);
                int x = animatedX(toast, now, scaledW - MARGIN - TOAST_W);
                if (inside(mouseX, mouseY, x, y, TOAST_W, TOAST_H)) {
                    clicked = toast;
                    // The clicked toast is removed under the lock, and its action runs after the
                    // lock is released because it opens screens.
                    toasts.remove(i);
                    break;
                }
            }
        }
        if (clicked != null) {
            markRead(clicked.id);
            runAction(client, clicked);
        }
    }

    /**
     * Opens the screen for an action, with the current screen as parent. Several branches skip
     * opening when a screen of the same type is already shown.
     */
    private void runAction(Minecraft client, Toast toast) {
        Screen parent = client.gui.screen();
        switch (toast.action) {
            case SOCIAL -> {
                if (!(parent instanceof OrbitalSocialScreen)) client.gui.setScreen(OrbitalSocialScreen.requests(parent));
            }
            case CHAT -> client.gui.setScreen(new OrbitalSocialScreen(parent, toast.targetUsername));
            case GROUP -> {
                // A target that is not a number, such as an empty string, makes parseLong throw,
                // and the plain social screen opens instead.
                try {
                    client.gui.setScreen(OrbitalSocialScreen.group(parent, Long.parseLong(toast.targetUsername)));
                } catch (Exception ignored) {
                    client.gui.setScreen(new OrbitalSocialScreen(parent));
                }
            }
            case VAULT -> {
                if (!(parent instanceof OrbitalVaultScreen)) client.gui.setScreen(new OrbitalVaultScreen(parent));
            }
            case PROFILE -> {
                // The target is looked up among friends; for a name that is not a friend, the
                // social screen opens unless it is already shown.
                OrbitalSocialNetwork.Friend friend = OrbitalSocialNetwork.get().friend(toast.targetUsername);
                if (friend != null) {
                    if (!(parent instanceof OrbitalProfileScreen)) client.gui.setScreen(OrbitalProfileScreen.friend(parent, friend));
                } else if (!(parent instanceof OrbitalSocialScreen)) {
                    client.gui.setScreen(new OrbitalSocialScreen(parent));
                }
            }
            case QUICK_FRIEND -> {
                OrbitalSocialNetwork.Friend friend = OrbitalSocialNetwork.get().friend(toast.targetUsername);
                if (friend != null) {
                    client.gui.setScreen(new OrbitalFriendQuickProfileScreen(parent, friend));
                } else {
                    client.gui.setScreen(new OrbitalSocialScreen(parent));
                }
            }
            case GIFTS -> client.gui.setScreen(OrbitalCosmeticGiftScreen.received(parent));
            case SELF_PROFILE -> {
                if (!(parent instanceof OrbitalProfileScreen)) client.gui.setScreen(OrbitalProfileScreen.self(parent));
            }
            case NONE -> {
            }
        }
    }

    /**
     * Returns an unmodifiable copy, so callers can iterate over it while notifications keep
     * arriving.
     */
    public synchronized List<HistoryEntry> history() {
        return List.copyOf(history);
    }

    public synchronized int unreadHistoryCount() {
        int count = 0;
        for (HistoryEntry entry : history) if (!entry.read()) count++;
        return count;
    }

    /**
     * Marks only the first unread entry with this id; records are immutable, so the entry is
     * replaced in place. A negative id is turned back into its server id: local id -8 gives 8 - 1
     * = 7, the id mergeServerHistory built it from.
     */
    public synchronized void markRead(long id) {
        boolean changed = false;
        for (int i = 0; i < history.size(); i++) {
            HistoryEntry e = history.get(i);
            if (e.id() == id && !e.read()) {
                history.set(i, new HistoryEntry(e.id(), e.kind(), e.title(), e.message(), e.action(), e.target(), e.createdAtMs(), true));
                changed = true;
                break;
            }
        }
        // Disk and server are touched only when an entry changed, so marking an entry that is
        // already read costs nothing.
        if (changed) {
            saveHistory();
            if (id < 0) OrbitalSocialNetwork.get().markNotificationRead(-id - 1L);
        }
    }

    /**
     * Marks every unread entry, then saves once and calls the social network's read method once
     * with -1L.
     */
    public synchronized void markAllRead() {
        boolean changed = false;
        for (int i = 0; i < history.size(); i++) {
            HistoryEntry e = history.get(i);
            if (!e.read()) {
                history.set(i, new HistoryEntry(e.id(), e.kind(), e.title(), e.message(), e.action(), e.target(), e.createdAtMs(), true));
                changed = true;
            }
        }
        if (changed) {
            saveHistory();
            OrbitalSocialNetwork.get().markNotificationRead(-1L);
        }
    }

    /**
     * Empties and saves the history; visible toasts and nextId are left as they are.
     */
    public synchronized void clearHistory() {
        history.clear();
        saveHistory();
    }

    /**
     * Marks the entry read before running its action, so the unread count has dropped when the new
     * screen opens.
     */
    public void openHistoryEntry(Minecraft client, HistoryEntry entry) {
        if (client == null || entry == null) return;
        markRead(entry.id());
        Action action;
        try { action = Action.valueOf(entry.action()); } catch (Exception ignored) { action = Action.NONE; }
        Kind kind;
        try { kind = Kind.valueOf(entry.kind()); } catch (Exception ignored) { kind = Kind.INFO; }
        // The rebuilt toast only carries the action and target into runAction; its 1 ms duration
        // plays no part there.
        runAction(client, new Toast(entry.id(), kind, entry.title(), entry.message(), action, entry.target(), entry.createdAtMs(), 1L));
    }

    /**
     * Adds a server notification under local id -(|id| + 1), so server id 0 becomes -1 and 7
     * becomes -8; local ids start at 1, so the two ranges do not overlap. An entry already merged
     * under that id is ignored.
     */
    public synchronized void mergeServerHistory(long id, String kind, String title, String message, String action, String target, long createdAt, boolean read) {
        long localId = -(Math.abs(id) + 1L);
        for (HistoryEntry existing : history) if (existing.id() == localId) return;
        String normalizedKind = kind == null ? Kind.INFO.name() : kind;
        String normalizedTitle = title == null ? "Orbital" : title;
        String normalizedMessage = message == null ? "" : message;
        String normalizedAction = normalizeServerAction(action);
        String normalizedTarget = target == null ? "" : target;
        // A locally pushed entry (id >= 0) with the same content, created within 5 seconds, is
        // taken to be the same event echoed by the server. It is replaced in place with the server
        // id, and it stays read if either copy was read. Its toast takes the server id too, so a
        // click on it still marks this entry read.
        for (int i = 0; i < history.size(); i++) {
            HistoryEntry existing = history.get(i);
            if (existing.id() >= 0
                    && existing.kind().equals(normalizedKind)
                    && existing.title().equals(normalizedTitle)
                    && existing.message().equals(normalizedMessage)
                    && existing.action().equals(normalizedAction)
                    && existing.target().equals(normalizedTarget)
                    && Math.abs(existing.createdAtMs() - createdAt) <= 5000L) {
                history.set(i, new HistoryEntry(localId, normalizedKind, normalizedTitle, normalizedMessage, normalizedAction, normalizedTarget, createdAt, read || existing.read()));
                toasts.replaceAll(t -> t.id() == existing.id() ? new Toast(localId, t.kind(), t.title(), t.message(), t.action(), t.targetUsername(), t.createdAtMs(), t.durationMs()) : t);
                saveHistory();
                return;
            }
        }
        // An unmatched entry is appended and the list is sorted newest first again, because a
        // server entry may be older than local ones; the oldest entries beyond 250 are then
        // dropped.
        history.add(new HistoryEntry(localId, normalizedKind, normalizedTitle, normalizedMessage, normalizedAction, normalizedTarget, createdAt, read));
        history.sort((a, b) -> Long.compare(b.createdAtMs(), a.createdAtMs()));
        while (history.size() > MAX_HISTORY) history.remove(history.size() - 1);
        saveHistory();
    }

    /**
     * Matching ignores case; SOCIAL_REQUESTS becomes SOCIAL, and null or any unknown name becomes
     * NONE. No server name maps to GIFTS or QUICK_FRIEND.
     */
    private static String normalizeServerAction(String action) {
        if (action == null) return Action.NONE.name();
        return switch (action.toUpperCase()) {
            case "SOCIAL_REQUESTS" -> Action.SOCIAL.name();
            case "CHAT" -> Action.CHAT.name();
            case "GROUP" -> Action.GROUP.name();
            case "VAULT" -> Action.VAULT.name();
            case "PROFILE" -> Action.PROFILE.name();
            case "SELF_PROFILE" -> Action.SELF_PROFILE.name();
            default -> Action.NONE.name();
        };
    }

    /**
     * Reads the saved list and keeps at most its first 250 entries, which are the newest because
     * saves keep the newest-first order. Any read or parse error is swallowed.
     */
    private synchronized void loadHistory() {
        try {
            if (!Files.exists(historyFile)) return;
            List<HistoryEntry> loaded = GSON.fromJson(Files.readString(historyFile, StandardCharsets.UTF_8), HISTORY_TYPE);
            if (loaded != null) history.addAll(loaded.subList(0, Math.min(MAX_HISTORY, loaded.size())));
            // Only positive ids can raise nextId, because server entries are stored under negative
            // ids.
            for (HistoryEntry e : history) nextId = Math.max(nextId, e.id() + 1L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rewrites the whole file on every call and creates the config folder first; write errors are
     * ignored and the in-memory history stays as it is.
     */
    private synchronized void saveHistory() {
        try {
            Files.createDirectories(historyFile.getParent());
            Files.writeString(historyFile, GSON.toJson(history, HISTORY_TYPE), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    private synchronized void removeExpired(long now) {
        Iterator<Toast> iterator = toasts.iterator();
        while (iterator.hasNext()) {
            Toast toast = iterator.next();
            // A toast is removed once its age reaches its duration, the same moment its fade-out
            // in visibility reaches zero.
            if (now - toast.createdAtMs >= toast.durationMs) iterator.remove();
        }
    }

    /**
     * Slides a card in from the right over 260 ms with a cubic ease-out. The start offset of
     * TOAST_W + 12 puts the left edge exactly at the window's right edge. At 130 ms, eased = 1 -
     * 0.5^3 = 0.875 and the offset is round(0.125 * 264) = 33 px.
     */
    private static int animatedX(Toast toast, long now, int targetX) {
        long age = Math.max(0L, now - toast.createdAtMs);
        float t = Math.min(1.0F, age / 260.0F);
        float eased = 1.0F - (float) Math.pow(1.0F - t, 3.0);
        return targetX + Math.round((1.0F - eased) * (TOAST_W + 12));
    }

    /**
     * Fades in over the first 160 ms and out over the last 420 ms, taking the lower of the two.
     * Example: a 4500 ms toast at age 4290 has 210 ms left, so visibility is 0.5.
     */
    private static float visibility(Toast toast, long now) {
        long age = Math.max(0L, now - toast.createdAtMs);
        long remaining = toast.durationMs - age;
        float fadeIn = Math.min(1.0F, age / 160.0F);
        float fadeOut = Math.min(1.0F, remaining / 420.0F);
        return Math.max(0.0F, Math.min(fadeIn, fadeOut));
    }

    /**
     * Drops characters from the end one at a time until the prefix plus "..." fits maxWidth; if
     * not even one character fits, only "..." is returned.
     */
    private static String trim(Minecraft client, String value, int maxWidth) {
        String text = value == null ? "" : value;
        if (client.font.width(text) <= maxWidth) return text;
        String suffix = "...";
        int suffixW = client.font.width(suffix);
        int end = text.length();
        while (end > 0 && client.font.width(text.substring(0, end)) + suffixW > maxWidth) {
            end--;
        }
        return text.substring(0, Math.max(0, end)) + suffix;
    }

    /**
     * Null or blank names become "A player", and that fallback is also what push stores as the
     * target.
     */
    private static String safeName(String username) {
        return username == null || username.isBlank() ? "A player" : username;
    }

    /**
     * Both edges count as inside, so the hit area spans w + 1 positions across.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /**
     * Alpha is clamped to 0..255 and replaces the color's top byte; the color's own alpha is
     * discarded.
     */
    private static int withAlpha(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) & 0xFF) << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Draws a 1 px outline from four fills: the top and bottom rows span the full width and the
     * side columns the full height, so each corner pixel is painted twice.
     */
    private static void border(GuiGraphicsExtractor context, int x, int y, int w, int h, int color) {
        context.fill(x, y, x + w, y + 1, color);
        context.fill(x, y + h - 1, x + w, y + h, color);
        context.fill(x, y, x + 1, y + h, color);
        context.fill(x + w - 1, y, x + w, y + h, color);
    }
}
