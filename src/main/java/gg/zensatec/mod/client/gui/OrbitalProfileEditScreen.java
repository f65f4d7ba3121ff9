/*
 * Full-screen editor for the user's own social profile, with three views switched by tabs: text
 * fields for details, theme and banner cycling with a preview, and privacy toggles. Tabs only
 * change which widgets are visible; they do not rebuild anything. init lays out every widget from
 * the panel size and seeds the state from the network's self profile only on the first run, so
 * later runs keep edits that have not been saved. Saving sends the fields, the encoded style, up
 * to five distinct showcase ids and a copy of the privacy map. The screen registers itself as a
 * network listener once, shows the profile_update result as a timed status line, and unregisters
 * on close before returning to the parent.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class OrbitalProfileEditScreen extends Screen implements OrbitalSocialNetwork.Listener {
    private final Screen parent;
    private final OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
    /**
     * Insertion order follows the key list in init. A key absent from the profile starts as true.
     */
    private final Map<String, Boolean> privacy = new LinkedHashMap<>();
    private EditBox bioField;
    private EditBox statusField;
    private EditBox serverField;
    private EditBox bannerField;
    private EditBox selectedBadgeField;
    private EditBox showcaseField;
    private Button saveButton;
    private Button sessionsButton;
    private Button backButton;
    private Button detailsTab;
    private Button styleTab;
    private Button privacyTab;
    /**
     * When both flags are false, the details view is shown. setView keeps at most one of them
     * true.
     */
    private boolean styleView;
    private boolean privacyView;
    private Button themeButton;
    private Button bannerButton;
    private Button featuredButton;
    private String themeKey = "orbital";
    private String bannerKey = "orbit";
    /**
     * Reset in init and passed to the intro animation calls.
     */
    private long openedAtNanos = System.nanoTime();

    private final List<Button> privacyButtons = new ArrayList<>();
    private String statusMessage = "";
    /**
     * Wall-clock deadline in milliseconds; after it passes, statusMessage is no longer drawn.
     */
    private long statusUntil;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * init runs again on resize, so this flag stops the screen from registering as a listener
     * twice.
     */
    private boolean listening;

    public OrbitalProfileEditScreen(Screen parent) {
        super(Component.literal("Edit Orbital Profile"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        openedAtNanos = System.nanoTime();
        // The second clamp lets narrow screens go below 275. For width 250: max(275,232) is 275,
        // then min(275, max(220,242)) is 242. For width 300 both lines give 282.
        panelW = Math.min(650, Math.max(275, width - 18));
        panelW = Math.min(panelW, Math.max(220, width - 8));
        // Height uses the same two-step clamp, between 340 and 450, shrinking to as little as 230
        // on short screens.
        panelH = Math.min(450, Math.max(340, height - 16));
        panelH = Math.min(panelH, Math.max(230, height - 8));
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        OrbitalSocialNetwork.ProfileData profile = network.selfProfile();
        // The stored profile is read only on the first init; a resize or a return from Sessions
        // keeps the edits not yet saved.
        boolean firstInit = bioField == null;
        // This is parsed on every init but only used on the first one.
        OrbitalProfileCustomization.Style profileStyle = OrbitalProfileCustomization.parse(profile.banner());
        if (firstInit) {
            themeKey = profileStyle.theme();
            bannerKey = profileStyle.banner();
            privacy.clear();
            privacy.put("show_online", profile.privacy().getOrDefault("show_online", true));
            privacy.put("show_last_seen", profile.privacy().getOrDefault("show_last_seen", true));
            privacy.put("show_favorite_server", profile.privacy().getOrDefault("show_favorite_server", true));
            privacy.put("show_collection", profile.privacy().getOrDefault("show_collection", true));
            privacy.put("show_cosmetics", profile.privacy().getOrDefault("show_cosmetics", true));
            privacy.put("show_bio", profile.privacy().getOrDefault("show_bio", true));
            privacy.put("show_status", profile.privacy().getOrDefault("show_status", true));
            privacy.put("show_featured_outfit", profile.privacy().getOrDefault("show_featured_outfit", true));
            privacy.put("show_friendship", profile.privacy().getOrDefault("show_friendship", true));
            privacy.put("allow_messages", profile.privacy().getOrDefault("allow_messages", true));
            privacy.put("allow_friend_requests", profile.privacy().getOrDefault("allow_friend_requests", true));
            privacy.put("allow_group_invites", profile.privacy().getOrDefault("allow_group_invites", true));
            privacy.put("profile_visible", profile.privacy().getOrDefault("profile_visible", true));
        }

        backButton = OrbitalButtons.create(panelX + 8, panelY + 7, 24, 20, Component.literal("<"), this::onClose);
        addRenderableWidget(backButton);
        saveButton = OrbitalButtons.create(panelX + panelW - 76, panelY + panelH - 31, 66, 22, Component.literal("Save"), this::saveProfile);
        addRenderableWidget(saveButton);
        sessionsButton = OrbitalButtons.create(panelX + panelW - 176, panelY + panelH - 31, 92, 22, Component.literal("Sessions"), () -> { if (minecraft != null) minecraft.gui.setScreen(new OrbitalSessionsScreen(this)); });
        addRenderableWidget(sessionsButton);

        int tabGap = 6;
        // The three tabs share the inner width. For panelW 650: (650-52-12)/3 is 195.
        int tabW = Math.max(44, (panelW - 52 - tabGap * 2) / 3);
        detailsTab = addRenderableWidget(OrbitalButtons.create(panelX + 20, panelY + 40, tabW, 22, Component.literal("Details"), () -> setView(0)));
        styleTab = addRenderableWidget(OrbitalButtons.create(panelX + 20 + tabW + tabGap, panelY + 40, tabW, 22, Component.literal("Style"), () -> setView(1)));
        privacyTab = addRenderableWidget(OrbitalButtons.create(panelX + 20 + (tabW + tabGap) * 2, panelY + 40, tabW, 22, Component.literal("Privacy"), () -> setView(2)));

        // The field column starts a quarter of the panel in, clamped to 89..121 pixels. This
        // leaves room for labels drawn at panelX+22.
        int x = panelX + Math.min(121, Math.max(89, panelW / 4));
        int w = panelX + panelW - 18 - x;
        int y = panelY + 83;
        // The step is clamped to 18..34. For panelH 450: 303/5 is 60, so 34 is used. For 230: 83/5
        // is 16, so 18 is used. extractRenderState repeats this formula so the labels line up.
        int fieldStep = Math.min(34, Math.max(18, (panelH - 147) / 5));
        bioField = field(x, y, w, 18, "Bio", 160, firstInit ? profile.bio() : bioField.getValue());
        y += fieldStep;
        statusField = field(x, y, w, 18, "Status", 64, firstInit ? profile.status() : statusField.getValue());
        y += fieldStep;
        serverField = field(x, y, w, 18, "Favorite server", 96, firstInit ? profile.favoriteServer() : serverField.getValue());
        y += fieldStep;
        // Off-screen field holding the encoded style. refreshStyleLabels keeps it in sync and
        // setView never shows it. y does not advance, so the favorite badge takes the fourth row.
        bannerField = field(-1000, -1000, 1, 1, "Profile style", 32, OrbitalProfileCustomization.encode(themeKey, bannerKey));
        selectedBadgeField = field(x, y, w, 18, "Favorite badge", 64, firstInit ? profile.selectedBadge() : selectedBadgeField.getValue());
        y += fieldStep;
        showcaseField = field(x, y, w, 18, "Badge showcase", 180, firstInit ? String.join(",", profile.badgeShowcase()) : showcaseField.getValue());

        int styleX = panelX + 28;
        int styleW = Math.max(80, panelW - 56);
        int styleY = panelY + 94;
        themeButton = addRenderableWidget(OrbitalButtons.create(styleX, styleY, styleW, 22, Component.literal("Theme: " + OrbitalProfileCustomization.themeLabel(themeKey)), () -> {
            themeKey = OrbitalProfileCustomization.nextTheme(themeKey);
            refreshStyleLabels();
        }));
        bannerButton = addRenderableWidget(OrbitalButtons.create(styleX, styleY + 30, styleW, 22, Component.literal("Banner: " + OrbitalProfileCustomization.bannerLabel(bannerKey)), () -> {
            bannerKey = OrbitalProfileCustomization.nextBanner(bannerKey);
            refreshStyleLabels();
        }));
        // No action; the button only shows information.
        featuredButton = addRenderableWidget(OrbitalButtons.create(styleX, styleY + 60, styleW, 22, Component.literal("Featured outfit: Current equipped look"), () -> {
        }));

        privacyButtons.clear();
        // Index i pairs a key with labels[i], so this order must match privacyLabels and the list
        // in refreshPrivacyLabels.
        String[] keys = {"show_online", "show_last_seen", "show_favorite_server", "show_collection", "show_cosmetics", "show_bio", "show_status", "show_featured_outfit", "show_friendship", "allow_messages", "allow_friend_requests", "allow_group_invites", "profile_visible"};
        String[] labels = privacyLabels();
        int buttonY = panelY + (panelH < 300 ? 78 : 104);
        int gap = 6;
        int privacyStep = panelH < 300 ? 22 : 27;
        // There are 13 toggles: three columns give 5 rows, two columns give 7 rows.
        int columns = panelW >= 475 ? 3 : 2;
        // For panelW 650 with three columns: (650-44-12)/3 is 198.
        int buttonW = Math.max(25, (panelW - 44 - gap * (columns - 1)) / columns);
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String label = labels[i];
            int col = i % columns;
            int row = i / columns;
            Button button = OrbitalButtons.create(panelX + 22 + col * (buttonW + gap), buttonY + row * privacyStep, buttonW, 20, privacyLabel(label, key), () -> {
                // Each lambda captures its own key. An absent key counts as true, so the first
                // click sets it to false.
                privacy.put(key, !privacy.getOrDefault(key, true));
                refreshPrivacyLabels();
            });
            privacyButtons.add(button);
            addRenderableWidget(button);
        }
        // Restores the view that was shown before a re-init.
        setView(privacyView ? 2 : styleView ? 1 : 0);
        if (!listening) {
            network.addListener(this);
            listening = true;
        }
    }

    /**
     * Mode 0 is details, 1 is style, 2 is privacy.
     */
    private void setView(int mode) {
        privacyView = mode == 2;
        styleView = mode == 1;
        boolean detailsView = mode == 0;
        for (EditBox field : new EditBox[]{bioField, statusField, serverField, bannerField, selectedBadgeField, showcaseField}) {
            if (field != null) {
                field.visible = detailsView && field != bannerField;
            }
        }
        for (Button button : privacyButtons) {
            button.visible = privacyView;
        }
        for (Button button : new Button[]{themeButton, bannerButton, featuredButton}) {
            if (button != null) {
                button.visible = styleView;
            }
        }
        // The current tab is made inactive, which makes it unclickable.
        if (detailsTab != null) {
            detailsTab.active = !detailsView;
        }
        if (styleTab != null) {
            styleTab.active = !styleView;
        }
        if (privacyTab != null) {
            privacyTab.active = !privacyView;
        }
        // Clears focus so a field that is now hidden stops taking keyboard input.
        setFocused(null);
    }

    private void refreshStyleLabels() {
        if (themeButton != null) {
            themeButton.setMessage(Component.literal("Theme: " + OrbitalProfileCustomization.themeLabel(themeKey)));
        }
        if (bannerButton != null) {
            bannerButton.setMessage(Component.literal("Banner: " + OrbitalProfileCustomization.bannerLabel(bannerKey)));
        }
        if (bannerField != null) {
            bannerField.setValue(OrbitalProfileCustomization.encode(themeKey, bannerKey));
        }
    }

    private EditBox field(int x, int y, int w, int h, String label, int max, String value) {
        EditBox field = new EditBox(font, x, y, w, h, Component.literal(label));
        field.setMaxLength(max);
        field.setValue(value == null ? "" : value);
        field.setHint(Component.literal(label));
        addRenderableWidget(field);
        return field;
    }

    private String[] privacyLabels() {
        // Below 360 pixels, shorter labels are used to fit narrower buttons.
        if (panelW < 360) {
            return new String[]{"Online", "Seen", "Server", "Collection", "Cosmetics", "Bio", "Status", "Featured", "Friends", "Messages", "Requests", "Invites", "Profile"};
        }
        return new String[]{"Online", "Last seen", "Favorite server", "Collection", "Cosmetics", "Bio", "Status", "Featured outfit", "Friendship info", "Messages", "Friend requests", "Group invites", "Profile"};
    }

    private Component privacyLabel(String label, String key) {
        return Component.literal(label + ": " + (privacy.getOrDefault(key, true) ? "ON" : "OFF"));
    }

    private void refreshPrivacyLabels() {
        String[] keys = {"show_online", "show_last_seen", "show_favorite_server", "show_collection", "show_cosmetics", "show_bio", "show_status", "show_featured_outfit", "show_friendship", "allow_messages", "allow_friend_requests", "allow_group_invites", "profile_visible"};
        String[] labels = privacyLabels();
        // The loop is bounded by both the button count and the key count.
        for (int i = 0; i < privacyButtons.size() && i < keys.length; i++) {
            privacyButtons.get(i).setMessage(privacyLabel(labels[i], keys[i]));
        }
    }

    private void saveProfile() {
        List<String> showcase = new ArrayList<>();
        // Ids are trimmed, and empty or repeated ones are dropped. The size check runs after
        // adding, so the loop stops as soon as the fifth id is taken. For example, "a, b,,a,c"
        // gives [a, b, c].
        for (String value : showcaseField.getValue().split(",")) {
            String id = value.trim();
            if (!id.isEmpty() && !showcase.contains(id)) {
                showcase.add(id);
            }
            if (showcase.size() >= 5) {
                break;
            }
        }
        network.updateProfile(bioField.getValue(), statusField.getValue(), serverField.getValue(),
                OrbitalProfileCustomization.encode(themeKey, bannerKey), selectedBadgeField.getValue(),
                showcase,
                Map.copyOf(privacy));
        // Provisional text until onActionResult reports the outcome.
        statusMessage = "Saving profile to Orbital...";
        statusUntil = System.currentTimeMillis() + 3500L;
    }

    @Override
    public void onActionResult(String action, boolean success, String message) {
        // Only results for profile_update are handled here.
        if (!"profile_update".equals(action)) {
            return;
        }
        // A non-blank server message takes priority; otherwise the text is chosen by success.
        statusMessage = message == null || message.isBlank() ? (success ? "Profile saved" : "Unable to save profile") : message;
        statusUntil = System.currentTimeMillis() + 3500L;
        if (success) {
            network.requestAccountState();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // beginScreenIntro and endScreenIntro bracket the panel drawing.
        OrbitalUiMotion.beginScreenIntro(context, openedAtNanos, width, height);
        context.fill(0, 0, width, height, 0xB0000000);
        OrbitalProfileStyle.panel(context, panelX, panelY, panelW, panelH);
        context.text(font, Component.literal("EDIT PROFILE"), panelX + 42, panelY + 13, 0xFFF3E8FF);
        // The underline follows the active tab. It uses detailsTab's width because all three tabs
        // share tabW.
        int selectedX = privacyView ? privacyTab.getX() : styleView ? styleTab.getX() : detailsTab.getX();
        context.fill(selectedX + 3, panelY + 65, selectedX + detailsTab.getWidth() - 3, panelY + 67, 0xFFA855F7);
        if (privacyView) {
            if (panelH >= 300) {
                context.text(font, Component.literal("Visibility & permissions"), panelX + 22, panelY + 85, 0xFFC4A6E8);
            }
            context.text(font, Component.literal("Profile privacy is synced with Orbital."), panelX + 22, panelY + panelH - 52, 0xFFB5A7C4);
        } else if (styleView) {
            OrbitalProfileCustomization.Style style = new OrbitalProfileCustomization.Style(themeKey, bannerKey);
            int cardX = panelX + 28;
            int cardY = panelY + 188;
            int cardW = panelW - 56;
            // The card sits below the three style buttons, which end at panelY+176. Its height
            // leaves room for the bottom buttons, with a floor of 40.
            int cardH = Math.max(40, panelH - 252);
            OrbitalProfileStyle.card(context, cardX, cardY, cardW, cardH, false);
            OrbitalDraw.roundedRect(context, cardX + 2, cardY + 2, cardW - 4, 28, 4,
                    OrbitalProfileCustomization.bannerColor(style.banner(), style.theme()));
            context.text(font, Component.literal("PROFILE STYLE PREVIEW"), cardX + 10, cardY + 10, 0xFFFFFFFF);
            context.text(font, Component.literal("Your currently equipped look is used as the featured outfit."), cardX + 10, cardY + 36, 0xFFB5A7C4);
        } else {
            int labelX = panelX + 22;
            int y = panelY + 88;
            // Same formula as in init, so each label lines up with its field row.
            int fieldStep = Math.min(34, Math.max(18, (panelH - 147) / 5));
            String[] labels = {"Bio", "Status", "Favorite server", "Favorite badge", "Badges"};
            for (String label : labels) {
                context.text(font, Component.literal(label), labelX, y, 0xFFB5A7C4);
                y += fieldStep;
            }
        }
        // Custom button painting runs after super. The privacy and style buttons are painted only
        // while their view is shown, matching their visibility.
        super.extractRenderState(context, mouseX, mouseY, delta);
        OrbitalButtons.paintButton(context, backButton, null);
        OrbitalButtons.paintButton(context, detailsTab, null);
        OrbitalButtons.paintButton(context, styleTab, null);
        OrbitalButtons.paintButton(context, privacyTab, null);
        OrbitalButtons.paintButton(context, saveButton, null);
        OrbitalButtons.paintButton(context, sessionsButton, null);
        if (privacyView) {
            for (Button button : privacyButtons) {
                OrbitalButtons.paintButton(context, button, null);
            }
        }
        if (styleView) {
            OrbitalButtons.paintButton(context, themeButton, null);
            OrbitalButtons.paintButton(context, bannerButton, null);
            OrbitalButtons.paintButton(context, featuredButton, null);
        }
        if (!statusMessage.isBlank() && System.currentTimeMillis() < statusUntil) {
            // Shown until statusUntil passes, centered above the bottom edge.
            context.centeredText(font, Component.literal(statusMessage), panelX + panelW / 2, panelY + panelH - 20, 0xFFC7A8FF);
        }
        OrbitalUiMotion.endScreenIntro(context, openedAtNanos, width, height);
        // Notifications are drawn after the intro bracket ends, outside it.
        OrbitalNotifications.get().render(context);
    }

    @Override public void onClose() {
        // Unregistering before leaving stops this screen from receiving later action results.
        if (listening) {
            network.removeListener(this);
            listening = false;
        }
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }
    @Override public boolean isPauseScreen() { return false; }
}
