/*
 * Lets the player turn the outfit selected in the vault into a share code, paste and inspect
 * someone else's code, preview it in 3D, and equip whichever of its pieces they already own.
 * Inspecting stores the parsed look in imported, which the preview and apply actions read. Any
 * edit to the code field clears imported and the apply confirmation, so those actions only work on
 * text that was just inspected. Applying takes two clicks: the first arms confirmApply and the
 * second equips owned pieces and drops the look. Status text for every action goes into message,
 * which is drawn at the bottom of the panel.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Local look import/export through shareable outfit codes. */
public final class OrbitalOutfitShareScreen extends Screen {
    private final Screen parent;
    /**
     * Vault instance fetched once when the screen is built, then used for export, parsing,
     * ownership checks and equipping.
     */
    private final OrbitalVaultData vault = OrbitalVaultData.get();
    private final int selectedOutfit;
    private EditBox codeField;
    /**
     * Last successfully parsed look; it is null until an inspection succeeds, and is reset by
     * field edits, failed inspections and a completed apply.
     */
    private OrbitalOutfitRecipe.Look imported;
    private String message = "Copy a look or paste a friend's code to inspect it.";
    /**
     * True between the first and second click on the apply button.
     */
    private boolean confirmApply;
    /**
     * Panel bounds, recomputed in init and reused for widget layout and drawing.
     */
    private int x;
    private int y;
    private int w;
    private int h;

    public OrbitalOutfitShareScreen(Screen parent, int selectedOutfit) {
        super(Component.literal("Orbital — Share outfit"));
        this.parent = parent;
        this.selectedOutfit = selectedOutfit;
    }

    @Override
    protected void init() {
        // Panel size is clamped to 280–450 wide and 210–308 tall, then centered. On a screen
        // narrower than 304 it stays 280 wide and x goes negative; for example, width 200 gives x
        // = -40.
        w = Math.min(450, Math.max(280, width - 24));
        h = Math.min(308, Math.max(210, height - 24));
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Keeps the typed code when init runs again, such as after a window resize.
        String old = codeField == null ? "" : codeField.getValue();

        codeField = new EditBox(font, x + 12, y + 65, w - 24, 20, Component.literal("Outfit code"));
        // Matches the character limit that parse accepts.
        codeField.setMaxLength(1700);
        codeField.setHint(Component.literal("Paste a shared ORBITAL-LOOK-1 code here"));
        codeField.setValue(old);
        // Registered after setValue(old), so rebuilding the widgets does not throw away an
        // inspected look.
        codeField.setResponder(value -> {
            imported = null;
            confirmApply = false;
        });
        addRenderableWidget(codeField);

        addRenderableWidget(OrbitalButtons.create(x + 12, y + 35, 96, 20,
                Component.literal("Copy my look"), this::copyCurrent));
        addRenderableWidget(OrbitalButtons.create(x + 114, y + 35, 96, 20,
                Component.literal("Paste code"), this::pasteCode));
        addRenderableWidget(OrbitalButtons.create(x + 12, y + 91, 96, 20,
                Component.literal("Inspect look"), this::inspect));
        addRenderableWidget(OrbitalButtons.create(x + 114, y + 91, 96, 20,
                Component.literal("3D preview"), this::preview3D));
        addRenderableWidget(OrbitalButtons.create(x + w - 77, y + h - 28, 65, 20,
                Component.literal("Back"), this::onClose));
        addRenderableWidget(OrbitalButtons.create(x + 12, y + h - 28, Math.min(190, w - 104), 20,
                Component.literal("Apply owned to active"), this::applyOwned));
    }

    /**
     * Checks the selection here so an out-of-range index shows a hint about the vault; export's
     * own messages, such as the one for an empty outfit, are shown unchanged.
     */
    private void copyCurrent() {
        try {
            if (selectedOutfit < 0 || selectedOutfit >= vault.outfitCount()) {
                message = "Select an outfit in the Vault first.";
                return;
            }
            String code = OrbitalOutfitRecipe.export(vault, selectedOutfit);
            Minecraft.getInstance().keyboardHandler.setClipboard(code);
            // Setting the field runs the responder, so any previously inspected look is cleared.
            codeField.setValue(code);
            message = "Copied cosmetic IDs only — no account information or ownership.";
        } catch (IllegalArgumentException e) {
            message = e.getMessage();
        } catch (Exception e) {
            message = "Unable to copy this outfit.";
        }
    }

    private void pasteCode() {
        // The field change clears the old look before inspect parses the new text.
        codeField.setValue(Minecraft.getInstance().keyboardHandler.getClipboard());
        inspect();
    }

    private void inspect() {
        try {
            imported = OrbitalOutfitRecipe.parse(vault, codeField.getValue());
            int owned = 0;
            // Counts only the IDs the player owns; nothing is equipped at this step.
            for (String id : imported.pieces().values()) if (vault.isOwned(id)) owned++;
            message = "Look inspected: " + owned + "/" + imported.pieces().size()
                    + " pieces owned. No cosmetics were equipped.";
        } catch (IllegalArgumentException e) {
            imported = null;
            message = e.getMessage();
        }
        // Every inspection, successful or not, disarms a pending apply.
        confirmApply = false;
    }

    private void preview3D() {
        if (imported == null) {
            message = "Inspect a shared outfit before opening 3D preview.";
            return;
        }
        if (minecraft == null) return;
        // Copied to a local so the preview lambdas keep showing this look even if imported is
        // cleared while the preview is open.
        OrbitalOutfitRecipe.Look look = imported;
        minecraft.gui.setScreen(new OrbitalVaultInspectScreen(
                this,
                () -> vault.cosmeticTexture(vault.find(look.pieces().get(OrbitalVaultData.Slot.CAPE))),
                slot -> previewPiece(look, slot), 0.0F, 0.0F));
    }

    /**
     * Returns the look's cosmetic for a slot. For wings with a chosen variant and no item model,
     * it builds a copy that carries the variant's texture path and an ID prefixed with
     * look_preview_, so the preview shows the shared color. If the variant is not listed, the
     * plain item is returned.
     */
    private OrbitalVaultData.Cosmetic previewPiece(OrbitalOutfitRecipe.Look look, OrbitalVaultData.Slot slot) {
        OrbitalVaultData.Cosmetic item = vault.find(look.pieces().get(slot));
        if (item == null || slot != OrbitalVaultData.Slot.WINGS
                || look.wingVariant() == null || item.hasItemModel()) return item;
        for (OrbitalVaultData.WingVariant variant : vault.wingVariants(item)) {
            if (variant.id().equals(look.wingVariant())) {
                return new OrbitalVaultData.Cosmetic("look_preview_" + item.id(), item.name(), item.slot(),
                        item.price(), item.accent(), variant.texturePath(), item.rarity(),
                        item.animationFrames(), item.animationFrameMs(), item.animationLastFrameMs(), item.itemModelId());
            }
        }
        return item;
    }

    private void applyOwned() {
        if (imported == null) {
            message = "Inspect a shared outfit code before applying it.";
            return;
        }
        if (!confirmApply) {
            confirmApply = true;
            message = "Click Apply again to REPLACE matching slots on your active outfit.";
            return;
        }
        // Disarmed before the loop, so any further click starts a new confirmation.
        confirmApply = false;
        int applied = 0;
        // A slot counts as applied only when the vault finds its ID, the player owns it and equip
        // accepts it; every other slot is skipped without a message.
        for (OrbitalVaultData.Slot slot : OrbitalVaultData.Slot.values()) {
            String id = imported.pieces().get(slot);
            OrbitalVaultData.Cosmetic item = vault.find(id);
            if (item != null && vault.isOwned(id) && vault.equip(item)) {
                applied++;
                // The variant is selected only after the wings themselves were equipped.
                if (slot == OrbitalVaultData.Slot.WINGS && imported.wingVariant() != null) {
                    vault.selectWingVariant(item, imported.wingVariant());
                }
            }
        }
        message = "Applied " + applied + " owned piece(s). Missing items were skipped; no purchases.";
        // Cleared so that applying again needs a fresh inspection.
        imported = null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0xDA090611);
        g.fill(x, y, x + w, y + h, 0xFF1F1829);
        OrbitalDraw.border(g, x, y, w, h, 0xFF9258CC);
        g.text(font, Component.literal("ORBITAL  /  SHARE A LOOK"), x + 12, y + 11, 0xFFE3C4FF);
        g.text(font, Component.literal("Share a recipe, NOT cosmetic ownership"), x + 12, y + 23, 0xFFB9ADC6);
        super.extractRenderState(g, mx, my, delta);

        // The piece list starts below the buttons, with rows 12 pixels apart.
        int listStart = y + 118;
        if (imported != null) {
            g.text(font, Component.literal("Preview: " + imported.title()), x + 12, listStart, 0xFFE8CCFF);
            int row = 1;
            // Number of rows that fit above the message line, at least one. For h = 308 this gives
            // (308 - 173) / 12 = 11 rows, and for h = 210 it gives 3; pieces beyond that are not
            // drawn.
            int maxRows = Math.max(1, (h - 173) / 12);
            for (OrbitalVaultData.Slot slot : OrbitalVaultData.Slot.values()) {
                String id = imported.pieces().get(slot);
                if (id == null) continue;
                if (row > maxRows) break;
                OrbitalVaultData.Cosmetic item = vault.find(id);
                // Falls back to the raw ID when the vault has no such cosmetic.
                String name = item == null ? id : item.name();
                String line = slot.name() + ": " + name;
                boolean owned = vault.isOwned(id);
                // Green marks owned pieces and orange marks ones the player lacks.
                int color = owned ? 0xFF88F4AD : 0xFFFFB986;
                g.text(font, Component.literal(font.plainSubstrByWidth(line, w - 25)),
                        x + 12, listStart + 4 + row * 12, color);
                row++;
            }
        } else {
            g.text(font, Component.literal("Inspect a code to see which cosmetics you own."),
                    x + 12, listStart + 8, 0xFFB9ADC6);
        }
        // The message turns amber while apply is armed.
        g.text(font, Component.literal(font.plainSubstrByWidth(message, w - 24)),
                x + 12, y + h - 43, confirmApply ? 0xFFFFD088 : 0xFFB9ADC6);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
