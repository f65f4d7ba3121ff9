/*
 * Shows a full-screen, rotatable and zoomable preview of the local player wearing the cosmetics
 * that look returns for each slot. It also has buttons for view presets, zoom steps, fitting and a
 * motion toggle. init lays out the stage and builds the skin widget, and it runs again when the
 * window is resized. The yaw, pitch, zoom and manualZoom fields survive that rebuild, so the view
 * is kept. Clicks, drags and scrolls update these fields and push them to the widget. The motion
 * toggle is written through OrbitalVaultPreferences. Closing the screen reopens the screen that
 * opened this one.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalPlayerSkinWidget;

import java.io.IOException;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public final class OrbitalVaultInspectScreen extends Screen {
    private final Screen returnTo;
    private final Supplier<Identifier> cape;
    /**
     * Called again on each use, for fitting and on every widget query, so changes to the equipped
     * cosmetics show up live.
     */
    private final Function<OrbitalVaultData.Slot, OrbitalVaultData.Cosmetic> look;
    private OrbitalPlayerSkinWidget player;

    private int stageX;
    private int stageY;
    private int stageW;
    private int stageH;
    private int playerW;
    private int playerH;
    private float zoom;
    private float yaw;
    private float pitch;
    /**
     * Set once the user zooms by hand. After that, a re-init restores their zoom instead of
     * refitting.
     */
    private boolean manualZoom;
    /**
     * True only for a left press that started inside the stage. This lets drags that begin
     * elsewhere pass through.
     */
    private boolean dragging;
    private final OrbitalVaultPreferences preferences;

    public OrbitalVaultInspectScreen(Screen returnTo,
                                      Supplier<Identifier> cape,
                                      Function<OrbitalVaultData.Slot, OrbitalVaultData.Cosmetic> look,
                                      float yaw,
                                      float pitch) {
        this(returnTo, cape, look, yaw, pitch, OrbitalVaultPreferences.forCurrentAccount());
    }

    public OrbitalVaultInspectScreen(Screen returnTo,
                                      Supplier<Identifier> cape,
                                      Function<OrbitalVaultData.Slot, OrbitalVaultData.Cosmetic> look,
                                      float yaw,
                                      float pitch,
                                      OrbitalVaultPreferences preferences) {
        super(Component.literal("Orbital Vault — Preview"));
        this.preferences = preferences;
        this.returnTo = returnTo;
        this.cape = cape;
        this.look = look;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    protected void init() {
        // The stage sits 12 px from each side and 35 px from the top, with room left below for the
        // controls. For a 427×240 window this gives a 403×151 stage and a 180×127 player widget.
        stageX = 12;
        stageY = 35;
        stageW = Math.max(20, this.width - 24);
        stageH = Math.max(45, this.height - 89);
        playerW = Math.min(180, Math.max(48, stageW / 2));
        playerH = Math.min(325, Math.max(42, stageH - 24));

        Minecraft mc = Minecraft.getInstance();
        ResolvableProfile profile = ResolvableProfile.createResolved(mc.getGameProfile());
        OrbitalSkinLibrary skinLibrary = null;
        // If the skin library cannot be opened, it stays null and the preview shows the unmodified
        // skin.
        try { skinLibrary = OrbitalSkinLibrary.open(mc); } catch (IOException ignored) {}
        OrbitalSkinLibrary localSkinLibrary = skinLibrary;
        // Resolved on each call. It prefers the in-world player's skin and falls back to the
        // cached skin for the account's profile, which covers menus with no world loaded.
        Supplier<PlayerSkin> skin = () -> {
            PlayerSkin original = mc.player != null
                    ? mc.player.getSkin()
                    : mc.playerSkinRenderCache().getOrDefault(profile).playerSkin();
            return localSkinLibrary == null ? original : localSkinLibrary.appliedPreviewTextures(mc, original);
        };
        player = new OrbitalPlayerSkinWidget(
                playerW,
                playerH,
                mc.getEntityModels(),
                skin,
                this.cape,
                () -> look.apply(OrbitalVaultData.Slot.HEADWEAR),
                () -> look.apply(OrbitalVaultData.Slot.EARS),
                () -> look.apply(OrbitalVaultData.Slot.BACK),
                () -> look.apply(OrbitalVaultData.Slot.WINGS),
                () -> look.apply(OrbitalVaultData.Slot.HANDHELD),
                () -> look.apply(OrbitalVaultData.Slot.BALLOON),
                () -> look.apply(OrbitalVaultData.Slot.PET));
        player.setPosition(stageX + (stageW - playerW) / 2, stageY + (stageH - playerH) / 2);
        player.setRenderViewportPadding(Math.min(100, stageW / 4), 24, Math.min(100, stageW / 4), 18);
        // Keeps the model's drawing 5 px inside the stage even when padding or zoom would overflow
        // it.
        player.setHardClipRect(stageX + 5, stageY + 5, stageX + stageW - 5, stageY + stageH - 5);
        player.setPreviewYaw(yaw);
        player.setPreviewPitch(pitch);
        player.setPreviewMotion(previewMotionEnabled());
        player.setSmoothPreviewZoom(previewMotionEnabled());
        // With no manual zoom, refit to the current cosmetics. Otherwise, reapply the zoom the
        // user chose.
        if (!manualZoom) resetFraming();
        else player.setPreviewZoom(zoom);
        addRenderableWidget(player);
    }

    private void resetFraming() {
        zoom = OrbitalVaultFraming.fit(stageW, stageH, playerW, playerH, look);
        manualZoom = false;
        if (player != null) player.setPreviewZoom(zoom);
    }

    private boolean inside(double x, double y, int px, int py, int w, int h) {
        return x >= px && x < px + w && y >= py && y < py + h;
    }

    /**
     * Motion runs only if the account preference allows it and the global reduced-motion setting
     * is off.
     */
    private boolean previewMotionEnabled() {
        return preferences.previewMotion()
                && !OrbitalSettings.get().reducedMotion();
    }

    private void togglePreviewMotion() {
        // The new value is written to the preferences file at once. The widget is updated with the
        // combined setting, so under reduced motion it stays off.
        preferences.setPreviewMotion(!preferences.previewMotion());
        if (player != null) {
            player.setPreviewMotion(previewMotionEnabled());
            player.setSmoothPreviewZoom(previewMotionEnabled());
        }
    }

    private int motionX() {
        return Math.max(12, width - 108);
    }

    private int controlsY() {
        return height - 42;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.fill(0, 0, width, height, 0xEF100D17);
        ctx.fill(stageX, stageY, stageX + stageW, stageY + stageH, 0xFF21182C);
        ctx.fill(stageX, stageY, stageX + stageW, stageY + 1, 0xFF7E52A5);
        ctx.text(font, Component.literal("ORBITAL  /  EXPANDED PREVIEW"), stageX + 4, 13, 0xFFE1C8FF);
        super.extractRenderState(ctx, mouseX, mouseY, delta);

        // The button positions here must match the hit tests in mouseClicked. The bottom row is
        // 284 px wide, which is why it starts 142 px left of centre.
        control(ctx, motionX(), 10, 96, "Motion: " + (previewMotionEnabled() ? "ON" : "OFF"), mouseX, mouseY);
        int y = controlsY();
        int x = Math.max(12, width / 2 - 142);
        control(ctx, x, y, 42, "Back", mouseX, mouseY);
        control(ctx, x + 46, y, 42, "Front", mouseX, mouseY);
        control(ctx, x + 92, y, 40, "Rear", mouseX, mouseY);
        control(ctx, x + 136, y, 42, "Reset", mouseX, mouseY);
        control(ctx, x + 182, y, 28, "-", mouseX, mouseY);
        control(ctx, x + 214, y, 28, "+", mouseX, mouseY);
        control(ctx, x + 246, y, 38, "Fit", mouseX, mouseY);
        ctx.centeredText(font,
                Component.literal("Drag to rotate  •  Scroll to zoom  •  Esc to return"),
                width / 2, height - 15, 0xFFB7A5C9);
    }

    private void control(GuiGraphicsExtractor ctx, int x, int y, int w, String text, double mx, double my) {
        boolean hot = inside(mx, my, x, y, w, 18);
        ctx.fill(x, y, x + w, y + 18, hot ? 0xFF6B4290 : 0xFF342641);
        ctx.centeredText(font, Component.literal(text), x + w / 2, y + 5, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only the left button is handled here. The stage is tested last, so a press on a button
        // never starts a drag.
        if (click.button() != 0) return super.mouseClicked(click, doubled);
        double mx = click.x();
        double my = click.y();
        int x = Math.max(12, width / 2 - 142);
        int y = controlsY();
        if (inside(mx, my, motionX(), 10, 96, 18)) { togglePreviewMotion(); return true; }
        // The "Back" button leaves the screen. It does not rotate the model.
        if (inside(mx, my, x, y, 42, 18)) { onClose(); return true; }
        if (inside(mx, my, x+46, y, 42, 18)) { pitch = 0; yaw = 0; applyRotation(); return true; }
        if (inside(mx, my, x+92, y, 40, 18)) { yaw = 180; pitch = 0; applyRotation(); return true; }
        // Reset restores the front view and also clears manual zoom by refitting.
        if (inside(mx, my, x+136, y, 42, 18)) { pitch = 0; yaw = 0; applyRotation(); resetFraming(); return true; }
        if (inside(mx, my, x+182, y, 28, 18)) { zoomBy(-0.12F); return true; }
        if (inside(mx, my, x+214, y, 28, 18)) { zoomBy(0.12F); return true; }
        if (inside(mx, my, x+246, y, 38, 18)) { resetFraming(); return true; }
        if (inside(mx, my, stageX, stageY, stageW, stageH)) { dragging = true; return true; }
        return super.mouseClicked(click, doubled);
    }

    private void applyRotation() {
        if (player != null) {
            player.setPreviewYaw(yaw);
            player.setPreviewPitch(pitch);
        }
    }

    private void zoomBy(float amount) {
        manualZoom = true;
        // Manual zoom can go to 1.65, beyond Fit's 1.00 cap. For example, 0.67 + 0.12 gives 0.79.
        zoom = Math.max(0.35F, Math.min(1.65F, zoom + amount));
        if (player != null) player.setPreviewZoom(zoom);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (inside(mouseX, mouseY, stageX, stageY, stageW, stageH) && vertical != 0) {
            // Each scroll unit changes the zoom by 0.12, and only while the pointer is over the
            // stage.
            zoomBy((float) vertical * 0.12F);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        if (click.button() == 0 && dragging) {
            // Each dragged pixel turns the model 1.1° in yaw, wrapped by % so the value stays
            // within ±360, and tilts it 0.6° in pitch, held to ±32°. A 100 px drag to the right
            // adds 110° of yaw.
            yaw = (yaw + (float) dx * 1.10F) % 360.0F;
            pitch = Math.max(-32.0F, Math.min(32.0F, pitch + (float) dy * 0.60F));
            applyRotation();
            return true;
        }
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (click.button() == 0 && dragging) { dragging = false; return true; }
        return super.mouseReleased(click);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(returnTo);
    }
}
