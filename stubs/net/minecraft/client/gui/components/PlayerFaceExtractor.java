// Stand-in for Minecraft's PlayerFaceExtractor: draws a player's face (a placeholder square here).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) {
        // The skin is ignored; Minecraft draws the face from it.
        graphics.fill(x, y, x + size, y + size, 0xFF8D6E53);
    }
}
