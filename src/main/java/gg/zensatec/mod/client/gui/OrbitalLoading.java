/*
 * Draws loading placeholders. `skeleton` fills a rounded grey block and, unless reduced motion is
 * on, sweeps a translucent highlight band across it. `rows` stacks such blocks with two smaller
 * bars inside each.
 */
package gg.zensatec.mod.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class OrbitalLoading {
    private OrbitalLoading() {}

    public static void skeleton(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        OrbitalDraw.roundedRect(context, x, y, w, h, 3, 0xFF292929);
        if (OrbitalSettings.get().reducedMotion()) return;
        long millis = System.currentTimeMillis();
        int travel = w + 28;
        // The band moves one pixel every 12 ms and cycles through w+28 start positions, beginning
        // 28 left of x. For w=100 and millis 1200, 100 mod 128 puts the start at x+72. Math.max
        // avoids a modulo by zero.
        int start = x - 28 + (int) ((millis / 12L) % Math.max(1, travel));
        int shimmerW = 22;
        // The 22-pixel band is clipped to a 1-pixel inset of the block, and nothing is drawn while
        // it lies fully outside.
        int sx1 = Math.max(x + 1, start);
        int sx2 = Math.min(x + w - 1, start + shimmerW);
        if (sx2 > sx1) context.fill(sx1, y + 1, sx2, y + h - 1, 0x1739A9FF);
    }

    public static void rows(GuiGraphicsExtractor context, int x, int y, int w, int count, int rowH, int gap) {
        for (int i = 0; i < count; i++) {
            // Rows step by rowH+gap. The two inner bars sit at offsets 7 and 18, with at least 40
            // and 62 pixels of width.
            int ry = y + i * (rowH + gap);
            skeleton(context, x, ry, w, rowH);
            skeleton(context, x + 10, ry + 7, Math.max(40, w / 4), 6);
            skeleton(context, x + 10, ry + 18, Math.max(62, w / 3), 5);
        }
    }
}
