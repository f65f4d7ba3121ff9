package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;
import java.util.EnumMap;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class OrbitalVaultScreen extends Screen {
    private long orbital$uiOpenedAtNanos = System.nanoTime();
    private enum Section {
        FEATURED("Store", 0xFF39A9FF),
        SETS("Bundles", 0xFFFFB14A),
        OUTFITS("Outfits", 0xFF42D5FF),
        OWNED("Wardrobe", 0xFFA855F7),
        SKINS("Skins", 0xFF59E86C),
        EMOTES("Emotes", 0xFFFFD32F),
        GIFTS("Gifts", 0xFFBC8BFF),
        CAPES("Cape", 0xFFB97AFF),
        WINGS("Wings", 0xFFE784FF),
        OUTERWEAR("Outerwear", 0xFF63C9FF),
        BACK("Back", 0xFFFF8B2C),
        VEHICLES("Vehicles", 0xFFFFA84D),
        ARMS("Arms", 0xFFFF6F91),
        HANDHELD("Handheld", 0xFFFFC45C),
        EARS("Ears", 0xFFFF9ECF),
        HAT("Hats", 0xFFB48CFF),
        BALLOONS("Balloons", 0xFFFF7FD1),
        PETS("Pets", 0xFFE46B45);

        final String label;
        final int color;
        Section(String label, int color) { this.label = label; this.color = color; }
    }

    private static final Section[] PRIMARY_NAVIGATION = {Section.SKINS, Section.EMOTES, Section.GIFTS};
    private static final Section[] VAULT_TABS = {Section.FEATURED, Section.OWNED, Section.OUTFITS, Section.SETS};
    private static final Section[] COSMETIC_NAVIGATION = {Section.CAPES,
            Section.WINGS, Section.OUTERWEAR, Section.BACK, Section.VEHICLES, Section.ARMS, Section.HANDHELD,
            Section.BALLOONS, Section.PETS, Section.EARS, Section.HAT};
    private static final Identifier CRYSTAL = Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/crystal.png");
    private static final Identifier GIFT_HEADER_ICON = Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/gift_header.png");
    private static final Identifier WISHLIST_HEADER_ICON = Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/wishlist_header.png");
    private final OrbitalVaultData vault = OrbitalVaultData.get();
    private Button backButton, crystalButton, giftButton, wishlistButton;
    private EditBox outfitNameField;
    private EditBox searchField;
    private boolean wishlistOnly, viewedOnly, previewOnly;
    private int cosmeticNavScroll;
    private boolean previewZoomManuallyChanged;
    private long vaultRenderFrame;
    private long cachedCatalogFrame = -1L;

    private enum OutfitConfirmAction { NONE, RENAME, DELETE }
    private OutfitConfirmAction outfitConfirmAction = OutfitConfirmAction.NONE;
    private Section section = Section.FEATURED;
    private int cosmeticPage = 0, setPage = 0;
    private String armedPurchaseId;
    private String armedSetPurchaseId;
    private String status = "Click owned items to equip • click ON again to remove.";
    private final OrbitalModal modal = new OrbitalModal();
    private final OrbitalCrystalAnimator crystalAnimator = new OrbitalCrystalAnimator();
    private String hoverTooltipTitle = "";
    private String hoverTooltipDetail = "";
    private boolean wingColorPopupOpen;
    private final EnumMap<Section, Float> navAnimations = new EnumMap<>(Section.class);
    private float contentReveal = 1f;
    private float navIndicatorY = Float.NaN;
    private boolean cosmeticsExpanded = true;
    private float cosmeticsExpand = 1f;
    private int panelX, panelY, panelW, panelH, topH = 53, navW = 130, previewW = 256, mainX, mainY, mainW, previewX, previewY;
    
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        OrbitalUiMotion.beginScreenIntro(context, orbital$uiOpenedAtNanos, this.width, this.height);
        // Resets per-frame state before drawing: tooltip text is re-set by whichever element is
        // hovered this frame, so it must start empty. Advancing vaultRenderFrame and clearing
        // cachedCatalogFrame forces any catalog cache keyed to a frame to rebuild.
        hoverTooltipTitle = ""; hoverTooltipDetail = ""; vaultRenderFrame++; cachedCatalogFrame = -1L;
        updateAnimationClock();
        // Each frame eases the reveal toward 1; openSection sets it to 0 so new section content
        // fades in.
        contentReveal = damp(contentReveal, 1f, 8.5f);
        // The cosmetics group eases toward 1 when expanded and 0 when collapsed; child rows use
        // this value for their staggered slide-in.
        cosmeticsExpand = damp(cosmeticsExpand, cosmeticsExpanded ? 1f : 0f, 12f);
        context.fill(0, 0, width, height, 0xA9000000);
        OrbitalDraw.shadow(context, panelX, panelY, panelW, panelH, 4);
        OrbitalDraw.roundedRect(context, panelX, panelY, panelW, panelH, 5, 0xFF131018);
        OrbitalDraw.roundedBorder(context, panelX, panelY, panelW, panelH, 5, 0xFF3F3F3F);
        context.fill(panelX, mainY, panelX + navW, panelY + panelH, 0xFF1A1720);
        context.fill(previewX, mainY, panelX + panelW, panelY + panelH, 0xFF17121D);
        context.fill(mainX, mainY, previewX, panelY + panelH, 0xFF1F1B25);
        context.fill(mainX - 1, mainY, mainX, panelY + panelH, 0xFF333333);
        context.fill(previewX - 1, mainY, previewX, panelY + panelH, 0xFF333333);
        context.fill(panelX, panelY + topH - 1, panelX + panelW, panelY + topH, 0xFF333333);
        context.text(font, Component.literal("ORBITAL"), panelX + 38, panelY + 10, 0xFFD8B4FE);
        context.text(font, Component.literal("VAULT"), panelX + 38, panelY + 23, 0xFFFFFFFF);
        context.text(font, Component.literal("FIND"), mainX + 12, panelY + 13, 0xFFA8A8A8);
        drawVaultTabs(context, mouseX, mouseY);
        if (section == Section.FEATURED && !wishlistOnly) {
            drawTinyControl(context, viewedButtonX(), mainY + 4, 70, 18, viewedOnly ? "Recent ON" : "Viewed", inside(mouseX, mouseY, viewedButtonX(), mainY + 4, 70, 18));
            if (viewedOnly) drawTinyControl(context, viewedClearButtonX(), mainY + 4, 45, 18, "Clear", inside(mouseX, mouseY, viewedClearButtonX(), mainY + 4, 45, 18));
        }
        drawNavigation(context, mouseX, mouseY);
        drawPreviewStage(context);
        drawPreviewBackLayers(context);

        // Outfit thumbnails are widgets, so they are hidden unless the Outfits section is drawn,
        // or they would keep rendering through super.extractRenderState.
        if (section != Section.OUTFITS) hideOutfitThumbnails();
        if (section == Section.OUTFITS) {
            drawOutfits(context, mouseX, mouseY);
        } else if (section == Section.FEATURED && !isSearchActive() && !wishlistOnly && !viewedOnly) {
            drawFeaturedStorefront(context, mouseX, mouseY);
        } else if (section == Section.SETS) {
            drawSets(context, mouseX, mouseY);
        } else if (section == Section.EMOTES) {
            drawEmotes(context, mouseX, mouseY);
        } else if (section == Section.SKINS) {
            drawEmptyState(context, "Skin library will live here.");
        } else if (isCatalogGridActive()) {
            drawCosmeticGrid(context, mouseX, mouseY);
        } else {
            drawEmptyState(context, "Nothing here yet.");
        }
        if (outfitNameField != null) outfitNameField.visible = section == Section.OUTFITS;
        if (searchField != null) searchField.visible = isCosmeticSection(section);
        if (!previewZoomManuallyChanged) updatePreviewFraming();
        // Widgets are drawn here, after the section content and before overlays, so the
        // confirmation, crystal button, preview front layers and header icons paint over them.
        super.extractRenderState(context, mouseX, mouseY, delta);
        drawOutfitSwitchGlow(context);
        if (section == Section.OUTFITS && outfitConfirmAction != OutfitConfirmAction.NONE) drawOutfitConfirmation(context, mouseX, mouseY);
        drawCrystalButton(context);
        drawPreviewFrontLayers(context);
        drawPreviewHeader(context, mouseX, mouseY);
        drawTinyControl(context, expandPreviewX(), expandPreviewY(), 54, 16, "Expand", inside(mouseX, mouseY, expandPreviewX(), expandPreviewY(), 54, 16));
        drawPreviewCameraControls(context, mouseX, mouseY);
        drawWingColorButton(context, mouseX, mouseY);
        if (!status.isBlank()) context.centeredText(font, Component.literal(trimText(status, Math.max(80, mainW - 20))), mainX + mainW / 2, panelY + panelH - 13, 0xFFA8A8A8);
        OrbitalButtons.paintButton(context, backButton, null);
        if (giftButton != null && giftButton.visible) {
            context.fill(giftButton.getX(), giftButton.getY(), giftButton.getX() + giftButton.getWidth(), giftButton.getY() + giftButton.getHeight(), 0xFF131018);
            OrbitalButtons.paintButton(context, giftButton, null);
            drawHeaderButtonIcon(context, giftButton, GIFT_HEADER_ICON);
        }
        if (wishlistButton != null && wishlistButton.visible) {
            context.fill(wishlistButton.getX(), wishlistButton.getY(), wishlistButton.getX() + wishlistButton.getWidth(), wishlistButton.getY() + wishlistButton.getHeight(), 0xFF131018);
            OrbitalButtons.paintButton(context, wishlistButton, null);
            drawHeaderButtonIcon(context, wishlistButton, WISHLIST_HEADER_ICON);
            if (wishlistOnly && section == Section.FEATURED) context.fill(wishlistButton.getX() + 4, wishlistButton.getY() + wishlistButton.getHeight() - 2, wishlistButton.getX() + wishlistButton.getWidth() - 4, wishlistButton.getY() + wishlistButton.getHeight() - 1, 0xFFD8B4FE);
        }
        // The wing color popup is skipped while a modal is open, so the modal stays the top
        // interactive layer.
        if (wingColorPopupOpen && !modal.isOpen()) drawWingColorPopup(context, mouseX, mouseY);
        OrbitalUiMotion.endScreenIntro(context, orbital$uiOpenedAtNanos, this.width, this.height);
        // The tooltip is drawn after the intro transform ends and only when no modal or popup
        // covers it, so it renders at screen coordinates above the panel.
        if (!hoverTooltipTitle.isBlank() && !modal.isOpen() && !wingColorPopupOpen) OrbitalTooltip.render(context, width, height, mouseX, mouseY, hoverTooltipTitle, hoverTooltipDetail);
        modal.render(context, width, height, mouseX, mouseY); OrbitalNotifications.get().render(context);
    }

    /**
     * Tabs split the main width minus 24 px of padding evenly, with a 30 px floor. For example,
     * mainW 300 gives (300 - 24) / 4 = 69 px per tab.
     */
    private int tabWidth() { return Math.max(30, (mainW - 24) / VAULT_TABS.length); }
    /**
     * Must use the same geometry as drawVaultTabs, or clicks will miss the drawn tabs. Returns
     * null when no tab is under the point.
     */
    private Section tabHit(double mx, double my) {
        int y = panelY + 30, tabW = tabWidth();
        for (int i = 0; i < VAULT_TABS.length; i++) if (inside(mx, my, mainX + 12 + i * tabW, y, tabW, 19)) return VAULT_TABS[i];
        return null;
    }
    private void drawVaultTabs(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        int y = panelY + 30, tabW = tabWidth();
        for (int i = 0; i < VAULT_TABS.length; i++) {
            Section s = VAULT_TABS[i]; int x = mainX + 12 + i * tabW; boolean active = section == s; boolean hover = inside(mouseX, mouseY, x, y, tabW, 19);
            // Each tab is drawn 3 px narrower than its slot to leave a gap, while the hit area
            // covers the full slot.
            context.fill(x, y, x + tabW - 3, y + 18, active ? 0xFF493064 : hover ? 0xFF30283B : 0xFF231E2A);
            // Below 55 px per tab, the short labels are used so the text fits.
            String label = tabW < 55 ? switch (s) { case FEATURED -> "Shop"; case OUTFITS -> "Looks"; case SETS -> "Sets"; case OWNED -> "Mine"; default -> s.label; } : s.label;
            context.centeredText(font, Component.literal(label), x + (tabW - 3) / 2, y + 5, active ? 0xFFFFFFFF : 0xFFBEB3CA);
            if (active) context.fill(x, y + 17, x + tabW - 3, y + 19, 0xFFD8B4FE);
        }
    }
    private void openSection(Section target) {
        // Skins and Gifts open their own screens instead of switching sections, so section never
        // becomes SKINS or GIFTS through this path.
        if (target == Section.SKINS) { if (minecraft != null) minecraft.gui.setScreen(new OrbitalSkinStudioScreen(this)); return; }
        if (target == Section.GIFTS) { if (minecraft != null) minecraft.gui.setScreen(new OrbitalCosmeticGiftScreen(this, null)); return; }
        // Reselecting the current section is a no-op and keeps pages, the armed purchases and
        // preview zoom intact.
        if (target == section) return;
        section = target;
        wingColorPopupOpen = false;
        // The wishlist filter only applies to Featured, so it is cleared when leaving that
        // section.
        if (target != Section.FEATURED) wishlistOnly = false;
        updateWishlistButtonLabel();
        previewOnly = false;
        ensureCategoryVisible(section);
        if (searchField != null) searchField.visible = isCosmeticSection(section);
        if (section == Section.OUTFITS) ensureOutfitThumbnailWidgets();
        // Switching sections resets paging and both armed purchase ids, so a purchase armed in one
        // section can't be confirmed from another. contentReveal is set to 0 to replay the
        // fade-in.
        cosmeticPage = 0; setPage = 0; cachedCatalogFrame = -1L; contentReveal = 0f; armedPurchaseId = null; armedSetPurchaseId = null; selectDefaultForSection(); syncOutfitEditor();
        // A new section re-enables automatic preview framing even if the user had zoomed manually.
        previewZoomManuallyChanged = false;
        updatePreviewFraming();
        status = section == Section.EMOTES ? "Select an emote to preview." : section == Section.SETS ? "Explore bundles and complete cosmetic sets." : section == Section.OUTFITS ? "Select, preview, save and equip your outfits." : section == Section.OWNED ? "Your collection: favorite and equip owned cosmetics." : "Select a cosmetic to preview or equip it.";
    }
    private boolean insidePreviewCanvas(double x, double y) {
        // The size is clamped at 0, so a preview too small for the canvas reports no hits.
        return inside(x, y, previewX + 8, previewY + 64, Math.max(0, previewW - 16), Math.max(0, cameraControlsY() - previewY - 80));
    }

    private void drawPreviewStage(GuiGraphicsExtractor context) {
        int left = previewX + 8;
        int top = previewY + 61;
        int right = previewX + previewW - 8;
        int bottom = cameraControlsY() - 13;
        // The stage is skipped when the preview area is too small for a positive-size box.
        if (right <= left || bottom <= top) return;
        OrbitalDraw.roundedRect(context, left, top, right - left, bottom - top, 4, 0xFF21182C);
        OrbitalDraw.roundedBorder(context, left, top, right - left, bottom - top, 4, 0xFF5B3A74);
        context.text(font, Component.literal(previewOnly ? (previewW < 210 ? "TRY-ON" : "TRY-ON • EXIT") : (previewW < 210 ? "LIVE" : "LIVE CHARACTER")), left + 8, top + 7, previewOnly ? 0xFFB3F0CD : 0xFFC8A3F7);
        context.text(font, Component.literal("Drag to rotate"), left + 8, bottom - 13, 0xFF82718E);
    }

    private int expandPreviewX() { return previewX + previewW - 67; }

    private int expandPreviewY() { return previewY + 65; }

    private Section navigationHit(double mx, double my) {
        int y = mainY + 12;
        // Row spacing of 22 px and row height of 20 must match drawNavigation, or hit-testing will
        // drift from the drawn rows.
        for (Section s : PRIMARY_NAVIGATION) { if (inside(mx, my, panelX + 5, y, navW - 10, 20)) return s; y += 22; }
        // Collapsed cosmetic rows can't be clicked, even while the collapse animation is still
        // drawing them.
        if (!cosmeticsExpanded) return null;
        y = cosmeticsHeaderY() + 22;
        int visible = visibleCategoryRows();
        // Only the scrolled window of rows is tested: indices from cosmeticNavScroll up to
        // visibleCategoryRows rows later, capped at the array length, at 17 px each.
        for (int i = cosmeticNavScroll; i < Math.min(COSMETIC_NAVIGATION.length, cosmeticNavScroll + visible); i++) { if (inside(mx, my, panelX + 9, y, navW - 14, 17)) return COSMETIC_NAVIGATION[i]; y += 17; }
        return null;
    }

    private void drawNavigation(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        int y = mainY + 12;
        for (Section s : PRIMARY_NAVIGATION) { drawNavRow(context, s, panelX + 5, y, navW - 10, 20, mouseX, mouseY, false, 1f); y += 22; }

        int headerY = cosmeticsHeaderY();
        boolean headerHover = inside(mouseX, mouseY, panelX + 5, headerY, navW - 10, 20);
        boolean groupActive = isCosmeticsNavigation(section);
        float headerAmount = animatedHover("nav-group:cosmetics", headerHover || groupActive);
        if (headerAmount > 0.01f) context.fill(panelX + 5, headerY, panelX + navW - 5, headerY + 20, blendColor(0xFF1B1B1B, 0xFF292929, headerAmount * 0.82f));
        int cosmeticsColor = groupActive ? 0xFFFFA23F : headerHover ? 0xFFFFFFFF : 0xFFFF9D36;
        context.text(font, Component.literal("Cosmetics"), panelX + 13 + Math.round(headerAmount * 2f), headerY + 6, cosmeticsColor);
        context.text(font, Component.literal(cosmeticsExpanded ? "v" : ">"), panelX + navW - 18, headerY + 6, cosmeticsColor);
        if (cosmeticsExpanded && COSMETIC_NAVIGATION.length > visibleCategoryRows()) context.text(font, Component.literal("↕"), panelX + navW - 28, headerY + 6, 0xFFA8A8A8);

        int childY = headerY + 22;
        int visibleRows = visibleCategoryRows();
        for (int i = cosmeticNavScroll; i < Math.min(COSMETIC_NAVIGATION.length, cosmeticNavScroll + visibleRows); i++) {
            Section s = COSMETIC_NAVIGATION[i];
            // Staggers each row by its array index: at cosmeticsExpand 0.5, row 0 gets 0.59 and
            // row 10 gets 0.41. The 1.18 factor lets every row reach full visibility before the
            // expand value reaches 1.
            float visibility = clamp01(cosmeticsExpand * 1.18f - i * 0.018f);
            if (visibility > 0.01f) {
                int slideX = -Math.round((1f - easeOutCubic(visibility)) * 7f);
                drawNavRow(context, s, panelX + 9 + slideX, childY, navW - 14, 17, mouseX, mouseY, true, visibility);
            }
            childY += 17;
        }

        // Vault tabs have no sidebar row, so no side indicator is drawn for them.
        for (Section primary : VAULT_TABS) if (section == primary) return;
        boolean grouped = isCosmeticsNavigation(section);
        // When the cosmetics group is collapsed, the indicator moves to the group header because
        // the selected child row is hidden.
        int targetY = grouped && !cosmeticsExpanded ? headerY : navRowY(section);
        // NaN marks the first frame, so the indicator snaps into place instead of sliding in from
        // 0.
        if (Float.isNaN(navIndicatorY)) navIndicatorY = targetY;
        navIndicatorY = damp(navIndicatorY, targetY, 18f);
        boolean sub = grouped && cosmeticsExpanded;
        int x = panelX + (sub ? 9 : 5), h = sub ? 17 : 20;
        context.fill(x, Math.round(navIndicatorY), x + 2, Math.round(navIndicatorY) + h, (grouped && !cosmeticsExpanded ? 0xFFFFA23F : section.color));
    }

    private void drawNavRow(GuiGraphicsExtractor context, Section s, int x, int y, int w, int h, int mouseX, int mouseY, boolean sub, float visibility) {
        if (visibility <= .01f) return;
        // Hover is ignored on rows that are still mostly faded, so a half-animated row can't take
        // hover highlighting.
        boolean selected = section == s, hovered = inside(mouseX, mouseY, x, y, w, h) && visibility > .75f;
        // Each section keeps its own eased highlight value. Selected rows target 1, hovered rows
        // 0.72 and idle rows 0.
        float target = selected ? 1f : hovered ? 0.72f : 0f, animation = damp(navAnimations.getOrDefault(s, 0f), target, 16f); navAnimations.put(s, animation);
        // Maps visibility 0..1 to alpha 0..255, clamped so values above 1 don't overflow the alpha
        // byte.
        int alpha = Math.max(0, Math.min(255, Math.round(255f * visibility)));
        if (animation > .01f) context.fill(x, y, x + w, y + h, withAlpha(blendColor(0xFF1B1B1B, selected ? 0xFF292929 : 0xFF252525, animation), Math.round(alpha * .92f)));
        int textX = x + (sub ? 10 : 8) + Math.round(animation * 2f), idleText = selected ? s.color : 0xFFA8A8A8, activeText = selected ? s.color : 0xFFFFFFFF, textColor = withAlpha(blendColor(idleText, activeText, animation), alpha);
        context.text(font, Component.literal(s.label), textX, y + (h - 8) / 2, textColor);
    }

    private void drawCrystalButton(GuiGraphicsExtractor context) {
        int x = crystalButton.getX(), y = crystalButton.getY(), w = crystalButton.getWidth(), h = crystalButton.getHeight();
        // The animator gets the real balance each frame and returns the value to show, so a count
        // change can animate toward it.
        int shown = crystalAnimator.update(vault.crystals());
        float pulse = crystalAnimator.pulse();
        int fill = OrbitalUiMotion.mix(crystalButton.isHovered() ? 0xFF2C1A4C : 0xFF1B1030, 0xFF4A2C63, pulse * 0.70f);
        OrbitalDraw.roundedRect(context, x, y, w, h, 3, fill);
        OrbitalDraw.roundedBorder(context, x, y, w, h, 3, crystalButton.isHovered() || pulse > 0.08f ? 0xFFA855F7 : 0xFF3D2467);
        // The icon grows by up to 2 px with the pulse; buttons narrower than 65 px use the compact
        // 9 px icon and offsets.
        int icon = (w < 65 ? 9 : 12) + Math.round(pulse * 2.0f), iconY = y + (h - icon) / 2;
        context.blit(RenderPipelines.GUI_TEXTURED, CRYSTAL, x + (w < 65 ? 4 : 8), iconY, 0.0f, 0.0f, icon, icon, 32, 32, 32, 32);
        context.centeredText(font, Component.literal(format(shown)), x + (w < 65 ? 33 : 52), y + 7, 0xFFFFFFFF);
        if (crystalButton.isHovered()) { hoverTooltipTitle = "Orbital Crystals"; hoverTooltipDetail = "Your cosmetic currency • click to open the Crystal Shop"; }
    }
    private boolean isRecentDrop(OrbitalVaultData.Cosmetic cosmetic) { return cosmetic != null && (cosmetic.slot() == OrbitalVaultData.Slot.PET || RECENT_NON_PET_IDS.contains(cosmetic.id())); }
    // With a connected server that lists store items, only items it marks available are allowed.
    private boolean serverAllowsCosmetic(OrbitalVaultData.Cosmetic cosmetic) {
        if (cosmetic == null) return false;
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        // When the server is connected but lists no items, everything is allowed. Once it lists
        // items, an id it doesn't list is refused.
        if (network.isConnected() && !network.storeItems().isEmpty()) { OrbitalSocialNetwork.StoreItem item = network.storeItem(cosmetic.id()); return item != null && item.available(); }
        return true;
    }
    /**
     * Deduplicates by id, not by object identity, and keeps the first instance. Null input is
     * ignored. Each add scans the list, so the cost grows linearly with its size.
     */
    private void addUniqueCosmetic(List<OrbitalVaultData.Cosmetic> out, OrbitalVaultData.Cosmetic cosmetic) { if (cosmetic == null) return; for (OrbitalVaultData.Cosmetic existing : out) if (existing.id().equals(cosmetic.id())) return; out.add(cosmetic); }
}
