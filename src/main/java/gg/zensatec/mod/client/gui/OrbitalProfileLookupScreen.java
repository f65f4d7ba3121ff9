/*
 * Lets the user type a Minecraft username and opens a profile screen for it, straight away if the
 * name is a cached friend, otherwise after a profile request to the social network comes back.
 * openProfile validates the input and either navigates or records the name in pending and sends
 * the request. The screen is registered as a network listener, so onSocialChanged checks whether a
 * profile for pending has arrived and opens it, while onActionResult clears pending and shows an
 * error when a "profile_get" action fails. Messages go through the shared status and statusUntil
 * pair, which extractRenderState draws until the deadline passes.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Looks up a player's profile by Minecraft username. */
public final class OrbitalProfileLookupScreen extends Screen implements OrbitalSocialNetwork.Listener {
    private final Screen parent;
    private final OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
    private EditBox usernameField;
    private Button openButton;
    private Button backButton;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Username whose profile request is in flight; empty means no lookup is waiting, and
     * onSocialChanged does nothing then.
     */
    private String pending = "";
    private String status = "";
    /**
     * Wall-clock time in milliseconds after which the status line stops being drawn.
     */
    private long statusUntil;
    /**
     * init runs again on every resize, so this flag keeps the screen from being added to the
     * network's listeners more than once.
     */
    private boolean listening;
    /**
     * Start time of the intro animation; init resets it so the animation starts when the screen is
     * shown rather than when it was constructed.
     */
    private long openedAtNanos = System.nanoTime();

    public OrbitalProfileLookupScreen(Screen parent) {
        super(Component.literal("Find Player"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        openedAtNanos = System.nanoTime();
        // Width is clamped to 220..420 with 12px margins, then a second clamp lets it shrink
        // further on very narrow windows: width 200 gives 220 from the first line and min(220,
        // max(170, 192)) = 192 from the second.
        panelW = Math.min(420, Math.max(220, width - 24));
        panelW = Math.min(panelW, Math.max(170, width - 8));
        // Height is kept between 140 and 186 with a 6px margin on each side, so a window shorter
        // than 146 gets a panel taller than the window.
        panelH = Math.min(186, Math.max(140, height - 12));
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;

        backButton = OrbitalButtons.create(panelX + 16, panelY + panelH - 32, 64, 20,
            Component.literal("Back"), this::onClose);
        openButton = OrbitalButtons.create(panelX + panelW - 94, panelY + panelH - 32, 78, 20,
            Component.literal("View Profile"), this::openProfile);
        addRenderableWidget(backButton);
        addRenderableWidget(openButton);

        usernameField = new EditBox(font, panelX + 24, panelY + 72, panelW - 48, 20,
            Component.literal("Minecraft username"));
        usernameField.setMaxLength(16);
        usernameField.setHint(Component.literal("Minecraft username"));
        addRenderableWidget(usernameField);

        if (!listening) {
            network.addListener(this);
            listening = true;
        }
    }

    private void openProfile() {
        // Surrounding spaces are trimmed so a padded name is not sent or compared as a different
        // name.
        String username = usernameField.getValue().trim();
        if (username.isEmpty()) {
            show("Enter a Minecraft username");
            return;
        }
        if (!network.isConnected()) {
            show("Orbital is offline");
            return;
        }
        // A cached friend opens without a network round trip; the minecraft check matches the one
        // guarding every other screen switch.
        OrbitalSocialNetwork.Friend friend = network.friend(username);
        if (friend != null && minecraft != null) {
            minecraft.gui.setScreen(OrbitalProfileScreen.friend(this, friend));
            return;
        }
        pending = username;
        status = "Finding " + username + "...";
        // A lookup message stays up for 5 seconds, longer than the 3.5 seconds show() uses for
        // errors.
        statusUntil = System.currentTimeMillis() + 5000L;
        network.requestProfile(username);
    }

    @Override
    public void onSocialChanged() {
        // The callback fires for any social change, so it only acts while a lookup is pending and
        // the cached public profile for that name has actually arrived.
        if (pending.isBlank() || minecraft == null) {
            return;
        }
        OrbitalSocialNetwork.PublicProfile profile = network.publicProfile(pending);
        if (profile == null || profile.profile() == null) {
            return;
        }
        String username = profile.profile().username();
        String uuid = profile.profile().uuid();
        // pending is cleared before switching screens so a later change event cannot open the same
        // profile a second time.
        pending = "";
        minecraft.gui.setScreen(OrbitalProfileScreen.player(this, username, uuid));
    }

    @Override
    public void onActionResult(String action, boolean success, String message) {
        // Only failures of "profile_get" are handled here; a successful lookup is picked up by
        // onSocialChanged once the profile appears in the cache.
        if (!"profile_get".equals(action)) {
            return;
        }
        if (!success) {
            pending = "";
            // A null or blank server message falls back to a generic "Player not found".
            show(message == null || message.isBlank() ? "Player not found" : message);
        }
    }

    private void show(String value) {
        status = value;
        statusUntil = System.currentTimeMillis() + 3500L;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The intro transform opened here is closed by endScreenIntro below, so everything drawn
        // between them animates together; notifications are drawn after it and do not animate.
        OrbitalUiMotion.beginScreenIntro(context, openedAtNanos, width, height);
        context.fill(0, 0, width, height, 0xB0000000);
        OrbitalProfileStyle.panel(context, panelX, panelY, panelW, panelH);
        context.text(font, Component.literal("FIND PLAYER"), panelX + 18, panelY + 13, OrbitalProfileStyle.TEXT);
        context.text(font, Component.literal("Search by Minecraft username"), panelX + 24, panelY + 49,
            0xFFC4A6E8);
        if (!status.isBlank() && System.currentTimeMillis() < statusUntil) {
            context.centeredText(font, Component.literal(status), panelX + panelW / 2, panelY + 104, 0xFFD8B4FE);
        }
        // The superclass draws the registered widgets on top of the panel, and the two buttons are
        // then drawn again with OrbitalButtons' own styling.
        super.extractRenderState(context, mouseX, mouseY, delta);
        OrbitalButtons.paintButton(context, backButton, null);
        OrbitalButtons.paintButton(context, openButton, null);
        OrbitalUiMotion.endScreenIntro(context, openedAtNanos, width, height);
        OrbitalNotifications.get().render(context);
    }

    @Override
    public void onClose() {
        // The screen stops listening before going back, so network events no longer reach a closed
        // screen.
        if (listening) {
            network.removeListener(this);
        }
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
