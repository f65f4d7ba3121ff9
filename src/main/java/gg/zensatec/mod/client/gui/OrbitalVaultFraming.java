/*
 * Picks the preview zoom that fits a player model and its equipped cosmetics inside a stage area.
 * Each occupied slot can widen or heighten the required extents, measured in multiples of the
 * player widget's size, and can lower the zoom ceiling. The result is the smallest of the ceiling,
 * the width fit and the height fit, clamped to 0.35–1.00.
 */
package gg.zensatec.mod.client.gui;

import java.util.function.Function;

public final class OrbitalVaultFraming {

    private OrbitalVaultFraming() {}

    public static float fit(int stageWidth,
                            int stageHeight,
                            int playerWidth,
                            int playerHeight,
                            Function<OrbitalVaultData.Slot, OrbitalVaultData.Cosmetic> look) {

        // Base extents and ceiling used when no slot is occupied. An empty slot is one whose look
        // result is null.
        float width = 1.50F;
        float height = 1.18F;
        float maxZoom = 1.00F;

        OrbitalVaultData.Cosmetic wings = look.apply(OrbitalVaultData.Slot.WINGS);
        OrbitalVaultData.Cosmetic balloon = look.apply(OrbitalVaultData.Slot.BALLOON);
        OrbitalVaultData.Cosmetic pet = look.apply(OrbitalVaultData.Slot.PET);
        OrbitalVaultData.Cosmetic head = look.apply(OrbitalVaultData.Slot.HEADWEAR);
        OrbitalVaultData.Cosmetic back = look.apply(OrbitalVaultData.Slot.BACK);
        OrbitalVaultData.Cosmetic ears = look.apply(OrbitalVaultData.Slot.EARS);
        OrbitalVaultData.Cosmetic held = look.apply(OrbitalVaultData.Slot.HANDHELD);

        // max and min make each slot's effect independent of the order of the checks. Every
        // occupied slot can only grow the extents or lower the ceiling.
        if (wings != null) {
            width = Math.max(width, 3.15F);
            height = Math.max(height, 1.46F);
            maxZoom = Math.min(maxZoom, 0.78F);
        }
        if (balloon != null) {
            width = Math.max(width, 2.15F);
            height = Math.max(height, 1.78F);
            maxZoom = Math.min(maxZoom, 0.76F);
        }
        if (pet != null) {
            width = Math.max(width, 2.35F);
            height = Math.max(height, 1.28F);
            maxZoom = Math.min(maxZoom, 0.84F);
        }
        if (head != null) {
            height = Math.max(height, head.hasItemModel() ? 1.38F : 1.28F);
            maxZoom = Math.min(maxZoom, 0.93F);
        }
        if (ears != null) {
            height = Math.max(height, 1.32F);
        }
        if (back != null) {
            width = Math.max(width, back.hasItemModel() ? 2.38F : 1.90F);
            height = Math.max(height, back.hasItemModel() ? 1.54F : 1.34F);
            maxZoom = Math.min(maxZoom, 0.87F);
        }
        if (held != null) {
            width = Math.max(width, 2.00F);
        }
        // Wings and a balloon together lower the ceiling further than either does alone.
        if (wings != null && balloon != null) {
            maxZoom = Math.min(maxZoom, 0.67F);
        }

        // Subtracting 22 and 26 leaves a margin inside the stage, and the floors of 1 keep the
        // divisions positive. For example, a 400×300 stage with a 180×276 player and wings only
        // gives byWidth = 378/567 ≈ 0.667 and byHeight = 274/402.96 ≈ 0.680. Under the 0.78
        // ceiling the result is 0.667.
        float byWidth = Math.max(1, stageWidth - 22) / (Math.max(1, playerWidth) * width);
        float byHeight = Math.max(1, stageHeight - 26) / (Math.max(1, playerHeight) * height);
        return clamp(Math.min(maxZoom, Math.min(byWidth, byHeight)), 0.35F, 1.00F);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
