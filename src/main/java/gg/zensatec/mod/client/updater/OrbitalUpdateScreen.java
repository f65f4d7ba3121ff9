/*
 * Shows a centred update dialog over a parent screen, with the installed and available versions,
 * the updater's status message, and a progress bar while downloading. init computes the panel
 * geometry and creates the two buttons. Later returns to the parent screen, and "Update on
 * restart" asks OrbitalUpdater to stage the install. Each frame redraws from the OrbitalUpdater
 * state and re-enables the accept button only while an update is AVAILABLE.
 */
package gg.zensatec.mod.client.updater;

import gg.zensatec.mod.client.gui.OrbitalDraw;
import gg.zensatec.mod.client.gui.OrbitalNotifications;
import gg.zensatec.mod.client.gui.widget.OrbitalButtons;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class OrbitalUpdateScreen extends Screen {

    private final Screen parent;
    private Button accept, later;
    private int x, y, w;

    public OrbitalUpdateScreen(Screen parent) {
        super(Component.literal("Orbital Update"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Panel width is clamped between 210 and 350: a 300-wide screen gives 280, an 800-wide
        // screen gives 350, and a 100-wide screen still gets 210.
        w = Math.min(350, Math.max(210, width - 20));
        x = (width - w) / 2;
        y = (height - 146) / 2;
        // Two buttons plus 12-pixel gaps on the left, middle and right fill the width: with w=350,
        // half is 157, so the buttons start at x+12 and x+181.
        int half = (w - 36) / 2;
        later = OrbitalButtons.create(x + 12, y + 109, half, 22, Component.literal("Later"), this::onClose);
        accept = OrbitalButtons.create(x + 24 + half, y + 109, half, 22, Component.literal("Update on restart"), () -> {
            OrbitalUpdater.get().stageOnNextLaunch();
            OrbitalNotifications.get().info("Orbital updater", "Preparing the update. Close Minecraft to install it.");
        });
        addRenderableWidget(later); addRenderableWidget(accept);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor c, int mouseX, int mouseY, float delta) {
        OrbitalUpdater updater = OrbitalUpdater.get();
        c.fill(0, 0, width, height, 0xD00A0612);
        OrbitalDraw.shadow(c, x, y, w, 146, 5);
        OrbitalDraw.roundedRect(c, x, y, w, 146, 6, 0xFF1B1030);
        OrbitalDraw.roundedBorder(c, x, y, w, 146, 6, 0xFFA855F7);
        c.text(font, Component.literal("ORBITAL  •  UPDATE"), x + 12, y + 12, 0xFFD8B4FE);
        c.text(font, Component.literal("Installed: " + updater.currentVersion()), x + 12, y + 35, 0xFFF3E8FF);
        c.text(font, Component.literal("Available: " + updater.version()), x + 12, y + 49, 0xFFF3E8FF);
        // The message is shortened while it is wider than the padded panel and longer than 3
        // characters. Each pass drops four characters and appends "...", a net loss of one
        // character per pass.
        String status = updater.message();
        while (font.width(status) > w - 24 && status.length() > 3) status = status.substring(0, status.length() - 4) + "...";
        c.text(font, Component.literal(status), x + 12, y + 67, 0xFFC4A6E8);
        if (updater.state() == OrbitalUpdater.State.DOWNLOADING) {
            int barWidth = w - 24; c.fill(x + 12, y + 88, x + 12 + barWidth, y + 94, 0xFF3D2467);
            // Progress, taken as a percentage, scales the filled width: with barWidth 326 and
            // progress 50 the fill is 163 pixels.
            c.fill(x + 12, y + 88, x + 12 + (barWidth * updater.progress()) / 100, y + 94, 0xFFA855F7);
        } else c.text(font, Component.literal("No changes until you confirm."), x + 12, y + 87, 0xFF7C6A94);
        // Accept is recomputed every frame, so it greys out as soon as staging moves the updater
        // out of AVAILABLE.
        accept.active = updater.state() == OrbitalUpdater.State.AVAILABLE;
        super.extractRenderState(c, mouseX, mouseY, delta);
        OrbitalButtons.paintButton(c, later, null); OrbitalButtons.paintButton(c, accept, null);
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    @Override public void onClose() { if (minecraft != null) minecraft.gui.setScreen(parent); }
}
