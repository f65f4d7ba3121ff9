/*
 * Holds the ARGB colours and the two drawing helpers that profile screens share. panel draws a
 * shadowed rounded box with a divider line under a 32px header, and card draws a smaller rounded
 * box whose fill and border change when hovered.
 */
package gg.zensatec.mod.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Shared colours and panel drawing for profile and navigation screens. */
final class OrbitalProfileStyle {
    static final int PANEL = 0xF5161120;
    static final int CARD = 0xFF231B2B;
    static final int CARD_HOVER = 0xFF31243D;
    static final int BORDER = 0xFF48335A;
    static final int MUTED = 0xFFB5A7C4;
    static final int TEXT = 0xFFF3E8FF;

    private OrbitalProfileStyle() {
    }

    static void panel(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        OrbitalDraw.shadow(ctx, x, y, w, h, 5);
        OrbitalDraw.roundedRect(ctx, x, y, w, h, 5, PANEL);
        OrbitalDraw.roundedBorder(ctx, x, y, w, h, 5, BORDER);
        ctx.fill(x + 9, y + 32, x + w - 9, y + 33, BORDER);
        // The purple accent covers the left part of the divider and ends at x + 82, or earlier on
        // panels narrower than 92px.
        ctx.fill(x + 10, y + 32, x + Math.min(82, w - 10), y + 33, 0xFFA855F7);
    }

    static void card(GuiGraphicsExtractor ctx, int x, int y, int w, int h, boolean hovered) {
        OrbitalDraw.roundedRect(ctx, x, y, w, h, 4, hovered ? CARD_HOVER : CARD);
        OrbitalDraw.roundedBorder(ctx, x, y, w, h, 4, hovered ? 0xFFA855F7 : BORDER);
    }
}
