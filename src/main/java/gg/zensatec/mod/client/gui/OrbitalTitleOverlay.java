package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Title-screen extras: the shortcut button into the Launcher.
 */
public final class OrbitalTitleOverlay {

    private OrbitalTitleOverlay() {}

    /**
     * The launcher button in the top-right corner.
     */
    public static Button createLauncherButton(int screenWidth, Runnable onClick) {
        int size = OrbitalTheme.BUTTON_HEIGHT;
        // A square button BUTTON_HEIGHT wide, inset 6 pixels from the top-right corner.
        int x = screenWidth - size - 6;
        int y = 6;
        return OrbitalButtons.create(x, y, size, size,
                Component.translatable("orbital.button.launcher.tooltip"), onClick);
    }

    /** Skin preview bounds: {@code {x, y, width, height}}. */
    public static int[] skinBounds(int screenWidth, int screenHeight) {
        int width = 60;
        int height = 120;
        // Sits 240 pixels left of centre; below 700 wide that could go off-screen, so it is pinned
        // 24 pixels from the left edge.
        int x = screenWidth / 2 - 240;
        if (screenWidth < 700) {
            x = 24;
        }
        // Centred vertically, then lifted 20 pixels; e.g. height 480 gives y = 160.
        int y = (screenHeight - height) / 2 - 20;
        return new int[]{x, y, width, height};
    }

    /** Paints the icon on the launcher button. */
    public static void paintOverlay(GuiGraphicsExtractor context, Button launcherButton,
                                    int screenWidth, int screenHeight) {
        if (launcherButton != null) {
            OrbitalButtons.paintIcon(context, launcherButton);
        }
    }
}
