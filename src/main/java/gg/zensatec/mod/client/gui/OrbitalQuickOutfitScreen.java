/*
 * Shows the saved outfits from OrbitalVaultData as a paged list; clicking a row selects that
 * outfit and goes back to the parent screen. init sizes the panel to as many 30px rows as fit (one
 * to six), and lastPage derives the page count from that size and the vault's outfit count.
 * mouseClicked and extractRenderState work out each row's position the same way, so any layout
 * change must be made in both places. The page index is clamped both in init and on every frame,
 * because a resize or a change in the vault can leave it past the last page.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class OrbitalQuickOutfitScreen extends Screen {
    private final Screen parent;
    private final OrbitalVaultData vault = OrbitalVaultData.get();
    private int x;
    private int y;
    private int w;
    private int h;
    private int listY;
    private int page;
    private int pageSize;
    private Button back;
    private Button previous;
    private Button next;
    private Button vaultButton;

    /**
     * Rows start 30px apart, but each row is only ROW_H - 3 = 27px tall when drawn or tested for
     * clicks, which leaves a 3px gap.
     */
    private static final int ROW_H = 30;

    public OrbitalQuickOutfitScreen(Screen parent) {
        super(Component.literal("Quick Outfits"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        w = Math.max(180, Math.min(340, width - 16));
        int availableH = Math.max(110, height - 38);
        // Example: height 240 gives availableH 202 and (202 - 78) / 30 = 4 rows, so h = 76 + 120 =
        // 196; the floor of 1 also keeps lastPage from dividing by zero.
        pageSize = Math.max(1, Math.min(6, (availableH - 78) / ROW_H));
        h = 76 + pageSize * ROW_H;
        x = (width - w) / 2;
        y = Math.max(4, (height - h) / 2);
        listY = y + 35;
        // page is a field and survives re-init, so it is pulled back in range when a resize
        // shrinks pageSize.
        page = Math.min(page, lastPage());
        int footerY = y + h - 30;
        back = OrbitalButtons.create(x + 9, footerY, 45, 20, Component.literal("Back"), this::onClose);
        previous = OrbitalButtons.create(x + 59, footerY, 23, 20,
            Component.literal("<"), () -> page = Math.max(0, page - 1));
        next = OrbitalButtons.create(x + 86, footerY, 23, 20,
            Component.literal(">"), () -> page = Math.min(lastPage(), page + 1));
        // Below 230px of panel width the vault button narrows and uses the shorter label.
        vaultButton = OrbitalButtons.create(x + w - (w < 230 ? 71 : 94), footerY, w < 230 ? 62 : 85, 20,
            Component.literal(w < 230 ? "Vault" : "Open Vault"), () -> {
                if (minecraft != null) {
                    // The vault screen is given this screen's parent, so leaving the vault returns
                    // past this switcher.
                    minecraft.gui.setScreen(new OrbitalVaultScreen(parent));
                }
            });
        addRenderableWidget(back);
        addRenderableWidget(previous);
        addRenderableWidget(next);
        addRenderableWidget(vaultButton);
    }

    private int lastPage() {
        // Example: 7 outfits on pages of 3 give (7 - 1) / 3 = 2, so pages 0 to 2; with no outfits
        // (0 - 1) / 3 truncates to 0 in Java, so there is always a page 0.
        return Math.max(0, (vault.outfitCount() - 1) / pageSize);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only left clicks inside the list band, which ends 34px above the panel bottom, are
        // tested against rows; each row is inset 9px on both sides.
        if (click.button() == 0 && click.y() >= listY && click.y() < y + h - 34) {
            for (int row = 0; row < pageSize; row++) {
                int index = page * pageSize + row;
                int ry = listY + row * ROW_H;
                if (index >= vault.outfitCount() || click.x() < x + 9 || click.x() >= x + w - 9
                    || click.y() < ry || click.y() >= ry + ROW_H - 3) {
                    continue;
                }
                // Clicking the outfit that is already active skips the select call but still
                // closes the screen.
                if (vault.activeOutfitIndex() != index) {
                    vault.selectOutfit(index);
                }
                onClose();
                return true;
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.fill(0, 0, width, height, OrbitalTheme.BACKGROUND_VEIL);
        OrbitalDraw.shadow(context, x, y, w, h, 4);
        OrbitalDraw.roundedRect(context, x, y, w, h, 5, 0xF018161C);
        OrbitalDraw.roundedBorder(context, x, y, w, h, 5, OrbitalTheme.BORDER);
        context.text(font, Component.literal("Quick Outfit Switcher"), x + 11, y + 11, OrbitalTheme.TEXT_PRIMARY);

        // Clamped every frame because outfits may have been removed since the last frame, which
        // would leave the current page empty.
        page = Math.min(page, lastPage());
        int active = vault.activeOutfitIndex();
        // The scissor clips row drawing to the list area so long content cannot spill onto the
        // footer buttons.
        context.enableScissor(x + 8, listY, x + w - 8, y + h - 34);
        if (vault.outfitCount() == 0) {
            context.centeredText(font, Component.literal("No saved outfits"), x + w / 2, listY + 11, OrbitalTheme.TEXT_MUTED);
        }
        for (int row = 0; row < pageSize; row++) {
            int index = page * pageSize + row;
            if (index >= vault.outfitCount()) {
                break;
            }
            int ry = listY + row * ROW_H;
            boolean hover = mouseX >= x + 9 && mouseX < x + w - 9 && mouseY >= ry
                && mouseY < ry + ROW_H - 3;
            OrbitalDraw.roundedRect(context, x + 9, ry, w - 18, ROW_H - 3, 4,
                index == active ? 0xFF423051 : (hover ? 0xFF35263F : 0xFF242029));
            String name = vault.outfitName(index);
            // Rows showing the ACTIVE tag reserve more width; the name then loses one trailing
            // character at a time until it fits, with at least 8px left.
            int available = Math.max(8, w - (index == active ? 104 : 40));
            while (!name.isEmpty() && font.width(name) > available) {
                name = name.substring(0, name.length() - 1);
            }
            context.text(font, Component.literal(name), x + 18, ry + 9, OrbitalTheme.TEXT_PRIMARY);
            if (index == active) {
                context.text(font, Component.literal("ACTIVE"), x + w - 57, ry + 9, OrbitalTheme.PRIMARY_LIGHT);
            }
        }
        context.disableScissor();
        // Button states follow the current page each frame, so the arrows are disabled at the
        // first and last page.
        previous.active = page > 0;
        next.active = page < lastPage();
        String pageText = (page + 1) + "/" + (lastPage() + 1);
        // Narrow panels have no room beside the arrows, so the page counter moves to the title
        // row.
        if (w >= 230) {
            context.text(font, Component.literal(pageText), x + 116, y + h - 24, OrbitalTheme.TEXT_MUTED);
        } else {
            context.text(font, Component.literal(pageText), x + w - 30, y + 11, OrbitalTheme.TEXT_MUTED);
        }

        super.extractRenderState(context, mouseX, mouseY, delta);
        OrbitalButtons.paintButton(context, back, null);
        OrbitalButtons.paintButton(context, previous, null);
        OrbitalButtons.paintButton(context, next, null);
        OrbitalButtons.paintButton(context, vaultButton, null);
        OrbitalNotifications.get().render(context);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
