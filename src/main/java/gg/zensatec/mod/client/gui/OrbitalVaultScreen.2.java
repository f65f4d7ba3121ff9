package gg.zensatec.mod.client.gui;
import gg.zensatec.mod.client.gui.widget.OrbitalPlayerSkinWidget;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;

public final class OrbitalVaultScreen extends Screen {
    private enum Section {
        FEATURED("Store", 0xFF39A9FF), SETS("Bundles", 0xFFFFB14A),
        OUTFITS("Outfits", 0xFF42D5FF), OWNED("Wardrobe", 0xFFA855F7),
        SKINS("Skins", 0xFF59E86C), EMOTES("Emotes", 0xFFFFD32F),
        GIFTS("Gifts", 0xFFBC8BFF), CAPES("Cape", 0xFFB97AFF),
        WINGS("Wings", 0xFFE784FF), OUTERWEAR("Outerwear", 0xFF63C9FF),
        BACK("Back", 0xFFFF8B2C), VEHICLES("Vehicles",0xFFFFA84D),
        ARMS("Arms", 0xFFFF6F91),
        HANDHELD("Handheld", 0xFFFFC45C),
        EARS("Ears", 0xFFFF9ECF), HAT("Hats", 0xFFB48CFF),
        BALLOONS("Balloons", 0xFFFF7FD1),
        PETS("Pets", 0xFFE46B45);
        final String label; final int color;
        Section(String label, int color) { this.label = label; this.color = color; }
    }

    private static final Section[] COSMETIC_NAVIGATION = {
            Section.CAPES, Section.WINGS, Section.OUTERWEAR, Section.BACK,
            Section.VEHICLES, Section.ARMS,
            Section.HANDHELD, Section.BALLOONS, Section.PETS, Section.EARS,
            Section.HAT };
    private final OrbitalVaultData vault = OrbitalVaultData.get();

    private OrbitalPlayerSkinWidget skinWidget;
    /** Preview-cape supplier handed on to the inspect screen; may be {@code null}. */
    private Supplier<Identifier> vaultPreviewCape;
    private final OrbitalVaultPreferences preferences =
            OrbitalVaultPreferences.forCurrentAccount();
    private boolean wishlistOnly;
    private boolean viewedOnly;
    /** When true, the preview shows a cosmetic the user is only trying on;
     *  nothing is saved. Cleared by the "Exit try-on" button. */
    private boolean previewOnly;
    private int cosmeticNavScroll;
    private boolean previewZoomManuallyChanged = false;
    private float previewZoom = 1.0f;
    private float previewYaw = 0F, previewPitch = 0F;
    private boolean previewDragging = false;
    private long cachedCatalogFrame = -1L;

    private enum OutfitConfirmAction {
        NONE,
        RENAME,
        DELETE
    }

    private OutfitConfirmAction outfitConfirmAction = OutfitConfirmAction.NONE;
    private int outfitEditorIndex = -1;
    private int dragOutfitIndex = -1;
    private double dragStartX, dragStartY, dragCurrentX, dragCurrentY;
    private boolean dragOutfitMoved;
    private Section section = Section.FEATURED;
    private OrbitalVaultData.Cosmetic selectedCosmetic;

    private OrbitalVaultData.CosmeticSet selectedSet;
    private int cosmeticPage = 0;
    private String armedPurchaseId, armedSetPurchaseId;
    private String status = "Click owned items to equip • click ON again to remove.";
    private final OrbitalModal modal = new OrbitalModal();

    private boolean wingColorPopupOpen;
    private int wingColorPopupScroll;
    private float contentReveal = 1.0f;
    private boolean cosmeticsExpanded = true;
    private int panelX, panelY, panelH, navW = 130, previewW = 256, mainX, mainY, mainW, previewX, previewY;

    private record CardLayout(int x, int y, int cardW, int cardH, int gap, int columns) {}

    private record WingColorPopup(int x, int y, int width, int height,
            int visibleRows, int footerY, boolean scrollable) {}

    /**
     * Clicks are routed by priority: an open modal takes every click, then the wing-colour popup,
     * then right-click try-on, then left-click targets in a fixed order. Because the first match
     * returns, a control placed over another only works if it is tested earlier.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (modal.isOpen()) return modal.mouseClicked(click, width, height);
        // While the colour popup is open it swallows every click. A left click goes to the popup
        // and any other button just closes it, so nothing behind the popup is ever reached.
        if (wingColorPopupOpen) {
            if (click.button() == 0) {
                handleWingColorPopupClick(click.x(), click.y());
            } else {
                wingColorPopupOpen = false;
            }
            return true;
        }
        // Right-click on a card is a try-on only. It changes the preview but never equips, buys or
        // saves anything.
        if (click.button() == 1 && isCatalogGridActive()) {
            List<OrbitalVaultData.Cosmetic> candidates = visibleCosmetics();
            CardLayout layout = cardLayout(candidates.size());
            for (int i = 0; i < candidates.size(); i++) {
                // Cards are laid out row-major. With 4 columns, cardW 60, cardH 80 and gap 6,
                // index 5 sits at column 1, row 1, which is x = layout.x + 66 and y = layout.y +
                // 86. The left-click loop below must use the same formula, or the hit areas drift
                // from the drawn cards.
                int x = layout.x + (i % layout.columns) * (layout.cardW + layout.gap);
                int y = layout.y + (i / layout.columns) * (layout.cardH + layout.gap);
                if (inside(click.x(), click.y(), x, y, layout.cardW, layout.cardH)) {
                    selectedCosmetic = candidates.get(i);
                    // Pets open their own preview and return early. Because of this they are not
                    // recorded as viewed and they do not enter try-on mode.
                    if (selectedCosmetic.slot() == OrbitalVaultData.Slot.PET) {
                        openPetPreview(selectedCosmetic);
                        return true;
                    }
                    preferences.recordViewed(selectedCosmetic.id());
                    // Clearing the set selection and the armed purchase stops a later confirm
                    // click from acting on an item the user has moved away from.
                    selectedSet = null;
                    armedPurchaseId = null;
                    previewOnly = true;
                    // Resetting the manual-zoom flag lets updatePreviewFraming pick a zoom that
                    // fits the newly selected cosmetic.
                    previewZoomManuallyChanged = false;
                    updatePreviewFraming();
                    status = "Trying on " + selectedCosmetic.name()
                            + " — no changes saved. Left-click to equip or buy.";
                    if (skinWidget != null) skinWidget.playSwapAnimation();
                    return true;
                }
            }
        }
        if (click.button() == 0) {
            double mx = click.x(), my = click.y();
            // A pending outfit rename or delete confirmation owns every left click until it is
            // resolved.
            if (outfitConfirmAction != OutfitConfirmAction.NONE) {
                handleOutfitConfirmationClick(mx, my);
                return true;
            }
            if (handleWingColorButtonClick(mx, my)) return true;
            // The "viewed" toggle only exists in the plain Store view. Turning it on also forces
            // the wishlist filter off and returns to page 0, so the page index stays inside the
            // new, shorter list.
            if (section == Section.FEATURED && !wishlistOnly
                    && inside(mx, my, viewedButtonX(), mainY + 4, 70, 18)) {
                viewedOnly = !viewedOnly;
                wishlistOnly = false;
                cosmeticPage = 0;
                status = viewedOnly
                        ? "Recently viewed cosmetics (local history)."
                        : "Browsing the Store.";
                return true;
            }
            // The clear button is only active while the viewed-only list is showing, which is the
            // only time it is drawn.
            if (section == Section.FEATURED && !wishlistOnly && viewedOnly
                    && inside(mx, my, viewedClearButtonX(), mainY + 4, 45, 18)) {
                preferences.clearViewed();
                cosmeticPage = 0;
                status = "Recently viewed history cleared.";
                return true;
            }
            if (isCatalogGridActive() && handleFilterClick(mx, my)) return true;
            if (inside(mx, my, panelX + 5, cosmeticsHeaderY(), navW - 10, 20)) {
                cosmeticsExpanded = !cosmeticsExpanded;
                return true;
            }
            Section hit = tabHit(mx, my);
            // The top tabs are checked before the side navigation. When a point falls in both, the
            // tab wins.
            if (hit == null) hit = navigationHit(mx, my);
            if (hit != null) {
                // Clicking Store again while the wishlist is shown leaves the wishlist instead of
                // reopening the section.
                if (hit == Section.FEATURED && section == Section.FEATURED
                        && wishlistOnly) {
                    toggleWishlistView();
                } else {
                    openSection(hit);
                }
                return true;
            }
            if (inside(mx, my, previewX + 15, previewY + 9, 18, 18)) {
                // In the Outfits section the arrows only move the editor cursor and wrap with
                // floorMod: at index 0 with 5 outfits, going back gives 4. Elsewhere the arrows
                // actually switch the active outfit, and the editor follows whatever index the
                // vault settled on. How wrapping or clamping works there is left to
                // vault.selectOutfit.
                if (section == Section.OUTFITS) {
                    outfitEditorIndex = Math.floorMod(
                            outfitEditorIndex - 1, vault.outfitCount());
                } else {
                    vault.selectOutfit(vault.activeOutfitIndex() - 1);
                    outfitEditorIndex = vault.activeOutfitIndex();
                    playOutfitSwitchAnimation();
                }
                syncOutfitEditor();
                return true;
            }
            if (inside(mx, my, previewX + previewW - 39, previewY + 9, 18, 18)) {
                if (section == Section.OUTFITS) {
                    outfitEditorIndex = Math.floorMod(
                            outfitEditorIndex + 1, vault.outfitCount());
                } else {
                    vault.selectOutfit(vault.activeOutfitIndex() + 1);
                    outfitEditorIndex = vault.activeOutfitIndex();
                    playOutfitSwitchAnimation();
                }
                syncOutfitEditor();
                return true;
            }
            // In Outfits the plus button creates an outfit without equipping it. Everywhere else
            // it adds one and makes it active. A negative result or false means the outfit limit
            // was reached.
            if (inside(mx, my, previewX + previewW - 17, previewY + 9, 14, 18)) {
                if (section == Section.OUTFITS) {
                    int created = vault.createOutfit();
                    if (created >= 0) {
                        outfitEditorIndex = created;
                        status = "Created " + vault.outfitName(created)
                                + " \u2022 click Equip when ready.";
                        syncOutfitEditor();
                    } else {
                        status = "Maximum of " + vault.maxOutfits()
                                + " outfits reached.";
                    }
                } else if (vault.addOutfit()) {
                    outfitEditorIndex = vault.activeOutfitIndex();
                    status = "Created and equipped " + vault.activeOutfitName() + ".";
                    syncOutfitEditor();
                    playOutfitSwitchAnimation();
                } else {
                    status = "Maximum of " + vault.maxOutfits() + " outfits reached.";
                }
                return true;
            }
            if (inside(mx, my, expandPreviewX(), expandPreviewY(), 54, 16)) {
                // The inspect screen opens only when both a client and a preview-cape supplier
                // exist. The click is still consumed if they don't, so it never falls through to
                // the canvas underneath.
                if (minecraft != null && vaultPreviewCape != null) {
                    // Hand the shared supplier to the inspect screen.
                    minecraft.gui.setScreen(new OrbitalVaultInspectScreen(this, vaultPreviewCape,
                            this::previewCosmetic, previewYaw, previewPitch, preferences));
                }
                return true;
            }
            // The camera/zoom buttons sit on the canvas's edges, so they are checked
            // before the canvas claims the click.
            if (handlePreviewCameraClick(mx, my)) return true;
            // The "Exit try-on" button is only a hit target while previewOnly is set. Leaving
            // try-on restores the equipped look and writes nothing.
            if (previewOnly
                    && inside(mx, my, previewX + 12, previewY + 65, 98, 16)) {
                previewOnly = false;
                previewZoomManuallyChanged = false;
                updatePreviewFraming();
                status = "Returned to your equipped cosmetics. No changes were saved.";
                if (skinWidget != null) skinWidget.playSwapAnimation();
                return true;
            }
            // A click on the canvas only starts a rotate drag. The angles themselves are updated
            // in mouseDragged.
            if (insidePreviewCanvas(mx, my)) {
                previewDragging = true;
                return true;
            }
            if (inside(mx, my, undoX(), clearAllY(), 44, 18)) {
                undoCosmeticChange();
                return true;
            }
            if (inside(mx, my, clearAllX(), clearAllY(), clearAllW(), 18)) {
                // Clear All acts on the outfit being edited in the Outfits section and on the
                // active outfit everywhere else. The target index is captured now, so a modal
                // confirmation later still clears this same outfit.
                int targetOutfit = section == Section.OUTFITS
                        ? outfitEditorIndex : vault.activeOutfitIndex();
                String outfitName = vault.outfitName(targetOutfit);
                Runnable clearAction = () -> {
                    // An undo point is recorded only when the cleared outfit is the active one and
                    // it actually has something equipped. Clearing an empty or inactive outfit
                    // leaves the undo history alone.
                    if (targetOutfit == vault.activeOutfitIndex()
                            && vault.outfitEquippedCount(targetOutfit) > 0) {
                        rememberUndo();
                    }
                    int removed = vault.clearOutfit(targetOutfit);
                    armedPurchaseId = null;
                    armedSetPurchaseId = null;
                    status = removed == 0 ? outfitName + " is already clear."
                            : "Removed all " + removed + " equipped cosmetics from "
                                    + outfitName + ".";
                    if (skinWidget != null) skinWidget.playSwapAnimation();
                };
                // The confirmation dialog is skipped when confirmations are turned off or there is
                // nothing to remove. In those cases the clear runs at once.
                if (OrbitalSettings.get().confirmations()
                        && vault.outfitEquippedCount(targetOutfit) > 0) {
                    modal.open("Clear outfit?",
                            "Remove every cosmetic from " + outfitName + "?",
                            "Clear All", true, clearAction);
                } else clearAction.run();
                return true;
            }
            if (section == Section.OUTFITS) {
                int shareX = mainX + mainW - 68;
                if (inside(mx, my, shareX, mainY + 1, 60, 15)) {
                    if (minecraft != null) {
                        minecraft.gui.setScreen(
                                new OrbitalOutfitShareScreen(this, outfitEditorIndex));
                    }
                    return true;
                }
                // A double-click on an outfit slot equips it. This is ignored while a rename or
                // delete confirmation is pending, and the switch animation only plays when the
                // slot really changes.
                if (doubled && outfitConfirmAction == OutfitConfirmAction.NONE) {
                    int slot = outfitIndexAt(mx, my);
                    if (slot >= 0) {
                        outfitEditorIndex = slot;
                        if (slot != vault.activeOutfitIndex()) {
                            vault.selectOutfit(slot);
                            playOutfitSwitchAnimation();
                        }
                        syncOutfitEditor();
                        status = "Equipped " + vault.activeOutfitName() + ".";
                        return true;
                    }
                }
                if (handleOutfitToolbarClick(mx, my)) return true;
                if (handleOutfitClick(mx, my)) return true;
            } else if (section == Section.FEATURED && !isSearchActive()
                    && !wishlistOnly && !viewedOnly) {
                if (handleFeaturedClick(mx, my)) return true;
            } else if (section == Section.SETS) {
                if (handleSetPagerClick(mx, my)) return true;
                if (handleSetClick(mx, my)) return true;
            } else if (section == Section.EMOTES) {
                if (handleEmoteClick(mx, my)) return true;
            } else if (isCatalogGridActive()) {
                if (handleCosmeticPagerClick(mx, my)) return true;
                var list = visibleCosmetics(); CardLayout layout = cardLayout(list.size());
                for (int i = 0; i < list.size(); i++) {
                    int col = i % layout.columns, row = i / layout.columns;
                    int x = layout.x + col * (layout.cardW + layout.gap);
                    int y = layout.y + row * (layout.cardH + layout.gap);
                    if (inside(mx, my, x, y, layout.cardW, layout.cardH)) {
                        OrbitalVaultData.Cosmetic clicked = list.get(i);
                        // Any left click on a card, including the heart, adds it to the local
                        // viewed history.
                        preferences.recordViewed(clicked.id());
                        // Per-card favorite/wishlist toggle.
                        if (inside(mx, my,
                                x + layout.cardW - 20, y + layout.cardH - 29,
                                18, 18)) {
                            // The heart means "favorite" for owned items and "wishlist" for
                            // unowned ones, so the same spot toggles a different list depending on
                            // ownership.
                            if (vault.isOwned(clicked.id())) {
                                preferences.toggleFavorite(clicked.id());
                                status = preferences.isFavorite(clicked.id())
                                    ? "Favorited " + clicked.name() + "."
                                    : "Removed " + clicked.name()
                                        + " from favorites.";
                            } else {
                                preferences.toggleWishlist(clicked.id());
                                status = preferences.isWishlisted(clicked.id())
                                    ? "Wishlisted " + clicked.name() + "."
                                    : "Removed " + clicked.name()
                                        + " from wishlist.";
                            }
                            // Redraw so the heart reflects the new state.
                            cachedCatalogFrame = -1L;
                            return true;
                        }
                        handleCosmeticAction(clicked);
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY,
            double horizontalAmount, double verticalAmount) {
        // A scroll over the open colour popup moves it by one row per notch, clamped to
        // 0..size-visibleRows. With 10 variants and 6 visible rows the range is 0..4. If the popup
        // has no layout it is closed instead, and a scroll outside it falls through to the checks
        // below.
        if (wingColorPopupOpen) {
            OrbitalVaultData.Cosmetic wing = colorPickerWing();
            var variantList = wing == null ? List.<OrbitalVaultData.WingVariant>of()
                    : vault.wingVariants(wing);
            WingColorPopup popup = wingColorPopup(variantList.size());
            if (popup == null) {
                wingColorPopupOpen = false;
            } else if (inside(mouseX, mouseY, popup.x(), popup.y(),
                    popup.width(), popup.height())) {
                if (verticalAmount != 0) {
                    int maxScroll = Math.max(0, variantList.size()
                            - popup.visibleRows());
                    wingColorPopupScroll = Math.max(0, Math.min(maxScroll,
                            wingColorPopupScroll
                                    - (int) Math.signum(verticalAmount)));
                }
                return true;
            }
        }
        if (insidePreviewCanvas(mouseX, mouseY) && verticalAmount != 0) {
            previewZoomManuallyChanged = true;
            // Zoom changes by 0.12 per scroll unit and is clamped to 0.35..1.65. Setting the
            // manual flag stops automatic framing from overriding the user's choice.
            previewZoom = Math.max(0.35f, Math.min(1.65f, previewZoom + (float) verticalAmount * 0.12f));
            if (skinWidget != null) skinWidget.setPreviewZoom(previewZoom);
            return true;
        }
        // The category list scrolls one row per notch, limited to 0..(categories - visible rows).
        // If every category fits, the limit is 0.
        if (inside(mouseX, mouseY, panelX, cosmeticsHeaderY() + 21,
                navW, Math.max(0, panelY + panelH - cosmeticsHeaderY() - 26))) {
            int max = Math.max(0, COSMETIC_NAVIGATION.length - visibleCategoryRows());
            cosmeticNavScroll = Math.max(0, Math.min(max,
                    cosmeticNavScroll - (int) Math.signum(verticalAmount)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double offsetX, double offsetY) {
        if (click.button() == 0 && previewDragging) {
            // Yaw is kept within (-360, 360) by the remainder. Pitch is clamped to ±32 degrees so
            // the model cannot flip over.
            previewYaw = (previewYaw + (float) offsetX * 1.1F) % 360F;
            previewPitch = Math.max(-32F, Math.min(32F,
                    previewPitch + (float) offsetY * 0.6F));
            if (skinWidget != null) {
                skinWidget.setPreviewYaw(previewYaw);
                skinWidget.setPreviewPitch(previewPitch);
            }
            return true;
        }
        if (click.button() == 0 && section == Section.OUTFITS
                && dragOutfitIndex >= 0
                && outfitConfirmAction == OutfitConfirmAction.NONE) {
            dragCurrentX = click.x();
            dragCurrentY = click.y();
            double dx = dragCurrentX - dragStartX;
            double dy = dragCurrentY - dragStartY;
            // A drag counts as a move only after the pointer travels more than 4 px from where it
            // started (16 is 4 squared). Smaller movement is treated as a click, and releasing it
            // does not reorder anything.
            if (!dragOutfitMoved && dx * dx + dy * dy > 16.0) {
                dragOutfitMoved = true;
            }
            return true;
        }
        return super.mouseDragged(click, offsetX, offsetY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (click.button() == 0 && previewDragging) {
            previewDragging = false;
            return true;
        }
        // The drag state is cleared before the move is attempted, so a failed or ignored move
        // never leaves a drag behind. The name is read before the move because the indices shift
        // once it happens.
        if (click.button() == 0 && dragOutfitIndex >= 0) {
            int from = dragOutfitIndex;
            int target = dragOutfitMoved
                    ? outfitIndexAt(click.x(), click.y()) : -1;
            dragOutfitIndex = -1;
            dragOutfitMoved = false;
            if (target >= 0 && target != from) {
                String movedName = vault.outfitName(from);
                if (vault.moveOutfit(from, target)) {
                    outfitEditorIndex = target;
                    syncOutfitEditor();
                    // Lowering contentReveal replays the fade-in so the new outfit order is
                    // visibly refreshed. The slot number shown to the user is 1-based.
                    contentReveal = 0.45F;
                    status = "Moved " + movedName + " to slot " + (target + 1) + ".";
                }
            }
            return true;
        }
        return super.mouseReleased(click);
    }

}
