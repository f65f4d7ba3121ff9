/*
 * A Minecraft client screen for managing a local library of saved player skins. The left column
 * lists the saved skins, optionally only starred ones, with head thumbnails. The right stage shows
 * either a rotatable 3D preview through OrbitalPlayerSkinWidget or an options panel for renaming,
 * choosing a cape, starring and deleting. The layout fields set in init are read by both
 * extractRenderState and mouseClicked, which each recompute the same rectangles, so moving a
 * control means editing both places. Library edits go through change, which reports success or
 * failure in the info status line. Capturing, uploading and file picking finish asynchronously and
 * return to the client thread through minecraft.execute, with busy and browseOpen stopping
 * overlapping requests.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalPlayerSkinWidget;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public final class OrbitalSkinStudioScreen extends Screen {
    /**
     * Colours are packed ARGB ints, and the leading FF byte makes each one fully opaque.
     */
    private static final int BG = 0xFF100E17, PANEL = 0xFF201B2C, STAGE = 0xFF21162F, OUTLINE = 0xFF4F3B68;
    private static final int PURPLE = 0xFFA783FF, WHITE = 0xFFF9F5FF, MUTED = 0xFFACA1BC, GREEN = 0xFF84E9B0;

    private final Screen parent;
    private OrbitalSkinLibrary library;
    private OrbitalSkinLibrary.SavedSkin selected;
    /**
     * Caches the registered texture for each saved skin id, so registerTexture runs once per skin
     * while the screen lives; delete removes the entry for the deleted skin.
     */
    private final Map<String, Identifier> textures = new HashMap<>();
    private OrbitalPlayerSkinWidget model;
    private EditBox nameField;

    /**
     * x, y, w and h bound the outer panel, listW is the left column width, stageX and stageW bound
     * the preview area, contentY and contentH bound the band between header and footer, and scroll
     * is the index of the first listed row.
     */
    private int x, y, w, h, listW, stageX, stageW, contentY, contentH, scroll;
    /**
     * Camera state is kept on the screen rather than the widget, so a resize that re-runs init and
     * rebuilds the widget keeps the same view.
     */
    private float yaw = 26, pitch, zoom = 1;
    private boolean rotating, busy, showFavourites, optionsOpen;
    /**
     * Two-click confirmations: the first click arms, the second acts; setSelected clears both so a
     * pending confirm never carries over to another skin.
     */
    private boolean applyArmed, deleteArmed;
    /**
     * Atomic because the picker thread resets it while the client thread tests it.
     */
    private final AtomicBoolean browseOpen = new AtomicBoolean(false);
    private String info = "Choose a skin, or import a PNG from Downloads.";
    /**
     * Construction time in nanoseconds, passed to the intro animation on every frame.
     */
    private final long started = System.nanoTime();

    public OrbitalSkinStudioScreen(Screen parent) {
        super(Component.literal("Orbital Skin Studio"));
        this.parent = parent;
    }

    @Override protected void init() {
        x = 12; y = 12;
        // Minimum sizes let the panel run past the window on tiny screens; for example, width 854
        // gives w 830, listW min(250, max(170, 276)) = 250, stageX 270 and stageW 564.
        w = Math.max(410, width - 24); h = Math.max(292, height - 24);
        listW = Math.min(250, Math.max(170, w / 3));
        stageX = x + listW + 8; stageW = x + w - stageX - 8;
        contentY = y + 47; contentH = h - 88;
        Minecraft mc = Minecraft.getInstance();
        // init runs again on every resize, so the library is opened only once; if opening fails it
        // stays null and most actions return early.
        if (library == null) {
            try { library = OrbitalSkinLibrary.open(mc); }
            catch (IOException e) { info = "Your local skin library could not be opened."; }
        }
        // A selection that has left the library is dropped, then the applied skin and finally the
        // first entry are used as fallbacks.
        if (selected != null && (library == null || !library.contains(selected))) selected = null;
        if (selected == null && library != null) selected = library.applied();
        if (selected == null && library != null && !library.all().isEmpty()) selected = library.all().get(0);

        // Resolved profile used by previewTextures as the skin source when there is no player
        // entity.
        ResolvableProfile profile = ResolvableProfile.createResolved(mc.getGameProfile());
        OrbitalVaultData vault = OrbitalVaultData.get();
        int modelW = Math.min(260, Math.max(110, stageW - 56)), modelH = Math.max(116, contentH - 126);
        // The widget reads the skin, cape and each vault slot through suppliers, so changes to
        // selected or the vault show without rebuilding it; the cape supplier yields null unless
        // the selected skin has orbitalCape set.
        model = new OrbitalPlayerSkinWidget(modelW, modelH, mc.getEntityModels(), () -> previewTextures(mc, profile),
                () -> selected != null && selected.orbitalCape ? vault.equippedCapeTexture() : null,
                () -> vault.equipped(OrbitalVaultData.Slot.HEADWEAR),
                () -> vault.equipped(OrbitalVaultData.Slot.EARS),
                () -> vault.equipped(OrbitalVaultData.Slot.BACK),
                () -> vault.equipped(OrbitalVaultData.Slot.WINGS),
                () -> vault.equipped(OrbitalVaultData.Slot.HANDHELD),
                () -> vault.equipped(OrbitalVaultData.Slot.BALLOON));
        model.setPosition(stageX + (stageW - modelW) / 2, contentY + 34);
        model.setPreviewYaw(yaw); model.setPreviewPitch(pitch); model.setPreviewZoom(zoom);
        model.setRenderViewportPadding(24, 22, 24, 5);
        // Clips the model to the stage, above the skin name drawn at contentH - 103.
        model.setHardClipRect(stageX + 10, contentY + 33, stageX + stageW - 10, contentY + contentH - 94);
        addRenderableWidget(model);

        int ow = optionsWidth(), ox = optionsX();
        // Position and width must match the name-field hit box in mouseClicked; the field starts
        // hidden and extractRenderState shows it only while options are open.
        nameField = new EditBox(font, ox + 14, optionsY() + 60, Math.max(72, ow - 113), 20, Component.literal("Skin name"));
        nameField.setMaxLength(28);
        nameField.setHint(Component.literal("Name this skin"));
        nameField.setValue(selected == null ? "" : selected.name);
        nameField.visible = false;
        addRenderableWidget(nameField);
    }

    /**
     * Called by the widget for each preview: starts from the live player's skin or the render
     * cache, then swaps in the selected skin's texture and arm model while keeping the base cape
     * and elytra.
     */
    private PlayerSkin previewTextures(Minecraft mc, ResolvableProfile profile) {
        PlayerSkin base = mc.player != null ? mc.player.getSkin() : mc.playerSkinRenderCache().getOrDefault(profile).playerSkin();
        if (selected == null || library == null) return base;
        Identifier texture = textures.get(selected.id);
        if (texture == null) {
            // A failed registration is not cached, so it is attempted again on the next call, and
            // until then the base skin is shown.
            try { texture = library.registerTexture(mc, selected); textures.put(selected.id, texture); }
            catch (Exception e) { info = "Could not load the chosen skin's PNG."; return base; }
        }
        return new PlayerSkin(new ClientAsset.ResourceTexture(texture, texture), base.cape(), base.elytra(),
                selected.slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, true);
    }

    /**
     * Also closes the options panel and refreshes the name field so they describe the new
     * selection.
     */
    private void setSelected(OrbitalSkinLibrary.SavedSkin skin) {
        selected = skin; optionsOpen = false; applyArmed = false; deleteArmed = false;
        if (nameField != null) nameField.setValue(skin == null ? "" : skin.name);
        if (model != null) model.playSwapAnimation();
        info = skin == null ? "Import a skin to get started." : "Previewing " + skin.name + ". Apply to Vault or to your Minecraft account below.";
    }

    private List<OrbitalSkinLibrary.SavedSkin> visible() {
        if (library == null) return List.of();
        List<OrbitalSkinLibrary.SavedSkin> found = new ArrayList<>();
        for (OrbitalSkinLibrary.SavedSkin item : library.all()) {
            if (showFavourites && !item.favourite) continue;
            found.add(item);
        }
        // List.sort is stable, so sorting newest-first and then by favourite leaves starred skins
        // on top, each group newest first; for example, starred A at time 5, plain B at 9 and
        // starred C at 7 order as C, A, B.
        found.sort(Comparator.<OrbitalSkinLibrary.SavedSkin>comparingLong(s -> s.addedAt).reversed());
        found.sort(Comparator.<OrbitalSkinLibrary.SavedSkin>comparingInt(s -> s.favourite ? 0 : 1));
        return found;
    }

    /**
     * List rows start 77 below the content top and take 46 pixels each: a 42-pixel row plus a
     * 4-pixel gap.
     */
    private int rowStart() { return contentY + 77; }
    /**
     * At least one row is shown; for example, contentH 368 gives (368 - 125) / 46 = 5 rows.
     */
    private int shownRows() { return Math.max(1, (contentH - 125) / 46); }
    private int optionsWidth() { return Math.min(380, Math.max(178, stageW - 30)); }
    private int optionsX() { return stageX + (stageW - optionsWidth()) / 2; }
    private int optionsY() { return contentY + Math.max(31, (contentH - 210) / 2); }
    private int modelSelectorY() { return contentY + contentH - 78; }
    private int modelButtonWidth() { return Math.max(46, Math.min(105, (stageW - 146) / 2)); }
    /**
     * Centres an 86-pixel label, a 13-pixel gap and two buttons 6 apart; hence the buttons sit at
     * selectorX + 99 and selectorX + 105 + buttonW.
     */
    private int modelSelectorX() {
        int buttonW = modelButtonWidth(), labelW = 86, gap = 13;
        int total = labelW + gap + buttonW * 2 + 6;
        return stageX + (stageW - total) / 2;
    }
    private int optionsButtonWidth() { return stageW < 310 ? 50 : 97; }
    /**
     * The 39 pixels are the margins 13 + 6 + 6 + 14 around the three bottom buttons; with stageW
     * 564 the options button is 97 and each apply button is (564 - 97 - 39) / 2 = 214.
     */
    private int localApplyButtonWidth() {
        return Math.max(1, (stageW - optionsButtonWidth() - 39) / 2);
    }
    private int minecraftApplyButtonWidth() {
        // The Minecraft button takes the remainder, so an odd leftover pixel goes to it.
        return Math.max(1, stageW - optionsButtonWidth() - 39 - localApplyButtonWidth());
    }

    /**
     * Custom panels are drawn first, and super then draws the widgets over them.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        OrbitalUiMotion.beginScreenIntro(ctx, started, width, height);
        ctx.fill(0, 0, width, height, 0xE5000000);
        OrbitalDraw.shadow(ctx, x, y, w, h, 5); OrbitalDraw.roundedRect(ctx, x, y, w, h, 7, BG); OrbitalDraw.roundedBorder(ctx, x, y, w, h, 7, OUTLINE);
        ctx.fill(x + 1, y + 1, x + w - 1, y + 40, 0xFF1B1428); ctx.fill(x + 12, y + 40, x + w - 12, y + 41, OUTLINE);
        ctx.text(font, Component.literal("ORBITAL  /  SKIN STUDIO"), x + 13, y + 9, PURPLE);
        ctx.text(font, Component.literal(clip("Apply = Orbital Vault preview   |   Apply to Minecraft = account skin", w - 98)), x + 13, y + 23, MUTED);
        control(ctx, x + w - 61, y + 9, 48, 22, "Back", mx, my, false);

        rounded(ctx, x + 8, contentY, listW - 5, contentH, PANEL);
        ctx.text(font, Component.literal("YOUR SKINS"), x + 19, contentY + 12, WHITE);
        control(ctx, x + listW - 65, contentY + 7, 47, 21, showFavourites ? "All" : "Stars", mx, my, showFavourites);
        control(ctx, x + 17, contentY + 37, listW - 23, 28, "+ Import skin PNG", mx, my, true);
        ctx.text(font, Component.literal("Pick a saved skin"), x + 19, contentY + 68, MUTED);
        List<OrbitalSkinLibrary.SavedSkin> entries = visible();
        // Clamped each frame because the list can shrink after a filter toggle or delete.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, entries.size() - shownRows())));
        for (int i = scroll; i < entries.size() && i < scroll + shownRows(); i++) {
            // Reference comparison: the highlighted row is the exact selected instance.
            OrbitalSkinLibrary.SavedSkin entry = entries.get(i); int ry = rowStart() + (i - scroll) * 46; boolean active = entry == selected;
            rounded(ctx, x + 16, ry, listW - 22, 42, active ? 0xFF50386B : inside(mx, my, x + 16, ry, listW - 22, 42) ? 0xFF31283E : 0xFF282234);
            if (active) ctx.fill(x + 16, ry + 5, x + 18, ry + 37, PURPLE);
            // Thumbnails register textures lazily; failures are ignored and retried next frame.
            Identifier id = textures.get(entry.id); if (id == null && library != null) { try { id = library.registerTexture(minecraft, entry); textures.put(entry.id, id); } catch (Exception ignored) { } }
            if (id != null) head(ctx, id, x + 22, ry + 5, 30);
            ctx.text(font, Component.literal(clip(entry.name, Math.max(25, listW - 67))), x + 57, ry + 7, WHITE);
            ctx.text(font, Component.literal(entry.slim ? "Slim arms" : "Classic arms"), x + 57, ry + 23, entry.favourite ? PURPLE : MUTED);
            if (library != null && library.applied() == entry) ctx.text(font, Component.literal("\u2713"), x + listW - 36, ry + 8, GREEN);
        }
        if (entries.isEmpty()) ctx.text(font, Component.literal(showFavourites ? "No starred skins" : "No saved skins yet"), x + 19, rowStart() + 15, MUTED);
        // Range label, for example scroll 2, five rows and nine entries show 3–7 / 9.
        if (entries.size() > shownRows()) ctx.text(font, Component.literal((scroll + 1) + "\u2013" + Math.min(entries.size(), scroll + shownRows()) + " / " + entries.size()), x + 19, contentY + contentH - 57, MUTED);
        control(ctx, x + 17, contentY + contentH - 36, listW - 23, 27, busy ? "Please wait..." : "Save my current skin", mx, my, false);

        rounded(ctx, stageX, contentY, stageW, contentH, STAGE);
        if (!optionsOpen) {
            ctx.centeredText(font, Component.literal("3D SKIN PREVIEW"), stageX + stageW / 2, contentY + 10, PURPLE);
            ctx.centeredText(font, Component.literal("Drag to rotate  /  scroll to zoom"), stageX + stageW / 2, contentY + 23, MUTED);
            if (selected != null) {
                ctx.centeredText(font, Component.literal(clip(selected.name, Math.max(64, stageW - 36))), stageX + stageW / 2, contentY + contentH - 103, WHITE);
                int selectorX = modelSelectorX(), selectorY = modelSelectorY(), buttonW = modelButtonWidth();
                ctx.text(font, Component.literal("PLAYER MODEL"), selectorX, selectorY + 8, MUTED);
                control(ctx, selectorX + 99, selectorY, buttonW, 25, "Classic", mx, my, !selected.slim);
                control(ctx, selectorX + 105 + buttonW, selectorY, buttonW, 25, "Slim", mx, my, selected.slim);
            }
            int actionY = contentY + contentH - 43;
            int optionsW = optionsButtonWidth();
            int localW = localApplyButtonWidth();
            int remoteW = minecraftApplyButtonWidth();
            control(ctx, stageX + 13, actionY, localW, 29, "Apply", mx, my,
                    selected != null && library != null && library.applied() == selected);
            control(ctx, stageX + 19 + localW, actionY, remoteW, 29,
                    busy ? "Applying..." : applyArmed ? "Confirm Minecraft change" : "Apply to Minecraft",
                    mx, my, applyArmed);
            control(ctx, stageX + stageW - optionsW - 14, actionY, optionsW, 29,
                    optionsW < 75 ? "More" : "More options", mx, my, false);
        } else renderOptions(ctx, mx, my);
        // Set before super draws widgets, so the model hides behind the options panel and the name
        // field needs a selection.
        model.visible = !optionsOpen; nameField.visible = optionsOpen && selected != null;
        super.extractRenderState(ctx, mx, my, delta);
        ctx.fill(x + 12, y + h - 36, x + w - 12, y + h - 35, OUTLINE);
        // Green only when info starts with "Skin applied"; every other message is muted.
        ctx.text(font, Component.literal(clip(info, Math.max(70, w - 30))), x + 14, y + h - 24, info.startsWith("Skin applied") ? GREEN : MUTED);
        OrbitalUiMotion.endScreenIntro(ctx, started, width, height);
    }

    private void renderOptions(GuiGraphicsExtractor ctx, int mx, int my) {
        // half is the width of each paired option button, at least 42; these coordinates mirror
        // the hit boxes in mouseClicked.
        int ox = optionsX(), oy = optionsY(), ow = optionsWidth(), half = Math.max(42, (ow - 32) / 2 - 2);
        ctx.centeredText(font, Component.literal("SKIN OPTIONS"), stageX + stageW / 2, contentY + 10, PURPLE);
        control(ctx, stageX + stageW - optionsButtonWidth() - 14, contentY + contentH - 43, optionsButtonWidth(), 29, "Preview", mx, my, false);
        if (selected == null) return;
        ctx.text(font, Component.literal("Saved name"), ox + 14, oy + 44, MUTED); control(ctx, ox + ow - 92, oy + 60, 78, 20, "Save name", mx, my, false);
        ctx.text(font, Component.literal("CAPE PREVIEW"), ox + 14, oy + 93, PURPLE); control(ctx, ox + 14, oy + 109, half, 23, "Official", mx, my, !selected.orbitalCape); control(ctx, ox + 18 + half, oy + 109, half, 23, "Orbital", mx, my, selected.orbitalCape);
        ctx.text(font, Component.literal("Cape selection changes only this preview."), ox + 14, oy + 137, MUTED);
        control(ctx, ox + 14, oy + 163, half, 25, selected.favourite ? "\u2605 Starred" : "\u2605 Favourite", mx, my, selected.favourite);
        control(ctx, ox + 18 + half, oy + 163, half, 25, deleteArmed ? "Confirm delete" : "Delete saved", mx, my, deleteArmed);
    }

    private void head(GuiGraphicsExtractor ctx, Identifier id, int bx, int by, int size) {
        // Draws the 8x8 face at (8,8) of the 64x64 skin, then the hat overlay layer at (40,8) over
        // it, both scaled to size.
        ctx.blit(RenderPipelines.GUI_TEXTURED, id, bx, by, 8, 8, size, size, 8, 8, 64, 64); ctx.blit(RenderPipelines.GUI_TEXTURED, id, bx, by, 40, 8, size, size, 8, 8, 64, 64);
    }
    private static void rounded(GuiGraphicsExtractor ctx, int xx, int yy, int ww, int hh, int color) { OrbitalDraw.roundedRect(ctx, xx, yy, ww, hh, 5, color); }
    private void control(GuiGraphicsExtractor ctx, int xx, int yy, int ww, int hh, String label, int mx, int my, boolean active) {
        // Narrow stages can yield zero or negative widths, and such controls are skipped.
        if (ww <= 0 || hh <= 0) return;
        // Active styling wins over hover.
        int color = active ? 0xFF684692 : inside(mx, my, xx, yy, ww, hh) ? 0xFF453453 : 0xFF2D2539;
        rounded(ctx, xx, yy, ww, hh, color); if (active) OrbitalDraw.roundedBorder(ctx, xx, yy, ww, hh, 4, PURPLE);
        ctx.centeredText(font, Component.literal(clip(label, ww - 8)), xx + ww / 2, yy + (hh - 8) / 2, WHITE);
    }
    private String clip(String label, int maxWidth) {
        // Trims one character at a time until the text plus an ellipsis fits; at least one
        // character stays, so very small widths can still overflow.
        if (font.width(label) <= maxWidth) return label; String value = label;
        while (value.length() > 1 && font.width(value + "...") > maxWidth) value = value.substring(0, value.length() - 1);
        return value + "...";
    }
    /**
     * Half-open test: the right and bottom edges are outside.
     */
    private static boolean inside(double mx, double my, int xx, int yy, int ww, int hh) { return mx >= xx && mx < xx + ww && my >= yy && my < yy + hh; }

    /**
     * Order matters: header and list are tested first, an open options panel then consumes the
     * rest of the stage, and only after that come the model selector, bottom buttons and the drag
     * area.
     */
    @Override public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only the left button is handled here; others go to the default handling.
        if (click.button() != 0) return super.mouseClicked(click, doubled);
        double mx = click.x(), my = click.y();
        if (inside(mx, my, x + w - 61, y + 9, 48, 22)) { onClose(); return true; }
        if (inside(mx, my, x + listW - 65, contentY + 7, 47, 21)) { showFavourites = !showFavourites; scroll = 0; return true; }
        if (inside(mx, my, x + 17, contentY + 37, listW - 23, 28)) { browse(); return true; }
        if (inside(mx, my, x + 17, contentY + contentH - 36, listW - 23, 27)) { captureCurrent(); return true; }
        // Row index comes from the y offset; for example, 100 pixels below rowStart gives 100 / 46
        // = 2, so scroll + 2, and a click in a 4-pixel gap counts for the row above it.
        int ry = rowStart(); if (inside(mx, my, x + 16, ry, listW - 22, Math.max(0, contentH - 125))) { List<OrbitalSkinLibrary.SavedSkin> entries = visible(); int index = scroll + ((int) my - ry) / 46; if (index >= 0 && index < entries.size() && index < scroll + shownRows()) { setSelected(entries.get(index)); return true; } }
        if (optionsOpen) {
            if (inside(mx, my, stageX + stageW - optionsButtonWidth() - 14, contentY + contentH - 43, optionsButtonWidth(), 29)) { optionsOpen = false; return true; }
            if (selected == null) return true; int ox = optionsX(), oy = optionsY(), ow = optionsWidth(), half = Math.max(42, (ow - 32) / 2 - 2);
            // Passed on so the EditBox receives focus.
            if (inside(mx, my, ox + 14, oy + 60, Math.max(72, ow - 113), 20)) return super.mouseClicked(click, doubled);
            if (inside(mx, my, ox + ow - 92, oy + 60, 78, 20)) { change(() -> library.rename(selected, nameField.getValue()), "Skin name saved."); return true; }
            if (inside(mx, my, ox + 14, oy + 109, half, 23)) { change(() -> library.setCape(selected, false), "Previewing your official Minecraft cape."); return true; }
            if (inside(mx, my, ox + 18 + half, oy + 109, half, 23)) { change(() -> library.setCape(selected, true), "Previewing your Orbital cape."); return true; }
            if (inside(mx, my, ox + 14, oy + 163, half, 25)) { change(() -> library.toggleFavourite(selected), "Favourite updated."); return true; }
            // First click arms, the second deletes.
            if (inside(mx, my, ox + 18 + half, oy + 163, half, 25)) { if (!deleteArmed) { deleteArmed = true; info = "Click Confirm delete again. This will not change your Minecraft account."; } else delete(); return true; }
            // With options open, other clicks never start a drag rotation.
            return super.mouseClicked(click, doubled);
        }
        if (selected != null) {
            int selectorX = modelSelectorX(), selectorY = modelSelectorY(), buttonW = modelButtonWidth();
            if (inside(mx, my, selectorX + 99, selectorY, buttonW, 25)) {
                // Clicking the model already in use changes nothing but still consumes the click.
                if (selected.slim) change(() -> library.setSlim(selected, false),
                        "Classic selected. Apply for Vault preview, or Apply to Minecraft for your account.");
                return true;
            }
            if (inside(mx, my, selectorX + 105 + buttonW, selectorY, buttonW, 25)) {
                if (!selected.slim) change(() -> library.setSlim(selected, true),
                        "Slim selected. Apply for Vault preview, or Apply to Minecraft for your account.");
                return true;
            }
        }
        if (inside(mx, my, stageX + stageW - optionsButtonWidth() - 14, contentY + contentH - 43, optionsButtonWidth(), 29)) {
            // Opening options disarms a pending Minecraft apply.
            if (selected != null) { optionsOpen = true; applyArmed = false; } else info = "Choose or import a skin first.";
            return true;
        }
        if (inside(mx, my, stageX + 13, contentY + contentH - 43, localApplyButtonWidth(), 29)) {
            applyLocally();
            return true;
        }
        if (inside(mx, my, stageX + 19 + localApplyButtonWidth(), contentY + contentH - 43, minecraftApplyButtonWidth(), 29)) {
            applyToMinecraft();
            return true;
        }
        // Starts rotation only inside the preview area; mouseReleased ends it.
        if (inside(mx, my, stageX + 10, contentY + 36, stageW - 20, contentH - 117)) { rotating = true; return true; }
        return super.mouseClicked(click, doubled);
    }

    @Override public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // Over the list, each wheel event moves one row whatever its size, wheel-up scrolling
        // back; over the stage, zoom moves 0.10 per unit within 0.45 to 1.65.
        if (inside(mx, my, x + 8, contentY, listW - 5, contentH)) { scroll = Math.max(0, Math.min(Math.max(0, visible().size() - shownRows()), scroll - (int) Math.signum(vertical))); return true; }
        if (!optionsOpen && inside(mx, my, stageX, contentY, stageW, contentH)) { zoom = Math.max(0.45f, Math.min(1.65f, zoom + (float) vertical * 0.10f)); updateView(); return true; }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        // Yaw follows horizontal drag one degree per pixel and % keeps its sign, so it stays
        // within -360 to 360; pitch moves 0.45 per pixel, clamped to ±30.
        if (rotating && click.button() == 0) { yaw = (yaw + (float) dx) % 360; pitch = Math.max(-30, Math.min(30, pitch + (float) dy * 0.45f)); updateView(); return true; }
        return super.mouseDragged(click, dx, dy);
    }

    @Override public boolean mouseReleased(MouseButtonEvent click) { if (click.button() == 0 && rotating) { rotating = false; return true; } return super.mouseReleased(click); }
    private void updateView() { if (model != null) { model.setPreviewYaw(yaw); model.setPreviewPitch(pitch); model.setPreviewZoom(zoom); } }

    /**
     * Lets library calls that throw IOException be passed to change as lambdas.
     */
    private interface Operation { void run() throws IOException; }
    /**
     * Does nothing without a library; on success it also disarms the Minecraft apply and replays
     * the swap animation.
     */
    private void change(Operation op, String success) {
        if (library == null) return;
        try { op.run(); info = success; applyArmed = false; if (model != null) model.playSwapAnimation(); }
        catch (IOException e) { info = "Could not save: " + e.getMessage(); }
    }

    private void delete() {
        if (selected == null || library == null) return;
        // Captured because setSelected replaces selected; since change swallows IOException, the
        // contains check decides whether the deletion happened.
        OrbitalSkinLibrary.SavedSkin old = selected;
        change(() -> library.delete(old), "Skin deleted locally; Minecraft account unchanged.");
        // The deletion message is restored after setSelected overwrites info.
        if (!library.contains(old)) { textures.remove(old.id); String deleted = info; setSelected(library.all().isEmpty() ? null : library.all().get(0)); info = deleted; }
    }

    private void captureCurrent() {
        // busy also blocks both apply actions until the capture returns.
        if (busy || library == null) return;
        busy = true; info = "Fetching your current Minecraft skin...";
        OrbitalMinecraftSkinService.captureCurrent(minecraft).thenAccept(snapshot -> minecraft.execute(() -> {
            busy = false;
            // A null PNG marks failure, and error() supplies the message.
            if (snapshot.png() == null) { info = snapshot.error(); return; }
            try {
                OrbitalSkinLibrary.SavedSkin skin = library.importBytes(snapshot.png(), "My Minecraft Skin", snapshot.slim());
                // Clears the star filter so the new skin is listed.
                showFavourites = false; scroll = 0; setSelected(skin); info = "Current skin saved to your local library.";
            } catch (IOException e) { info = "Could not save current skin: " + e.getMessage(); }
        }));
    }

    private void applyLocally() {
        if (selected == null || library == null) { info = "Choose or import a skin first."; return; }
        if (busy) return;
        change(() -> library.setApplied(selected), "Applied to your Orbital Vault preview. Your Minecraft account has not changed.");
    }

    private void applyToMinecraft() {
        if (selected == null || library == null) { info = "Choose or import a skin first."; return; }
        if (busy) return; deleteArmed = false;
        // First click only arms and warns; the upload starts on the second.
        if (!applyArmed) { applyArmed = true; info = "This changes your real Minecraft account skin. Click Confirm Minecraft change to continue."; return; }
        applyArmed = false;
        busy = true; info = "Updating your Minecraft skin...";
        // Captured so a selection change during the upload cannot redirect it.
        OrbitalSkinLibrary.SavedSkin uploadSkin = selected;
        OrbitalMinecraftSkinService.apply(minecraft, library.file(uploadSkin), uploadSkin.slim).thenAccept(message -> minecraft.execute(() -> {
            busy = false; info = message;
            // On a success message the uploaded skin is also marked applied locally if it is still
            // in the library; a failure there is ignored.
            if (message.startsWith("Skin applied to your Minecraft account!") && library.contains(uploadSkin)) {
                try { library.setApplied(uploadSkin); } catch (IOException ignored) { }
            }
        }));
    }

    private void importFile(Path path) {
        if (library == null) { info = "Your local skin library is unavailable."; return; }
        try {
            String file = path.getFileName().toString();
            // The .png suffix is removed without regard to case, for example Knight.PNG becomes
            // Knight; other names are kept whole.
            String name = file.toLowerCase().endsWith(".png") ? file.substring(0, file.length() - 4) : file;
            // Imports always start with classic arms; the Slim button changes this later.
            OrbitalSkinLibrary.SavedSkin skin = library.importPng(path, name, false);
            showFavourites = false; scroll = 0; setSelected(skin);
            info = "Imported " + skin.name + ". Apply for Vault preview or Apply to Minecraft for your account.";
        } catch (IOException | RuntimeException e) { info = "Import failed: " + e.getMessage(); }
    }

    /**
     * File-drop entry point; only the first dropped file is imported.
     */
    public void onFilesDrop(List<Path> files) {
        // An empty drop list is ignored.
        if (!files.isEmpty()) importFile(files.get(0));
    }

    private void browse() {
        // compareAndSet allows only one picker thread at a time.
        if (!browseOpen.compareAndSet(false, true)) return;
        info = "Opening Downloads...";
        Minecraft mc = Minecraft.getInstance();
        // The picker runs off the client thread, and its results are applied through mc.execute
        // only if this screen is still open.
        Thread picker = new Thread(() -> {
            try {
                Path chosen = OrbitalSkinFilePicker.chooseSkinPng();
                mc.execute(() -> {
                    if (mc.gui.screen() != this) return;
                    if (chosen == null) info = "No skin selected.";
                    else importFile(chosen);
                });
            } catch (IOException | InterruptedException | RuntimeException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                mc.execute(() -> {
                    if (mc.gui.screen() == this) {
                        String details = e.getMessage();
                        info = "Import picker failed: " + (details == null || details.isBlank()
                                ? e.getClass().getSimpleName() : details);
                    }
                });
            } finally {
                // Reset even on failure, so Import works again.
                browseOpen.set(false);
            }
        }, "Orbital-Skin-Studio-File-Picker");
        // A daemon thread does not keep the JVM running at exit.
        picker.setDaemon(true); picker.start();
    }

    /**
     * Returns to the screen that opened this one.
     */
    @Override public void onClose() { if (minecraft != null) minecraft.gui.setScreen(parent); }
}
