/*
 * Draws wing cosmetics that are defined by an item model rather than a wing texture, both in menu
 * player previews and on players in the world. prepare fills a fresh ItemStackRenderState, using
 * the title-menu model path when no level exists and Minecraft's item model resolver otherwise.
 * Both render methods then move to the body part, apply a per-cosmetic offset, rotation and scale,
 * and submit the state.
 */
package gg.zensatec.mod.client.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import gg.zensatec.mod.client.gui.OrbitalVaultData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class OrbitalWingItemRenderer {
    private OrbitalWingItemRenderer() {
    }

    public static boolean isWingItemCosmetic(OrbitalVaultData.Cosmetic cosmetic) {
        return cosmetic != null && cosmetic.slot() == OrbitalVaultData.Slot.WINGS && cosmetic.hasItemModel();
    }

    /**
     * The GUI model has no typed body field, so the body part is found by its child name "body";
     * the light argument is a fixed packed value rather than world light.
     */
    public static void renderGui(Model.Simple playerModel,
                                 PoseStack matrices,
                                 SubmitNodeCollector queue,
                                 OrbitalVaultData.Cosmetic cosmetic) {
        if (!isWingItemCosmetic(cosmetic)) return;

        ItemStackRenderState state = new ItemStackRenderState();
        if (!prepare(state, cosmetic)) return;

        matrices.pushPose();
        try {
            playerModel.root().translateAndRotate(matrices);
            playerModel.root().getChild("body").translateAndRotate(matrices);
            // The cosmetic transform is applied after the body transform, so its offsets are
            // relative to the body part.
            applyTransform(matrices, cosmetic);
            state.submit(matrices, queue, 0x00F000F0, OverlayTexture.NO_OVERLAY, 0);
        } finally {
            matrices.popPose();
        }
    }

    public static void renderWorld(PlayerModel playerModel,
                                   PoseStack matrices,
                                   SubmitNodeCollector queue,
                                   OrbitalVaultData.Cosmetic cosmetic,
                                   int light) {
        if (!isWingItemCosmetic(cosmetic)) return;

        ItemStackRenderState state = new ItemStackRenderState();
        if (!prepare(state, cosmetic)) return;

        matrices.pushPose();
        try {
            playerModel.root().translateAndRotate(matrices);
            playerModel.body.translateAndRotate(matrices);
            applyTransform(matrices, cosmetic);
            state.submit(matrices, queue, light, OverlayTexture.NO_OVERLAY, 0);
        } finally {
            matrices.popPose();
        }
    }

    /**
     * The dandelion wings get their own placement, turned -10 degrees about X and -45 about Y at
     * 0.72 scale; every other cosmetic uses the default below.
     */
    private static void applyTransform(PoseStack matrices, OrbitalVaultData.Cosmetic cosmetic) {
        if (cosmetic != null && cosmetic.id().equals("wing_dandelion")) {
            matrices.translate(0.0F, 0.62F, 0.93F);
            matrices.mulPose(Axis.XP.rotationDegrees(-10.0F));
            matrices.mulPose(Axis.YP.rotationDegrees(-45.0F));
            matrices.scale(0.72F, 0.72F, 0.72F);
            return;
        }
        matrices.translate(0.0F, 0.02F, 0.15F);
        // Half turns about X and then Y together equal a half turn about Z, which flips the
        // model's X and Y axes before it is scaled to 0.76.
        matrices.mulPose(Axis.XP.rotationDegrees(180.0F));
        matrices.mulPose(Axis.YP.rotationDegrees(180.0F));
        matrices.scale(0.76F, 0.76F, 0.76F);
    }

    /**
     * Returns true only when the state has at least one layer to draw.
     */
    private static boolean prepare(ItemStackRenderState state, OrbitalVaultData.Cosmetic cosmetic) {
        Minecraft client = Minecraft.getInstance();
        // With no level there is no world context for the resolver, so the baked title model path
        // is used instead.
        if (client.level == null) {
            return OrbitalTitleItemModelRenderer.prepare(state, cosmetic, ItemDisplayContext.NONE);
        }
        ItemStack stack = OrbitalCosmeticItems.stackFor(cosmetic);
        // An empty stack means the cosmetic has no item to resolve, so nothing is drawn.
        if (stack.isEmpty()) return false;
        if (client.player != null) {
            client.getItemModelResolver().updateForLiving(
                    state,
                    stack,
                    ItemDisplayContext.NONE,
                    client.player);
        } else {
            // Without a player the top-item path is used with a null entity and a seed taken from
            // the cosmetic id's hash, so the same cosmetic always gets the same seed.
            client.getItemModelResolver().updateForTopItem(
                    state,
                    stack,
                    ItemDisplayContext.NONE,
                    client.level,
                    null,
                    cosmetic.id().hashCode());
        }
        return !state.isEmpty();
    }
}
