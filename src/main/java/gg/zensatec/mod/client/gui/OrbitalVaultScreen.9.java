package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.cosmetic.OrbitalBackItemRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalCosmeticItems;
import gg.zensatec.mod.client.cosmetic.OrbitalHandheldRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalTailRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalTitleItemModelRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalWingRenderer;
import gg.zensatec.mod.client.mixin.GuiGraphicsExtractorAccessor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;

public final class OrbitalVaultScreen extends Screen {

    private final OrbitalVaultData vault = OrbitalVaultData.get();

    private Button wishlistButton;
    private EditBox outfitNameField;
    private EditBox searchField;
    private String searchQuery = "";
    private boolean wishlistOnly;
    private boolean viewedOnly;
    private boolean previewOnly;
    private boolean animatedOnly;
    private OrbitalVaultData.Rarity rarityFilter;
    private long cachedCatalogFrame = -1L;
    private int outfitEditorIndex = -1;
    private Section section = Section.FEATURED;
    private OrbitalVaultData.Cosmetic selectedCosmetic;
    private OrbitalVaultData.CosmeticSet selectedSet;

    private int cosmeticPage = 0;

    private String armedPurchaseId;

    private String status = "Click owned items to equip • click ON again to remove.";
    private Map<OrbitalVaultData.Slot, String> undoLoadout;
    private boolean wingColorPopupOpen;
    private int wingColorPopupScroll;

    private enum Section {
        FEATURED("Store", -12998145),
        SETS("Bundles", -20150),
        OUTFITS("Outfits", -12397057),
        OWNED("Wardrobe", -5745161),
        SKINS("Skins", -10885012),
        EMOTES("Emotes", -11473),
        GIFTS("Gifts", -4420609),
        CAPES("Cape", -4621569),
        WINGS("Wings", -1604353),
        OUTERWEAR("Outerwear", -10237441),
        BACK("Back", -29908),
        VEHICLES("Vehicles", -22451),
        ARMS("Arms", -36975),
        HANDHELD("Handheld", -15268),
        EARS("Ears", -24881),
        HAT("Hats", -4944641),
        BALLOONS("Balloons", -32815),
        PETS("Pets", -1807547);

        final String label;
        final int color;

        Section(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }

    private float contentReveal = 1.0F;

    private int mainX;

    private int previewX;
    private int previewY;
    private int previewW = 256;

    private int skinX;
    private int skinY;
    private int skinW;
    private int skinH;

    private void drawWingColorPopup(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        OrbitalVaultData.Cosmetic wing = colorPickerWing();
        if (wing == null) { wingColorPopupOpen = false; return; }
        List<OrbitalVaultData.WingVariant> variants = vault.wingVariants(wing);
        WingColorPopup popup = wingColorPopup(variants.size());
        // The popup closes itself when there is no wing to colour or no layout fits, so a stale
        // open flag never draws an empty box.
        if (popup == null) { wingColorPopupOpen = false; return; }
        // Scroll is clamped on every draw, so it stays valid if the variant list shrinks; e.g. 10
        // variants with 6 visible rows allow offsets 0 to 4.
        int maxScroll = Math.max(0, variants.size() - popup.visibleRows());
        wingColorPopupScroll = Math.max(0, Math.min(wingColorPopupScroll, maxScroll));
        OrbitalDraw.shadow(context, popup.x(), popup.y(), popup.width(), popup.height(), 3);
        OrbitalDraw.roundedRect(context, popup.x(), popup.y(), popup.width(), popup.height(), 4, -14673367);
        OrbitalDraw.roundedBorder(context, popup.x(), popup.y(), popup.width(), popup.height(), 4, -2575106);
        context.text(font, Component.literal("WING COLORS"), popup.x() + 8, popup.y() + 8, -1914369);
        context.text(font, Component.literal("x"), popup.x() + popup.width() - 13, popup.y() + 8, -5723992);
        OrbitalVaultData.WingVariant active = vault.selectedWingVariant(wing);
        for (int row = 0; row < popup.visibleRows(); row++) {
            // Stops early on the last page when fewer variants remain than visible rows.
            int index = wingColorPopupScroll + row; if (index >= variants.size()) break;
            OrbitalVaultData.WingVariant variant = variants.get(index);
            // Rows are 24 pixels high starting 24 below the popup top, under the title; the fill
            // below stops one pixel short to leave a gap between rows.
            int x = popup.x() + 4; int y = popup.y() + 24 + row * 24; int w = popup.width() - 8;
            boolean selected = active != null && active.id().equals(variant.id());
            boolean hovered = inside(mouseX, mouseY, x, y, w, 24);
            context.fill(x, y, x + w, y + 24 - 1, selected ? -12373936 : hovered ? -13292993 : -14081231);
            if (selected) OrbitalDraw.border(context, x, y, w, 23, -2575106);
            Identifier texture = Identifier.fromNamespaceAndPath("orbital", variant.texturePath());
            // Draws a 23x18 thumbnail from the top-left 64x40 region of a 64x64 wing texture.
            context.blit(RenderPipelines.GUI_TEXTURED, texture, x + 4, y + 3, 0f, 0f, 23, 18, 64, 40, 64, 64);
            // Leaves room for the thumbnail on the left and the check mark on the right, but never
            // trims to fewer than 16 pixels.
            context.text(font, Component.literal(trimText(variant.label(), Math.max(16, w - 53))), x + 32, y + 8, selected ? 0xFFFFFFFF : -2700582);
            if (selected) context.text(font, Component.literal("✓"), x + w - 13, y + 8, -5574985);
        }
        if (popup.scrollable()) {
            context.fill(popup.x() + 4, popup.footerY(), popup.x() + popup.width() - 4, popup.footerY() + 1, -12632257);
            int fy = popup.footerY() + 6;
            context.centeredText(font, Component.literal("^"), popup.x() + 14, fy, wingColorPopupScroll > 0 ? 0xFFFFFFFF : -5723992);
            // One-based range label, e.g. scroll 4 with 6 rows of 12 variants reads "5-10 / 12".
            context.centeredText(font, Component.literal((wingColorPopupScroll + 1) + "-" + Math.min(variants.size(), wingColorPopupScroll + popup.visibleRows()) + " / " + variants.size()), popup.x() + popup.width() / 2, fy, -5723992);
            context.centeredText(font, Component.literal("v"), popup.x() + popup.width() - 14, fy, wingColorPopupScroll < maxScroll ? 0xFFFFFFFF : -5723992);
        }
    }

    private record WingColorPopup(int x, int y, int width, int height, int visibleRows, int footerY,
            boolean scrollable) { }

    private void drawPreviewHeader(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        int y = previewY + 9;
        drawTinyControl(context, previewX + 15, y, 18, 18, "<", inside(mouseX, mouseY, previewX + 15, y, 18, 18));
        drawTinyControl(context, previewX + previewW - 39, y, 18, 18, ">",
                inside(mouseX, mouseY, previewX + previewW - 39, y, 18, 18));
        drawTinyControl(context, previewX + previewW - 17, y, 14, 18, "+",
                inside(mouseX, mouseY, previewX + previewW - 17, y, 14, 18));

        // The header shows the outfit being edited in the Outfits section and the active outfit
        // everywhere else; "EQUIPPED" only appears while editing the active one.
        int shownOutfit = section == Section.OUTFITS ? outfitEditorIndex : vault.activeOutfitIndex();
        String shownName = vault.outfitName(shownOutfit);
        boolean equipped = section == Section.OUTFITS && shownOutfit == vault.activeOutfitIndex();
        int titleY = y + 4;
        int stateY = y + 18;
        context.centeredText(font, Component.literal(trimText(shownName, previewW - 82)), previewX + previewW / 2,
                titleY, 0xFFFFFFFF);
        if (equipped) {
            context.centeredText(font, Component.literal("EQUIPPED"), previewX + previewW / 2, stateY, -9442680);
        }

        int clearX = clearAllX();
        int clearY = clearAllY();
        drawTinyControl(context, undoX(), clearY, 44, 18,
                undoLoadout == null ? "Undo" : "Undo ↶",
                inside(mouseX, mouseY, undoX(), clearY, 44, 18));
        drawTinyControl(context, clearX, clearY, clearAllW(), 18, "Clear All",
                inside(mouseX, mouseY, clearX, clearY, clearAllW(), 18));
    }

    // Simple flat shapes for back cosmetics that have no dedicated renderer.
    private void drawPreviewBackLayers(GuiGraphicsExtractor context) {
        OrbitalVaultData.Cosmetic back = previewCosmetic(OrbitalVaultData.Slot.BACK);
        // Wings, tails and back items are drawn by their own renderers; these flat shapes are only
        // for back cosmetics none of them handle.
        if (back == null || OrbitalWingRenderer.isWingCosmetic(back)
                || OrbitalTailRenderer.isTailCosmetic(back)
                || OrbitalBackItemRenderer.isBackItemCosmetic(back)) return;
        // Clipped to the preview area between the header and the camera controls; the finally
        // block keeps the scissor stack balanced if a draw throws.
        context.enableScissor(previewX + 8, previewY + 61, previewX + previewW - 8, cameraControlsY() - 13);
        try {
            int cx = skinX + skinW / 2;
            int cy = skinY + skinH / 2 - 8;
            int c = back.accent();
            context.fill(cx - 31, cy - 10, cx - 13, cy - 4, c);
            context.fill(cx - 36, cy - 3, cx - 14, cy + 3, c);
            context.fill(cx + 13, cy - 10, cx + 31, cy - 4, c);
            context.fill(cx + 14, cy - 3, cx + 36, cy + 3, c);
        } finally {
            context.disableScissor();
        }
    }

    // Simple flat shape for headwear without an item model.
    private void drawPreviewFrontLayers(GuiGraphicsExtractor context) {
        OrbitalVaultData.Cosmetic head = previewCosmetic(OrbitalVaultData.Slot.HEADWEAR);
        // Headwear with an item model is drawn as a model elsewhere; this only adds the flat brim
        // shape.
        if (head == null || head.hasItemModel()) return;
        context.enableScissor(previewX + 8, previewY + 61, previewX + previewW - 8, cameraControlsY() - 13);
        try {
            int cx = skinX + skinW / 2;
            int y = skinY + 21;
            int c = head.accent();
            context.fill(cx - 17, y, cx + 17, y + 2, c);
            context.fill(cx - 12, y - 3, cx - 7, y, c);
            context.fill(cx + 7, y - 3, cx + 12, y, c);
        } finally {
            context.disableScissor();
        }
    }

    private OrbitalVaultData.Cosmetic previewCosmetic(OrbitalVaultData.Slot slot) {
        // In the outfit editor the preview shows only the edited outfit and never falls back to
        // the live loadout.
        if (section == Section.OUTFITS && outfitEditorIndex >= 0) {
            return vault.outfitPreviewCosmetic(outfitEditorIndex, slot);
        }
        // A bundle only overrides slots it has a piece for; other slots drop through to the
        // selection and equipped checks below.
        if (section == Section.SETS && selectedSet != null) {
            OrbitalVaultData.Cosmetic setPiece = vault.setCosmeticForSlot(selectedSet, slot);
            if (setPiece != null) return setPiece;
        }
        // A selected pet is always previewed, whatever the preview or purchase state, ahead of the
        // equipped pet.
        if (slot == OrbitalVaultData.Slot.PET
                && selectedCosmetic != null
                && selectedCosmetic.slot() == OrbitalVaultData.Slot.PET) {
            return selectedCosmetic;
        }
        if (selectedCosmetic != null && selectedCosmetic.slot() == slot) {
            // Outside outfits and bundles, the selected item replaces the equipped one only in
            // preview mode, or when it is unowned and armed for purchase; an owned, unarmed
            // selection still shows what is actually equipped.
            if (previewOnly
                    || !vault.isOwned(selectedCosmetic.id())
                    && selectedCosmetic.id().equals(armedPurchaseId)) {
                return selectedCosmetic;
            }
        }
        return vault.equipped(slot);
    }

    private final Map<String, ItemStack> previewItemCache = new HashMap<>();

    private ItemStack cosmeticPreviewStack(OrbitalVaultData.Cosmetic cosmetic) {
        // Cached by cosmetic id only, so the first stack built for an id is reused for the life of
        // this screen; pets get previewStackFor, every other slot gets stackFor. Reading
        // cosmetic.id() here runs before the lambda, so a null cosmetic fails before its null
        // check inside is reached.
        return previewItemCache.computeIfAbsent(cosmetic.id(), id ->
                cosmetic != null && cosmetic.slot() == OrbitalVaultData.Slot.PET
                        ? OrbitalCosmeticItems.previewStackFor(cosmetic)
                        : OrbitalCosmeticItems.stackFor(cosmetic));
    }

    private void drawUnavailableItemPreviewFallback(GuiGraphicsExtractor context,
            OrbitalVaultData.Cosmetic c, int cx, int cy) {
        // Fallback order: 3D title-screen model, then its flat texture, then a two-tone accent
        // square.
        if (drawTitleScreen3DModelPreview(context, c, cx, cy)) return;
        Identifier texture = titleScreenModelTexture(c);
        if (texture != null) {
            context.blit(RenderPipelines.GUI_TEXTURED, texture, cx - 13, cy - 13, 0f, 0f, 26, 26, 32, 32, 32, 32);
            return;
        }
        int color = c.accent();
        int dark = darken(color);
        context.fill(cx - 7, cy - 7, cx + 7, cy + 7, dark);
        context.fill(cx - 5, cy - 5, cx + 5, cy + 5, color);
    }

    // Only used on the title screen (no level loaded), where item stacks cannot be rendered normally.
    private boolean drawTitleScreen3DModelPreview(GuiGraphicsExtractor context,
            OrbitalVaultData.Cosmetic c, int cx, int cy) {
        // Returns false when a level is loaded, so in game the caller falls through to the texture
        // or accent-box fallback.
        if (minecraft == null || minecraft.level != null || c == null || !c.hasItemModel()) return false;
        try {
            TrackingItemStackRenderState itemState = new TrackingItemStackRenderState();
            if (!OrbitalTitleItemModelRenderer.prepare(itemState, c, ItemDisplayContext.GUI)) {
                return false;
            }
            // Tags the render state with the model id so items drawn through this path are keyed
            // apart from ordinary stacks.
            itemState.appendModelIdentityElement("orbital:title-card:" + c.itemModelId());
            context.pose().pushMatrix();
            try {
                context.pose().translate(cx - 8.0F, cy - 8.0F);
                context.pose().scale(1.45F, 1.45F);
                // The item state is queued straight onto the GUI render state with a copy of the
                // current pose, because the normal item path is not used when no level exists.
                GuiRenderState guiState = ((GuiGraphicsExtractorAccessor) context).orbital$getGuiRenderState();
                guiState.addItem(new GuiItemRenderState(new Matrix3x2f(context.pose()), itemState, 0, 0, null));
            } finally {
                context.pose().popMatrix();
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private Identifier titleScreenModelTexture(OrbitalVaultData.Cosmetic c) {
        if (c == null || !c.hasItemModel()) return null;
        String model = c.itemModelId();
        if (model == null || model.isBlank()) return null;
        String texturePath;
        // Feral ears, horns and tails share one texture folder: "cosmetics/feral/ears/fox" maps to
        // "textures/cosmetics/feral/fox.png". Every other model maps directly, e.g.
        // "cosmetics/pets/cat" to "textures/cosmetics/pets/cat.png".
        if (model.startsWith("cosmetics/pets/")) texturePath = "textures/" + model + ".png";
        else if (model.startsWith("cosmetics/feral/ears/")) texturePath = "textures/cosmetics/feral/"
                + model.substring("cosmetics/feral/ears/".length()) + ".png";
        else if (model.startsWith("cosmetics/feral/horns/")) texturePath = "textures/cosmetics/feral/"
                + model.substring("cosmetics/feral/horns/".length()) + ".png";
        else if (model.startsWith("cosmetics/feral/tails/")) texturePath = "textures/cosmetics/feral/"
                + model.substring("cosmetics/feral/tails/".length()) + ".png";
        else texturePath = "textures/" + model + ".png";
        return Identifier.fromNamespaceAndPath("orbital", texturePath);
    }

    private void drawCosmeticMiniPreview(GuiGraphicsExtractor context, OrbitalVaultData.Cosmetic c, int cx,
            int cy) {
        int color = c.accent();
        switch (c.slot()) {
            case CAPE -> {
                Identifier texture = vault.cosmeticTexture(c);
                if (texture != null) {
                    // Samples a 10x16 region at (1,1) of a 64x32 cape texture, scaled to 20x32.
                    context.blit(RenderPipelines.GUI_TEXTURED, texture, cx - 10, cy - 16,
                            1f, 1f, 20, 32, 10, 16, 64, 32);
                } else {
                    context.fill(cx - 7, cy - 10, cx + 7, cy + 10, color);
                    context.fill(cx - 4, cy - 8, cx + 4, cy + 8, darken(color));
                }
            }
            case HEADWEAR -> {
                if (c.hasItemModel()) {
                    ItemStack stack = cosmeticPreviewStack(c);
                    if (!stack.isEmpty()) {
                        context.pose().pushMatrix();
                        context.pose().translate(cx - 10.0F, cy - 10.0F);
                        context.pose().scale(1.25F, 1.25F);
                        // Each cosmetic id hashes to a fixed seed, so its icon draws the same way
                        // every frame.
                        context.fakeItem(stack, 0, 0, c.id().hashCode());
                        context.pose().popMatrix();
                    } else {
                        drawUnavailableItemPreviewFallback(context, c, cx, cy);
                    }
                } else {
                    context.fill(cx - 10, cy - 1, cx + 10, cy + 1, color);
                    context.fill(cx - 7, cy - 6, cx - 3, cy - 1, color);
                    context.fill(cx + 3, cy - 6, cx + 7, cy - 1, color);
                }
            }
            case EARS -> {
                if (c.hasItemModel()) {
                    ItemStack stack = cosmeticPreviewStack(c);
                    if (!stack.isEmpty()) {
                        context.pose().pushMatrix();
                        context.pose().translate(cx - 10.0F, cy - 10.0F);
                        context.pose().scale(1.25F, 1.25F);
                        context.fakeItem(stack, 0, 0, c.id().hashCode());
                        context.pose().popMatrix();
                    } else {
                        drawUnavailableItemPreviewFallback(context, c, cx, cy);
                    }
                } else {
                    context.fill(cx - 10, cy - 1, cx + 10, cy + 1, color);
                }
            }
            case BACK -> {
                if (c.hasItemModel()) {
                    ItemStack stack = cosmeticPreviewStack(c);
                    if (!stack.isEmpty()) {
                        context.pose().pushMatrix();
                        context.pose().translate(cx - 10.0F, cy - 10.0F);
                        context.pose().scale(1.25F, 1.25F);
                        context.fakeItem(stack, 0, 0, c.id().hashCode());
                        context.pose().popMatrix();
                    } else {
                        drawUnavailableItemPreviewFallback(context, c, cx, cy);
                    }
                } else {
                    context.fill(cx - 14, cy - 5, cx - 3, cy, color);
                    context.fill(cx + 3, cy - 5, cx + 14, cy, color);
                    context.fill(cx - 11, cy + 1, cx - 3, cy + 5, color);
                    context.fill(cx + 3, cy + 1, cx + 11, cy + 5, color);
                }
            }
            case WINGS -> {
                // Wings with a dedicated renderer show a flat texture crop; other wings use their
                // item model, and wings with neither draw nothing.
                if (OrbitalWingRenderer.isWingCosmetic(c)) {
                    Identifier texture = OrbitalWingRenderer.texture(c);
                    if (texture != null) {
                        context.blit(RenderPipelines.GUI_TEXTURED, texture, cx - 17, cy - 11, 0f, 0f,
                                34, 22, 64, 40, 64, 64);
                    }
                } else if (c.hasItemModel()) {
                    ItemStack stack = cosmeticPreviewStack(c);
                    if (!stack.isEmpty()) {
                        context.pose().pushMatrix();
                        context.pose().translate(cx - 10.0F, cy - 10.0F);
                        context.pose().scale(1.25F, 1.25F);
                        context.fakeItem(stack, 0, 0, c.id().hashCode());
                        context.pose().popMatrix();
                    } else {
                        drawUnavailableItemPreviewFallback(context, c, cx, cy);
                    }
                }
            }
            case HANDHELD -> {
                if (OrbitalHandheldRenderer.isHandheldCosmetic(c)) {
                    ItemStack stack = cosmeticPreviewStack(c);
                    if (!stack.isEmpty()) {
                        context.pose().pushMatrix();
                        context.pose().translate(cx - 10.0F, cy - 10.0F);
                        context.pose().scale(1.25F, 1.25F);
                        context.fakeItem(stack, 0, 0, c.id().hashCode());
                        context.pose().popMatrix();
                    } else {
                        drawUnavailableItemPreviewFallback(context, c, cx, cy);
                    }
                } else {
                    context.fill(cx - 2, cy - 12, cx + 2, cy + 12, color);
                    context.fill(cx - 6, cy - 10, cx + 6, cy - 6, color);
                }
            }
            case BALLOON -> {
                ItemStack stack = cosmeticPreviewStack(c);
                if (!stack.isEmpty()) {
                    context.pose().pushMatrix();
                    context.pose().translate(cx - 10.0F, cy - 10.0F);
                    context.pose().scale(1.15F, 1.15F);
                    context.fakeItem(stack, 0, 0, c.id().hashCode());
                    context.pose().popMatrix();
                } else {
                    drawUnavailableItemPreviewFallback(context, c, cx, cy);
                }
            }
            case PET -> {
                ItemStack stack = cosmeticPreviewStack(c);
                if (!stack.isEmpty()) {
                    context.pose().pushMatrix();
                    context.pose().translate(cx - 10.0F, cy - 10.0F);
                    context.pose().scale(1.55F, 1.55F);
                    context.fakeItem(stack, 0, 0, c.id().hashCode());
                    context.pose().popMatrix();
                } else {
                    drawUnavailableItemPreviewFallback(context, c, cx, cy);
                }
            }
            case EFFECT -> {
                context.fill(cx - 9, cy - 4, cx - 6, cy - 1, color);
                context.fill(cx + 6, cy - 6, cx + 9, cy - 3, color);
                context.fill(cx - 1, cy + 3, cx + 2, cy + 6, color);
            }
            // Slots without a mini preview leave the card area empty.
            default -> {
            }
        }
    }

    private void syncOutfitEditor() {
        // With no outfits, the editor index and name field are left unchanged.
        if (vault.outfitCount() <= 0) return;
        if (outfitEditorIndex < 0 || outfitEditorIndex >= vault.outfitCount()) {
            // An out-of-range index snaps to the active outfit, clamped to the last outfit in case
            // the active index is past the end.
            outfitEditorIndex = Math.min(vault.activeOutfitIndex(), vault.outfitCount() - 1);
        }
        if (outfitNameField != null) {
            outfitNameField.setValue(vault.outfitName(outfitEditorIndex));
            outfitNameField.visible = section == Section.OUTFITS;
        }
    }

    private void toggleWishlistView() {
        // From another section the button always opens the wishlist; only on the Store page does
        // it toggle back to the full Store.
        boolean showWishlist = section != Section.FEATURED || !wishlistOnly;

        if (section != Section.FEATURED) {
            // The section is switched before the filters below are reset, so these resets are what
            // the Store page ends up with.
            openSection(Section.FEATURED);
        }

        wishlistOnly = showWishlist;
        viewedOnly = false;
        searchQuery = "";
        if (searchField != null) searchField.setValue("");

        rarityFilter = null;
        animatedOnly = false;
        cosmeticPage = 0;
        // -1 forces the catalog to be rebuilt on the next frame with the new filters.
        cachedCatalogFrame = -1L;

        // Restarts the content fade-in so the new list animates in.
        contentReveal = 0.0F;
        status = wishlistOnly
                ? "Wishlist: click an item to preview, or its star to remove."
                : "Browsing the Store.";
        updateWishlistButtonLabel();
    }

    private void updateWishlistButtonLabel() {
        if (wishlistButton == null) return;
        // Narrow buttons get blank text so only the icon shows; the leading spaces in the full
        // label leave room for the icon drawn over it.
        boolean compact = wishlistButton.getWidth() < 65;
        wishlistButton.setMessage(Component.literal(compact ? "    " : "    Wishlist"));
    }

    private void drawHeaderButtonIcon(GuiGraphicsExtractor context, Button button,
            Identifier icon) {
        int iconSize = 14;
        int x;
        // A blank label centers the 14-pixel icon; otherwise the icon sits at the left edge of the
        // centered text, over the leading spaces.
        if (button.getMessage().getString().isBlank()) {
            x = button.getX() + (button.getWidth() - iconSize) / 2;
        } else {
            int messageWidth = this.font.width(button.getMessage());
            x = button.getX() + (button.getWidth() - messageWidth) / 2 + 1;
        }
        int y = button.getY() + (button.getHeight() - iconSize) / 2;
        context.blit(RenderPipelines.GUI_TEXTURED, icon, x, y, 0.0F, 0.0F, iconSize, iconSize, 32, 32, 32, 32);
    }

    private int viewedButtonX() {
        return mainX + 12;
    }

    private int viewedClearButtonX() {
        // Placed just after the viewed button, which is 70 wide, plus a 5-pixel gap.
        return viewedButtonX() + 70 + 5;
    }

}
