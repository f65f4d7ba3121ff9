/*
 * Draws a one- or two-line tooltip box near the cursor, clamped inside the screen. It does nothing
 * when tooltips are disabled in OrbitalSettings or the title is null or blank.
 */
package gg.zensatec.mod.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Lightweight tooltip renderer for Orbital custom controls. */
public final class OrbitalTooltip {
    private OrbitalTooltip() {
    }

    public static void render(GuiGraphicsExtractor context, int screenW, int screenH,
                              int mouseX, int mouseY, String title, String detail) {
        if (!OrbitalSettings.get().tooltips() || title == null || title.isBlank()) return;
        Font font = Minecraft.getInstance().font;
        String safeDetail = detail == null ? "" : detail;
        int pad = 6;
        // Width is the wider of the two lines plus 6 px padding on each side. A blank detail is
        // ignored.
        int w = Math.max(font.width(title), safeDetail.isBlank() ? 0 : font.width(safeDetail)) + pad * 2;
        int h = safeDetail.isBlank() ? 19 : 31;
        // Placed 12 px below and right of the cursor, then clamped to a 5 px margin. With screenW
        // 320, w 100 and mouseX 250, x = max(5, min(215, 262)) = 215.
        int x = Math.max(5, Math.min(screenW - w - 5, mouseX + 12));
        int y = Math.max(5, Math.min(screenH - h - 5, mouseY + 12));
        OrbitalDraw.shadow(context, x, y, w, h, OrbitalTheme.RADIUS_SMALL);
        OrbitalDraw.roundedRect(context, x, y, w, h, OrbitalTheme.RADIUS_SMALL, 0xF21A1421);
        OrbitalDraw.roundedBorder(context, x, y, w, h, OrbitalTheme.RADIUS_SMALL, OrbitalTheme.PRIMARY_DARK);
        context.text(font, Component.literal(title), x + pad, y + 5, OrbitalTheme.TEXT_PRIMARY);
        if (!safeDetail.isBlank()) {
            context.text(font, Component.literal(safeDetail), x + pad, y + 17, OrbitalTheme.TEXT_SECONDARY);
        }
    }
}
