/*
 * Builds the five hub feature buttons as a vertical stack and paints them in sidebar style. Each
 * button calls the caller's `FeatureOpener` with its translation key. `create` chooses the layout
 * from the screen width, and `paint` chooses the painter from the button width, so the two rely on
 * the same narrow-button size.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class OrbitalHubButtons {

    private static final String[] FEATURE_KEYS =
            new String[]{
                "orbital.feature.link.name",
                "orbital.feature.social.name",
                "orbital.feature.vault.name",
                "orbital.feature.notifications.name",
                "orbital.feature.settings.name"
            };

    private OrbitalHubButtons() {}

    public static Button[] create(
            int screenWidth, int screenHeight, FeatureOpener opener) {
        // Wide layout: 120-wide rows, placed 145 pixels right of the screen centre.
        int rowHeight = 20;
        int gap = 4;
        int rowWidth = 120;
        int x = screenWidth / 2 + 145;
        int y;

        // Under 700 wide, the buttons become 20×20 icons 14 pixels from the right edge.
        // compactHeight is 5×20+4×4=116, so a 300-tall screen gives y=(300-116)/2-24=68.
        if (screenWidth < 700) {
            rowWidth = 20;
            rowHeight = 20;
            gap = 4;
            x = screenWidth - rowWidth - 14;
            int compactHeight = rowHeight * FEATURE_KEYS.length + gap * (FEATURE_KEYS.length - 1);
            y = (screenHeight - compactHeight) / 2 - 24;
        } else {
            // Assumes five rows, which equals the key count. A 400-tall screen gives
            // y=(400-116)/2-35=107.
            int fiveRowHeight = rowHeight * 5 + gap * 4;
            y = (screenHeight - fiveRowHeight) / 2 - 35;
        }

        Button[] buttons = new Button[FEATURE_KEYS.length];
        for (int i = 0; i < FEATURE_KEYS.length; i++) {
            String key = FEATURE_KEYS[i];
            int buttonY = y + i * (rowHeight + gap);
            // Each lambda captures its own `key`, so every button opens its own feature.
            buttons[i] =
                    OrbitalButtons.create(
                            x,
                            buttonY,
                            rowWidth,
                            rowHeight,
                            Component.translatable(key),
                            () -> opener.open(key));
        }
        return buttons;
    }

    public static void paint(GuiGraphicsExtractor context, Button[] buttons) {
        if (buttons == null) return;
        for (int i = 0; i < buttons.length; i++) {
            // Buttons 24 wide or narrower are the compact icons from `create`, which are 20 wide.
            // The index i is passed along to both painters.
            if (buttons[i].getWidth() <= 24) {
                OrbitalButtons.paintSidebarIconButton(context, buttons[i], i);
            } else {
                OrbitalButtons.paintSidebarRow(context, buttons[i], i);
            }
        }
    }

    @FunctionalInterface
    public interface FeatureOpener {
        void open(String featureKey);
    }
}
