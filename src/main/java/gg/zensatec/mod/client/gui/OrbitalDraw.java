package gg.zensatec.mod.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Shared 2D drawing helpers. Everything is drawn through ctx.fill as horizontal spans that never
 * overlap, so translucent colours keep their alpha and the current pose and scissor apply.
 */
public final class OrbitalDraw {
    private OrbitalDraw() {
    }

    /**
     * The radius is clamped to half the shorter side, so a square with radius size / 2 is a
     * circle.
     */
    public static void roundedRect(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int radius, int argb) {
        fillShape(ctx, x, y, w, h, radius, 0, argb);
    }

    /**
     * 1-pixel outline of the same shape roundedRect fills with the same arguments.
     */
    public static void roundedBorder(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int radius, int argb) {
        fillShape(ctx, x, y, w, h, radius, 1, argb);
    }

    /**
     * Square 1-pixel outline; the sides do not overlap at the corners.
     */
    public static void border(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int argb) {
        fillShape(ctx, x, y, w, h, 0, 1, argb);
    }

    /**
     * Soft black shadow drawn before a panel with the same bounds: size rings around the panel,
     * each 1 pixel wide and fainter further out. The hole is rounded by size + 3, at least the
     * radius of every panel drawn on a shadow, so the panel's cut corners get shadow too and only
     * a few corner pixels lie under the panel.
     */
    public static void shadow(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int size) {
        for (int k = 1; k <= size; k++) {
            int alpha = 0x40 * (size - k + 1) / (size + 1);
            fillShape(ctx, x - k, y - k, w + 2 * k, h + 2 * k, size + 3 + k, 1, alpha << 24);
        }
    }

    /**
     * Fills the rounded shape minus the same shape shrunk by inset on every side (its radius
     * shrunk by inset too). inset 0 fills the whole shape. Rows with equal spans are merged into one
     * fill.
     */
    private static void fillShape(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int radius, int inset, int argb) {
        if (w <= 0 || h <= 0) return;
        int r = clampRadius(radius, w, h);
        int innerW = w - 2 * inset;
        int innerH = h - 2 * inset;
        boolean hollow = inset > 0 && innerW > 0 && innerH > 0;
        int innerR = hollow ? clampRadius(r - inset, innerW, innerH) : 0;
        int runStart = 0;
        int runOuter = -1;
        int runInner = -1;
        for (int row = 0; row <= h; row++) {
            int outer = -1;
            int inner = -1;
            if (row < h) {
                outer = edgeInset(r, row, h);
                // inner < 0 means this row has no hole, so it is filled from edge to edge.
                if (hollow && row >= inset && row < h - inset) {
                    inner = inset + edgeInset(innerR, row - inset, innerH);
                }
            }
            if (row > 0 && (outer != runOuter || inner != runInner)) {
                int top = y + runStart;
                int bottom = y + row;
                if (runInner < 0) {
                    ctx.fill(x + runOuter, top, x + w - runOuter, bottom, argb);
                } else if (runInner > runOuter) {
                    ctx.fill(x + runOuter, top, x + runInner, bottom, argb);
                    ctx.fill(x + w - runInner, top, x + w - runOuter, bottom, argb);
                }
                runStart = row;
            }
            runOuter = outer;
            runInner = inner;
        }
    }

    private static int clampRadius(int radius, int w, int h) {
        return Math.max(0, Math.min(radius, Math.min(w, h) / 2));
    }

    /**
     * How many pixels a row is inset from the left and right edge: a pixel is inside when its
     * centre lies within the corner circle. Rows further than r from the top and bottom are not
     * inset.
     */
    private static int edgeInset(int r, int row, int h) {
        int i = Math.min(row, h - 1 - row);
        if (i >= r) return 0;
        double dy = r - i - 0.5;
        return Math.max(0, (int) Math.ceil(r - 0.5 - Math.sqrt((double) r * r - dy * dy)));
    }
}
