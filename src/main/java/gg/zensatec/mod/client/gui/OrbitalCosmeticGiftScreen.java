/*
 * Runs a client screen where the player gifts store cosmetics to friends and manages sent,
 * received and claimed gifts. The gifting flow moves from FRIENDS (an eligible friend is picked)
 * to BROWSE (a category- and search-filtered cosmetic grid) to REVIEW, which snapshots the price
 * and a fresh request id. Confirming calls sendCosmeticGift and holds the sending flag until
 * onActionResult for "gift_send" or a lost connection clears it. The screen registers itself as a
 * network listener in init and unregisters in removed, and refresh() must follow any page,
 * selection or sending change to keep button labels, visibility and enabled state in step. Drawing
 * and click hit-testing repeat the same layout formulas from the fields set in init, so the two
 * must change together.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.cosmetic.OrbitalCosmeticItems;
import gg.zensatec.mod.client.cosmetic.OrbitalWingRenderer;
import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class OrbitalCosmeticGiftScreen extends Screen implements OrbitalSocialNetwork.Listener {
    /**
     * FRIENDS, BROWSE and REVIEW all belong to the "Gift" tab; PENDING, RECEIVED and CLAIMED are
     * the inbox tabs.
     */
    private enum Page { FRIENDS, BROWSE, REVIEW, PENDING, RECEIVED, CLAIMED }
    /**
     * 86,400,000 ms is 24 hours, the minimum friendship age before a friend may receive a gift.
     */
    static final long FRIEND_WAIT_MS = 86_400_000L;

    private final Screen parent;
    private final OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
    private final OrbitalVaultData vault = OrbitalVaultData.get();
    /**
     * Caches one item stack per cosmetic id for drawIcon; entries are added but never removed
     * here.
     */
    private final Map<String, ItemStack> thumbnails = new HashMap<>();
    /**
     * Cached result of catalog(); null marks it stale, and it is reset whenever the search text,
     * category or social data changes.
     */
    private List<OrbitalVaultData.Cosmetic> filteredCatalog;
    /**
     * Hover animation progress per key, from 0 to 1, advanced by hoverAmount each frame.
     */
    private final Map<String, Float> cardHover = new HashMap<>();
    private final Map<String, Float> friendHover = new HashMap<>();
    /**
     * Used with frameSeconds to give animations a per-frame time step.
     */
    private long previousFrameNanos = System.nanoTime();
    private float frameSeconds;
    /**
     * NaN means the underline has not been placed yet, so the first frame snaps it to the selected
     * tab instead of sliding.
     */
    private float activeTabUnderlineX = Float.NaN;
    private Page page = Page.FRIENDS;
    private final String initialCosmeticId;
    private String chosenFriend = "";
    private String chosenCosmeticId = "";
    private String search = "";
    private String status = "Select a friend to start gifting.";
    /**
     * Generated on entering REVIEW and sent with the gift; after a failed send it is kept, so
     * confirming again reuses the same id until a success clears it.
     */
    private String requestId;
    /**
     * Holds a gift id rather than a list index; -1 means no received gift is selected.
     */
    private long selectedGiftId = -1L;
    /**
     * Price shown on the review page; confirming is only allowed while the live price still equals
     * it.
     */
    private int reviewPrice;
    /**
     * True from dispatching a gift until its result or a disconnect; while set, Back, the tabs,
     * Cancel and both action buttons are blocked.
     */
    private boolean sending;
    /**
     * init runs again on every resize, so this flag keeps the screen registered as a listener only
     * once.
     */
    private boolean listening;

    /**
     * Panel and content bounds, recomputed in init and shared by drawing and click handling.
     */
    private int x, y, w, h, contentX, contentY, contentW, contentH;
    /**
     * Zero-based page indexes, clamped to the current list size each time they are drawn.
     */
    private int friendPage, cosmeticPage, inboxPage, categoryIndex, categoryScroll;
    private Button primary, secondary, back, receiving;
    private EditBox searchField;

    private static final int BG = 0xFF211D26;
    private static final int PANEL = 0xFF2B2631;
    private static final int HOVER = 0xFF3B3144;
    private static final int TEXT = 0xFFF8F4FC;
    private static final int MUTED = 0xFFB9B0C2;
    private static final int ACCENT = 0xFFC18CFF;
    private static final String[] CATEGORIES = {"All", "Capes", "Wings", "Hats", "Ears", "Back", "Handheld", "Balloons", "Pets", "Effects"};

    /**
     * A null initial cosmetic becomes "" and is copied into the selection when a friend is picked
     * in mouseClicked.
     */
    public OrbitalCosmeticGiftScreen(Screen parent, String initialCosmeticId) {
        super(Component.literal("Orbital Gifts"));
        this.parent = parent;
        this.initialCosmeticId = initialCosmeticId == null ? "" : initialCosmeticId;
    }

    /**
     * Opens directly on the RECEIVED tab.
     */
    public static OrbitalCosmeticGiftScreen received(Screen parent) {
        var screen = new OrbitalCosmeticGiftScreen(parent, null);
        screen.page = Page.RECEIVED;
        return screen;
    }

    /**
     * Skips to BROWSE without checking eligibility; canSendSelected still gates sending, and
     * drawBrowser returns to FRIENDS if the name does not resolve to a friend.
     */
    public static OrbitalCosmeticGiftScreen forFriend(Screen parent, String username) {
        var screen = new OrbitalCosmeticGiftScreen(parent, null);
        if (username == null || username.isBlank()) return screen;
        screen.chosenFriend = username;
        screen.page = Page.BROWSE;
        screen.status = "Choose a cosmetic for " + username + ".";
        return screen;
    }

    @Override
    protected void init() {
        // Panel is capped at 920x520 with a 10 px margin; on a 1000x600 screen it gives w=920,
        // h=520, x=40, y=40, and content at (55,111) sized 890x401.
        w = Math.min(920, width - 20);
        h = Math.min(520, height - 20);
        x = (width - w) / 2;
        y = (height - h) / 2;
        contentX = x + 15;
        contentY = y + 71;
        contentW = w - 30;
        contentH = h - 119;

        // Registering before the widgets exist is harmless because refresh() returns early until
        // the search field is created.
        if (!listening) { network.addListener(this); listening = true; }
        back = addRenderableWidget(OrbitalButtons.create(
                x + 12,
                y + h - 30,
                62,
                20,
                Component.literal("Back"),
                this::goBack
        ));
        primary = addRenderableWidget(OrbitalButtons.create(
                x + w - 119,
                y + h - 30,
                105,
                20,
                Component.literal("Continue"),
                this::doPrimary
        ));
        // Doubles as "Cancel" in REVIEW and "3D preview" in BROWSE; refresh sets the label.
        secondary = addRenderableWidget(OrbitalButtons.create(
                x + w - 226,
                y + h - 30,
                100,
                20,
                Component.literal("Cancel"),
                () -> {
                    // Checking sending stops the review from being left while a gift request is
                    // outstanding.
                    if (page == Page.REVIEW && !sending) {
                        page = Page.BROWSE;
                        status = "Choose a cosmetic.";
                        refresh();
                    } else if (page == Page.BROWSE) {
                        openPreview();
                    }
                }
        ));
        // Toggles the server-side receive setting; the button label only changes when refresh runs
        // after a later callback.
        receiving = addRenderableWidget(OrbitalButtons.create(
                x + w - 159,
                y + 10,
                145,
                20,
                Component.literal("Receive gifts"),
                () -> {
                    if (!network.giftingEnabled()) {
                        status = "Gifting is unavailable on this server.";
                        return;
                    }
                    network.setGiftReceivingEnabled(!network.giftReceivingEnabled());
                    status = "Saving gift privacy settings...";
                }
        ));
        // The field sits right of the recipient column; with contentW 890 that column is min(175,
        // max(86, 296)) = 175, so the field is 707 wide, and it is never narrower than 40.
        searchField = new EditBox(font, contentX + recipientColumnW(), contentY + 4, Math.max(40, contentW - recipientColumnW() - 8), 19, Component.literal("Find cosmetics"));
        searchField.setMaxLength(48);
        searchField.setHint(Component.literal("Search cosmetics..."));
        // Restores the previous query after a resize so the filter survives re-init.
        searchField.setValue(search);
        // Every keystroke invalidates the cached catalog and returns to the first grid page.
        searchField.setResponder(value -> { search = value; cosmeticPage = 0; filteredCatalog = null; });
        addRenderableWidget(searchField);
        refresh();
        // Asks the server for current store state so prices and availability are up to date.
        network.requestStoreState();
    }

    /**
     * Derives all widget state from page, sending and the current selection; it is a no-op until
     * init has built the widgets.
     */
    private void refresh() {
        if (searchField == null) return;
        searchField.visible = page == Page.BROWSE;
        primary.visible = page == Page.BROWSE || page == Page.REVIEW || page == Page.RECEIVED;
        secondary.visible = page == Page.REVIEW || page == Page.BROWSE;
        secondary.setMessage(Component.literal(page == Page.BROWSE ? "3D preview" : "Cancel"));
        // In BROWSE the preview button needs a chosen id that resolves in the vault; in REVIEW it
        // only needs sending to be false.
        secondary.active = !sending && (page == Page.REVIEW || cosmetic() != null);
        receiving.setMessage(Component.literal("Receive gifts: " + (network.giftReceivingEnabled() ? "ON" : "OFF")));
        receiving.active = network.giftingEnabled();
        primary.setMessage(Component.literal(
                page == Page.REVIEW ? sending ? "Sending..." : "Confirm gift" : page == Page.RECEIVED ? "Claim selected" : "Send gift"
        ));
        // RECEIVED needs the selected id to still be in the received list; REVIEW needs
        // canSendSelected plus an unchanged price (item() is non-null there because
        // canSendSelected already checked it); BROWSE needs only canSendSelected.
        primary.active = !sending && (page == Page.RECEIVED ? network.gifts().stream().anyMatch(g -> g.giftId() == selectedGiftId) : page == Page.REVIEW ? canSendSelected() && item().effectivePrice() == reviewPrice : canSendSelected());
        // Top-level tabs close the screen, while BROWSE and REVIEW step back one level.
        back.setMessage(Component.literal(page == Page.FRIENDS || page == Page.PENDING || page == Page.RECEIVED || page == Page.CLAIMED ? "Close" : "Back"));
    }

    private OrbitalSocialNetwork.Friend friend() { return network.friend(chosenFriend); }
    /**
     * friendSince must be positive, since 0 or less means the friendship is not yet verified; for
     * example friendSince = now − 90,000,000 has 90M ≥ 86.4M elapsed, so only acceptsGifts remains
     * to decide.
     */
    private boolean eligibleFriend() {
        var f = friend();
        return f != null && f.friendSince() > 0L && System.currentTimeMillis() - f.friendSince() >= FRIEND_WAIT_MS && f.acceptsGifts();
    }
    private OrbitalVaultData.Cosmetic cosmetic() { return vault.find(chosenCosmeticId); }
    private OrbitalSocialNetwork.StoreItem item() { return network.storeItem(chosenCosmeticId); }

    /**
     * Every condition must hold. friend() is dereferenced last, which is safe because
     * eligibleFriend earlier in the chain already required it non-null. A price of 500 against a
     * balance of 499 fails.
     */
    private boolean canSendSelected() {
        var item = item();
        return network.giftingEnabled() && eligibleFriend() && cosmetic() != null && item != null
                && item.available() && item.effectivePrice() > 0
                && item.effectivePrice() <= vault.crystals() && !friend().unavailableGiftIds().contains(chosenCosmeticId);
    }

    /**
     * Refuses to move while sending, so a pending request cannot be abandoned mid-flight.
     */
    private void goBack() {
        if (sending) { status = "Gift request pending. Check your balance and history before retrying."; return; }
        if (page == Page.REVIEW) page = Page.BROWSE;
        else if (page == Page.BROWSE) page = Page.FRIENDS;
        else onClose();
        refresh();
    }

    /**
     * The inspect screen returns here on close. Its cape supplier shows the chosen cape, or the
     * equipped cape when the cosmetic is not a cape, and its slot function puts the chosen
     * cosmetic into its own slot while keeping the other equipped items.
     */
    private void openPreview() {
        var c = cosmetic();
        if (c == null || minecraft == null) return;
        minecraft.gui.setScreen(new OrbitalVaultInspectScreen(this,
                () -> c.slot() == OrbitalVaultData.Slot.CAPE ? vault.cosmeticTexture(c) : vault.equippedCapeTexture(),
                slot -> slot == c.slot() ? c : vault.equipped(slot), 0f, 0f));
    }

    private void doPrimary() {
        // Claims by gift id only if that id is still present in the current received list.
        if (page == Page.RECEIVED) {
            if (network.gifts().stream().anyMatch(g -> g.giftId() == selectedGiftId)) { network.claimGift(selectedGiftId); status = "Claiming gift..."; }
            else status = "Choose a received gift to claim.";
            return;
        }
        var item = item();
        if (page == Page.BROWSE) {
            if (!canSendSelected()) { status = "Select an available cosmetic and an eligible friend."; return; }
            // Each entry into REVIEW gets a fresh request id and a new price snapshot.
            requestId = UUID.randomUUID().toString();
            reviewPrice = item.effectivePrice();
            page = Page.REVIEW;
            status = "Review carefully. This action spends crystals.";
        } else if (page == Page.REVIEW) {
            // Everything is rechecked at confirm time because price, balance or friendship may
            // have changed while reviewing; on any mismatch the flow drops back to BROWSE.
            if (sending || !canSendSelected() || requestId == null || item().effectivePrice() != reviewPrice) {
                status = "Gift price or eligibility changed. Review again.";
                page = Page.BROWSE;
                refresh();
                return;
            }
            sending = true;
            network.sendCosmeticGift(chosenFriend, chosenCosmeticId, requestId, item.effectivePrice());
            status = "Waiting for the server to confirm your gift...";
        }
        refresh();
    }

    /**
     * A "gift_send" result is only accepted while sending, so late or duplicate results are
     * ignored. On success the screen jumps to the PENDING tab and re-requests account and store
     * state; on failure it stays on the current page with the request id kept.
     */
    @Override public void onActionResult(String action, boolean success, String message) {
        if (action.equals("gift_send") && sending) {
            sending = false;
            status = message;
            if (success) { requestId = null; page = Page.PENDING; inboxPage = 0; network.requestAccountState(); network.requestStoreState(); }
            refresh();
        } else if (action.equals("claim_gift") || action.equals("gift_settings_set")) {
            status = message;
            if (action.equals("claim_gift") && success) selectedGiftId = -1L;
            network.requestStoreState();
            network.requestAccountState();
            refresh();
        }
    }
    /**
     * Social data feeds store availability and prices, so the filtered catalog is rebuilt on the
     * next draw.
     */
    @Override public void onSocialChanged() { filteredCatalog = null; refresh(); }
    /**
     * Losing the connection mid-send unblocks the UI, because no result callback can be expected.
     */
    @Override public void onConnectionChanged(boolean connected, String message) {
        if (!connected && sending) { sending = false; status = "Connection lost. Check gift history and balance before trying again."; refresh(); }
    }
    /**
     * Pairs with the registration in init so the closed screen stops receiving network callbacks.
     */
    @Override public void removed() { if (listening) { network.removeListener(this); listening = false; } super.removed(); }
    @Override public void onClose() { if (minecraft != null) minecraft.gui.setScreen(parent); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mx, int my, float delta) {
        // Frame time is clamped to 0–0.05 s so a long pause moves animations at most one 50 ms
        // step.
        long now = System.nanoTime();
        frameSeconds = Math.min(0.05f, Math.max(0f, (now - previousFrameNanos) / 1_000_000_000f));
        previousFrameNanos = now;
        context.fill(0, 0, width, height, 0xBB000000);
        OrbitalDraw.shadow(context, x, y, w, h, 4);
        OrbitalDraw.roundedRect(context, x, y, w, h, 7, BG);
        OrbitalDraw.roundedBorder(context, x, y, w, h, 7, 0xFF6C4989);
        context.fill(x + 12, y + 1, x + w - 12, y + 2, 0xFF6B21A8);
        label(context, "ORBITAL  /  GIFTS", x + 15, y + 15, ACCENT);
        if (!network.giftingEnabled()) label(context, "Gift sending is not enabled on this Orbital server", x + 15, y + 35, 0xFFFFBA86);
        else label(context, "Gift cosmetics to friends you've had for at least 24 hours", x + 15, y + 35, MUTED);
        drawTabs(context, mx, my);
        context.fill(contentX, contentY - 1, contentX + contentW, contentY, 0xFF564666);
        OrbitalDraw.roundedRect(context, contentX, contentY + 3, contentW, contentH - 28, 4, 0xFF241F2A);
        context.fill(contentX, y + h - 52, contentX + contentW, y + h - 51, 0xFF45384F);
        // Only REVIEW ignores the mouse; the three inbox tabs share drawInbox.
        if (page == Page.FRIENDS) drawFriends(context, mx, my);
        else if (page == Page.BROWSE) drawBrowser(context, mx, my);
        else if (page == Page.REVIEW) drawReview(context);
        else drawInbox(context, mx, my);
        label(context, trim(status, w - 30), x + 15, y + h - 43, MUTED);
        // Widgets draw first, then the four buttons are repainted on a BG fill so the custom look
        // covers the default rendering.
        super.extractRenderState(context, mx, my, delta);
        paintOrbitalButton(context, receiving);
        paintOrbitalButton(context, back);
        paintOrbitalButton(context, secondary);
        paintOrbitalButton(context, primary);
    }

    private void paintOrbitalButton(GuiGraphicsExtractor context, Button button) {
        if (button == null || !button.visible) return;
        context.fill(button.getX(), button.getY(), button.getX() + button.getWidth(), button.getY() + button.getHeight(), BG);
        OrbitalButtons.paintButton(context, button, null);
    }

    private void drawTabs(GuiGraphicsExtractor ctx, int mx, int my) {
        String[] names = {"Gift", "Pending", "Received", "Claimed"};
        Page[] pages = {Page.FRIENDS, Page.PENDING, Page.RECEIVED, Page.CLAIMED};
        // Example: w=920 gives (730)/4=182, clamped to 95; w=380 gives 190/4=47, raised to 52.
        // mouseClicked repeats this formula.
        int tabW = Math.min(95, Math.max(52, (w - 190) / 4));
        int selectedTab = 0;
        for (int i = 0; i < names.length; i++) {
            int tx = x + 15 + i * (tabW + 5), ty = y + 51;
            // The Gift tab stays highlighted through BROWSE and REVIEW as well as FRIENDS.
            boolean selected = page == pages[i] || i == 0 && (page == Page.BROWSE || page == Page.REVIEW);
            if (selected) selectedTab = i;
            boolean hovered = over(mx, my, tx, ty, tabW, 16);
            OrbitalDraw.roundedRect(ctx, tx, ty, tabW, 16, 3, selected ? 0xFF493064 : hovered ? 0xFF2C1A4C : 0xFF1B1030);
            OrbitalDraw.roundedBorder(ctx, tx, ty, tabW, 16, 3, !selected && !hovered ? 0xFF3D2467 : 0xFFA855F7);
            center(ctx, names[i], tx + tabW / 2, ty + 4, selected ? TEXT : MUTED);
        }
        // The underline starts 4 px inside the tab and is tabW−8 wide. It slides toward the target
        // at rate 19 unless reduced motion is on or it has never been placed.
        float destination = x + 19 + selectedTab * (tabW + 5);
        activeTabUnderlineX = Float.isNaN(activeTabUnderlineX) || OrbitalSettings.get().reducedMotion()
                ? destination : OrbitalUiMotion.damp(activeTabUnderlineX, destination, 19f, frameSeconds);
        int tx = Math.round(activeTabUnderlineX);
        ctx.fill(tx, y + 65, tx + tabW - 8, y + 66, ACCENT);
    }

    /**
     * Copies the list so sorting never reorders the network's own list.
     */
    private List<OrbitalSocialNetwork.Friend> friends() {
        var list = new ArrayList<>(network.friends());
        list.sort(Comparator.comparing(OrbitalSocialNetwork.Friend::username, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /**
     * Rows are 42 px tall; contentH 401 gives (333)/42 = 7 rows, kept between 1 and 8.
     */
    private int friendPageSize() { return Math.max(1, Math.min(8, (contentH - 68) / 42)); }

    private String friendStatus(OrbitalSocialNetwork.Friend f) {
        if (f.friendSince() <= 0L) return "Awaiting friendship verification";
        long remain = FRIEND_WAIT_MS - (System.currentTimeMillis() - f.friendSince());
        // Rounds hours up: 1 ms left shows "1h", and 3,600,001 ms shows "2h".
        if (remain > 0L) return "Gifting in " + ((remain + 3_599_999L) / 3_600_000L) + "h";
        if (!f.acceptsGifts()) return "Not accepting gifts";
        return "Eligible  ·  " + (f.online() ? "Online" : "Offline");
    }

    private void drawFriends(GuiGraphicsExtractor ctx, int mx, int my) {
        label(ctx, "CHOOSE A FRIEND", contentX + 5, contentY + 8, ACCENT);
        label(ctx, trim("Only Orbital friends for 24 hours or longer can receive gifts", contentW - 12), contentX + 5, contentY + 22, MUTED);
        var list = friends();
        int size = friendPageSize();
        // Clamps after the list shrinks; with 10 friends at 7 per page the last page index is 9/7
        // = 1.
        friendPage = Math.min(friendPage, Math.max(0, (list.size() - 1) / size));
        int start = friendPage * size;
        for (int i = start; i < Math.min(start + size, list.size()); i++) {
            var f = list.get(i);
            int ry = contentY + 42 + (i - start) * 42;
            // Same test as eligibleFriend plus giftingEnabled; mouseClicked repeats it and the two
            // must agree.
            boolean eligible = network.giftingEnabled() && f.friendSince() > 0L && System.currentTimeMillis() - f.friendSince() >= FRIEND_WAIT_MS && f.acceptsGifts();
            // Only eligible rows animate on hover, so locked rows never look clickable.
            float hover = hoverAmount(friendHover, f.username(), over(mx, my, contentX + 3, ry, contentW - 6, 38) && eligible);
            OrbitalDraw.roundedRect(ctx, contentX + 3, ry, contentW - 6, 38, 4, OrbitalUiMotion.mix(PANEL, HOVER, hover));
            OrbitalDraw.roundedBorder(ctx, contentX + 3, ry, contentW - 6, 38, 4, OrbitalUiMotion.mix(0xFF3D2467, 0xFFA855F7, hover));
            OrbitalPlayerAvatar.draw(ctx, f.username(), f.uuid(), contentX + 10, ry + 4, 29, f.online(), false);
            label(ctx, trim(f.username(), contentW - 175), contentX + 47, ry + 7, TEXT);
            label(ctx, friendStatus(f), contentX + 47, ry + 21, eligible ? 0xFF81E69A : MUTED);
            center(ctx, eligible ? "Select >" : "Locked", contentX + contentW - 52, ry + 14, eligible ? ACCENT : MUTED);
        }
        if (list.isEmpty()) {
            // Centers the empty-state card, keeping it at least 51 px below the content top and at
            // most 390 wide.
            int emptyY = contentY + Math.max(51, (contentH - 112) / 2);
            int emptyW = Math.min(contentW - 20, 390);
            int emptyX = contentX + (contentW - emptyW) / 2;
            OrbitalDraw.roundedRect(ctx, emptyX, emptyY, emptyW, 92, 4, PANEL);
            OrbitalDraw.roundedBorder(ctx, emptyX, emptyY, emptyW, 92, 4, 0xFF3D2467);
            center(ctx, network.isConnected() ? "YOUR FRIEND LIST IS EMPTY" : "ORBITAL IS OFFLINE", contentX + contentW / 2, emptyY + 20, ACCENT);
            center(ctx, network.isConnected() ? "Add a friend in Orbital Social first." : "Reconnect to load your friends and gifts.", contentX + contentW / 2, emptyY + 42, TEXT);
            center(ctx, "Gifts are unlocked after 24 hours of friendship.", contentX + contentW / 2, emptyY + 59, MUTED);
        }
        drawPager(ctx, friendPage, list.size(), size, mx, my);
    }

    /**
     * Indexes follow CATEGORIES: 0 matches everything, and the default arm handles 9 ("Effects").
     */
    private boolean category(OrbitalVaultData.Cosmetic c) {
        return categoryIndex == 0 || switch (categoryIndex) {
            case 1 -> c.slot() == OrbitalVaultData.Slot.CAPE;
            case 2 -> c.slot() == OrbitalVaultData.Slot.WINGS;
            case 3 -> c.slot() == OrbitalVaultData.Slot.HEADWEAR;
            case 4 -> c.slot() == OrbitalVaultData.Slot.EARS;
            case 5 -> c.slot() == OrbitalVaultData.Slot.BACK;
            case 6 -> c.slot() == OrbitalVaultData.Slot.HANDHELD;
            case 7 -> c.slot() == OrbitalVaultData.Slot.BALLOON;
            case 8 -> c.slot() == OrbitalVaultData.Slot.PET;
            default -> c.slot() == OrbitalVaultData.Slot.EFFECT;
        };
    }

    /**
     * Keeps cosmetics in the active category that have a store item, are available and have a
     * positive price. It then matches the trimmed query against name or id case-insensitively,
     * sorts by name and caches an immutable copy.
     */
    private List<OrbitalVaultData.Cosmetic> catalog() {
        if (filteredCatalog != null) return filteredCatalog;
        // Trimming makes a whitespace-only query behave like an empty one.
        String q = search.toLowerCase(Locale.ROOT).trim();
        var list = new ArrayList<OrbitalVaultData.Cosmetic>();
        for (var c : OrbitalVaultData.catalog()) {
            var item = network.storeItem(c.id());
            if (!category(c) || item == null || !item.available() || item.effectivePrice() <= 0) continue;
            if (q.isEmpty() || c.name().toLowerCase(Locale.ROOT).contains(q) || c.id().toLowerCase(Locale.ROOT).contains(q)) list.add(c);
        }
        list.sort(Comparator.comparing(OrbitalVaultData.Cosmetic::name, String.CASE_INSENSITIVE_ORDER));
        filteredCatalog = List.copyOf(list);
        return filteredCatalog;
    }

    private int cols() {
        // With contentW 890, categoryW is 108 and gridW is 766, which gives 4 columns; widths
        // below 260 give 1.
        int gridW = contentW - categoryW() - 16;
        return gridW >= 600 ? 4 : gridW >= 432 ? 3 : gridW >= 260 ? 2 : 1;
    }

    private int rows() {
        // Cards take 87 px per row; contentH 401 gives 324/87 = 3 rows, the maximum, so 12 cards
        // per page with 4 columns.
        return Math.max(1, Math.min(3, (contentH - 77) / 87));
    }

    private int pageSize() { return cols() * rows(); }

    private int categoryW() { return Math.min(108, Math.max(72, contentW / 6)); }
    private int recipientColumnW() { return Math.min(175, Math.max(86, contentW / 3)); }

    /**
     * contentH 401 gives 15, capped at 10, so every category shows; contentH 161 gives 4 visible
     * rows plus scroll arrows.
     */
    private int categoryRows() { return Math.max(1, Math.min(CATEGORIES.length, (contentH - 60) / 22)); }

    /**
     * Moves each key toward 1 or 0 at rate 16, or snaps with reduced motion, and stores the result
     * under that key.
     */
    private float hoverAmount(Map<String, Float> state, String key, boolean hovered) {
        float next = OrbitalSettings.get().reducedMotion() ? hovered ? 1f : 0f
                : OrbitalUiMotion.damp(state.getOrDefault(key, 0f), hovered ? 1f : 0f, 16f, frameSeconds);
        state.put(key, next);
        return next;
    }

    private void drawBrowser(GuiGraphicsExtractor ctx, int mx, int my) {
        var f = friend();
        // The friend may have been removed since selection, so the screen falls back to FRIENDS
        // instead of drawing a missing player.
        if (f == null) { page = Page.FRIENDS; status = "Friendship changed. Select another friend."; refresh(); return; }
        OrbitalPlayerAvatar.draw(ctx, f.username(), f.uuid(), contentX + 6, contentY + 1, 25, f.online(), true);
        label(ctx, "TO: " + trim(f.username(), recipientColumnW() - 55), contentX + 36, contentY + 9, TEXT);
        int menuY = contentY + 33, menuW = categoryW();
        // Keeps the visible window of category rows inside the list after a resize.
        categoryScroll = Math.max(0, Math.min(categoryScroll, CATEGORIES.length - categoryRows()));
        for (int i = categoryScroll; i < Math.min(CATEGORIES.length, categoryScroll + categoryRows()); i++) {
            int ry = menuY + (i - categoryScroll) * 22;
            boolean selected = categoryIndex == i;
            float hover = hoverAmount(cardHover, "category:" + i, over(mx, my, contentX + 2, ry, menuW - 2, 19));
            OrbitalDraw.roundedRect(ctx, contentX + 2, ry, menuW - 2, 19, 3, selected ? 0xFF49315C : OrbitalUiMotion.mix(PANEL, HOVER, hover));
            if (selected) ctx.fill(contentX + 2, ry + 4, contentX + 4, ry + 15, ACCENT);
            label(ctx, trim(CATEGORIES[i], menuW - 15), contentX + 8, ry + 5, selected ? ACCENT : TEXT);
        }
        if (categoryScroll > 0) center(ctx, "^", contentX + menuW / 2, menuY - 9, MUTED);
        if (categoryScroll + categoryRows() < CATEGORIES.length) center(ctx, "v", contentX + menuW / 2, menuY + categoryRows() * 22 - 1, MUTED);
        var list = catalog();
        int gridX = contentX + menuW + 10, gridW = contentW - menuW - 16, c = cols();
        // Cards have 7 px gaps and are at least 52 wide; gridW 766 with 4 columns gives (766−21)/4
        // = 186.
        int cardW = Math.max(52, (gridW - (c - 1) * 7) / c);
        cosmeticPage = Math.min(cosmeticPage, Math.max(0, (list.size() - 1) / pageSize()));
        int start = cosmeticPage * pageSize();
        for (int i = start; i < Math.min(start + pageSize(), list.size()); i++) {
            var cosmetic = list.get(i);
            var it = network.storeItem(cosmetic.id());
            // Position within the page is (i−start); modulo columns gives the column and division
            // gives the row.
            int cardX = gridX + (i - start) % c * (cardW + 7), cardY = menuY + (i - start) / c * 87;
            // Cards that would overlap the pager area are not drawn, and mouseClicked stops at the
            // same point.
            if (cardY + 82 > contentY + contentH - 23) break;
            boolean selected = cosmetic.id().equals(chosenCosmeticId), unavailable = f.unavailableGiftIds().contains(cosmetic.id());
            float hover = hoverAmount(cardHover, cosmetic.id(), over(mx, my, cardX, cardY, cardW, 80));
            OrbitalDraw.roundedRect(ctx, cardX, cardY, cardW, 80, 4, selected ? 0xFF443050 : OrbitalUiMotion.mix(PANEL, HOVER, hover));
            OrbitalDraw.roundedBorder(ctx, cardX, cardY, cardW, 80, 4, selected ? ACCENT : OrbitalUiMotion.mix(cosmetic.rarity().color(), ACCENT, hover));
            drawIcon(ctx, cosmetic, cardX + cardW / 2, cardY + 20);
            center(ctx, trim(cosmetic.name(), cardW - 7), cardX + cardW / 2, cardY + 41, TEXT);
            center(ctx, trim(cosmetic.rarity().label(), cardW - 6), cardX + cardW / 2, cardY + 53, cosmetic.rarity().color());
            // The price line turns red when the recipient already owns or has the cosmetic
            // pending, or when it costs more than the balance.
            center(ctx, trim(unavailable ? "Owned / pending" : it.effectivePrice() + " crystals", cardW - 8), cardX + cardW / 2, cardY + 66, unavailable || it.effectivePrice() > vault.crystals() ? 0xFFFF9F9F : MUTED);
        }
        if (list.isEmpty()) label(ctx, trim("No matching giftable cosmetics. Try another category or search.", gridW - 8), gridX + 5, menuY + 10, MUTED);
        drawPager(ctx, cosmeticPage, list.size(), pageSize(), mx, my);
    }

    /**
     * Tries the cached item model first, then a wing or cape texture region, then a plain accent
     * square; any exception also falls back to the square.
     */
    private void drawIcon(GuiGraphicsExtractor ctx, OrbitalVaultData.Cosmetic c, int cx, int cy) {
        try {
            if (c.hasItemModel()) {
                // computeIfAbsent also stores an empty stack, so a cosmetic without a model is not
                // looked up again.
                ItemStack stack = thumbnails.computeIfAbsent(c.id(), ignored -> OrbitalCosmeticItems.stackFor(c));
                if (!stack.isEmpty()) { ctx.fakeItem(stack, cx - 8, cy - 8, c.id().hashCode()); return; }
            }
            Identifier texture = c.slot() == OrbitalVaultData.Slot.WINGS && OrbitalWingRenderer.isWingCosmetic(c)
                    ? OrbitalWingRenderer.texture(c) : vault.cosmeticTexture(c);
            if (texture != null && c.slot() == OrbitalVaultData.Slot.WINGS) ctx.blit(RenderPipelines.GUI_TEXTURED, texture, cx - 17, cy - 11, 0f, 0f, 34, 22, 64, 40, 64, 64);
            else if (texture != null && c.slot() == OrbitalVaultData.Slot.CAPE) ctx.blit(RenderPipelines.GUI_TEXTURED, texture, cx - 10, cy - 13, 1f, 1f, 20, 29, 10, 16, 64, 32);
            else ctx.fill(cx - 9, cy - 7, cx + 9, cy + 8, c.accent());
        } catch (Exception ignored) {
            ctx.fill(cx - 8, cy - 8, cx + 8, cy + 8, c.accent());
        }
    }

    /**
     * Checks ownership before affordability, so an owned cosmetic reports ownership even when
     * unaffordable.
     */
    private String giftStatus(OrbitalVaultData.Cosmetic c) {
        var f = friend();
        if (f != null && f.unavailableGiftIds().contains(c.id())) return "Recipient already owns this or has it pending.";
        var offer = network.storeItem(c.id());
        if (offer != null && offer.effectivePrice() > vault.crystals()) return "Not enough crystals for this gift.";
        return "Selected " + c.name() + ". Click Send gift to review.";
    }

    /**
     * Display only; the price shows "?" when the store item cannot be found.
     */
    private void drawReview(GuiGraphicsExtractor ctx) {
        var c = cosmetic();
        var f = friend();
        if (c == null || f == null) { label(ctx, "Friend or cosmetic no longer available.", contentX + 10, contentY + 15, MUTED); return; }
        int cx = contentX + contentW / 2;
        center(ctx, "CONFIRM COSMETIC GIFT", cx, contentY + 16, ACCENT);
        OrbitalPlayerAvatar.draw(ctx, f.username(), f.uuid(), cx - 15, contentY + 43, 30, f.online(), true);
        center(ctx, "To: " + f.username(), cx, contentY + 84, TEXT);
        drawIcon(ctx, c, cx, contentY + 117);
        center(ctx, c.name(), cx, contentY + 140, TEXT);
        center(ctx, "Price: " + (item() == null ? "?" : item().effectivePrice()) + " crystals", cx, contentY + 159, ACCENT);
        center(ctx, "Balance: " + vault.crystals() + " crystals", cx, contentY + 178, MUTED);
        center(ctx, trim("You will be charged only after the server confirms this gift.", contentW - 10), cx, contentY + 199, MUTED);
    }

    /**
     * Rows are 39 px; contentH 401 gives 357/39 = 9, capped at 8.
     */
    private int inboxPageSize() { return Math.max(1, Math.min(8, (contentH - 44) / 39)); }
    /**
     * PENDING counts only sent gifts whose claimedAt is 0 or less, matching the filtered list
     * drawInbox indexes.
     */
    private int inboxSize() { return page == Page.PENDING ? network.sentGifts().stream().filter(g -> g.claimedAt() <= 0L).toList().size() : page == Page.RECEIVED ? network.gifts().size() : network.claimedGifts().size(); }

    private void drawInbox(GuiGraphicsExtractor ctx, int mx, int my) {
        String title = page == Page.PENDING ? "PENDING GIFTS  /  SENT" : page == Page.RECEIVED ? "RECEIVED GIFTS  /  UNCLAIMED" : "CLAIMED GIFTS  /  HISTORY";
        label(ctx, title, contentX + 5, contentY + 10, ACCENT);
        int size = inboxSize(), per = inboxPageSize();
        inboxPage = Math.min(inboxPage, Math.max(0, (size - 1) / per));
        int start = inboxPage * per;
        // Filtered once per frame so that index i lines up with the count from inboxSize.
        var pending = page == Page.PENDING ? network.sentGifts().stream().filter(g -> g.claimedAt() <= 0L).toList() : List.<OrbitalSocialNetwork.SentGift>of();
        for (int i = start; i < Math.min(start + per, size); i++) {
            String cosmeticId, other, state;
            if (page == Page.PENDING) {
                var g = pending.get(i); cosmeticId = g.cosmeticId(); other = "To " + g.to(); state = "Waiting for claim";
            } else if (page == Page.RECEIVED) {
                var g = network.gifts().get(i); cosmeticId = g.cosmeticId(); other = "From " + g.from(); state = "Click Claim";
            } else {
                var g = network.claimedGifts().get(i); cosmeticId = g.cosmeticId(); other = "From " + g.from(); state = "Claimed";
            }
            var c = vault.find(cosmeticId);
            int ry = contentY + 32 + (i - start) * 39;
            // Selection compares gift ids and applies only to RECEIVED, where the row index is
            // also the gifts() index.
            boolean selected = page == Page.RECEIVED && network.gifts().get(i).giftId() == selectedGiftId;
            boolean hovered = over(mx, my, contentX + 3, ry, contentW - 6, 35);
            // The index is part of the key, so repeated cosmetics animate independently.
            float hover = hoverAmount(cardHover, "inbox:" + cosmeticId + ":" + i, hovered);
            OrbitalDraw.roundedRect(ctx, contentX + 3, ry, contentW - 6, 35, 4, selected ? 0xFF483259 : OrbitalUiMotion.mix(PANEL, HOVER, hover));
            if (selected) OrbitalDraw.roundedBorder(ctx, contentX + 3, ry, contentW - 6, 35, 4, ACCENT);
            if (c != null) drawIcon(ctx, c, contentX + 20, ry + 18);
            label(ctx, trim(c == null ? cosmeticId : c.name(), contentW - 160), contentX + 40, ry + 5, TEXT);
            label(ctx, trim(other, contentW - 165), contentX + 40, ry + 19, MUTED);
            center(ctx, state, contentX + contentW - 70, ry + 12, page == Page.RECEIVED ? ACCENT : MUTED);
        }
        if (size == 0) label(ctx, "No " + (page == Page.PENDING ? "pending" : page == Page.RECEIVED ? "unclaimed" : "claimed") + " gifts.", contentX + 10, contentY + 56, MUTED);
        drawPager(ctx, inboxPage, size, per, mx, my);
    }

    private void drawPager(GuiGraphicsExtractor ctx, int current, int count, int perPage, int mx, int my) {
        // pages = ceil(count/perPage), at least 1; count 0 shows "Page 1 / 1", and 13 at 12 per
        // page gives 2.
        int py = contentY + contentH - 21, right = contentX + contentW - 7, pages = Math.max(1, (count + perPage - 1) / perPage);
        label(ctx, "Page " + Math.min(current + 1, pages) + " / " + pages, right - 104, py + 4, MUTED);
        // The arrows only highlight on hover when a move in that direction is possible.
        boolean p = current > 0, n = current + 1 < pages;
        drawTinyOrbitalButton(ctx, right - 43, py, 20, 17, p && over(mx, my, right - 43, py, 20, 17));
        drawTinyOrbitalButton(ctx, right - 20, py, 20, 17, n && over(mx, my, right - 20, py, 20, 17));
        center(ctx, "<", right - 33, py + 4, p ? TEXT : 0xFF7C6A94);
        center(ctx, ">", right - 10, py + 4, n ? TEXT : 0xFF7C6A94);
    }

    private void drawTinyOrbitalButton(GuiGraphicsExtractor ctx, int bx, int by, int bw, int bh, boolean hovered) {
        OrbitalDraw.roundedRect(ctx, bx, by, bw, bh, 3, hovered ? 0xFF2C1A4C : 0xFF1B1030);
        OrbitalDraw.roundedBorder(ctx, bx, by, bw, bh, 3, hovered ? 0xFFA855F7 : 0xFF3D2467);
    }

    /**
     * Never trims below 10 px so very narrow layouts still show some text.
     */
    private String trim(String text, int maxWidth) { return font.plainSubstrByWidth(text, Math.max(10, maxWidth)); }
    private void label(GuiGraphicsExtractor ctx, String str, int px, int py, int color) { ctx.text(font, Component.literal(str), px, py, color); }
    private void center(GuiGraphicsExtractor ctx, String str, int cx, int py, int color) { ctx.centeredText(font, Component.literal(str), cx, py, color); }
    /**
     * Half-open bounds, so a point on the right or bottom edge belongs to the neighbouring area.
     */
    private static boolean over(double mx, double my, int rx, int ry, int rw, int rh) { return mx >= rx && mx < rx + rw && my >= ry && my < ry + rh; }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only left clicks drive this screen; other buttons go to the default handling.
        if (click.button() != 0) return super.mouseClicked(click, doubled);
        double mx = click.x(), my = click.y();
        int tabW = Math.min(95, Math.max(52, (w - 190) / 4));
        Page[] pages = {Page.FRIENDS, Page.PENDING, Page.RECEIVED, Page.CLAIMED};
        // Tab switches are blocked while sending and reset the page indexes, the received
        // selection and the status. Clicking "Gift" always goes to FRIENDS.
        for (int i = 0; i < pages.length; i++) if (over(mx, my, x + 15 + i * (tabW + 5), y + 51, tabW, 16) && !sending) { page = pages[i]; inboxPage = 0; friendPage = 0; selectedGiftId = -1L; status = ""; refresh(); return true; }
        // Pager hit boxes mirror drawPager's arrow positions.
        int py = contentY + contentH - 21, right = contentX + contentW - 7;
        if (over(mx, my, right - 43, py, 20, 17)) { changePage(-1); return true; }
        if (over(mx, my, right - 20, py, 20, 17)) { changePage(1); return true; }
        if (page == Page.FRIENDS) {
            var list = friends();
            int per = friendPageSize();
            // Repeats drawFriends' row geometry so clicks match the rows on screen.
            for (int i = friendPage * per; i < Math.min(friendPage * per + per, list.size()); i++) {
                var f = list.get(i);
                int ry = contentY + 42 + (i - friendPage * per) * 42;
                if (over(mx, my, contentX + 3, ry, contentW - 6, 38)) {
                    if (network.giftingEnabled() && f.friendSince() > 0L && System.currentTimeMillis() - f.friendSince() >= FRIEND_WAIT_MS && f.acceptsGifts()) {
                        // Picking a friend resets the browse state and preselects the cosmetic the
                        // screen was opened with, if any.
                        chosenFriend = f.username(); chosenCosmeticId = initialCosmeticId; categoryIndex = 0; categoryScroll = 0; cosmeticPage = 0; filteredCatalog = null; page = Page.BROWSE;
                        status = "Select a cosmetic to gift to " + chosenFriend + ".";
                        refresh();
                    } else status = !network.giftingEnabled() ? "Sending gifts is unavailable until your Orbital server enables gifting." : friendStatus(f);
                    return true;
                }
            }
        } else if (page == Page.BROWSE) {
            int menuY = contentY + 33, menuW = categoryW();
            for (int i = categoryScroll; i < Math.min(CATEGORIES.length, categoryScroll + categoryRows()); i++) {
                int ry = menuY + (i - categoryScroll) * 22;
                // A new category invalidates the cache and returns to the first grid page.
                if (over(mx, my, contentX + 2, ry, menuW - 2, 19)) { categoryIndex = i; cosmeticPage = 0; filteredCatalog = null; refresh(); return true; }
            }
            var list = catalog();
            int gridX = contentX + menuW + 10, gridW = contentW - menuW - 16, c = cols();
            int cardW = Math.max(52, (gridW - (c - 1) * 7) / c), start = cosmeticPage * pageSize();
            for (int i = start; i < Math.min(start + pageSize(), list.size()); i++) {
                int cardX = gridX + (i - start) % c * (cardW + 7), cardY = menuY + (i - start) / c * 87;
                if (cardY + 82 > contentY + contentH - 23) break;
                // Selecting a card only sets the choice and status; sending still needs the
                // primary button.
                if (over(mx, my, cardX, cardY, cardW, 80)) { chosenCosmeticId = list.get(i).id(); status = giftStatus(list.get(i)); refresh(); return true; }
            }
        } else if (page == Page.RECEIVED) {
            int per = inboxPageSize();
            for (int i = inboxPage * per; i < Math.min((inboxPage + 1) * per, network.gifts().size()); i++) {
                int ry = contentY + 32 + (i - inboxPage * per) * 39;
                // Stores the gift id, not the index, so the choice stays valid if the list
                // reorders; primary checks it still exists.
                if (over(mx, my, contentX + 3, ry, contentW - 6, 35)) { selectedGiftId = network.gifts().get(i).giftId(); status = "Gift selected. Click Claim selected to add the cosmetic to your collection."; refresh(); return true; }
            }
        }
        return super.mouseClicked(click, doubled);
    }

    /**
     * Clamps the target page to the range 0 to pages−1; with 13 items at 12 per page, pressing
     * forward on page 1 stays on 1.
     */
    private void changePage(int delta) {
        int pageSize = page == Page.FRIENDS ? friendPageSize() : page == Page.BROWSE ? pageSize() : inboxPageSize();
        int count = page == Page.FRIENDS ? friends().size() : page == Page.BROWSE ? catalog().size() : inboxSize();
        int pages = Math.max(1, (count + pageSize - 1) / pageSize);
        // Changing RECEIVED pages drops the selection so no off-screen gift stays selected.
        if (page == Page.RECEIVED) selectedGiftId = -1L;
        if (page == Page.FRIENDS) friendPage = Math.max(0, Math.min(pages - 1, friendPage + delta));
        else if (page == Page.BROWSE) cosmeticPage = Math.max(0, Math.min(pages - 1, cosmeticPage + delta));
        else inboxPage = Math.max(0, Math.min(pages - 1, inboxPage + delta));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling up goes to the previous page or category and scrolling down goes forward, one
        // step per event.
        if (over(mouseX, mouseY, contentX, contentY, contentW, contentH) && verticalAmount != 0.0D) {
            // Over the category column in BROWSE, the wheel scrolls categories by one row instead
            // of turning grid pages.
            if (page == Page.BROWSE && over(mouseX, mouseY, contentX, contentY + 27, categoryW() + 2, contentH - 51)) {
                categoryScroll = Math.max(0, Math.min(CATEGORIES.length - categoryRows(), categoryScroll + (verticalAmount > 0 ? -1 : 1)));
                return true;
            }
            changePage(verticalAmount > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

}
