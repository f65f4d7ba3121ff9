/*
 * Draws one profile card that serves both the local player and any other player, and lets the
 * viewer act on that player. `init` turns the screen size into a panel, a left outfit-preview
 * column and a right info column, and builds the buttons for that layout. It also registers the
 * screen as a social listener so that later network changes can relabel those buttons. Every frame
 * the data is resolved afresh through `currentFriend` and `targetProfile`. These fall back from
 * the live friend record to a saved snapshot, then to a public profile, then to an empty profile,
 * and privacy flags gate each shown field. Drawing fills hover and link fields that the tooltip
 * and the click handler read, and the modal takes all input while it is open.
 */
package gg.zensatec.mod.client.gui;

import com.mojang.authlib.GameProfile;

import gg.zensatec.mod.client.cosmetic.OrbitalCosmeticItems;
import gg.zensatec.mod.client.cosmetic.OrbitalWingRenderer;
import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.gui.widget.OrbitalPlayerSkinWidget;
import gg.zensatec.mod.client.social.OrbitalCollectorTier;
import gg.zensatec.mod.client.social.OrbitalProfileRank;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Orbital profile card. The same screen shows the local player's own profile
 * and the public profile of friends and other players.
 */
public final class OrbitalProfileScreen extends Screen implements OrbitalSocialNetwork.Listener {
    /**
     * ARGB colours: the top byte is alpha, so `PANEL` is drawn slightly translucent and the rest
     * are opaque.
     */
    private static final int PANEL = 0xF5161120;
    private static final int PANEL_INNER = 0xFF202020;
    private static final int CARD = 0xFF231B2B;
    private static final int BORDER = 0xFF48335A;
    private static final int DIVIDER = 0xFF3D2467;
    private static final int TEXT = 0xFFF3E8FF;
    private static final int MUTED = 0xFFB5A7C4;
    private static final int ONLINE = 0xFF55FF77;
    private static final int OFFLINE = 0xFF777777;
    private static final int DANGER = 0xFFFF7777;
    /**
     * Formatting an `Instant` with month or hour fields needs a zone, so both formatters carry the
     * system zone and show local time.
     */
    private static final DateTimeFormatter JOINED = DateTimeFormatter.ofPattern("MMM yyyy").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter LAST_SEEN = DateTimeFormatter.ofPattern("MMM d, HH:mm").withZone(ZoneId.systemDefault());

    private final Screen parent;
    private final OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
    private final OrbitalVaultData vault = OrbitalVaultData.get();
    /**
     * Cache of item-model preview stacks keyed by cosmetic id, filled lazily by
     * `drawCosmeticThumbnail`. Each stack is built once per id for the life of this screen.
     */
    private final Map<String, ItemStack> cosmeticThumbnails = new HashMap<>();
    /**
     * True when the card shows the local player. It chooses the vault and self-profile as data
     * sources, skips privacy checks and swaps the social action buttons for Edit and Find.
     */
    private final boolean self;
    private final String targetUsername;
    private final String targetUuid;
    /**
     * Last known friend record for the target. `currentFriend` falls back to it only while the
     * network is disconnected. `refreshFriendSnapshot` replaces it whenever a live record exists.
     */
    private OrbitalSocialNetwork.Friend friendSnapshot;

    private OrbitalPlayerSkinWidget skinWidget;
    private Supplier<PlayerSkin> skinSupplier;
    private Button backButton;
    private Button messageButton;
    private Button removeButton;
    private Button blockButton;
    private Button muteButton;
    private Button reportButton;
    private Button giftButton;
    private Button noteButton;
    private Button featuredDetailsButton;
    private Button editButton;
    private Button findPlayerButton;
    private Button overviewButton;
    private Button cosmeticsButton;
    /**
     * False shows the identity and stats view. True shows the equipped-cosmetics grid. The tab
     * buttons and the featured Details button flip it.
     */
    private boolean cosmeticsTab;
    /**
     * Rows of social action buttons, 1 or 2, set only for other players. It stays 0 for self,
     * which is harmless because every layout check that reads it is reached only when `self` is
     * false.
     */
    private int actionRows;
    private final OrbitalVaultPreferences previewPreferences = OrbitalVaultPreferences.forCurrentAccount();
    /**
     * Preview rotation and zoom live here rather than only in the widget, so they survive the
     * widget being rebuilt on resize. Yaw is in degrees, pitch is kept within ±32 and zoom within
     * 0.35–1.65.
     */
    private float previewYaw;
    private float previewPitch;
    private float previewZoom = 1.0F;
    private boolean previewDragging;
    /**
     * Set when the viewer zoomed by hand and cleared when the framing is refit.
     */
    private boolean previewManualZoom;
    /**
     * Stage rectangle around the skin widget, computed in `init`. It is the hit area for drag and
     * scroll and the widget's hard clip rectangle.
     */
    private int previewStageX;
    private int previewStageY;
    private int previewStageW;
    private int previewStageH;

    private int panelX, panelY, panelW, panelH;
    private int leftX, leftY, leftW;
    private int infoX, infoY, infoW;
    /**
     * Start time for the intro animation. `init` resets it, so each open or resize replays the
     * intro.
     */
    private long openedAtNanos = System.nanoTime();
    /**
     * Guards against registering this screen as a listener twice, because `init` runs again on
     * every resize and on return from a child screen.
     */
    private boolean listening;
    /**
     * Short status text shown above the action buttons until `actionStatusUntilMs` passes.
     */
    private String actionStatus = "";
    private long actionStatusUntilMs;
    /**
     * Tooltip text for the hovered element. It is cleared at the start of each frame's info
     * drawing and set by whichever draw call finds the mouse over its bounds.
     */
    private String hoveredBadgeTitle = "";
    /**
     * Hit rectangle of the favourite-server link. `drawIdentityCard` writes it each frame and
     * `mouseClicked` reads it, so the link is clickable only where it was last drawn.
     */
    private int favoriteServerX;
    private int favoriteServerY;
    private int favoriteServerW;
    private String visibleFavoriteServer = "";
    private String hoveredBadgeDetail = "";
    /**
     * Confirmation dialog shared by the Remove and Block actions. While open it takes clicks, keys
     * and Esc, and blocks scrolling and dragging.
     */
    private final OrbitalModal modal = new OrbitalModal();
    /**
     * Builds the card for the local player from the client's game profile name and id, with no
     * friend snapshot.
     */
    public static OrbitalProfileScreen self(Screen parent) {
        Minecraft client = Minecraft.getInstance();
        GameProfile profile = client.getGameProfile();
        return new OrbitalProfileScreen(parent, true, profile.name(), profile.id().toString(), null);
    }

    /**
     * Builds the card from a friend record, which also becomes the snapshot. A null record gives
     * the name "Unknown" and an empty UUID.
     */
    public static OrbitalProfileScreen friend(Screen parent, OrbitalSocialNetwork.Friend friend) {
        return new OrbitalProfileScreen(parent, false, friend == null ? "Unknown" : friend.username(),
                friend == null ? "" : friend.uuid(), friend);
    }

    /**
     * Builds the card for an arbitrary player. The friend lookup by name means a player who is
     * already a friend starts with a snapshot.
     */
    public static OrbitalProfileScreen player(Screen parent, String username, String uuid) {
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        OrbitalSocialNetwork.Friend friend = network.friend(username);
        return new OrbitalProfileScreen(parent, false, username, uuid, friend);
    }

    /**
     * Null names become "Unknown" and null UUIDs become an empty string, so the rest of the class
     * never checks these two fields for null.
     */
    private OrbitalProfileScreen(Screen parent, boolean self, String targetUsername, String targetUuid,
            OrbitalSocialNetwork.Friend friendSnapshot) {
        super(Component.literal("Profile"));
        this.parent = parent;
        this.self = self;
        this.targetUsername = targetUsername == null ? "Unknown" : targetUsername;
        this.targetUuid = targetUuid == null ? "" : targetUuid;
        this.friendSnapshot = friendSnapshot;
    }

    /**
     * Runs on first open, on every resize and on return from a child screen, and rebuilds all
     * widgets from scratch.
     */
    @Override
    protected void init() {
        openedAtNanos = System.nanoTime();
        // The first pass clamps the panel to 300–900 by 295–480. The second lets it shrink below
        // those floors on tiny screens. At 854×480 the panel is 836×460; at width 250 it becomes
        // min(300, max(220, 242)) = 242.
        panelW = Math.min(900, Math.max(300, width - 18));
        panelH = Math.min(480, Math.max(295, height - 20));
        panelW = Math.min(panelW, Math.max(220, width - 8));
        panelH = Math.min(panelH, Math.max(235, height - 8));
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        // The left column is fixed at 226 on wide panels, otherwise a third of the panel with a
        // floor of 106. At 854×480: panelX 9, leftX 19, infoX 255 and infoW 9 + 836 − 10 − 255 =
        // 580.
        leftW = panelW >= 700 ? 226 : Math.max(106, panelW / 3);
        leftX = panelX + 10;
        leftY = panelY + 42;
        infoX = leftX + leftW + 10;
        infoY = leftY + 30;
        infoW = panelX + panelW - 10 - infoX;

        int tabGap = 6;
        // The two tabs share the info width with a 6 px gap, each at least 46 wide; for infoW 580
        // each is 287.
        int tabW = Math.max(46, (infoW - tabGap) / 2);
        overviewButton = addRenderableWidget(OrbitalButtons.create(infoX, leftY, tabW, 21,
                Component.literal("Overview"), () -> cosmeticsTab = false));
        cosmeticsButton = addRenderableWidget(OrbitalButtons.create(infoX + tabW + tabGap, leftY, tabW, 21,
                Component.literal("Cosmetics"), () -> cosmeticsTab = true));

        // Back goes through `onClose`, which unregisters the listener before returning to the
        // parent.
        backButton = OrbitalButtons.create(panelX + 8, panelY + 6, 24, 20,
                Component.literal("<"), this::onClose);
        addRenderableWidget(backButton);
        // Profile editing and player lookup are offered only on the local player's own card. Both
        // child screens get this screen as their parent.
        if (self) {
            editButton = OrbitalButtons.create(panelX + panelW - 72, panelY + 6, 62, 20,
                    Component.literal("Edit Profile"), () -> {
                        if (minecraft != null) minecraft.gui.setScreen(new OrbitalProfileEditScreen(this));
                    });
            findPlayerButton = OrbitalButtons.create(panelX + panelW - 146, panelY + 6, 68, 20,
                    Component.literal("Find Player"), () -> {
                        if (minecraft != null) minecraft.gui.setScreen(new OrbitalProfileLookupScreen(this));
                    });
            addRenderableWidget(findPlayerButton);
            addRenderableWidget(editButton);
        }

        Minecraft mc = Minecraft.getInstance();
        ResolvableProfile component = profileComponent(mc);
        // The supplier is asked each time the widget draws, so a skin that finishes loading later
        // appears without a rebuild. It uses the live player skin for self when in a world, and
        // otherwise the render cache entry for the profile built once above.
        skinSupplier = () -> self && mc.player != null
                ? mc.player.getSkin()
                : mc.playerSkinRenderCache().getOrDefault(component).playerSkin();
        // The stage sits under the heading and above the preview controls. `controlReserve` leaves
        // 84 px for the three control rows of a narrow column, or 68 px for two rows.
        int previewCardBottom = panelY + panelH - 12;
        int cosmeticAreaX = leftX + 8;
        int cosmeticAreaY = leftY + 26;
        int cosmeticAreaW = Math.max(40, leftW - 16);
        // With the 854×480 example: leftY 52, card bottom 458, stage y 78, area height 372 and
        // stage height 372 − 68 = 304.
        int cosmeticAreaH = Math.max(64, previewCardBottom - cosmeticAreaY - 8);
        int controlReserve = leftW < 185 ? 84 : 68;
        previewStageX = cosmeticAreaX;
        previewStageY = cosmeticAreaY;
        previewStageW = cosmeticAreaW;
        previewStageH = Math.max(42, cosmeticAreaH - controlReserve);
        // The widget fits inside the stage but is capped by a column-based size. For leftW 226 the
        // width is min(200, round(144 × 0.87) = 125) = 125, and for panelH 460 the height is
        // min(296, round(248 × 0.88) = 218) = 218.
        int previewW = Math.min(Math.max(48, previewStageW - 10), Math.max(52, Math.round(Math.min(144, leftW - 30) * 0.87F)));
        int previewH = Math.min(Math.max(48, previewStageH - 8), Math.max(56, Math.round(Math.min(248, panelH - 116) * 0.88F)));
        // The widget is centred across the stage and set 8 px above vertical centre, but never
        // closer than 2 px to the top. In the example it lands at (69, 113).
        int previewX = previewStageX + (previewStageW - previewW) / 2;
        int previewY = previewStageY + Math.max(2, (previewStageH - previewH) / 2 - 8);
        skinWidget = new OrbitalPlayerSkinWidget(previewW, previewH, mc.getEntityModels(), skinSupplier,
                this::profileCapeTexture,
                () -> profilePreviewCosmetic(OrbitalVaultData.Slot.HEADWEAR),
                () -> profilePreviewCosmetic(OrbitalVaultData.Slot.EARS),
                () -> profilePreviewCosmetic(OrbitalVaultData.Slot.BACK),
                () -> profilePreviewCosmetic(OrbitalVaultData.Slot.WINGS),
                () -> profilePreviewCosmetic(OrbitalVaultData.Slot.HANDHELD),
                () -> profilePreviewCosmetic(OrbitalVaultData.Slot.BALLOON),
                () -> profilePreviewCosmetic(OrbitalVaultData.Slot.PET));
        skinWidget.setPosition(previewX, previewY);
        // Padding is the gap from the widget to each stage edge, so the model can render into the
        // whole stage. In the example the gaps are left 42, top 35, right 43 and bottom 51.
        int renderPadLeft = Math.max(0, previewX - previewStageX);
        int renderPadTop = Math.max(0, previewY - previewStageY);
        int renderPadRight = Math.max(0, (previewStageX + previewStageW) - (previewX + previewW));
        int renderPadBottom = Math.max(0, (previewStageY + previewStageH) - (previewY + previewH));
        // Moves up to 18 px of the bottom padding to the top, which raises the model. With bottom
        // 51 the lift is 18, so the padding becomes top 53 and bottom 33.
        int modelLift = Math.min(18, Math.max(0, renderPadBottom - 2));
        skinWidget.setRenderViewportPadding(renderPadLeft, renderPadTop + modelLift, renderPadRight, renderPadBottom - modelLift);
        skinWidget.setHardClipRect(previewStageX, previewStageY, previewStageX + previewStageW, previewStageY + previewStageH);
        // Reapplies the rotation kept in fields, so a resize keeps the view angle.
        skinWidget.setPreviewYaw(previewYaw);
        skinWidget.setPreviewPitch(previewPitch);
        skinWidget.setPreviewMotion(previewMotionEnabled());
        skinWidget.setSmoothPreviewZoom(previewMotionEnabled());
        // Zoom is refit on every `init`, so a manual zoom does not survive a resize.
        resetPreviewFraming();
        addRenderableWidget(skinWidget);
        // Details sits at the card's top-right and only switches to the Cosmetics tab. It reads
        // "Info" when the column is under 145 px.
        featuredDetailsButton = addRenderableWidget(OrbitalButtons.create(leftX + Math.max(6, leftW - 57), leftY + 6, 49, 17,
                Component.literal(leftW < 145 ? "Info" : "Details"), () -> cosmeticsTab = true));
        // Enabled for self, or when the profile is visible and neither cosmetics nor the featured
        // outfit is turned off. Privacy keys missing from the map count as allowed.
        featuredDetailsButton.active = self || (!profileHidden()
                && targetProfile().privacy().getOrDefault("show_cosmetics", true)
                && targetProfile().privacy().getOrDefault("show_featured_outfit", true));

        // Seven actions in one row when infoW is 520 or more, otherwise two rows of four slots.
        // For infoW 580: buttonW = (580 − 6 × 5) / 7 = 78.
        if (!self) {
            int gap = 5;
            actionRows = infoW < 520 ? 2 : 1;
            int perRow = actionRows == 2 ? 4 : 7;
            int buttonW = Math.max(31, (infoW - gap * (perRow - 1)) / perRow);
            // The buttons sit 33 px above the panel bottom in one row. With two rows they sit 57
            // px up, so the second row at +25 (21 tall plus a 4 px gap) ends at the same place.
            int actionsY = panelY + panelH - (actionRows == 2 ? 57 : 33);
            int x = infoX;
            messageButton = OrbitalButtons.create(x, actionsY, buttonW, 21, Component.literal(buttonW < 55 ? "DM" : "Message"), () -> {
                if (minecraft != null) minecraft.gui.setScreen(new OrbitalSocialScreen(this, targetUsername));
            });
            x += buttonW + gap;
            // The label reflects friendship at build time and `onSocialChanged` relabels it. The
            // click checks friendship afresh, so the action follows the current state rather than
            // the label.
            removeButton = OrbitalButtons.create(x, actionsY, buttonW, 21,
                    Component.literal(network.isFriend(targetUsername) ? "Remove" : buttonW < 63 ? "Add" : "Add Friend"), () -> {
                        if (!network.isFriend(targetUsername)) {
                            network.sendFriendRequest(targetUsername);
                            actionStatus = "Friend request sent to " + targetUsername;
                            actionStatusUntilMs = System.currentTimeMillis() + 2600L;
                            return;
                        }
                        // Removal always shows a status line. It asks first only when
                        // confirmations are on in the settings.
                        Runnable remove = () -> {
                            network.removeFriend(targetUsername);
                            actionStatus = "Removing " + targetUsername + "...";
                            actionStatusUntilMs = System.currentTimeMillis() + 2600L;
                        };
                        if (OrbitalSettings.get().confirmations()) {
                            modal.open("Remove friend?", "Remove " + targetUsername + " from your Orbital friends?", "Remove", true, remove);
                        } else {
                            remove.run();
                        }
                    });
            x += buttonW + gap;
            giftButton = OrbitalButtons.create(x, actionsY, buttonW, 21, Component.literal("Gift"), () -> {
                if (minecraft != null) minecraft.gui.setScreen(OrbitalCosmeticGiftScreen.forFriend(this, targetUsername));
            });
            x += buttonW + gap;
            noteButton = OrbitalButtons.create(x, actionsY, buttonW, 21, Component.literal("Note"), () -> {
                if (minecraft != null) minecraft.gui.setScreen(new OrbitalFriendNoteScreen(this, targetUsername));
            });
            // With two rows, Mute, Block and Report start a new row at the info column's left
            // edge. With one row they follow Note on the same line.
            int secondY = actionRows == 2 ? actionsY + 25 : actionsY;
            x = actionRows == 2 ? infoX : x + buttonW + gap;
            muteButton = OrbitalButtons.create(x, secondY, buttonW, 21,
                    Component.literal(network.isMuted(targetUsername) ? (buttonW < 55 ? "Unmt" : "Unmute") : "Mute"), () -> {
                        if (network.isMuted(targetUsername)) network.unmuteUser(targetUsername);
                        else network.muteUser(targetUsername);
                    });
            x += buttonW + gap;
            blockButton = OrbitalButtons.create(x, secondY, buttonW, 21, Component.literal("Block"), () -> {
                // Block state is read at click time and captured, so the modal's confirm does the
                // opposite of what was true when it opened. The same boolean flag is passed as
                // true for Block and false for Unblock.
                boolean blocked = network.isBlocked(targetUsername);
                Runnable changeBlock = () -> {
                    if (blocked) network.unblockUser(targetUsername);
                    else network.blockUser(targetUsername);
                    actionStatus = (blocked ? "Unblocking " : "Blocking ") + targetUsername + "...";
                    actionStatusUntilMs = System.currentTimeMillis() + 2600L;
                };
                modal.open(blocked ? "Unblock player?" : "Block player?",
                        (blocked ? "Unblock " : "Block ") + targetUsername + "?",
                        blocked ? "Unblock" : "Block", !blocked, changeBlock);
            });
            x += buttonW + gap;
            reportButton = OrbitalButtons.create(x, secondY, buttonW, 21, Component.literal("Report"), () -> {
                if (minecraft != null) minecraft.gui.setScreen(OrbitalReportScreen.player(this, targetUsername));
            });
            addRenderableWidget(messageButton);
            addRenderableWidget(removeButton);
            addRenderableWidget(giftButton);
            addRenderableWidget(noteButton);
            addRenderableWidget(muteButton);
            addRenderableWidget(blockButton);
            addRenderableWidget(reportButton);
        }

        // Registered only once across repeated `init` calls; `onClose` clears the flag.
        if (!listening) {
            network.addListener(this);
            listening = true;
        }
        // The local player's card publishes the current profile state to the network each time it
        // is built.
        if (self) network.publishProfileState();
        // Runs before the states below, so the friend snapshot is current when they are decided.
        refreshFriendSnapshot();
        // Notes are only for current friends who are not blocked.
        if (noteButton != null) {
            noteButton.active = !network.isBlocked(targetUsername) && network.isFriend(targetUsername);
        }
        if (featuredDetailsButton != null) {
            featuredDetailsButton.active = self || (!profileHidden()
                    && targetProfile().privacy().getOrDefault("show_cosmetics", true)
                    && targetProfile().privacy().getOrDefault("show_featured_outfit", true));
        }
        // Gifting needs a friend record, no block, gifting enabled on the network, a friend who
        // accepts gifts, and a known friendship start at least 86,400,000 ms (24 h) ago.
        // `onSocialChanged` repeats the same test.
        if (giftButton != null) {
            OrbitalSocialNetwork.Friend f = network.friend(targetUsername);
            giftButton.active = !network.isBlocked(targetUsername) && f != null
                    && network.giftingEnabled() && f.acceptsGifts()
                    && f.friendSince() > 0L
                    && System.currentTimeMillis() - f.friendSince() >= 24L * 60L * 60L * 1000L;
        }
        // Asks the network for the profile when no friend record is usable, so public data can
        // fill the card later.
        if (!self && currentFriend() == null) network.requestProfile(targetUsername);
    }

    /**
     * The target UUID, or failing that the public profile's UUID, is parsed into a UUID-based
     * profile. A blank, null or malformed value makes the parse throw and falls back to a
     * name-based profile.
     */
    private ResolvableProfile profileComponent(Minecraft mc) {
        if (self) return ResolvableProfile.createResolved(mc.getGameProfile());
        String resolvedUuid = targetUuid;
        OrbitalSocialNetwork.PublicProfile publicProfile = network.publicProfile(targetUsername);
        if ((resolvedUuid == null || resolvedUuid.isBlank()) && publicProfile != null && publicProfile.profile() != null) {
            resolvedUuid = publicProfile.profile().uuid();
        }
        try {
            return ResolvableProfile.createUnresolved(UUID.fromString(resolvedUuid));
        } catch (Exception ignored) {
            return ResolvableProfile.createUnresolved(targetUsername);
        }
    }

    /**
     * Never hidden for self. Another player is hidden only when "profile_visible" is explicitly
     * false.
     */
    private boolean profileHidden() {
        return !self && !targetProfile().privacy().getOrDefault("profile_visible", true);
    }

    /**
     * For others, the equipped map is keyed by slot enum name and comes from the friend record, or
     * from the public profile when the friend has none. Its ids go through `vault.find`, so an
     * unknown id or an empty slot gives null.
     */
    private OrbitalVaultData.Cosmetic profileCosmetic(OrbitalVaultData.Slot slot) {
        if (self) return vault.equipped(slot);
        if (profileHidden()) return null;
        if (!targetProfile().privacy().getOrDefault("show_cosmetics", true)) {
            return null;
        }
        OrbitalSocialNetwork.Friend friend = currentFriend();
        Map<String, String> equipped = friend == null ? null : friend.equipped();
        if (equipped == null) {
            OrbitalSocialNetwork.PublicProfile pub = network.publicProfile(targetUsername);
            equipped = pub == null ? null : pub.equipped();
        }
        if (equipped == null) return null;
        String id = equipped.get(slot.name());
        return id == null ? null : vault.find(id);
    }

    /**
     * The cape goes through the preview rules, so a hidden outfit also hides the cape texture.
     */
    private Identifier profileCapeTexture() {
        OrbitalVaultData.Cosmetic cape = profilePreviewCosmetic(OrbitalVaultData.Slot.CAPE);
        return vault.cosmeticTexture(cape);
    }

    /**
     * Unlike `profileCosmetic`, the preview also respects "show_featured_outfit". The loadout
     * grid, which calls `profileCosmetic` directly, can still list items while the model preview
     * shows none.
     */
    private OrbitalVaultData.Cosmetic profilePreviewCosmetic(OrbitalVaultData.Slot slot) {
        if (!self && (
                profileHidden()
                        || !targetProfile().privacy().getOrDefault("show_featured_outfit", true)
                        || !targetProfile().privacy().getOrDefault("show_cosmetics", true)
        )) {
            return null;
        }
        OrbitalVaultData.Cosmetic cosmetic = profileCosmetic(slot);
        // Another player's wings show in that player's chosen colour, as in the world.
        if (self || slot != OrbitalVaultData.Slot.WINGS || cosmetic == null) return cosmetic;
        return vault.wingForWorld(cosmetic, network.worldWingVariant(targetUsername, cosmetic.id()));
    }
    /**
     * Motion is on only when the stored preference allows it and reduced motion is off in the
     * settings.
     */
    private boolean previewMotionEnabled() {
        return previewPreferences.previewMotion() && !OrbitalSettings.get().reducedMotion();
    }

    /**
     * Flips the stored preference, then pushes the effective value, which reduced motion can still
     * force off.
     */
    private void togglePreviewMotion() {
        previewPreferences.setPreviewMotion(!previewPreferences.previewMotion());
        if (skinWidget != null) {
            skinWidget.setPreviewMotion(previewMotionEnabled());
            skinWidget.setSmoothPreviewZoom(previewMotionEnabled());
        }
    }

    /**
     * Computes a zoom that fits the current outfit into the stage from the stage and widget sizes.
     * It clears the manual-zoom flag.
     */
    private void resetPreviewFraming() {
        if (skinWidget == null) return;
        previewZoom = OrbitalVaultFraming.fit(previewStageW, previewStageH, skinWidget.getWidth(), skinWidget.getHeight(), this::profilePreviewCosmetic);
        previewManualZoom = false;
        skinWidget.setPreviewZoom(previewZoom);
    }

    /**
     * Clamped to 0.35–1.65; at 1.60, one +0.12 step gives 1.65, not 1.72.
     */
    private void zoomPreview(float amount) {
        previewManualZoom = true;
        previewZoom = Math.max(0.35F, Math.min(1.65F, previewZoom + amount));
        if (skinWidget != null) skinWidget.setPreviewZoom(previewZoom);
    }

    private void applyPreviewRotation() {
        if (skinWidget != null) {
            skinWidget.setPreviewYaw(previewYaw);
            skinWidget.setPreviewPitch(previewPitch);
        }
    }

    /**
     * A blocked player has no friend record here, even if the two are still friends. While
     * connected only the live record counts, so a removed friend shows as a non-friend. Offline,
     * the live record or else the snapshot is used.
     */
    private OrbitalSocialNetwork.Friend currentFriend() {
        if (self || network.isBlocked(targetUsername)) return null;
        OrbitalSocialNetwork.Friend live = network.friend(targetUsername);
        return network.isConnected() ? live : (live != null ? live : friendSnapshot);
    }

    /**
     * Returns the friend's profile, else the public profile, else an empty profile built from the
     * target name and UUID.
     */
    private OrbitalSocialNetwork.ProfileData targetProfile() {
        if (self) return network.selfProfile();
        OrbitalSocialNetwork.Friend friend = currentFriend();
        if (friend != null && friend.profile() != null) return friend.profile();
        OrbitalSocialNetwork.PublicProfile publicProfile = network.publicProfile(targetUsername);
        return publicProfile == null || publicProfile.profile() == null
                ? OrbitalSocialNetwork.ProfileData.empty(targetUsername, targetUuid)
                : publicProfile.profile();
    }

    /**
     * For self, online means the network connection is up. For others, a hidden online status
     * reads as offline.
     */
    private boolean targetOnline() {
        OrbitalSocialNetwork.ProfileData profile = targetProfile();
        if (self) return network.isConnected();
        return profile.privacy().getOrDefault("show_online", true) && profile.online();
    }

    /**
     * The custom presence text wins when set. Otherwise the text follows `targetOnline`, and a
     * private online status shows "Status private" instead.
     */
    private String targetPresence() {
        OrbitalSocialNetwork.ProfileData profile = targetProfile();
        if (self && !network.isConnected()) return "Offline";
        if (!self && !profile.privacy().getOrDefault("show_online", true)) {
            return "Status private";
        }
        String presence = profile.presence();
        if (presence != null && !presence.isBlank()) return presence;
        return targetOnline() ? "Online" : "Offline";
    }

    /**
     * For self, the network ranks are copied and, for one hard-coded username compared without
     * case, OWNER and DEVELOPER are added unless already present ("DEV" counts as developer). The
     * result is returned as an unmodifiable copy.
     */
    private List<String> targetRankIds() {
        if (self) {
            List<String> ranks = new ArrayList<>(network.selfRanks());
            if ("ExampleOwner".equalsIgnoreCase(targetUsername)) {
                if (ranks.stream().noneMatch("OWNER"::equalsIgnoreCase)) ranks.add("OWNER");
                if (ranks.stream().noneMatch(r -> "DEVELOPER".equalsIgnoreCase(r) || "DEV".equalsIgnoreCase(r))) {
                    ranks.add("DEVELOPER");
                }
            }
            return List.copyOf(ranks);
        }
        OrbitalSocialNetwork.Friend friend = currentFriend();
        if (friend != null) return friend.ranks();
        OrbitalSocialNetwork.PublicProfile publicProfile = network.publicProfile(targetUsername);
        return publicProfile == null ? List.of() : publicProfile.ranks();
    }

    private List<OrbitalProfileRank> targetRanks() {
        return OrbitalProfileRank.parseAll(targetRankIds());
    }

    private OrbitalProfileRank primaryStaffRank() {
        return OrbitalProfileRank.primaryStaffRank(targetRankIds());
    }

    /**
     * For others the count is 0 when the profile is hidden or the collection is private. A
     * negative count from the network also becomes 0.
     */
    private int targetOwnedCount() {
        if (self) return vault.ownedIds().size();
        if (profileHidden() || !targetProfile().privacy().getOrDefault("show_collection", true)) return 0;
        OrbitalSocialNetwork.Friend friend = currentFriend();
        if (friend != null) return friend.ownedCount() < 0 ? 0 : Math.max(0, friend.ownedCount());
        OrbitalSocialNetwork.PublicProfile publicProfile = network.publicProfile(targetUsername);
        if (publicProfile == null) return 0;
        return publicProfile.ownedCount() < 0 ? 0 : Math.max(0, publicProfile.ownedCount());
    }

    private OrbitalCollectorTier collectorTier() {
        return OrbitalCollectorTier.forOwnedCount(targetOwnedCount());
    }

    /**
     * Relabels the buttons from the live network state, using each button's actual width with the
     * same thresholds as `init`. It also re-decides Note and Gift availability.
     */
    @Override
    public void onSocialChanged() {
        refreshFriendSnapshot();
        if (blockButton != null) {
            blockButton.setMessage(Component.literal(network.isBlocked(targetUsername) ? "Unblock" : "Block"));
        }
        if (muteButton != null) {
            muteButton.setMessage(Component.literal(network.isMuted(targetUsername)
                    ? (muteButton.getWidth() < 55 ? "Unmt" : "Unmute") : "Mute"));
        }
        if (removeButton != null) {
            removeButton.setMessage(Component.literal(network.isFriend(targetUsername)
                    ? "Remove" : (removeButton.getWidth() < 63 ? "Add" : "Add Friend")));
        }
        if (noteButton != null) {
            noteButton.active = !network.isBlocked(targetUsername) && network.isFriend(targetUsername);
        }
        if (giftButton != null) {
            OrbitalSocialNetwork.Friend f = network.friend(targetUsername);
            giftButton.active = !network.isBlocked(targetUsername) && f != null
                    && network.giftingEnabled() && f.acceptsGifts()
                    && f.friendSince() > 0L
                    && System.currentTimeMillis() - f.friendSince() >= 24L * 60L * 60L * 1000L;
        }
    }

    /**
     * Only friend removal and blocking report here. A missing message becomes "Done" or "Action
     * failed" and stays for 3000 ms.
     */
    @Override
    public void onActionResult(String action, boolean success, String message) {
        if (self) return;
        if ("friend_remove".equals(action) || "friend_block".equals(action)) {
            actionStatus = message == null ? (success ? "Done" : "Action failed") : message;
            actionStatusUntilMs = System.currentTimeMillis() + 3000L;
        }
    }

    /**
     * Keeps the latest live record as the snapshot. When no friend record or public profile exists
     * and the network is up, it asks for the profile.
     */
    private void refreshFriendSnapshot() {
        if (self) return;
        OrbitalSocialNetwork.Friend live = network.friend(targetUsername);
        if (live != null) friendSnapshot = live;
        else if (network.publicProfile(targetUsername) == null && network.isConnected()) {
            network.requestProfile(targetUsername);
        }
    }

    /**
     * Draw order matters: background and panels first, then the info area, then widgets, then
     * Orbital button paint over them, then the status, tooltip, modal and notifications last, so
     * they sit above everything else.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        OrbitalUiMotion.beginScreenIntro(context, openedAtNanos, width, height);
        // The theme colour comes from the target's banner string, so each profile tints the whole
        // screen background.
        OrbitalProfileCustomization.Style profileStyle = OrbitalProfileCustomization.parse(targetProfile().banner());
        context.fill(0, 0, width, height, OrbitalProfileCustomization.background(profileStyle.theme()));
        OrbitalProfileStyle.panel(context, panelX, panelY, panelW, panelH);
        context.text(font, Component.literal(panelW < 460 ? "PROFILE" : "ORBITAL  /  PROFILE"), panelX + 42, panelY + 12, TEXT);

        // A 2 px purple underline marks the active tab, just below the tab buttons.
        int activeX = cosmeticsTab ? cosmeticsButton.getX() : overviewButton.getX();
        int activeW = cosmeticsTab ? cosmeticsButton.getWidth() : overviewButton.getWidth();
        context.fill(activeX + 3, leftY + 23, activeX + activeW - 3, leftY + 25, 0xFFA855F7);

        // The preview card spans from the tab row to 12 px above the panel bottom, 406 px in the
        // 854×480 example.
        int previewH = (panelY + panelH - 12) - leftY;
        OrbitalProfileStyle.card(context, leftX, leftY, leftW, previewH, false);
        int profileAccent = OrbitalProfileCustomization.accent(profileStyle.theme());
        context.fill(leftX + 2, leftY + 2, leftX + leftW - 2, leftY + 4, profileAccent);
        context.text(font, Component.literal(leftW < 135 ? "OUTFIT" : "FEATURED OUTFIT"), leftX + 10, leftY + 9, 0xFFD8B4FE);
        drawPreviewControls(context, mouseX, mouseY, leftX, leftY + previewH - 38, leftW);
        // The hover text is cleared every frame; the draw calls below fill it again when something
        // is hovered, and the tooltip is drawn after the widgets. So is the favourite server link,
        // which only a drawn identity card sets again.
        hoveredBadgeTitle = "";
        hoveredBadgeDetail = "";
        visibleFavoriteServer = "";
        // Any other player's card shows a loading skeleton while disconnected, or until a friend
        // record or public profile exists.
        boolean profileLoading = !self && (!network.isConnected()
                || (currentFriend() == null && network.publicProfile(targetUsername) == null));
        if (profileLoading) {
            OrbitalLoading.skeleton(context, infoX, infoY, infoW, Math.min(132, panelH - 126));
            context.centeredText(font, Component.literal("Loading Orbital profile..."), infoX + infoW / 2, infoY + 60, MUTED);
        } else if (profileHidden()) {
            OrbitalProfileStyle.card(context, infoX, infoY, infoW, 75, false);
            context.text(font, Component.literal("This profile is private"), infoX + 12, infoY + 21, MUTED);
        } else if (cosmeticsTab) {
            drawLoadout(context, mouseX, mouseY);
        } else {
            drawIdentityCard(context, mouseX, mouseY);
            drawStatsRow(context, mouseX, mouseY);
        }

        // `super` draws the registered widgets. Each Orbital button is then painted again on top
        // of that.
        super.extractRenderState(context, mouseX, mouseY, delta);
        OrbitalButtons.paintButton(context, backButton, null);
        OrbitalButtons.paintButton(context, overviewButton, null);
        OrbitalButtons.paintButton(context, cosmeticsButton, null);
        if (featuredDetailsButton != null) OrbitalButtons.paintButton(context, featuredDetailsButton, null);
        if (self && findPlayerButton != null) OrbitalButtons.paintButton(context, findPlayerButton, null);
        if (self && editButton != null) OrbitalButtons.paintButton(context, editButton, null);
        if (!self) {
            OrbitalButtons.paintButton(context, messageButton, null);
            OrbitalButtons.paintButton(context, removeButton, null);
            OrbitalButtons.paintButton(context, giftButton, null);
            OrbitalButtons.paintButton(context, noteButton, null);
            OrbitalButtons.paintButton(context, muteButton, null);
            OrbitalButtons.paintButton(context, blockButton, null);
            OrbitalButtons.paintButton(context, reportButton, null);
        }
        // The status line sits 12 px above the top action row: 57 + 12 = 69 for two rows, 33 + 12
        // = 45 for one.
        if (!actionStatus.isBlank() && System.currentTimeMillis() < actionStatusUntilMs) {
            context.centeredText(font, Component.literal(trim(actionStatus, infoW - 8)), infoX + infoW / 2,
                    panelY + panelH - (actionRows == 2 ? 69 : 45), MUTED);
        }
        // Drawn after the widgets so the tooltip is not covered by buttons.
        if (!hoveredBadgeTitle.isBlank()) {
            drawBadgeTooltip(context, mouseX, mouseY, hoveredBadgeTitle, hoveredBadgeDetail);
        }
        OrbitalUiMotion.endScreenIntro(context, openedAtNanos, width, height);
        modal.render(context, width, height, mouseX, mouseY);
        OrbitalNotifications.get().render(context);
    }

    private void drawIdentityCard(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // Card height leaves room for the action rows and is held between 96 and 194. In the
        // one-row example: 470 − 82 − 42 = 346, so 194, and from 177 up the banner grows 20 px.
        int cardH = Math.min(194, Math.max(96, panelY + panelH - infoY - (self ? 12 : actionRows == 2 ? 66 : 42)));
        int bannerExtra = cardH >= 177 ? 20 : 0;
        OrbitalSocialNetwork.ProfileData profile = targetProfile();
        OrbitalProfileStyle.card(context, infoX, infoY, infoW, cardH, false);
        OrbitalProfileCustomization.Style style = OrbitalProfileCustomization.parse(profile.banner());
        int bannerAccent = OrbitalProfileCustomization.bannerColor(style.banner(), style.theme());
        OrbitalDraw.roundedRect(context, infoX + 2, infoY + 2, infoW - 4, 31 + bannerExtra, 4, bannerAccent);
        context.fill(infoX + 1, infoY + 30 + bannerExtra, infoX + infoW - 1, infoY + 33 + bannerExtra, OrbitalProfileCustomization.accent(style.theme()));
        int statusColor = targetOnline() ? ONLINE : OFFLINE;
        String avatarUuid = targetProfile().uuid();
        OrbitalPlayerAvatar.draw(context, targetUsername, avatarUuid, infoX + 10, infoY + (bannerExtra > 0 ? 9 : 6),
                bannerExtra > 0 ? 32 : 25, targetOnline(), false);
        OrbitalProfileRank primary = primaryStaffRank();
        // The name is shortened so it never runs into a rank texture drawn at the right edge.
        int nameMaxW = infoW - (bannerExtra > 0 ? 70 : 62);
        if (primary != null && primary.hasTexture()) nameMaxW -= primary.textureWidth() + 12;
        context.text(font, Component.literal(trim(targetUsername, Math.max(24, nameMaxW))),
                infoX + (bannerExtra > 0 ? 50 : 43), infoY + (bannerExtra > 0 ? 12 : 8), TEXT);
        context.text(font, Component.literal(targetPresence()), infoX + (bannerExtra > 0 ? 50 : 43),
                infoY + (bannerExtra > 0 ? 28 : 21), statusColor);

        if (primary != null) drawPrimaryRank(context, primary, mouseX, mouseY);

        // Bio and status honour their privacy flags. When the status is empty, the line falls back
        // to a role description based on self and friendship.
        String bio = profile.privacy().getOrDefault("show_bio", true) && profile.bio() != null
                ? profile.bio().trim() : "";
        String status = profile.privacy().getOrDefault("show_status", true) && profile.status() != null
                ? profile.status().trim() : "";
        String identityLine = !status.isEmpty()
                ? status
                : (self ? "Your Orbital profile"
                : network.isFriend(targetUsername) ? "Orbital friend" : "Orbital player");
        context.text(font, Component.literal(trim(identityLine, infoW - 26)), infoX + 13, infoY + 43 + bannerExtra, 0xFFC8C4CC);
        if (!bio.isEmpty()) {
            context.text(font, Component.literal(trim(bio, infoW - 26)), infoX + 13, infoY + 57 + bannerExtra, MUTED);
        } else {
            context.text(font, Component.literal("No bio yet"), infoX + 13, infoY + 57 + bannerExtra, 0xFF67636B);
        }
        // Self always sees the favourite server. The hit rectangle is recomputed each frame, but
        // the link only counts when `visibleFavoriteServer` is non-empty.
        String server = self || profile.privacy().getOrDefault("show_favorite_server", true)
                ? (profile.favoriteServer() == null ? "" : profile.favoriteServer().trim()) : "";
        visibleFavoriteServer = profileHidden() ? "" : server;
        favoriteServerX = infoX + 13;
        favoriteServerY = infoY + 72 + bannerExtra;
        favoriteServerW = Math.min(infoW - 26, font.width("\u2605 " + server) + 10);
        if (!visibleFavoriteServer.isEmpty()) {
            boolean serverHovered = inside(mouseX, mouseY, favoriteServerX, favoriteServerY - 2, favoriteServerW, 15);
            context.text(font, Component.literal(trim("\u2605 " + server, infoW - 26)), favoriteServerX,
                    favoriteServerY, serverHovered ? 0xFFD8B4FE : 0xFFB79AD0);
            if (serverHovered) {
                context.fill(favoriteServerX, favoriteServerY + 10, favoriteServerX + Math.max(0, favoriteServerW - 4),
                        favoriteServerY + 11, 0xFFD8B4FE);
            }
        }
        // Friendship lines need a friend record, the friendship flag and at least 120 px beyond
        // the banner. Hours are whole: a friendship of 5 h 59 m gives hours 5 and "Gifting in
        // 19h", matching the gift button's 24 h rule.
        if (cardH >= 120 + bannerExtra && !self && profile.privacy().getOrDefault("show_friendship", true)
                && currentFriend() != null) {
            OrbitalSocialNetwork.Friend f = currentFriend();
            long age = f.friendSince() > 0L ? Math.max(0L, System.currentTimeMillis() - f.friendSince()) : 0L;
            long hours = age / 3_600_000L;
            String gift = f.friendSince() > 0L && network.giftingEnabled() && f.acceptsGifts()
                    ? (hours >= 24L ? "Gifting unlocked" : "Gifting in " + (24L - hours) + "h")
                    : "Gifting unavailable";
            String since = f.friendSince() > 0L
                    ? JOINED.format(Instant.ofEpochMilli(f.friendSince())) : "Unknown";
            context.text(font, Component.literal(trim("FRIENDS SINCE  " + since + "   \u2022   "
                    + gift, infoW - 26)), infoX + 13, infoY + 84 + bannerExtra, 0xFFAA91C3);
            if (profile.privacy().getOrDefault("show_last_seen", true)) {
                long seen = profile.lastSeen();
                String last = targetOnline() ? "Online now"
                        : (seen > 0L ? "Last online " + LAST_SEEN.format(Instant.ofEpochMilli(seen)) : "Last online unavailable");
                context.text(font, Component.literal(trim(last, infoW - 26)), infoX + 13, infoY + 96 + bannerExtra, 0xFF8F8798);
            }
        } else if (cardH >= 108 + bannerExtra && !self && profile.privacy().getOrDefault("show_last_seen", true)) {
            // Without friendship lines, last-seen moves up into their place, needing only 108 px
            // beyond the banner.
            long seen = profile.lastSeen();
            String last = targetOnline() ? "Online now"
                    : (seen > 0L ? "Last online " + LAST_SEEN.format(Instant.ofEpochMilli(seen)) : "Last online unavailable");
            context.text(font, Component.literal(trim(last, infoW - 26)), infoX + 13, infoY + 84 + bannerExtra, 0xFF8F8798);
        }
        // A private note for this player appears from 145 px of card height.
        if (cardH >= 145 + bannerExtra && !self) {
            String note = OrbitalFriendNotes.forCurrentAccount().get(targetUsername);
            if (!note.isBlank()) {
                context.text(font, Component.literal(trim("Note: " + note, infoW - 26)), infoX + 13, infoY + 108 + bannerExtra, 0xFF9286A2);
            }
        }
        // The badge showcase needs 156 px beyond the banner.
        if (cardH >= 156 + bannerExtra) {
            context.text(font, Component.literal("BADGE SHOWCASE"), infoX + 13, infoY + 121 + bannerExtra, 0xFFD8B4FE);
            drawProfileBadges(context, infoX + 13, infoY + 136 + bannerExtra, infoW - 26, mouseX, mouseY, primary);
        }
    }

    /**
     * The stats grid starts 199 px below infoY and is skipped unless a 39 px row fits above the
     * action buttons. Four columns are used from infoW 345: for 580, cardW = (580 − 15) / 4 = 141
     * and cardH 55.
     */
    private void drawStatsRow(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        OrbitalSocialNetwork.ProfileData profile = targetProfile();
        int y = infoY + 199;
        int availableBottom = panelY + panelH - (self ? 12 : actionRows == 2 ? 66 : 42);
        if (y + 39 > availableBottom) return;
        int gap = 5;
        int cols = infoW >= 345 ? 4 : 2;
        int cardW = Math.max(22, (infoW - gap * (cols - 1)) / cols);
        int cardH = cols == 4 ? 55 : 39;
        String joined = profile.createdAt() > 0L
                ? JOINED.format(Instant.ofEpochMilli(profile.createdAt()))
                : "—";
        String friends = self || profile.privacy().getOrDefault("show_friendship", true)
                ? Integer.toString(Math.max(0, profile.friendCount()))
                : "Private";
        String cosmetics = self || profile.privacy().getOrDefault("show_collection", true)
                ? (profile.ownedCount() < 0 ? "Private" : Integer.toString(Math.max(0, profile.ownedCount())))
                : "Private";
        OrbitalCollectorTier collector = collectorTier();
        // When the collection is private, the collector tier is also reported as private for
        // others.
        String collectorValue = "Private".equals(cosmetics) && !self
                ? "Private" : (collector == null ? "—" : "Tier " + collector.roman());
        String[] labels = {"JOINED", "FRIENDS", "COSMETICS", "COLLECTOR"};
        String[] values = {joined, friends, cosmetics, collectorValue};
        String[] details = {"Orbital member since " + joined, friends + " Orbital friends",
                profile.ownedCount() < 0 ? "Collection is private" : cosmetics + " cosmetics owned",
                collector == null ? "Collector tier unavailable" : collector.label()};
        // Cards are laid out left to right then down. The loop stops at the first card that would
        // cross the bottom limit, so later stats are dropped rather than overlapped.
        for (int i = 0; i < 4; i++) {
            int sx = infoX + (i % cols) * (cardW + gap);
            int sy = y + (i / cols) * (cardH + gap);
            int maxEnd = panelY + panelH - (self ? 10 : actionRows == 2 ? 65 : 40);
            if (sy + cardH > maxEnd) break;
            drawStatCard(context, sx, sy, cardW, cardH, labels[i], values[i], mouseX, mouseY, details[i]);
        }
    }

    /**
     * Stat cards reuse the badge tooltip fields. The title turns the upper-case label into title
     * case, so "JOINED" becomes "Joined".
     */
    private void drawStatCard(GuiGraphicsExtractor context, int x, int y, int w, int h, String label, String value,
            int mouseX, int mouseY, String tooltip) {
        boolean hovered = inside(mouseX, mouseY, x, y, w, h);
        OrbitalProfileStyle.card(context, x, y, w, h, hovered);
        context.centeredText(font, Component.literal(trim(label, w - 8)), x + w / 2, y + 5, MUTED);
        context.centeredText(font, Component.literal(trim(value, w - 8)), x + w / 2, y + h - 17,
                hovered ? 0xFFE7D6F5 : TEXT);
        if (hovered) {
            hoveredBadgeTitle = label.substring(0, 1) + label.substring(1).toLowerCase();
            hoveredBadgeDetail = tooltip;
        }
    }

    /**
     * A textured rank is drawn at the card's top-right with a hover tooltip. An untextured rank
     * becomes a bordered text pill in the rank colour, with no tooltip.
     */
    private void drawPrimaryRank(GuiGraphicsExtractor context, OrbitalProfileRank rank, int mouseX, int mouseY) {
        if (rank.hasTexture()) {
            int x = infoX + infoW - rank.textureWidth() - 12;
            int y = infoY + 13;
            context.blit(RenderPipelines.GUI_TEXTURED, rank.texture(), x, y, 0.0F, 0.0F,
                    rank.textureWidth(), rank.textureHeight(), rank.textureWidth(), rank.textureHeight(),
                    rank.textureWidth(), rank.textureHeight());
            if (inside(mouseX, mouseY, x, y, rank.textureWidth(), rank.textureHeight())) {
                hoveredBadgeTitle = rank.label();
                hoveredBadgeDetail = "Orbital team rank";
            }
        } else {
            int w = font.width(rank.label()) + 12;
            int x = infoX + infoW - w - 12;
            int y = infoY + 14;
            context.fill(x, y, x + w, y + 13, 0xFF242424);
            OrbitalDraw.border(context, x, y, w, 13, rank.color());
            context.centeredText(font, Component.literal(rank.label()), x + w / 2, y + 3, rank.color());
        }
    }

    /**
     * The insertion-ordered set drops duplicates and keeps the favourite badge first. Ids are
     * upper-cased, so the same badge in different case appears once.
     */
    private void drawProfileBadges(GuiGraphicsExtractor context, int x, int y, int maxW, int mouseX, int mouseY, OrbitalProfileRank primary) {
        OrbitalSocialNetwork.ProfileData profile = targetProfile();
        LinkedHashSet<String> displayIds = new LinkedHashSet<>();
        String favorite = profile.selectedBadge() == null ? "" : profile.selectedBadge().trim().toUpperCase();
        if (!favorite.isBlank()) displayIds.add(favorite);
        if (profile.badgeShowcase() != null) {
            for (String id : profile.badgeShowcase()) {
                if (id != null && !id.isBlank()) displayIds.add(id.trim().toUpperCase());
            }
        }
        // With nothing chosen, the showcase falls back to the target's ranks, except MEMBER and
        // the rank already shown at the top. It also adds a collector badge when the collection
        // count is visible.
        if (displayIds.isEmpty()) {
            for (OrbitalProfileRank rank : targetRanks()) {
                if (rank != OrbitalProfileRank.MEMBER && rank != primary) displayIds.add(rank.id());
            }
            OrbitalCollectorTier collector = collectorTier();
            if ((self || targetProfile().ownedCount() >= 0) && collector != null) {
                displayIds.add("COLLECTOR_" + collector.level());
            }
        }
        int cursorX = x;
        int rendered = 0;
        // A negative return means the next badge would not fit, so drawing stops. A return equal
        // to the cursor means nothing was drawn, so that id is skipped without counting it.
        for (String id : displayIds) {
            int next = drawProfileBadge(context, id, cursorX, y, x + maxW, mouseX, mouseY, id.equalsIgnoreCase(favorite));
            if (next < 0) break;
            if (next > cursorX) {
                cursorX = next;
                rendered++;
            }
        }
        if (rendered == 0) {
            context.text(font, Component.literal("No achievement badges yet"), x, y + 4, 0xFF666666);
        }
    }

    /**
     * Returns the x for the next badge, −1 when this one would pass `right`, or `x` unchanged when
     * the id matches no drawable badge.
     */
    private int drawProfileBadge(GuiGraphicsExtractor context, String id, int x, int y, int right,
            int mouseX, int mouseY, boolean favorite) {
        OrbitalProfileRank rank = OrbitalProfileRank.fromId(id);
        if (rank != null && rank != OrbitalProfileRank.MEMBER) {
            if (rank.hasTexture()) {
                int drawW = rank.textureWidth();
                int drawH = rank.textureHeight();
                // The fit is checked before drawing, so a badge is never half drawn at the edge.
                if (x + drawW > right) return -1;
                boolean hovered = inside(mouseX, mouseY, x, y, drawW, drawH);
                if (favorite || hovered) {
                    int border = favorite ? 0xFFFFD66B : 0xFFD8B4FE;
                    context.fill(x - 2, y - 2, x + drawW + 2, y + drawH + 2, favorite ? 0x334C3A10 : 0x5539A9FF);
                    OrbitalDraw.border(context, x - 2, y - 2, drawW + 4, drawH + 4, border);
                }
                context.blit(RenderPipelines.GUI_TEXTURED, rank.texture(), x, y, 0.0F, 0.0F,
                        drawW, drawH, drawW, drawH, drawW, drawH);
                if (hovered) {
                    hoveredBadgeTitle = rank.label();
                    hoveredBadgeDetail = favorite
                            ? "Favorite badge \u2022 Orbital profile badge"
                            : (rank.isStaffRank() ? "Orbital team rank" : "Orbital profile badge");
                }
                // Textured badges leave a 6 px gap, text pills 5 px and collector icons 6 px (16 +
                // 6 = 22).
                return x + drawW + 6;
            }
            String label = rank.label();
            int w = font.width(label) + 12;
            if (x + w > right) return -1;
            boolean hovered = inside(mouseX, mouseY, x, y + 1, w, 14);
            context.fill(x, y + 1, x + w, y + 15, hovered ? 0xFF303030 : 0xFF242424);
            OrbitalDraw.border(context, x, y + 1, w, 14, favorite ? 0xFFFFD66B : rank.color());
            context.centeredText(font, Component.literal(label), x + w / 2, y + 4, rank.color());
            if (hovered) {
                hoveredBadgeTitle = rank.label();
                hoveredBadgeDetail = favorite ? "Favorite badge \u2022 Orbital profile badge" : "Orbital profile badge";
            }
            return x + w + 5;
        }
        // "COLLECTOR_3" parses to level 3; a non-numeric suffix draws nothing. A tier is shown
        // only when the collection is visible and the tier is at or below the target's current
        // tier, so a badge for an unearned tier stays hidden.
        if (id != null && id.toUpperCase().startsWith("COLLECTOR_")) {
            int level;
            try {
                level = Integer.parseInt(id.substring("COLLECTOR_".length()));
            } catch (Exception ignored) {
                return x;
            }
            OrbitalCollectorTier tier = OrbitalCollectorTier.forLevel(level);
            OrbitalCollectorTier current = collectorTier();
            if ((self || targetProfile().ownedCount() >= 0) && tier != null && current != null && tier.level() <= current.level()) {
                if (x + 16 > right) return -1;
                boolean hovered = inside(mouseX, mouseY, x, y, 16, 16);
                if (favorite || hovered) {
                    int border = favorite ? 0xFFFFD66B : 0xFFD8B4FE;
                    context.fill(x - 2, y - 2, x + 18, y + 18, favorite ? 0x334C3A10 : 0x5539A9FF);
                    OrbitalDraw.border(context, x - 2, y - 2, 20, 20, border);
                }
                context.blit(RenderPipelines.GUI_TEXTURED, tier.texture(), x, y, 0.0F, 0.0F,
                        16, 16, 16, 16, 16, 16);
                if (hovered) {
                    int owned = targetOwnedCount();
                    // The tooltip gives the owned count and the next tier's threshold, or "Maximum
                    // tier" when no next tier exists.
                    OrbitalCollectorTier next = current.next();
                    hoveredBadgeTitle = tier.label();
                    String progress = next == null
                            ? owned + " cosmetics owned \u2022 Maximum tier"
                            : owned + " cosmetics owned \u2022 Next tier at " + next.requiredOwned();
                    hoveredBadgeDetail = favorite ? "Favorite badge \u2022 " + progress : progress;
                }
                return x + 22;
            }
        }
        return x;
    }

    private void drawBadgeTooltip(GuiGraphicsExtractor context, int mouseX, int mouseY, String title, String detail) {
        OrbitalTooltip.render(context, width, height, mouseX, mouseY, title, detail);
    }

    /**
     * Half-open bounds: a point at x + w or y + h is outside, so touching rectangles never both
     * match.
     */
    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }


    /**
     * Eight slots in a grid of 4, 3 or 2 columns, depending on whether infoW reaches 490 or 295.
     * For infoW 580: cardW = (580 − 18) / 4 = 140, and the card height is clamped to 34–76, here
     * 76.
     */
    private void drawLoadout(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        int y = infoY + 5;
        context.text(font, Component.literal("EQUIPPED COSMETICS"), infoX, y, 0xFFD8B4FE);
        // Only the cosmetics flag is checked here, because a hidden profile never reaches this tab
        // in the render method.
        if (!self && !targetProfile().privacy().getOrDefault("show_cosmetics", true)) {
            OrbitalProfileStyle.card(context, infoX, y + 28, infoW, 51, false);
            context.text(font, Component.literal(trim("This player's cosmetics are private", infoW - 12)), infoX + 6, y + 48, MUTED);
            return;
        }
        context.text(font, Component.literal(self ? "Your current Orbital look" : "Current Orbital loadout"), infoX, y + 13, MUTED);
        OrbitalVaultData.Slot[] slots = {OrbitalVaultData.Slot.CAPE, OrbitalVaultData.Slot.HEADWEAR,
                OrbitalVaultData.Slot.EARS, OrbitalVaultData.Slot.BACK,
                OrbitalVaultData.Slot.WINGS,
                OrbitalVaultData.Slot.HANDHELD, OrbitalVaultData.Slot.BALLOON,
                OrbitalVaultData.Slot.PET};
        String[] labels = {"Cape", "Hat", "Ears", "Back", "Wings", "Handheld", "Balloon", "Pet"};
        int cols = infoW >= 490 ? 4 : (infoW >= 295 ? 3 : 2);
        int gap = 6;
        int cardW = Math.max(22, (infoW - gap * (cols - 1)) / cols);
        int startY = y + 32;
        int bottomLimit = panelY + panelH - (self ? 12 : actionRows == 2 ? 68 : 43);
        int rows = (slots.length + cols - 1) / cols;
        // Rows share the space down to the action buttons. Cards that still would not fit end the
        // loop, so trailing slots are not drawn.
        int cardH = Math.min(76, Math.max(34, (bottomLimit - startY - gap * (rows - 1)) / rows));
        for (int i = 0; i < slots.length; i++) {
            int col = i % cols;
            int row = i / cols;
            int x = infoX + col * (cardW + gap);
            int cardY = startY + row * (cardH + gap);
            if (cardY + cardH > bottomLimit) break;
            OrbitalVaultData.Cosmetic cosmetic = profileCosmetic(slots[i]);
            boolean hovered = inside(mouseX, mouseY, x, cardY, cardW, cardH);
            int border = cosmetic == null ? (hovered ? 0xFF57515C : BORDER) : cosmetic.rarity().color();
            OrbitalProfileStyle.card(context, x, cardY, cardW, cardH, hovered);
            context.fill(x + 4, cardY + 3, x + cardW - 4, cardY + 4, border);
            context.text(font, Component.literal(trim(labels[i], cardW - 14)), x + 7, cardY + 6, MUTED);
            int thumbnailY = cardY + 21;
            // Thumbnail size is card height minus 26, held between 12 and 32. Text starts min(42,
            // size + 12) px in, so 42 for a 32 px thumbnail.
            int thumbnailSize = Math.min(32, Math.max(12, cardH - 26));
            int textX = x + Math.min(42, thumbnailSize + 12);
            if (cosmetic == null) {
                OrbitalSocialNetwork.PublicProfile pp = network.publicProfile(targetUsername);
                // "Not synced" tells apart a player whose loadout never arrived from one who truly
                // has the slot empty.
                boolean noRemoteLoadout = !self && currentFriend() == null && (pp == null || pp.equipped().isEmpty());
                String empty = noRemoteLoadout ? "Not synced" : "None";
                OrbitalDraw.border(context, x + 7, thumbnailY, thumbnailSize, thumbnailSize, BORDER);
                context.text(font, Component.literal(trim(empty, Math.max(10, cardW - (textX - x) - 5))),
                        textX, thumbnailY + Math.max(1, (thumbnailSize - 9) / 2), MUTED);
                if (hovered) {
                    hoveredBadgeTitle = labels[i];
                    hoveredBadgeDetail = empty;
                }
            } else {
                drawCosmeticThumbnail(context, cosmetic, x + 7, thumbnailY, thumbnailSize);
                context.text(font, Component.literal(trim(cosmetic.name(), Math.max(10, cardW - (textX - x) - 6))),
                        textX, thumbnailY + Math.max(1, (thumbnailSize - 9) / 2), TEXT);
                context.fill(x + cardW - 8, cardY + 7, x + cardW - 4, cardY + 11, cosmetic.rarity().color());
                if (hovered) {
                    hoveredBadgeTitle = cosmetic.name();
                    hoveredBadgeDetail = cosmetic.rarity().label() + " \u2022 " + labels[i];
                }
            }
        }
    }

    private void drawCosmeticThumbnail(GuiGraphicsExtractor context, OrbitalVaultData.Cosmetic cosmetic, int x, int y, int size) {
        context.fill(x, y, x + size, y + size, 0xFF191620);
        OrbitalDraw.border(context, x, y, size, size, cosmetic.rarity().color());
        if (cosmetic.hasItemModel()) {
            // The preview stack is built once per cosmetic id and reused on later frames.
            ItemStack item = cosmeticThumbnails.computeIfAbsent(cosmetic.id(), id -> OrbitalCosmeticItems.previewStackFor(cosmetic));
            if (!item.isEmpty()) {
                context.pose().pushMatrix();
                try {
                    // The 16 px item is scaled to fill the box less 4 px and centred. For size 32
                    // the scale is 1.75 and the offset 2 px. The `finally` pops the pose even if
                    // item drawing throws.
                    float scale = Math.max(0.6F, (size - 4) / 16.0F);
                    context.pose().translate(x + (size - 16.0F * scale) / 2.0F, y + (size - 16.0F * scale) / 2.0F);
                    context.pose().scale(scale, scale);
                    context.fakeItem(item, 0, 0, cosmetic.id().hashCode());
                } finally {
                    context.pose().popMatrix();
                }
                return;
            }
        }
        // Wing cosmetics use the wing renderer's texture; everything else uses the vault texture.
        Identifier texture = cosmetic.slot() == OrbitalVaultData.Slot.WINGS && OrbitalWingRenderer.isWingCosmetic(cosmetic)
                ? OrbitalWingRenderer.texture(cosmetic)
                : vault.cosmeticTexture(cosmetic);
        // Capes blit a fixed source region, scaled into a box two thirds of the thumbnail wide.
        // Wings use another fixed region, scaled to the full width and two thirds of the height.
        if (texture != null && cosmetic.slot() == OrbitalVaultData.Slot.CAPE) {
            context.blit(RenderPipelines.GUI_TEXTURED, texture, x + (size - Math.max(8, size * 2 / 3)) / 2, y + 2,
                    1.0F, 1.0F, Math.max(8, size * 2 / 3), size - 4, 10, 16, 64, 32);
        } else if (texture != null && cosmetic.slot() == OrbitalVaultData.Slot.WINGS) {
            context.blit(RenderPipelines.GUI_TEXTURED, texture, x + 1,
                    y + Math.max(1, (size - (size * 2 / 3)) / 2),
                    0.0F, 0.0F, size - 2, size * 2 / 3, 64, 40, 64, 64);
        } else {
            // Without a texture, a rough accent-colour shape is drawn per slot from rectangles
            // around the centre. Slots not listed, such as a texture-less cape or wings, fall to
            // the plain square.
            int c = cosmetic.accent();
            int cx = x + size / 2;
            int cy = y + size / 2;
            switch (cosmetic.slot()) {
                case EARS -> {
                    context.fill(cx - 9, cy - 5, cx - 5, cy + 6, c);
                    context.fill(cx + 5, cy - 5, cx + 9, cy + 6, c);
                    context.fill(cx - 5, cy + 3, cx + 5, cy + 7, c);
                }
                case HEADWEAR -> {
                    context.fill(cx - 7, cy - 5, cx + 7, cy + 4, c);
                    context.fill(cx - 10, cy + 4, cx + 10, cy + 7, c);
                }
                case BALLOON -> {
                    context.fill(cx - 5, cy - 9, cx + 5, cy + 3, c);
                    context.fill(cx - 1, cy + 4, cx + 1, cy + 10, c);
                }
                case PET -> {
                    context.fill(cx - 8, cy - 5, cx + 8, cy + 5, c);
                    context.fill(cx - 6, cy - 10, cx + 2, cy - 4, c);
                    context.fill(cx + 7, cy - 3, cx + 10, cy + 1, c);
                }
                case BACK -> {
                    context.fill(cx - 7, cy - 7, cx + 7, cy + 8, c);
                    context.fill(cx - 4, cy - 4, cx + 4, cy + 4, 0xFF191620);
                }
                case HANDHELD -> {
                    context.fill(cx - 2, cy - 9, cx + 2, cy + 9, c);
                    context.fill(cx - 7, cy - 5, cx + 7, cy - 2, c);
                }
                default -> context.fill(cx - 6, cy - 6, cx + 6, cy + 6, c);
            }
        }
    }
    /**
     * Drops one character at a time until the text plus "..." fits. It gives "" for null or
     * non-positive widths, and can shrink to just "..." when very little room is left.
     */
    private String trim(String value, int maxWidth) {
        if (value == null || maxWidth <= 0) return "";
        if (font.width(value) <= maxWidth) return value;
        String suffix = "...";
        String out = value;
        while (!out.isEmpty() && font.width(out + suffix) > maxWidth) out = out.substring(0, out.length() - 1);
        return out + suffix;
    }

    /**
     * Controls sit 68 px above the card bottom for the three-row narrow layout and 44 px for the
     * two-row layout. `drawPreviewControls` and `handlePreviewControl` both use this.
     */
    private int previewControlsY() {
        int bottom = panelY + panelH - 12;
        return bottom - (leftW < 185 ? 68 : 44);
    }

    /**
     * The layout must match `handlePreviewControl` exactly, since clicks are hit-tested against
     * these same rectangles. Narrow columns, under 185 px, stack three rows; wide ones put five
     * buttons in a row with the motion toggle below.
     */
    private void drawPreviewControls(GuiGraphicsExtractor context, int mouseX, int mouseY, int x, int ignoredY, int w) {
        int y = previewControlsY();
        int gap = 3;
        if (w < 185) {
            int topW = Math.max(24, (w - 10 - 2 * gap) / 3);
            previewControl(context, x + 5, y, topW, 17, "Front", mouseX, mouseY);
            previewControl(context, x + 5 + topW + gap, y, topW, 17, "Back", mouseX, mouseY);
            previewControl(context, x + 5 + (topW + gap) * 2, y, topW, 17, "Fit", mouseX, mouseY);
            int halfW = Math.max(24, (w - 10 - gap) / 2);
            previewControl(context, x + 5, y + 20, halfW, 17, "-", mouseX, mouseY);
            previewControl(context, x + 5 + halfW + gap, y + 20, halfW, 17, "+", mouseX, mouseY);
            previewControl(context, x + 5, y + 40, Math.max(26, w - 10), 17, "Motion: " + (previewMotionEnabled() ? "ON" : "OFF"), mouseX, mouseY);
        } else {
            int buttonW = Math.max(24, (w - 10 - gap * 4) / 5);
            int bx = x + 5;
            previewControl(context, bx, y, buttonW, 17, "Front", mouseX, mouseY); bx += buttonW + gap;
            previewControl(context, bx, y, buttonW, 17, "Back", mouseX, mouseY); bx += buttonW + gap;
            previewControl(context, bx, y, buttonW, 17, "Fit", mouseX, mouseY); bx += buttonW + gap;
            previewControl(context, bx, y, buttonW, 17, "-", mouseX, mouseY); bx += buttonW + gap;
            previewControl(context, bx, y, buttonW, 17, "+", mouseX, mouseY);
            previewControl(context, x + 5, y + 21, Math.max(26, w - 10), 17, "Motion: " + (previewMotionEnabled() ? "ON" : "OFF") + "  \u2022  drag / scroll", mouseX, mouseY);
        }
    }

    private void previewControl(GuiGraphicsExtractor context, int x, int y, int w, int h, String label, double mx, double my) {
        boolean hot = inside(mx, my, x, y, w, h);
        OrbitalDraw.roundedRect(context, x, y, w, h, 4, hot ? 0xFF64427E : 0xFF34263F);
        context.centeredText(font, Component.literal(trim(label, w - 6)), x + w / 2, y + 4, 0xFFFFFFFF);
    }

    /**
     * Front sets yaw and pitch to 0, Back turns yaw to 180, Fit refits the zoom and −/+ step the
     * zoom by 0.12. The motion toggle flips the preview preference.
     */
    private boolean handlePreviewControl(double mx, double my) {
        int y = previewControlsY();
        int gap = 3;
        if (leftW < 185) {
            int topW = Math.max(24, (leftW - 10 - 2 * gap) / 3);
            int bx = leftX + 5;
            if (inside(mx, my, bx, y, topW, 17)) { previewPitch = 0.0F; previewYaw = 0.0F; applyPreviewRotation(); return true; } bx += topW + gap;
            if (inside(mx, my, bx, y, topW, 17)) { previewYaw = 180.0F; previewPitch = 0.0F; applyPreviewRotation(); return true; } bx += topW + gap;
            if (inside(mx, my, bx, y, topW, 17)) { resetPreviewFraming(); return true; }
            int halfW = Math.max(24, (leftW - 10 - gap) / 2);
            if (inside(mx, my, leftX + 5, y + 20, halfW, 17)) { zoomPreview(-0.12F); return true; }
            if (inside(mx, my, leftX + 5 + halfW + gap, y + 20, halfW, 17)) { zoomPreview(0.12F); return true; }
            if (inside(mx, my, leftX + 5, y + 40, Math.max(26, leftW - 10), 17)) { togglePreviewMotion(); return true; }
        } else {
            int buttonW = Math.max(24, (leftW - 10 - gap * 4) / 5);
            int bx = leftX + 5;
            if (inside(mx, my, bx, y, buttonW, 17)) { previewPitch = 0.0F; previewYaw = 0.0F; applyPreviewRotation(); return true; } bx += buttonW + gap;
            if (inside(mx, my, bx, y, buttonW, 17)) { previewYaw = 180.0F; previewPitch = 0.0F; applyPreviewRotation(); return true; } bx += buttonW + gap;
            if (inside(mx, my, bx, y, buttonW, 17)) { resetPreviewFraming(); return true; } bx += buttonW + gap;
            if (inside(mx, my, bx, y, buttonW, 17)) { zoomPreview(-0.12F); return true; } bx += buttonW + gap;
            if (inside(mx, my, bx, y, buttonW, 17)) { zoomPreview(0.12F); return true; }
            if (inside(mx, my, leftX + 5, y + 21, Math.max(26, leftW - 10), 17)) { togglePreviewMotion(); return true; }
        }
        return false;
    }

    /**
     * Order matters: an open modal takes every click, then the favourite-server link (overview tab
     * only), then the preview controls, then a drag that starts inside the stage.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (modal.isOpen()) return modal.mouseClicked(click, width, height);
        if (click.button() == 0) {
            if (!cosmeticsTab && !visibleFavoriteServer.isBlank() && !modal.isOpen()
                    && inside(click.x(), click.y(), favoriteServerX, favoriteServerY - 2, favoriteServerW, 15)) {
                if (minecraft != null) minecraft.gui.setScreen(new OrbitalFavoriteServerScreen(this, visibleFavoriteServer));
                return true;
            }
            if (handlePreviewControl(click.x(), click.y())) return true;
            // A press inside the stage starts rotation and consumes the click, so other widgets do
            // not also act on it.
            if (inside(click.x(), click.y(), previewStageX, previewStageY, previewStageW, previewStageH)) {
                previewDragging = true;
                return true;
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (modal.isOpen()) return true;
        // Each vertical scroll unit inside the stage changes the zoom by 0.12, clamped in
        // `zoomPreview`.
        if (inside(mouseX, mouseY, previewStageX, previewStageY, previewStageW, previewStageH) && vertical != 0.0) {
            zoomPreview((float) vertical * 0.12F);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        if (modal.isOpen()) return true;
        if (click.button() == 0 && previewDragging) {
            // Yaw turns 1.1° per pixel and wraps with `%`, which keeps the sign, so it stays
            // within ±360. Pitch turns 0.6° per pixel, clamped to ±32.
            previewYaw = (previewYaw + (float) dx * 1.1F) % 360.0F;
            previewPitch = Math.max(-32.0F, Math.min(32.0F, previewPitch + (float) dy * 0.6F));
            applyPreviewRotation();
            return true;
        }
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Only a left-button release ends a drag, matching the left-button press that started it.
        if (click.button() == 0 && previewDragging) {
            previewDragging = false;
            return true;
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        if (modal.isOpen()) return modal.keyPressed(input);
        return super.keyPressed(input);
    }

    /**
     * Esc does not close the screen while the modal is open; the key goes to the modal instead.
     */
    @Override public boolean shouldCloseOnEsc() { return !modal.isOpen(); }

    /**
     * Unregisters the listener, then returns to the parent screen. Opening a child screen uses
     * `setScreen` rather than this method, so the listener stays registered while a child is
     * shown, and the flag stops `init` from adding it again on return.
     */
    @Override
    public void onClose() {
        if (listening) {
            network.removeListener(this);
            listening = false;
        }
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    /**
     * The game keeps running while the profile card is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
