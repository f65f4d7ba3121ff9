/*
 * A settings screen drawn as a centered panel, with a sidebar of sections on the left and a
 * scrollable list of on/off rows for the chosen section on the right. init works out all panel,
 * sidebar and content geometry and stores it in fields, which rendering, click handling and scroll
 * handling then reuse. rows() rebuilds the row list for the current section on every call. Each
 * row holds a getter and setter bound to the shared OrbitalSettings instance, so a toggle writes
 * straight into it. Changing section resets the shared scroll state, and each frame recomputes the
 * scroll limit from the row count before the rows are drawn.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Orbital settings shell with separated sections and responsive scrolling layout.
 */
public final class OrbitalSettingsScreen extends Screen {
    /**
     * Colors are packed ARGB ints. PANEL uses alpha 0xF0, so the dimmed backdrop shows faintly
     * through it, while the other colors are fully opaque.
     */
    private static final int PANEL = 0xF0171717;
    private static final int PANEL_INNER = 0xFF202020;
    private static final int ROW = 0xFF292929;
    private static final int ROW_HOVER = 0xFF343434;
    private static final int BORDER = 0xFF3F3F3F;
    private static final int DIVIDER = 0xFF333333;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int TEXT_SECONDARY = 0xFFD0D0D0;
    private static final int TEXT_MUTED = 0xFFA8A8A8;

    private final Screen parent;
    /**
     * Fetched once when the screen is built; every row getter and setter in rows() is a method
     * reference on this instance.
     */
    private final OrbitalSettings settings = OrbitalSettings.get();
    private Button backButton;
    private Button feedbackButton;
    /**
     * init never resets this field, so re-running init keeps the current section and simply snaps
     * the indicator to it.
     */
    private Section section = Section.GENERAL;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int sidebarX;
    private int sidebarY;
    private int sidebarW;
    private int contentX;
    private int contentY;
    private int contentW;
    private int contentH;
    /**
     * Vertical position of the accent bar beside the sidebar; it is kept as a float so it can ease
     * toward the selected row across frames.
     */
    private float indicatorY;
    /**
     * Timestamp of the last rendered frame, used to work out the easing time step.
     */
    private long lastAnimNanos = System.nanoTime();
    /**
     * Passed to the intro helpers, which both animate the panel in and gate mouse input until the
     * intro allows it.
     */
    private long openedAtNanos = System.nanoTime();
    private long actionAtNanos;
    /**
     * Index into the current row list of the last toggled row, or -1 for none; together with
     * actionAtNanos it drives the highlight pulse.
     */
    private int actionRow = -1;
    /**
     * Scroll offset of the content list; its maximum is set again on every frame in
     * extractRenderState.
     */
    private final OrbitalScrollState contentScroll = new OrbitalScrollState();

    public OrbitalSettingsScreen(Screen parent) {
        super(Component.literal("Settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Reset on every init, so the intro plays again each time init runs.
        openedAtNanos = System.nanoTime();
        // Clamped to 500–860 px. A 1000 px window gives min(860, 982) = 860; a 400 px window gives
        // max(500, 382) = 500, which is wider than the window, so panelX becomes (400 - 500) / 2 =
        // -50.
        panelWidth = Math.min(860, Math.max(500, width - 18));
        // Clamped to 300–470 px in the same way; for example, a 600 px tall window gives min(470,
        // 576) = 470.
        panelHeight = Math.min(470, Math.max(300, height - 24));
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        // Below the 30 px header, the sidebar is a fixed 150 px column and the content area fills
        // the remaining width and height.
        sidebarX = panelX;
        sidebarY = panelY + 30;
        sidebarW = 150;
        contentX = sidebarX + sidebarW;
        contentY = panelY + 30;
        contentW = panelWidth - sidebarW;
        contentH = panelHeight - 30;
        // Snapping the indicator avoids an ease from a stale position computed with the old
        // geometry.
        indicatorY = rowY(section.ordinal());
        lastAnimNanos = System.nanoTime();

        // The back button goes through onClose, so it behaves the same as closing the screen by
        // any other means.
        backButton = OrbitalButtons.create(panelX + 7, panelY + 5, 22, 20,
                Component.literal("<"), this::onClose);
        addRenderableWidget(backButton);
        feedbackButton = OrbitalButtons.create(panelX + panelWidth - 125, panelY + 5, 116, 20,
                Component.literal("Beta feedback"), () -> {
                    // This screen is handed over as the parent, so closing the feedback screen can
                    // come back here.
                    if (minecraft != null) minecraft.gui.setScreen(new OrbitalBetaFeedbackScreen(this));
                });
        addRenderableWidget(feedbackButton);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing the GUI outright.
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only the left button (0), and only once the intro accepts input. Any other click falls
        // through to super, which is where the back and feedback buttons receive their clicks.
        if (click.button() == 0 && OrbitalUiMotion.screenIntroAcceptsInput(openedAtNanos)) {
            double mx = click.x();
            double my = click.y();
            for (int i = 0; i < Section.values().length; i++) {
                int y = rowY(i);
                // Same box the renderer uses for hover: inset 8 px from each side of the sidebar
                // and 24 px tall, starting at rowY(i).
                if (inside(mx, my, sidebarX + 8, y, sidebarW - 16, 24)) {
                    section = Section.values()[i];
                    // Sections have different row counts, so an offset kept from the old section
                    // could exceed the new limit.
                    contentScroll.reset();
                    return true;
                }
            }

            List<SettingRow> rows = rows();
            int startY = contentY + 48;
            int scroll = contentScroll.rounded();
            for (int i = 0; i < rows.size(); i++) {
                // Hit-testing must use the same geometry as renderRows: startY, a 52-pixel pitch,
                // 42-pixel rows, the same rounded scroll and the same clip, so a row scrolled out of
                // view is not hit. If the two drift apart, clicks land on the wrong setting.
                int y = startY + i * 52 - scroll;
                if (inside(mx, my, contentX + 16, y, contentW - 32, 42) && my >= startY - 2 && my < contentY + contentH - 8) {
                    SettingRow row = rows.get(i);
                    // Reads the current value and writes its negation through the setter.
                    row.setter().accept(!row.getter().getAsBoolean());
                    OrbitalSounds.click();
                    // Starts the pulse that renderRows draws on this row.
                    actionAtNanos = System.nanoTime();
                    actionRow = i;
                    return true;
                }
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only wheel movement over the list area below the header divider (contentY + 43) scrolls
        // it; elsewhere the event goes to super.
        if (inside(mouseX, mouseY, contentX, contentY + 43, contentW, contentH - 43)) {
            contentScroll.scroll(verticalAmount, 38f);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The intro begin and end calls bracket the backdrop, panel and widgets; notifications are
        // drawn after endScreenIntro.
        OrbitalUiMotion.beginScreenIntro(context, openedAtNanos, width, height);
        // Dims everything behind the panel.
        context.fill(0, 0, width, height, 0xA9000000);
        OrbitalDraw.shadow(context, panelX, panelY, panelWidth, panelHeight, 4);
        OrbitalDraw.roundedRect(context, panelX, panelY, panelWidth, panelHeight, 5, PANEL);
        OrbitalDraw.roundedBorder(context, panelX, panelY, panelWidth, panelHeight, 5, BORDER);
        context.fill(panelX, panelY + 29, panelX + panelWidth, panelY + 30, DIVIDER);
        context.text(font, Component.literal("Settings"), panelX + 38, panelY + 11, TEXT);
        context.text(font, Component.literal(section.label), contentX + 16, contentY + 15, OrbitalTheme.PRIMARY_LIGHT);
        context.text(font, Component.literal(sectionDescription()), contentX + 16, contentY + 29, TEXT_MUTED);

        context.fill(sidebarX, sidebarY, sidebarX + sidebarW, panelY + panelHeight, 0xFF191919);
        context.fill(sidebarX + sidebarW - 1, sidebarY, sidebarX + sidebarW, panelY + panelHeight, DIVIDER);
        long now = System.nanoTime();
        // Frame time in seconds, clamped to 0–0.05; after a 200 ms stall the indicator only
        // advances by a 50 ms step.
        float dt = Math.min(0.05f, Math.max(0f, (now - lastAnimNanos) / 1_000_000_000f));
        lastAnimNanos = now;
        // Eases toward the selected row's y, using a rate of 40 when reduced motion is on and 18
        // otherwise.
        indicatorY = OrbitalUiMotion.damp(indicatorY, rowY(section.ordinal()),
                settings.reducedMotion() ? 40f : 18f, dt);
        // A 2 px wide, 24 px tall bar, matching the height of a sidebar row.
        context.fill(sidebarX + 5, Math.round(indicatorY), sidebarX + 7, Math.round(indicatorY) + 24, OrbitalTheme.PRIMARY);
        for (int i = 0; i < Section.values().length; i++) {
            int y = rowY(i);
            boolean selected = section.ordinal() == i;
            boolean hovered = inside(mouseX, mouseY, sidebarX + 8, y, sidebarW - 16, 24);
            // Unselected rows that are not hovered get no background, only their label.
            if (selected || hovered) {
                context.fill(sidebarX + 8, y, sidebarX + sidebarW - 8, y + 24, selected ? 0xFF29242E : 0xFF242424);
            }
            context.text(font, Component.literal(Section.values()[i].label), sidebarX + 18, y + 8,
                    selected ? OrbitalTheme.PRIMARY_LIGHT : hovered ? TEXT : TEXT_SECONDARY);
        }

        context.fill(contentX, contentY + 42, contentX + contentW, contentY + 43, DIVIDER);
        // Height available to rows. With contentH 440, viewportH is 382; the seven UI rows need 7
        // * 52 = 364, so the limit is max(0, -18) = 0 and the list cannot scroll.
        int viewportH = Math.max(1, contentH - 58);
        contentScroll.setMax(Math.max(0, rows().size() * 52 - viewportH));
        // update runs after setMax and before renderRows reads the rounded offset.
        contentScroll.update();
        renderRows(context, mouseX, mouseY);

        // Social-only footer with versions and connection state, drawn near the bottom of the
        // content area on top of the row region.
        if (section == Section.SOCIAL) {
            OrbitalSocialNetwork social = OrbitalSocialNetwork.get();
            int y = contentY + contentH - 44;
            String versions = "Orbital " + OrbitalSocialNetwork.currentVersion();
            // The latest release is appended only when the server reported a non-blank value.
            if (!social.serverRelease().isBlank()) {
                versions += "  •  latest " + social.serverRelease();
            }
            context.text(font, Component.literal(versions), contentX + 18, y,
                    social.updateAvailable() ? 0xFFFFC857 : TEXT_MUTED);
            String service = social.isConnected() ? "Orbital services online" : social.connectionMessage();
            context.text(font, Component.literal(service + "  •  " + OrbitalAssetManager.get().status()),
                    contentX + 18, y + 14, social.isConnected() ? 0xFF55FF77 : TEXT_MUTED);
        }
        // super draws the registered widgets; paintButton is then called for both buttons.
        super.extractRenderState(context, mouseX, mouseY, delta);
        OrbitalButtons.paintButton(context, backButton, null);
        OrbitalButtons.paintButton(context, feedbackButton, null);
        OrbitalUiMotion.endScreenIntro(context, openedAtNanos, width, height);
        OrbitalNotifications.get().render(context);
    }

    private void renderRows(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        List<SettingRow> rows = rows();
        // Sections with no rows (COSMETICS and PERFORMANCE) show a centered placeholder and skip
        // both the scissor and the scrollbar.
        if (rows.isEmpty()) {
            int cx = contentX + contentW / 2;
            int cy = contentY + contentH / 2;
            context.centeredText(font, Component.literal("More controls coming here soon."),
                    cx, cy - 6, TEXT_SECONDARY);
            context.centeredText(font, Component.literal("The section is ready for the next Orbital system pass."),
                    cx, cy + 9, TEXT_MUTED);
            return;
        }

        int startY = contentY + 48;
        int scroll = contentScroll.rounded();
        // The clip bounds are the same ones mouseClicked checks, so anything that is not visible
        // cannot be clicked.
        context.enableScissor(contentX + 8, startY - 2, contentX + contentW - 8, contentY + contentH - 8);
        for (int i = 0; i < rows.size(); i++) {
            SettingRow row = rows.get(i);
            int y = startY + i * 52 - scroll;
            // Skips rows that lie wholly outside the clip; rows that are only partly visible are
            // still drawn and get cut by the scissor.
            if (y + 42 < startY - 2 || y > contentY + contentH - 8) continue;
            boolean hovered = inside(mouseX, mouseY, contentX + 16, y, contentW - 32, 42);
            boolean on = row.getter().getAsBoolean();
            int fill = hovered ? ROW_HOVER : ROW;
            // Only the last toggled row pulses, with a strength from actionPulse using 0.28f; that
            // strength blends the fill toward a purple tint.
            float pulse = i == actionRow ? OrbitalUiMotion.actionPulse(actionAtNanos, 0.28f) : 0f;
            if (pulse > 0f) {
                fill = OrbitalUiMotion.mix(fill, 0xFF3D304B, pulse);
            }
            OrbitalDraw.roundedRect(context, contentX + 16, y, contentW - 32, 42, 4, fill);
            OrbitalDraw.roundedBorder(context, contentX + 16, y, contentW - 32, 42, 4,
                    hovered ? OrbitalTheme.PRIMARY_DARK : BORDER);

            context.text(font, Component.literal(row.title()), contentX + 28, y + 9, TEXT);
            context.text(font, Component.literal(row.description()), contentX + 28, y + 24, TEXT_MUTED);

            int toggleW = 42;
            int toggleH = 18;
            // The toggle sits 12 px inside the row's right edge, which is at contentX + contentW -
            // 16.
            int tx = contentX + contentW - 16 - toggleW - 12;
            int ty = y + 12;
            int toggleFill = on ? OrbitalTheme.PRIMARY_DARK : 0xFF3A3A3A;
            int toggleBorder = on ? OrbitalTheme.PRIMARY : 0xFF555555;
            OrbitalDraw.roundedRect(context, tx, ty, toggleW, toggleH, 5, toggleFill);
            OrbitalDraw.roundedBorder(context, tx, ty, toggleW, toggleH, 5, toggleBorder);
            // The 10 px knob sits at tx + 28 when on and tx + 4 when off; ty + 4 centers it in the
            // 18 px track.
            int knobX = on ? tx + toggleW - 14 : tx + 4;
            OrbitalDraw.roundedRect(context, knobX, ty + 4, 10, 10, 4, on ? 0xFFF3E8FF : 0xFFB0B0B0);
        }
        context.disableScissor();
        // The scrollbar only appears when the content is taller than the viewport.
        if (contentScroll.canScroll()) {
            int trackY = startY;
            int trackH = Math.max(18, contentH - 60);
            // max() is a float, so trackH / (trackH + max) is a real ratio and the thumb shows the
            // visible share, never less than 18 pixels.
            // Example: trackH 300 with max 150 gives 2/3, which becomes thumbH 200.
            int thumbH = Math.max(18, Math.round(trackH * (trackH / (trackH + contentScroll.max()))));
            int travel = Math.max(1, trackH - thumbH);
            // Dividing by at least 1 keeps a zero limit from dividing by zero. Example: travel
            // 100, value 75 and max 150 give a thumb offset of 50.
            int thumbY = trackY + Math.round(travel * (contentScroll.value() / Math.max(1f, contentScroll.max())));
            context.fill(contentX + contentW - 10, trackY, contentX + contentW - 8, trackY + trackH, 0x553A3A3A);
            context.fill(contentX + contentW - 10, thumbY, contentX + contentW - 8, thumbY + thumbH, OrbitalTheme.PRIMARY_DARK);
        }
    }

    /**
     * A new list is built on every call. UI and ACCESSIBILITY both bind reducedMotion, so toggling
     * it in one section shows up in the other.
     */
    private List<SettingRow> rows() {
        return switch (section) {
            case GENERAL -> List.of(
                    new SettingRow("Show Vault sorting hint",
                            "Display Rarity ↓ • Price ↓ above cosmetic grids.",
                            settings::showVaultSortHint,
                            settings::setShowVaultSortHint));
            case SOCIAL -> List.of(
                    new SettingRow("Auto-connect Social",
                            "Connect to Orbital Social when the Social page opens.",
                            settings::socialAutoConnect,
                            settings::setSocialAutoConnect));
            case UI -> List.of(
                    new SettingRow("Page transitions",
                            "Animate Orbital screens when they open.",
                            settings::screenTransitions,
                            settings::setScreenTransitions),
                    new SettingRow("Button animations",
                            "Use smooth hover and click motion on Orbital buttons.",
                            settings::buttonAnimations,
                            settings::setButtonAnimations),
                    new SettingRow("UI sounds",
                            "Play subtle hover, click, equip and crystal sounds.",
                            settings::uiSounds,
                            settings::setUiSounds),
                    new SettingRow("Smooth scrolling",
                            "Use eased wheel scrolling on lists and social views.",
                            settings::smoothScrolling,
                            settings::setSmoothScrolling),
                    new SettingRow("Tooltips",
                            "Show helpful Orbital hover tooltips.",
                            settings::tooltips,
                            settings::setTooltips),
                    new SettingRow("Confirmation modals",
                            "Confirm purchases and destructive actions before applying them.",
                            settings::confirmations,
                            settings::setConfirmations),
                    new SettingRow("Reduced motion",
                            "Keep motion subtle and shorten transitions.",
                            settings::reducedMotion,
                            settings::setReducedMotion));
            case NOTIFICATIONS -> List.of(
                    new SettingRow("Friend notifications",
                            "Show requests, accepted friends, online friends and chat alerts.",
                            settings::friendNotifications,
                            settings::setFriendNotifications),
                    new SettingRow("Cosmetic notifications",
                            "Keep equip and purchase notifications enabled.",
                            settings::cosmeticNotifications,
                            settings::setCosmeticNotifications));
            case PRIVACY -> List.of(
                    new SettingRow("Show online status",
                            "Allow Orbital Social to expose your online presence.",
                            settings::showOnlineStatus,
                            settings::setShowOnlineStatus),
                    new SettingRow("Allow friend requests",
                            "Allow other Orbital users to send friend requests.",
                            settings::allowFriendRequests,
                            settings::setAllowFriendRequests));
            case ACCESSIBILITY -> List.of(
                    new SettingRow("High contrast",
                            "Improve borders and label contrast in supported Orbital panels.",
                            settings::highContrast,
                            settings::setHighContrast),
                    new SettingRow("Larger labels",
                            "Show clearer labels in supported Social and utility panels.",
                            settings::largeLabels,
                            settings::setLargeLabels),
                    new SettingRow("Reduced motion",
                            "Shorten screen and preview animations.",
                            settings::reducedMotion,
                            settings::setReducedMotion));
            // These sections have no settings yet and go to the placeholder in renderRows.
            case COSMETICS, PERFORMANCE -> List.of();
        };
    }

    private String sectionDescription() {
        // As a switch expression over the enum without a default, this must cover every Section. A
        // new constant needs a case here and in rows(), or the code will not compile.
        return switch (section) {
            case GENERAL -> "Basic Orbital client preferences.";
            case COSMETICS -> "Cosmetic visibility and presentation controls.";
            case SOCIAL -> "Connection and social behavior.";
            case PERFORMANCE -> "Performance-focused client options.";
            case UI -> "Motion and interface behavior.";
            case NOTIFICATIONS -> "Choose which Orbital alerts are allowed.";
            case PRIVACY -> "Control what Social can expose or accept.";
            case ACCESSIBILITY -> "Accessibility and readability controls.";
        };
    }

    /**
     * Sidebar rows are 30 px apart, starting 12 px below the sidebar top; for example, index 3
     * gives sidebarY + 102. The last of the eight ends at sidebarY + 246, inside the minimum
     * sidebar height of 270.
     */
    private int rowY(int index) {
        return sidebarY + 12 + index * 30;
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Declaration order sets each constant's ordinal, which decides both the sidebar order and the
     * position given by rowY.
     */
    private enum Section {
        GENERAL("General"),
        COSMETICS("Cosmetics"),
        SOCIAL("Social"),
        PERFORMANCE("Performance"),
        UI("UI & Animations"),
        NOTIFICATIONS("Notifications"),
        PRIVACY("Privacy"),
        ACCESSIBILITY("Accessibility");

        final String label;

        Section(String label) {
            this.label = label;
        }
    }

    /**
     * A row pairs its text with accessors on the settings object; the setter receives a boxed
     * Boolean produced by autoboxing.
     */
    private record SettingRow(String title, String description, BooleanSupplier getter, Consumer<Boolean> setter) {
    }
}
