package gg.zensatec.mod.client.gui;
import gg.zensatec.mod.client.gui.widget.OrbitalPlayerSkinWidget;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/** Cosmetic locker screen. */
public final class OrbitalVaultScreen extends Screen {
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
        VEHICLES("Vehicles", 0xFFFFA465),
        ARMS("Arms", 0xFFFF6F91),
        HANDHELD("Handheld", 0xFFFFC45C),
        EARS("Ears", 0xFFFF9ECF),
        HAT("Hats", 0xFFB48CFF),
        BALLOONS("Balloons", 0xFFFF7FD1),
        PETS("Pets", 0xFFE46B45);

        final String label;
        final int color;

        Section(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }

    private static final Identifier CRYSTAL = Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/crystal.png");
    private final OrbitalVaultData vault = OrbitalVaultData.get();
    private Supplier<PlayerSkin> skinSupplier;
    private EditBox outfitNameField;
    private final OrbitalVaultPreferences preferences = OrbitalVaultPreferences.forCurrentAccount();
    private boolean wishlistOnly;
    private boolean viewedOnly;
    private final List<OrbitalPlayerSkinWidget> outfitThumbnailWidgets = new ArrayList<>();
    private int outfitEditorIndex = -1;
    private int dragOutfitIndex = -1;
    private double dragStartX;
    private double dragStartY;
    private double dragCurrentX;
    private double dragCurrentY;
    private boolean dragOutfitMoved;
    private Section section = Section.FEATURED;
    private OrbitalVaultData.Cosmetic selectedCosmetic;
    private int cosmeticPage = 0;
    private String armedPurchaseId;
    private String lastCosmeticActionId;
    private long lastCosmeticActionNanos;
    private String hoverTooltipTitle = "";
    private String hoverTooltipDetail = "";
    private int mainX;
    private int mainY;
    private int mainW;
    private int mainH;

    private record CardLayout(int x, int y, int cardW, int cardH, int gap, int columns) {}

    private void drawCosmeticGrid(GuiGraphicsExtractor g, int mx, int my) {
        List<OrbitalVaultData.Cosmetic> list = visibleCosmetics();
        CardLayout l = cardLayout(list.size());

        // These header counts come from the full catalogue, not the filtered list, so they stay
        // the same under search.
        if (section == Section.FEATURED && wishlistOnly) {
            int wished = 0;
            for (OrbitalVaultData.Cosmetic entry : OrbitalVaultData.catalog()) {
                if (!vault.isOwned(entry.id()) && preferences.isWishlisted(entry.id())) {
                    wished++;
                }
            }
            g.text(font, Component.literal("MY WISHLIST  •  " + wished + " cosmetics"), mainX + 12, mainY + 6, 0xFFD8B4FE);
        }
        if (section == Section.OWNED) {
            int owned = 0;
            for (OrbitalVaultData.Cosmetic item : OrbitalVaultData.catalog()) {
                if (vault.isOwned(item.id())) owned++;
            }
            g.text(font, Component.literal("My collection  " + owned + " / " + OrbitalVaultData.catalog().size()), mainX + 12, mainY + 6, 0xFFD5C2EF);
        }
        drawCatalogFilters(g, mx, my);
        if (list.isEmpty()) {
            drawEmptyState(g, isSearchActive()
                    ? "No matching cosmetics."
                    : wishlistOnly ? "Wishlist empty. Star an unowned cosmetic in the Store."
                    : viewedOnly ? "No recently viewed cosmetics yet." : "No items in this category yet.");
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            OrbitalVaultData.Cosmetic c = list.get(i);
            int col = i % l.columns;
            int row = i / l.columns;
            int x = l.x + col * (l.cardW + l.gap);
            int y = l.y + row * (l.cardH + l.gap);
            boolean hot = inside(mx, my, x, y, l.cardW, l.cardH);
            if (hot) {
                hoverTooltipTitle = c.name();
                OrbitalSocialNetwork.StoreItem store = OrbitalSocialNetwork.get().storeItem(c.id());
                StringBuilder tooltip = new StringBuilder(c.rarity().label())
                        .append(" • ")
                        .append(vault.isOwned(c.id())
                                ? (vault.isEquipped(c.id()) ? "Equipped" : "Owned")
                                : format(vault.storePrice(c)) + " crystals");
                if (store != null && store.onSale()) {
                    tooltip.append(" • SALE (was ").append(format(store.price())).append(")");
                }
                // The end time is only shown while it is still in the future; an expired or zero
                // availableUntil adds nothing.
                if (store != null && store.availableUntil() > System.currentTimeMillis()) {
                    tooltip.append(" • Ends ").append(formatRemaining(store.availableUntil() - System.currentTimeMillis()));
                }
                if (store != null && store.seasonal() != null && !store.seasonal().isBlank()) {
                    tooltip.append(" • ").append(store.seasonal());
                }
                hoverTooltipDetail = tooltip.toString();
            }
            boolean owned = vault.isOwned(c.id());
            boolean equipped = vault.isEquipped(c.id());
            boolean selected = selectedCosmetic != null && selectedCosmetic.id().equals(c.id());
            float hover = animatedHover("cosmetic:" + c.id(), hot);
            float reveal = staggeredReveal(i);
            // Cards slide up by up to 11px as they reveal and lift by up to 3px on hover. Example:
            // reveal 0.5 with hover 1 gives y + 6 - 3.
            int drawY = y + Math.round((1f - reveal) * 11f) - Math.round(hover * 3f);
            float pulse = c.id().equals(lastCosmeticActionId) ? OrbitalUiMotion.actionPulse(lastCosmeticActionNanos, 0.34f) : 0f;

            // The seed depends on the card's index and its on-screen position, so each card gets
            // its own shimmer phase in rarityDisplayColor.
            int seed = i * 37 + x + drawY;
            int border = rarityDisplayColor(c.rarity(), seed);
            if (c.rarity() == OrbitalVaultData.Rarity.CELESTIAL) {
                OrbitalDraw.border(g, x - 2, drawY - 2, l.cardW + 4, l.cardH + 4, withAlpha(border, 0x35));
                OrbitalDraw.border(g, x - 1, drawY - 1, l.cardW + 2, l.cardH + 2, withAlpha(border, 0x72));
            }
            int fill = blendColor(0xFF292929, 0xFF353535, hover);
            OrbitalDraw.roundedRect(g, x, drawY, l.cardW, l.cardH, 4, fill);
            // CELESTIAL cards always keep their rarity border, which overrides the selected,
            // equipped and hover outlines.
            int outer = c.rarity() == OrbitalVaultData.Rarity.CELESTIAL
                    ? border : selected ? 0xFFD8B4FE : equipped ? 0xFFA855F7 : hot ? border : 0xFF3F3F3F;
            OrbitalDraw.roundedBorder(g, x, drawY, l.cardW, l.cardH, 4, outer);
            if (pulse > 0.01f) {
                int grow = 1 + Math.round(pulse * 3f);
                int alpha = Math.round(150f * pulse);
                // The pulse ring's alpha goes from 0 to 150 as the pulse fades in; the RGB part
                // stays fixed. Example: pulse 0.5 gives alpha 75 and grows the ring by 1 + 2 =
                // 3px.
                OrbitalDraw.border(g, x - grow, drawY - grow, l.cardW + grow * 2, l.cardH + grow * 2, (alpha << 24) | 0xA855F7);
            }
            if (c.rarity() == OrbitalVaultData.Rarity.CELESTIAL) {
                drawCelestialGradient(g, x, drawY + l.cardH - 3, l.cardW, 3, i * 23);
            } else {
                g.fill(x, drawY + l.cardH - 3, x + l.cardW, drawY + l.cardH, border);
            }

            if (c.animated()) {
                g.fill(x + 4, drawY + 4, x + 31, drawY + 15, 0xFF234B61);
                g.centeredText(font, Component.literal("ANIM"), x + 17, drawY + 6, 0xFF7BE9FF);
            }
            OrbitalSocialNetwork.StoreItem storeItem = OrbitalSocialNetwork.get().storeItem(c.id());
            if (storeItem != null && storeItem.onSale()) {
                // The SALE badge moves right to x+34 when an ANIM badge already fills x+4..x+31,
                // so the two never overlap.
                int saleX = c.animated() ? x + 34 : x + 4;
                g.fill(saleX, drawY + 4, saleX + 25, drawY + 15, 0xFF7A2F66);
                g.centeredText(font, Component.literal("SALE"), saleX + 12, drawY + 6, 0xFFFFA8E6);
            }
            if (owned) {
                // The badge is wider for "ON" than for the check mark, and its text is centred
                // inside whichever width is used.
                int badgeW = equipped ? 22 : 13;
                g.fill(x + l.cardW - badgeW - 4, drawY + 4, x + l.cardW - 4, drawY + 15, equipped ? 0xFF2D7441 : 0xFF333333);
                g.centeredText(font, Component.literal(equipped ? "ON" : "✓"), x + l.cardW - 4 - badgeW / 2, drawY + 6, equipped ? 0xFF7CFF9A : 0xFF6FEA88);
            } else if (c.id().equals(armedPurchaseId)) {
                g.fill(x + l.cardW - 27, drawY + 4, x + l.cardW - 4, drawY + 15, 0xFF6D3A76);
                g.centeredText(font, Component.literal("BUY"), x + l.cardW - 15, drawY + 6, 0xFFFFA7FF);
            }

            int previewCenterY = drawY + 27;
            drawCosmeticMiniPreview(g, c, x + l.cardW / 2, previewCenterY);
            String name = trimText(c.name(), l.cardW - 10);
            g.centeredText(font, Component.literal(name), x + l.cardW / 2, drawY + 53, 0xFFFFFFFF);
            g.centeredText(font, Component.literal(c.rarity().label()), x + l.cardW / 2, drawY + 65, border);
            drawPrice(g, vault.storePrice(c), x + l.cardW / 2, drawY + l.cardH - 18);
            // The star means favourite on owned items and wishlist on unowned ones, matching the
            // wishlist count that only counts unowned entries.
            boolean starred = owned ? preferences.isFavorite(c.id()) : preferences.isWishlisted(c.id());
            String star = starred ? "★" : "☆";
            int starColor = starred ? 0xFFFFC85A : 0xFFA8A8A8;
            g.text(font, Component.literal(star), x + l.cardW - 16, drawY + l.cardH - 26, starColor);
        }
        drawCosmeticPager(g, mx, my);
    }

    private void drawPrice(GuiGraphicsExtractor g, int price, int centerX, int y) {
        // Zero or negative prices show "FREE" in green with no crystal icon.
        String p = price <= 0 ? "FREE" : format(price);
        if (price <= 0) {
            g.centeredText(font, Component.literal(p), centerX, y, 0xFF6FEA88);
            return;
        }
        int icon = 9;
        int tw = font.width(p);
        // The text plus a 3px gap and a 9px icon are centred as one block. Example: text 20px wide
        // at centre 100 starts at 100 - 16 = 84.
        int x = centerX - (tw + icon + 3) / 2;
        g.text(font, Component.literal(p), x, y, 0xFFFFFFFF);
        g.blit(RenderPipelines.GUI_TEXTURED, CRYSTAL, x + tw + 3, y - 1, 0.0F, 0.0F, icon, icon, 32, 32, 32, 32);
    }

    private void drawCosmeticPager(GuiGraphicsExtractor g, int mx, int my) {
        int pages = cosmeticPageCount();
        // The pager is hidden when everything fits on a single page.
        if (pages <= 1) return;
        int y = mainY + mainH - 34;
        int center = mainX + mainW / 2;
        drawTinyControl(g, center - 54, y, 22, 18, "<", inside(mx, my, center - 54, y, 22, 18));
        drawTinyControl(g, center + 32, y, 22, 18, ">", inside(mx, my, center + 32, y, 22, 18));
        g.centeredText(font, Component.literal((cosmeticPage + 1) + " / " + pages), center, y + 5, 0xFFA8A8A8);
    }

    private record OutfitLayout(int x, int y, int cardW, int cardH, int gap, int columns) {}

    private OutfitLayout outfitLayout() {
        // The column count steps up with panel width: 2 below 245, 3 below 360, 4 below 450,
        // otherwise 5.
        int columns = mainW < 245 ? 2 : mainW < 360 ? 3 : mainW < 450 ? 4 : 5;
        int gap = 6;
        int x = mainX + 10;
        // Narrow panels wrap the toolbar onto a second row (see outfitToolbarSecondY), so the grid
        // starts 26px lower.
        int y = mainY + (mainW < 245 ? 115 : 89);
        // Card width never drops below 62px, even if that overflows the panel.
        int cardW = Math.max(62, (mainW - 20 - gap * (columns - 1)) / columns);
        int available = Math.max(156, (mainY + mainH - 22) - y);
        // Height aims for two rows in the remaining space, clamped to 76..132. available has a
        // floor of 156, so cardH is at least 75 before the clamp.
        int cardH = Math.max(76, Math.min(132, (available - gap) / 2));
        return new OutfitLayout(x, y, cardW, cardH, gap, columns);
    }

    private int outfitToolbarFieldW() {
        return Math.max(54, mainW - 24);
    }

    private int outfitToolbarY() {
        return mainY + 52;
    }

    private int outfitToolbarRenameX() {
        return mainX + 12;
    }

    private int outfitToolbarEquipX() {
        return outfitToolbarRenameX() + 54;
    }

    private int outfitToolbarDuplicateX() {
        // On narrow panels Duplicate and Delete move to the start of the second toolbar row.
        return mainW < 245 ? mainX + 12 : outfitToolbarEquipX() + 50;
    }

    private int outfitToolbarDeleteX() {
        return outfitToolbarDuplicateX() + 62;
    }

    private int outfitToolbarSecondY() {
        return mainW < 245 ? outfitToolbarY() + 22 : outfitToolbarY();
    }

    private void drawOutfits(GuiGraphicsExtractor g, int mx, int my) {
        ensureOutfitThumbnailWidgets();
        int shareX = mainX + mainW - 68;
        drawTinyControl(g, shareX, mainY + 1, 60, 15, "Share", inside(mx, my, shareX, mainY + 1, 60, 15));
        int count = vault.outfitCount();
        // The editor index can fall out of range, for example after a delete shrinks the list or
        // before anything has been chosen (-1). It is then clamped to the active outfit. With
        // count 0 the clamp gives min(active, 0), so the index never goes negative from this
        // branch, and the editor fields are re-synced to match.
        if (outfitEditorIndex < 0 || outfitEditorIndex >= count) {
            outfitEditorIndex = Math.min(vault.activeOutfitIndex(), Math.max(0, count - 1));
            syncOutfitEditor();
        }

        int fieldW = outfitToolbarFieldW();
        int toolbarY = outfitToolbarY();
        if (outfitNameField != null) {
            outfitNameField.setX(mainX + 12);
            outfitNameField.setY(mainY + 27);
            outfitNameField.setWidth(fieldW);
        }
        int renameX = outfitToolbarRenameX();
        int equipX = outfitToolbarEquipX();
        int duplicateX = outfitToolbarDuplicateX();
        int deleteX = outfitToolbarDeleteX();
        boolean isActive = outfitEditorIndex == vault.activeOutfitIndex();
        // Duplicate is greyed out at the outfit cap, and Delete is greyed out when only one outfit
        // remains, so the last outfit cannot be removed.
        boolean canDuplicate = count < vault.maxOutfits();
        boolean canDelete = count > 1;
        OrbitalDraw.roundedRect(g, mainX + 8, mainY + 20, mainW - 16, mainW < 245 ? 91 : 66, 4, 0xFF292331);
        g.text(font, Component.literal("EDITING  •  " + trimText(vault.outfitName(outfitEditorIndex), Math.max(40, mainW - 105))), mainX + 12, mainY + 6, isActive ? 0xFF6FEA88 : 0xFFD8B4FE);
        drawTinyControl(g, renameX, toolbarY, 50, 18, "Rename", inside(mx, my, renameX, toolbarY, 50, 18));
        int equipFill = isActive ? 0xFF20352A : inside(mx, my, equipX, toolbarY, 46, 18) ? 0xFF47305A : 0xFF30233B;
        g.fill(equipX, toolbarY, equipX + 46, toolbarY + 18, equipFill);
        OrbitalDraw.border(g, equipX, toolbarY, 46, 18, isActive ? 0xFF6FEA88 : 0xFFA855F7);
        g.centeredText(font, Component.literal(isActive ? "ON" : "Equip"), equipX + 23, toolbarY + 5, isActive ? 0xFF8DFF9F : 0xFFD8B4FE);
        
        g.fill(duplicateX, outfitToolbarSecondY(), duplicateX + 58, outfitToolbarSecondY() + 18, canDuplicate ? inside(mx, my, duplicateX, outfitToolbarSecondY(), 58, 18) ? 0xFF343434 : 0xFF282828 : 0xFF222222);
        OrbitalDraw.border(g, duplicateX, outfitToolbarSecondY(), 58, 18, canDuplicate ? inside(mx, my, duplicateX, outfitToolbarSecondY(), 58, 18) ? 0xFFA855F7 : 0xFF3F3F3F : 0xFF3F3F3F);
        g.centeredText(font, Component.literal("Duplicate"), duplicateX + 29, outfitToolbarSecondY() + 5, canDuplicate ? 0xFFFFFFFF : 0xFF666666);
        
        g.fill(deleteX, outfitToolbarSecondY(), deleteX + 48, outfitToolbarSecondY() + 18, canDelete ? inside(mx, my, deleteX, outfitToolbarSecondY(), 48, 18) ? 0xFF4B3030 : 0xFF332727 : 0xFF252525);
        OrbitalDraw.border(g, deleteX, outfitToolbarSecondY(), 48, 18, canDelete ? inside(mx, my, deleteX, outfitToolbarSecondY(), 48, 18) ? 0xFFFF6B6B : 0xFF3F3F3F : 0xFF3F3F3F);
        g.centeredText(font, Component.literal("Delete"), deleteX + 24, outfitToolbarSecondY() + 5, canDelete ? 0xFFFFB1B1 : 0xFF666666);

        OutfitLayout l = outfitLayout();
        // The drop target is only computed once the drag has actually moved. A plain click with no
        // movement gets no highlighted target and no offset, so it reads as a selection and not a
        // reorder.
        int dragTarget = dragOutfitMoved ? outfitIndexAt(dragCurrentX, dragCurrentY) : -1;
        for (int i = 0; i < count; i++) {
            int col = i % l.columns;
            int row = i / l.columns;
            int baseX = l.x + col * (l.cardW + l.gap);
            int baseY = l.y + row * (l.cardH + l.gap);
            // Only the card being dragged follows the pointer, offset by how far it has moved
            // since the press; every other card stays in its grid cell. The hit test on the hover
            // line below uses the base cell, so hover never follows the dragged card.
            int offsetX = i == dragOutfitIndex && dragOutfitMoved ? (int) Math.round(dragCurrentX - dragStartX) : 0;
            int offsetY = i == dragOutfitIndex && dragOutfitMoved ? (int) Math.round(dragCurrentY - dragStartY) : 0;
            int x = baseX + offsetX;
            int y = baseY + offsetY;
            boolean active = i == vault.activeOutfitIndex();
            boolean selected = i == outfitEditorIndex;
            boolean hot = inside(mx, my, baseX, baseY, l.cardW, l.cardH);
            // Hover animation is frozen on every card while a drag is in progress.
            float hover = animatedHover("outfit:" + i, hot && dragOutfitIndex < 0);
            float reveal = staggeredReveal(i);
            int drawY = y + Math.round((1f - reveal) * 9f) - Math.round(hover * 2f);
            int fill = blendColor(0xFF292929, 0xFF353535, hover);
            if (i == dragOutfitIndex && dragOutfitMoved) fill = 0xFF343038;
            OrbitalDraw.roundedRect(g, x, drawY, l.cardW, l.cardH, 4, fill);
            int border = selected ? 0xFFD8B4FE : active ? 0xFF6FEA88 : 0xFF3F3F3F;
            // The gold outline marks where the dragged outfit would land. It is suppressed over
            // the card's own slot, because dropping there changes nothing.
            if (dragTarget == i && dragOutfitIndex >= 0 && dragTarget != dragOutfitIndex) border = 0xFFFFC85A;
            OrbitalDraw.roundedBorder(g, x, drawY, l.cardW, l.cardH, 4, border);
            g.text(font, Component.literal("#" + (i + 1)), x + 4, drawY + 4, 0xFFA8A8A8);
            if (active) {
                g.fill(x + l.cardW - 20, drawY + 4, x + l.cardW - 4, drawY + 12, 0xFF24462E);
                g.centeredText(font, Component.literal("ON"), x + l.cardW - 12, drawY + 4, 0xFF7DFF95);
            }
            String name = trimText(vault.outfitName(i), l.cardW - 8);
            g.centeredText(font, Component.literal(name), x + l.cardW / 2, drawY + l.cardH - 35, selected ? 0xFFD8B4FE : 0xFFFFFFFF);
            int equipped = vault.outfitEquippedCount(i);
            g.centeredText(font, Component.literal(equipped + " items"), x + l.cardW / 2, drawY + l.cardH - 20, 0xFFA8A8A8);
            if (selected) {
                g.fill(x + 2, drawY + l.cardH - 3, x + l.cardW - 2, drawY + l.cardH - 1, 0xFFA855F7);
            }
        }
        // The "New Outfit" tile fills the next grid cell and only appears while under the cap.
        if (count < vault.maxOutfits()) {
            int i = count;
            int x = l.x + (i % l.columns) * (l.cardW + l.gap);
            int y = l.y + (i / l.columns) * (l.cardH + l.gap);
            boolean hot = inside(mx, my, x, y, l.cardW, l.cardH);
            float hover = animatedHover("outfit:new", hot);
            OrbitalDraw.roundedRect(g, x, y, l.cardW, l.cardH, 4, blendColor(0xFF232323, 0xFF303030, hover));
            OrbitalDraw.roundedBorder(g, x, y, l.cardW, l.cardH, 4, hot ? 0xFFA855F7 : 0xFF3F3F3F);
            g.centeredText(font, Component.literal("+"), x + l.cardW / 2, y + l.cardH / 2 - 12, hot ? 0xFFD8B4FE : 0xFFA8A8A8);
            g.centeredText(font, Component.literal("New Outfit"), x + l.cardW / 2, y + l.cardH / 2 + 3, hot ? 0xFFFFFFFF : 0xFFA8A8A8);
        }
        layoutOutfitThumbnails(l, count);
        g.text(font, Component.literal("Click to preview • double-click to equip • drag to reorder"), mainX + 12, mainY + mainH - 24, 0xFFA8A8A8);
    }

    private void ensureOutfitThumbnailWidgets() {
        Minecraft mc = Minecraft.getInstance();
        // The skin supplier must be set before any thumbnails are made, since every widget holds
        // it. Until then nothing is created, and a later frame retries.
        if (mc == null || skinSupplier == null) return;
        // Only create thumbnail widgets for outfits that actually exist (plus 1 "new" slot).
        int wanted = Math.min(vault.maxOutfits(), Math.max(1, vault.outfitCount() + 1));
        // Widgets are only ever appended, never removed here. The loop starts at the current size,
        // so repeated frames create nothing new, and a later drop in outfit count leaves the extra
        // widgets in place.
        for (int i = outfitThumbnailWidgets.size(); i < wanted; i++) {
            // A copy of the loop index is needed because the supplier lambdas capture a value.
            // Each thumbnail then stays tied to its own outfit slot for the widget's lifetime.
            int outfitIndex = i;
            OrbitalPlayerSkinWidget thumb = new OrbitalPlayerSkinWidget(
                    42,
                    78,
                    mc.getEntityModels(),
                    skinSupplier,
                    () -> vault.outfitCapeTexture(outfitIndex),
                    () -> vault.outfitPreviewCosmetic(outfitIndex, OrbitalVaultData.Slot.HEADWEAR),
                    () -> vault.outfitPreviewCosmetic(outfitIndex, OrbitalVaultData.Slot.EARS),
                    () -> vault.outfitPreviewCosmetic(outfitIndex, OrbitalVaultData.Slot.BACK),
                    () -> vault.outfitPreviewCosmetic(outfitIndex, OrbitalVaultData.Slot.WINGS),
                    () -> vault.outfitPreviewCosmetic(outfitIndex, OrbitalVaultData.Slot.HANDHELD),
                    () -> vault.outfitPreviewCosmetic(outfitIndex, OrbitalVaultData.Slot.BALLOON),
                    () -> vault.outfitPreviewCosmetic(outfitIndex, OrbitalVaultData.Slot.PET)
            );
            thumb.setRenderViewportPadding(13, 20, 13, 5);
            // Widgets start hidden. layoutOutfitThumbnails decides each frame which ones are shown
            // and where.
            thumb.visible = false;
            outfitThumbnailWidgets.add(thumb);
            addRenderableWidget(thumb);
        }
    }

}
