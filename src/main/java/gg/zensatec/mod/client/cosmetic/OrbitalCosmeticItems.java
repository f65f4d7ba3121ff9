/*
 * Builds paper item stacks whose ITEM_MODEL component points at a model id in the "orbital"
 * namespace derived from a cosmetic, and adds a dye tint for listed cosmetics. Every public method
 * returns an empty stack while no level is loaded. Null cosmetics and cosmetics without an item
 * model also give an empty stack, except in the pet-turn method, which checks only for null and
 * the PET slot.
 */
package gg.zensatec.mod.client.cosmetic;

import gg.zensatec.mod.client.gui.OrbitalVaultData;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;

public final class OrbitalCosmeticItems {
    private OrbitalCosmeticItems() {
    }

    public static ItemStack stackFor(OrbitalVaultData.Cosmetic cosmetic) {
        if (!canCreateStacks()) return ItemStack.EMPTY;
        return stackForModel(cosmetic, false);
    }

    public static ItemStack previewStackFor(OrbitalVaultData.Cosmetic cosmetic) {
        if (!canCreateStacks()) return ItemStack.EMPTY;
        if (cosmetic != null && cosmetic.slot() == OrbitalVaultData.Slot.PET) {
            return stackForModel(cosmetic, false);
        }
        return stackForModel(cosmetic, false);
    }

    /**
     * Snaps yaw to 15° steps in 0..345 and appends it as a "_turn_" suffix. For example, −20°
     * rounds to step −1, floorMod wraps that to 23, and 23 × 15 gives "_turn_345".
     */
    public static ItemStack petPreviewStackFor(OrbitalVaultData.Cosmetic cosmetic, float yawDegrees) {
        if (!canCreateStacks() || cosmetic == null || cosmetic.slot() != OrbitalVaultData.Slot.PET) return ItemStack.EMPTY;
        int step = Math.floorMod(Math.round(yawDegrees / 15.0F), 24) * 15;
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("orbital", cosmetic.itemModelId() + "_turn_" + step));
        return stack;
    }

    /**
     * When both cosmetics have models, a single combined model id is used, joining the two ids
     * with "__". Only the headwear's tint is applied to it. Otherwise the one cosmetic that has a
     * model is used, or an empty stack is returned.
     */
    public static ItemStack stackForHead(OrbitalVaultData.Cosmetic headwear, OrbitalVaultData.Cosmetic ears) {
        if (!canCreateStacks()) return ItemStack.EMPTY;
        boolean hasHeadwear = headwear != null && headwear.hasItemModel();
        boolean hasEars = ears != null && ears.hasItemModel();
        if (hasHeadwear && hasEars) {
            ItemStack stack = new ItemStack(Items.PAPER);
            stack.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("orbital", "cosmetics/head_combos/" + headwear.id() + "__" + ears.id()));
            applyDye(stack, headwear);
            return stack;
        }
        if (hasHeadwear) return stackFor(headwear);
        if (hasEars) return stackFor(ears);
        return ItemStack.EMPTY;
    }

    private static ItemStack stackForModel(OrbitalVaultData.Cosmetic cosmetic, boolean preview) {
        if (!canCreateStacks()) return ItemStack.EMPTY;
        if (cosmetic != null && cosmetic.hasItemModel()) {
            String modelId = cosmetic.itemModelId();
            // preview is false at every call site, so the "_preview" suffix is never added
            // from here.
            if (preview && (modelId.startsWith("cosmetics/hats/") || modelId.startsWith("cosmetics/pets/"))) {
                modelId = modelId + "_preview";
            }
            ItemStack stack = new ItemStack(Items.PAPER);
            stack.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("orbital", modelId));
            applyDye(stack, cosmetic);
            return stack;
        }
        return ItemStack.EMPTY;
    }

    private static boolean canCreateStacks() {
        Minecraft client = Minecraft.getInstance();
        // Every stack builder checks this first, so no stacks are made on a title screen or
        // between worlds.
        return client != null && client.level != null;
    }

    /**
     * Looks up an explicit tint by id first, then falls back to matching substrings, with
     * "sun_wizard" checked before "moon_wizard". If neither matches, the stack is left undyed.
     */
    private static void applyDye(ItemStack stack, OrbitalVaultData.Cosmetic cosmetic) {
        if (cosmetic == null || stack.isEmpty()) return;
        Integer tint = switch (cosmetic.id()) {
            case "hat_ice_cream" -> 0xFF7AD9;
            case "handheld_ice_cream" -> 0xFF93E0;
            case "handheld_popsicle" -> 0xFF8FB2;
            case "back_soda_backpack" -> 0x5EC8FF;
            case "hat_dandelion", "handheld_dandelion_staff", "wing_dandelion", "balloon_dandelion" -> 0xFFFFFF;
            default -> null;
        };
        if (tint == null) {
            if (cosmetic.id().contains("sun_wizard")) tint = 0xFFC34A;
            else if (cosmetic.id().contains("moon_wizard")) tint = 0x8B7CFF;
        }
        if (tint != null) {
            stack.set(DataComponents.DYED_COLOR, new DyedItemColor(tint));
        }
    }
}
