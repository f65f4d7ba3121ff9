package gg.zensatec.mod.client.gui;
import gg.zensatec.mod.client.gui.widget.OrbitalPlayerSkinWidget;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Orbital vault: store, bundles, outfits and wardrobe for cosmetics.
 */
public final class OrbitalVaultScreen extends Screen {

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

    private final OrbitalVaultData vault = OrbitalVaultData.get();
    private OrbitalPlayerSkinWidget skinWidget;

    // === Wardrobe editor state ===
    private EditBox outfitNameField;
    private final OrbitalVaultPreferences preferences = OrbitalVaultPreferences.forCurrentAccount();

    private boolean previewOnly;
    private boolean petActionFromPreview;
    private boolean previewZoomManuallyChanged;
    private long cachedCatalogFrame = -1L;
    // Thumbnail widgets for the outfit cards; widgets beyond the outfit count are hidden.
    private final List<OrbitalPlayerSkinWidget> outfitThumbnailWidgets = new ArrayList<>();
    private enum OutfitConfirmAction { NONE, RENAME, DELETE }
    private OutfitConfirmAction outfitConfirmAction = OutfitConfirmAction.NONE;
    private int outfitConfirmIndex = -1;
    private String outfitConfirmName = "";
    private int outfitEditorIndex = -1;
    private int dragOutfitIndex = -1;
    private double dragStartX;
    private double dragStartY;
    private double dragCurrentX;
    private double dragCurrentY;
    private boolean dragOutfitMoved;
    private long outfitSwitchAnimationNanos;
    private Section section = Section.FEATURED;
    private OrbitalVaultData.Cosmetic selectedCosmetic;
    private OrbitalVaultData.CosmeticSet selectedSet;
    private String armedPurchaseId;
    private String armedSetPurchaseId;
    private String lastCosmeticActionId;
    private long lastCosmeticActionNanos;
    private String status = "Click owned items to equip • click ON again to remove.";
    private final OrbitalModal modal = new OrbitalModal();
    private String hoverTooltipTitle = "";
    private String hoverTooltipDetail = "";
    private float contentReveal = 1.0F;

    private int mainX;
    private int mainY;
    private int mainW;
    private int mainH;
    private int previewX;
    private int skinX;
    private int skinY;
    private int skinW;
    private int skinH;

    private record OutfitLayout(int x, int y, int cardW, int cardH, int gap, int columns) {}
    private record SetCardLayout(int x, int y, int cardW, int cardH, int gap, int columns) {}

    /**
     * Positions each pooled outfit thumbnail over its card in the grid; widgets past the outfit
     * count, or any while a rename/delete confirmation is open, are hidden so they never draw over
     * the dialog.
     */
    private void layoutOutfitThumbnails(OutfitLayout l, int count) {
        for (int i = 0; i < outfitThumbnailWidgets.size(); i++) {
            OrbitalPlayerSkinWidget thumb = outfitThumbnailWidgets.get(i);
            boolean show = section == Section.OUTFITS && i < count && outfitConfirmAction == OutfitConfirmAction.NONE;
            thumb.visible = show;
            if (!show) continue;
            int baseX = l.x + (i % l.columns) * (l.cardW + l.gap);
            // Cards fill row by row: with 3 columns, index 4 lands in column 1 of row 1.
            int baseY = l.y + (i / l.columns) * (l.cardH + l.gap);
            // The dragged card's thumbnail follows the cursor.
            int offsetX = i == dragOutfitIndex && dragOutfitMoved ? (int) Math.round(dragCurrentX - dragStartX) : 0;
            int offsetY = i == dragOutfitIndex && dragOutfitMoved ? (int) Math.round(dragCurrentY - dragStartY) : 0;
            // Thumbnail height follows the card height less 44 px of room for text, clamped to
            // 38..78; a 110 px card gives 66.
            int thumbH = Math.max(38, Math.min(78, l.cardH - 44));
            // Width keeps roughly a player-model aspect of 0.54 of the height, clamped to 24..42;
            // a height of 66 gives round(35.64) = 36.
            int thumbW = Math.max(24, Math.min(42, Math.round(thumbH * 0.54F)));
            thumb.setSize(thumbW, thumbH);
            thumb.setRenderViewportPadding(Math.max(6, thumbW / 3), Math.max(8, thumbH / 4),
                    Math.max(6, thumbW / 3), 4);
            // Centred horizontally in the card, 7 px below its top, plus the drag offset.
            thumb.setPosition(baseX + (l.cardW - thumbW) / 2 + offsetX, baseY + 7 + offsetY);
        }
    }

    private void hideOutfitThumbnails() {
        for (OrbitalPlayerSkinWidget thumb : outfitThumbnailWidgets) thumb.visible = false;
    }

    /**
     * Hit-tests only existing outfits with the same grid math as the thumbnails; returns -1 for
     * the empty "new outfit" slot and for any gap between cards.
     */
    private int outfitIndexAt(double mx, double my) {
        OutfitLayout l = outfitLayout();
        int count = vault.outfitCount();
        for (int i = 0; i < count; i++) {
            int x = l.x + (i % l.columns) * (l.cardW + l.gap);
            int y = l.y + (i / l.columns) * (l.cardH + l.gap);
            if (inside(mx, my, x, y, l.cardW, l.cardH)) return i;
        }
        return -1;
    }

    /**
     * Toolbar buttons act on outfitEditorIndex; rename and delete only arm a confirmation, while
     * equip and duplicate take effect at once. Returns true whenever a button was hit, even if the
     * action was refused.
     */
    private boolean handleOutfitToolbarClick(double mx, double my) {
        int y = outfitToolbarY();
        int renameX = outfitToolbarRenameX();
        int equipX = outfitToolbarEquipX();
        int duplicateX = outfitToolbarDuplicateX();
        int deleteX = outfitToolbarDeleteX();

        if (inside(mx, my, renameX, y, 50, 18)) {
            String name = outfitNameField == null ? "" : outfitNameField.getValue().trim();
            if (name.isEmpty()) status = "Outfit name cannot be empty.";
            else if (name.equals(vault.outfitName(outfitEditorIndex))) status = "That outfit already has this name.";
            else { outfitConfirmAction = OutfitConfirmAction.RENAME; outfitConfirmIndex = outfitEditorIndex; outfitConfirmName = name.length() > 32 ? name.substring(0, 32) : name; hideOutfitThumbnails(); }
            return true;
        }
        if (inside(mx, my, equipX, y, 46, 18)) {
            if (outfitEditorIndex == vault.activeOutfitIndex()) status = vault.outfitName(outfitEditorIndex) + " is already equipped.";
            else { vault.selectOutfit(outfitEditorIndex); status = "Equipped " + vault.activeOutfitName() + "."; playOutfitSwitchAnimation(); }
            return true;
        }
        if (inside(mx, my, duplicateX, outfitToolbarSecondY(), 58, 18)) {
            int copy = vault.duplicateOutfit(outfitEditorIndex);
            if (copy >= 0) { outfitEditorIndex = copy; syncOutfitEditor(); contentReveal = 0.25F; status = "Duplicated outfit as " + vault.outfitName(copy) + "."; }
            else status = "Maximum of " + vault.maxOutfits() + " outfits reached.";
            return true;
        }
        if (inside(mx, my, deleteX, outfitToolbarSecondY(), 48, 18)) {
            // Deleting the last outfit is refused, so the vault always keeps at least one outfit.
            if (vault.outfitCount() <= 1) status = "You need to keep at least one outfit.";
            else { outfitConfirmAction = OutfitConfirmAction.DELETE; outfitConfirmIndex = outfitEditorIndex; outfitConfirmName = vault.outfitName(outfitEditorIndex); hideOutfitThumbnails(); }
            return true;
        }
        return false;
    }

    /**
     * A click on a card selects it for editing and starts a possible drag; a click on the slot
     * right after the last card creates a new outfit, but only while below the maximum.
     */
    private boolean handleOutfitClick(double mx, double my) {
        int count = vault.outfitCount();
        OutfitLayout l = outfitLayout();
        int hit = outfitIndexAt(mx, my);
        if (hit >= 0) {
            outfitEditorIndex = hit;
            syncOutfitEditor();
            dragOutfitIndex = hit;
            // Start and current drag points begin equal so the thumbnail offset stays zero until
            // the cursor moves.
            dragCurrentX = dragStartX = mx;
            dragCurrentY = dragStartY = my;
            dragOutfitMoved = false;
            status = hit == vault.activeOutfitIndex()
                    ? "Editing equipped outfit " + vault.outfitName(hit) + "."
                    : "Selected " + vault.outfitName(hit) + " • click Equip to wear it.";
            return true;
        }
        // The "new outfit" slot sits at index count, the next free grid cell, and exists only
        // while count is below the maximum.
        if (count < vault.maxOutfits()) {
            int x = l.x + (count % l.columns) * (l.cardW + l.gap);
            int y = l.y + (count / l.columns) * (l.cardH + l.gap);
            if (inside(mx, my, x, y, l.cardW, l.cardH)) {
                int created = vault.createOutfit();
                if (created >= 0) {
                    outfitEditorIndex = created;
                    syncOutfitEditor();
                    contentReveal = 0.2F;
                    status = "Created " + vault.outfitName(created) + " • add cosmetics, then Equip when ready.";
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The confirmation dims only the area left of the preview and is centred in the main panel;
     * its box and button coordinates must stay identical to those in
     * handleOutfitConfirmationClick.
     */
    private void drawOutfitConfirmation(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        context.fill(mainX, mainY, previewX, mainY + mainH, -1258291200);
        // Width is capped at 282 but shrinks with narrow panels, keeping 18 px margin on each
        // side.
        int w = Math.min(282, mainW - 36); int h = 92; int x = mainX + (mainW - w) / 2; int y = mainY + (mainH - h) / 2;
        context.fill(x, y, x + w, y + h, -14671840);
        OrbitalDraw.border(context, x, y, w, h, -5745161);
        boolean deleting = outfitConfirmAction == OutfitConfirmAction.DELETE;
        String title = deleting ? "Delete outfit?" : "Rename outfit?";
        String detail = deleting ? "Delete " + outfitConfirmName + "? This cannot be undone." : "Rename to " + outfitConfirmName + "?";
        context.text(font, Component.literal(title), x + 12, y + 12, deleting ? -26215 : 0xFFFFFFFF);
        context.text(font, Component.literal(trimText(detail, w - 24)), x + 12, y + 34, -5723992);
        int cancelX = x + w - 116; int confirmX = x + w - 60; int buttonY = y + h - 28;
        drawTinyControl(context, cancelX, buttonY, 52, 18, "Cancel", inside(mouseX, mouseY, cancelX, buttonY, 52, 18));
        if (deleting) {
            context.fill(confirmX, buttonY, confirmX + 48, buttonY + 18, inside(mouseX, mouseY, confirmX, buttonY, 48, 18) ? -10866640 : -12900569);
            OrbitalDraw.border(context, confirmX, buttonY, 48, 18, 0xFFFF6B6B);
            context.centeredText(font, Component.literal("Delete"), confirmX + 24, buttonY + 5, -20047);
        } else drawTinyControl(context, confirmX, buttonY, 48, 18, "Confirm", inside(mouseX, mouseY, confirmX, buttonY, 48, 18));
    }

    /**
     * Clicks outside Cancel and Confirm are ignored and leave the dialog open.
     */
    private void handleOutfitConfirmationClick(double mx, double my) {
        int w = Math.min(282, mainW - 36); int h = 92; int x = mainX + (mainW - w) / 2; int y = mainY + (mainH - h) / 2;
        int cancelX = x + w - 116; int confirmX = x + w - 60; int buttonY = y + h - 28;
        if (inside(mx, my, cancelX, buttonY, 52, 18)) { clearOutfitConfirmation(); return; }
        if (!inside(mx, my, confirmX, buttonY, 48, 18)) return;
        if (outfitConfirmAction == OutfitConfirmAction.RENAME) {
            if (vault.renameOutfit(outfitConfirmIndex, outfitConfirmName)) {
                outfitEditorIndex = outfitConfirmIndex;
                status = "Renamed outfit to " + vault.outfitName(outfitEditorIndex) + ".";
            }
        } else if (outfitConfirmAction == OutfitConfirmAction.DELETE) {
            // Whether the active outfit is being removed is read before the delete, because the
            // active index may change afterwards.
            boolean deletedActive = outfitConfirmIndex == vault.activeOutfitIndex();
            String deleted = outfitConfirmName;
            if (vault.deleteOutfit(outfitConfirmIndex)) {
                // Keeps the editor on the same position, or the new last outfit when the deleted
                // one was at the end.
                outfitEditorIndex = Math.min(outfitConfirmIndex, vault.outfitCount() - 1);
                status = "Deleted " + deleted + ".";
                if (deletedActive) playOutfitSwitchAnimation();
            }
        }
        // Runs after either confirm path, even when the vault refused the change, so the dialog
        // always closes and the editor resyncs.
        clearOutfitConfirmation(); syncOutfitEditor(); contentReveal = 0.35F;
    }

    private void clearOutfitConfirmation() { outfitConfirmAction = OutfitConfirmAction.NONE; outfitConfirmIndex = -1; outfitConfirmName = ""; }

    private void playOutfitSwitchAnimation() {
        outfitSwitchAnimationNanos = System.nanoTime();
        if (skinWidget != null) skinWidget.playSwapAnimation();
    }

    /**
     * A zero start time means no animation is running; the glow lasts 420 ms and then resets that
     * field to zero.
     */
    private void drawOutfitSwitchGlow(GuiGraphicsExtractor context) {
        if (outfitSwitchAnimationNanos == 0L) return;
        float t = (System.nanoTime() - outfitSwitchAnimationNanos) / 420_000_000.0F;
        if (t >= 1.0F) { outfitSwitchAnimationNanos = 0L; return; }
        // Alpha rises and falls as a half sine: at t = 0.5 it peaks at 150, near 0 and 1 it fades
        // to nothing.
        float pulse = (float) Math.sin(Math.PI * Math.max(0.0F, t));
        int alpha = Math.max(0, Math.min(150, Math.round(150.0F * pulse)));
        // A hollow ring keeps the preview model legible while signalling the swap.
        int color = (alpha << 24) | 0x00A855F7;
        OrbitalDraw.border(context, skinX - 4, skinY - 5, skinW + 8, skinH + 10, color);
    }

    /**
     * Opens the dedicated pet preview; its action button equips, removes or buys the pet.
     */
    private void openPetPreview(OrbitalVaultData.Cosmetic pet) {
        // The preview replaces this screen, so it needs a client; a null pet is ignored.
        if (pet == null || minecraft == null) return;
        preferences.recordViewed(pet.id());
        selectedCosmetic = pet; selectedSet = null; previewOnly = false; cachedCatalogFrame = -1L;
        boolean owned = vault.isOwned(pet.id());
        // The button label is fixed when the preview opens and does not change if ownership
        // changes while it is shown.
        String label = owned ? (vault.isEquipped(pet.id()) ? "REMOVE" : "EQUIP") : "BUY • " + format(vault.storePrice(pet));
        minecraft.gui.setScreen(new OrbitalPetPreviewScreen(this, pet, label, () -> {
            // Arming the purchase first makes the callback's handleCosmeticAction take the buy
            // branch at once, instead of needing a second click to arm it.
            if (!vault.isOwned(pet.id())) armedPurchaseId = pet.id();
            petActionFromPreview = true;
            // The flag is cleared in finally so a failure in the action cannot leave later pet
            // clicks skipping the preview.
            try { handleCosmeticAction(pet); } finally { petActionFromPreview = false; }
        }));
    }

    /**
     * Owned items toggle between equipped and removed; unowned items need two clicks, the first
     * arming a purchase and previewing it, the second buying, optionally behind a confirmation
     * modal.
     */
    private void handleCosmeticAction(OrbitalVaultData.Cosmetic clicked) {
        if (clicked == null) return;
        // Pets open their own preview first; that preview calls back here with petActionFromPreview set.
        if (clicked.slot() == OrbitalVaultData.Slot.PET && !petActionFromPreview) {
            openPetPreview(clicked);
            return;
        }
        preferences.recordViewed(clicked.id());
        previewOnly = false; selectedCosmetic = clicked; selectedSet = null; previewZoomManuallyChanged = false; updatePreviewFraming(); cachedCatalogFrame = -1L;
        // Remember the last clicked card and when it was clicked.
        lastCosmeticActionId = clicked.id();
        lastCosmeticActionNanos = System.nanoTime();
        if (vault.isOwned(clicked.id())) {
            armedPurchaseId = null;
            if (vault.isEquipped(clicked.id())) {
                // Undo state is saved before each change so the previous outfit can be restored.
                rememberUndo();
                // Unequipping works by slot, removing whatever occupies this cosmetic's slot.
                vault.unequip(clicked.slot());
                status = "Removed " + clicked.name() + " from " + vault.activeOutfitName() + ".";
                OrbitalSounds.click();
            }
            else {
                rememberUndo();
                vault.equip(clicked);
                preferences.recordEquipped(clicked.id());
                status = "Equipped " + clicked.name() + " on " + vault.activeOutfitName() + ".";
                OrbitalSounds.success();
            }
            if (skinWidget != null) skinWidget.playSwapAnimation();
        } else if (clicked.id().equals(armedPurchaseId)) {
            // Kept as a Runnable so it can run at once or later from the confirmation modal; on
            // failure the purchase stays armed.
            Runnable purchase = () -> {
                if (vault.purchaseAndEquip(clicked)) {
                    // While connected, the purchase is only requested until Orbital verifies it.
                    armedPurchaseId = null;
                    preferences.recordEquipped(clicked.id());
                    status = OrbitalSocialNetwork.get().isConnected()
                            ? "Purchase requested for " + clicked.name() + " — Orbital is verifying it..."
                            : "Purchased and equipped " + clicked.name() + ".";
                    OrbitalSounds.crystal();
                    if (skinWidget != null) skinWidget.playSwapAnimation();
                } else {
                    status = "Not enough crystals. Click the crystal balance to open the shop.";
                    OrbitalSounds.error();
                }
            };
            if (OrbitalSettings.get().confirmations())
                modal.open("Confirm purchase", clicked.name() + " • " + format(vault.storePrice(clicked)) + " crystals", "Buy", false, purchase);
            else
                purchase.run();
        } else {
            // Arming a different item replaces any earlier armed purchase, so only one item is
            // armed at a time.
            armedPurchaseId = clicked.id();
            status = "Previewing " + clicked.name() + " — click it again to buy for "
                    + format(vault.storePrice(clicked)) + " crystals.";
            if (skinWidget != null) skinWidget.playSwapAnimation();
        }
    }

    /**
     * Mirrors handleCosmeticAction for whole sets: owned sets toggle, unowned sets arm on the
     * first click and buy on the second.
     */
    private void handleSetAction(OrbitalVaultData.CosmeticSet clicked) {
        previewOnly = false; selectedSet = clicked; selectedCosmetic = null;
        if (vault.isSetOwned(clicked)) {
            armedSetPurchaseId = null;
            if (vault.isSetEquipped(clicked)) { rememberUndo(); vault.unequipSet(clicked); status = "Removed " + clicked.name() + " from " + vault.activeOutfitName() + "."; OrbitalSounds.click(); }
            else { rememberUndo(); vault.equipSet(clicked); status = "Equipped " + clicked.name() + " on " + vault.activeOutfitName() + "."; OrbitalSounds.success(); }
            if (skinWidget != null) skinWidget.playSwapAnimation();
        } else if (clicked.id().equals(armedSetPurchaseId)) {
            // The price is read before purchasing so the success message shows what was charged,
            // not a value recomputed after the pieces are owned.
            int price = vault.setPurchasePrice(clicked);
            Runnable purchase = () -> {
                if (vault.purchaseSetAndEquip(clicked)) {
                    armedSetPurchaseId = null;
                    status = OrbitalSocialNetwork.get().isConnected()
                            ? "Purchase requested for " + clicked.name() + " — Orbital is verifying it..."
                            : "Purchased " + clicked.name() + " for " + format(price) + " crystals and equipped the set.";
                    OrbitalSounds.crystal();
                    if (skinWidget != null) skinWidget.playSwapAnimation();
                } else { status = "Not enough crystals. Click the crystal balance to open the shop."; OrbitalSounds.error(); }
            };
            if (OrbitalSettings.get().confirmations()) modal.open("Confirm set purchase", clicked.name() + " • " + format(price) + " crystals", "Buy Set", false, purchase);
            else purchase.run();
        } else {
            armedSetPurchaseId = clicked.id();
            int price = vault.setPurchasePrice(clicked);
            status = "Previewing " + clicked.name() + " — click again to buy the missing pieces for " + format(price) + " crystals.";
            if (skinWidget != null) skinWidget.playSwapAnimation();
        }
    }

    /**
     * Draws one card per visible set; the tooltip text is written only for the hovered card.
     */
    private void drawSets(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        List<OrbitalVaultData.CosmeticSet> sets = visibleSets();
        if (sets.isEmpty()) { drawEmptyState(context, "No cosmetic sets available yet."); return; }
        drawStoreSortHint(context);
        SetCardLayout l = setCardLayout();
        for (int i = 0; i < sets.size(); i++) {
            OrbitalVaultData.CosmeticSet set = sets.get(i);
            int col = i % l.columns, row = i / l.columns, x = l.x + col * (l.cardW + l.gap), y = l.y + row * (l.cardH + l.gap);
            boolean hovered = inside(mouseX, mouseY, x, y, l.cardW, l.cardH);
            if (hovered) { hoverTooltipTitle = set.name(); hoverTooltipDetail = set.rarity().label() + " set • " + (vault.isSetOwned(set) ? "Owned" : format(vault.setPurchasePrice(set)) + " crystals"); }
            boolean owned = vault.isSetOwned(set), equipped = vault.isSetEquipped(set), selected = selectedSet != null && selectedSet.id().equals(set.id()), armed = set.id().equals(armedSetPurchaseId);
            // Cards slide up 11 px as they reveal and lift 3 px when hovered.
            float hoverAmount = animatedHover("set:" + set.id(), hovered); float reveal = staggeredReveal(i); int drawY = y + Math.round((1F - reveal) * 11F) - Math.round(hoverAmount * 3F); int rarityColor = rarityDisplayColor(set.rarity(), i * 41 + x + drawY);
            OrbitalDraw.roundedRect(context, x, drawY, l.cardW, l.cardH, 4, blendColor(-14079703, -13290187, hoverAmount));
            OrbitalDraw.roundedBorder(context, x, drawY, l.cardW, l.cardH, 4, selected ? -2575106 : equipped ? -5745161 : hovered ? rarityColor : 0xFF3F3F3F);
            context.fill(x, drawY + l.cardH - 3, x + l.cardW, drawY + l.cardH, rarityColor);
            if (owned) { // owned sets show a check badge, or ON while worn
                int badgeW = equipped ? 22 : 13;
                context.fill(x + l.cardW - badgeW - 4, drawY + 4, x + l.cardW - 4, drawY + 15, equipped ? -13798335 : 0xFF333333);
                context.centeredText(font, Component.literal(equipped ? "ON" : "✓"), x + l.cardW - 4 - badgeW / 2, drawY + 6, equipped ? -8585318 : -9442680);
            } else if (armed) {
                context.fill(x + l.cardW - 27, drawY + 4, x + l.cardW - 4, drawY + 15, -9618826);
                context.centeredText(font, Component.literal("BUY"), x + l.cardW - 15, drawY + 6, -22529);
            }
            List<OrbitalVaultData.Cosmetic> pieces = new ArrayList<>();
            for (String id : set.cosmeticIds()) { OrbitalVaultData.Cosmetic piece = vault.find(id); if (piece != null) pieces.add(piece); }
            // Mini previews are centred as a row; spacing is wider for one or two pieces. With 3
            // pieces at 24 px, the first sits 24 px left of the centre.
            int n = Math.max(1, pieces.size()); int spacing = n <= 2 ? 30 : 24; int startX = x + l.cardW / 2 - ((n - 1) * spacing / 2);
            for (int j = 0; j < pieces.size(); j++) drawCosmeticMiniPreview(context, pieces.get(j), startX + j * spacing, drawY + 31);
            context.centeredText(font, Component.literal(trimText(set.name(), l.cardW - 10)), x + l.cardW / 2, drawY + 56, 0xFFFFFFFF);
            context.centeredText(font, Component.literal(set.rarity().label()), x + l.cardW / 2, drawY + 68, rarityColor);
            // Checkout can be below the full price because it charges only missing pieces; the
            // displayed saving instead compares the full price with the store set price and is
            // never negative.
            int full = vault.setFullPrice(set), checkout = vault.setPurchasePrice(set);
            if (owned) context.centeredText(font, Component.literal("OWNED"), x + l.cardW / 2, drawY + l.cardH - 18, -9442680);
            else {
                drawPrice(context, checkout, x + l.cardW / 2, drawY + l.cardH - 18);
                int saving = Math.max(0, full - vault.storeSetPrice(set));
                if (saving > 0) context.centeredText(font, Component.literal("Save " + format(saving)), x + l.cardW / 2, drawY + l.cardH - 30, -8585318);
            }
        }
        drawSetPager(context, mouseX, mouseY);
    }

}
