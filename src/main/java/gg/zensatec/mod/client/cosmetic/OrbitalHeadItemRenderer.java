/*
 * Draws HEADWEAR and EARS item cosmetics attached to the player's head, on the GUI paper doll and
 * in the world. renderGui and renderWorld return early on a null model or collector, then test
 * headwear and ears independently, so neither, one or both may draw, headwear first. Each one goes
 * through renderGuiOne or renderWorldOne. These fill a fresh item state via prepare, move to the
 * head part, apply the head correction and submit inside a pushed pose that is popped in a finally
 * block.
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

/**
 * Wears HEADWEAR and EARS item cosmetics on the player head box.
 * <p>
 * Item cosmetics are offset on Y from the head, turned 180° about Y and X, and scaled;
 * the dandelion hat uses a lower offset and a smaller scale.
 */
public final class OrbitalHeadItemRenderer {

    private OrbitalHeadItemRenderer() {}

    /**
     * Requires the HEADWEAR slot, so a cosmetic passed in the wrong argument is not drawn.
     */
    public static boolean isHeadwear(OrbitalVaultData.Cosmetic cosmetic) {
        return cosmetic != null
            && cosmetic.slot() == OrbitalVaultData.Slot.HEADWEAR
            && cosmetic.hasItemModel();
    }

    /**
     * Requires the EARS slot, mirroring isHeadwear.
     */
    public static boolean isEars(OrbitalVaultData.Cosmetic cosmetic) {
        return cosmetic != null
            && cosmetic.slot() == OrbitalVaultData.Slot.EARS
            && cosmetic.hasItemModel();
    }

    public static void renderGui(
        Model.Simple playerModel,
        PoseStack matrices,
        SubmitNodeCollector queue,
        OrbitalVaultData.Cosmetic headwear,
        OrbitalVaultData.Cosmetic ears
    ) {
        // A null model or collector draws nothing for either cosmetic.
        if (playerModel == null || queue == null) {
            return;
        }
        if (isHeadwear(headwear)) {
            renderGuiOne(playerModel, matrices, queue, headwear);
        }
        if (isEars(ears)) {
            renderGuiOne(playerModel, matrices, queue, ears);
        }
    }

    public static void renderWorld(
        PlayerModel playerModel,
        PoseStack matrices,
        SubmitNodeCollector queue,
        OrbitalVaultData.Cosmetic headwear,
        OrbitalVaultData.Cosmetic ears,
        int light
    ) {
        if (playerModel == null || queue == null) {
            return;
        }
        if (isHeadwear(headwear)) {
            renderWorldOne(playerModel, matrices, queue, headwear, light);
        }
        if (isEars(ears)) {
            renderWorldOne(playerModel, matrices, queue, ears, light);
        }
    }

    private static void renderGuiOne(
        Model.Simple playerModel,
        PoseStack matrices,
        SubmitNodeCollector queue,
        OrbitalVaultData.Cosmetic cosmetic
    ) {
        ItemStackRenderState itemState = new ItemStackRenderState();
        if (!prepare(itemState, cosmetic)) {
            return;
        }

        matrices.pushPose();
        try {
            playerModel.root().translateAndRotate(matrices);
            // The GUI path looks the head up by name under root; the world path below uses the
            // PlayerModel's head field instead.
            playerModel.root().getChild("head").translateAndRotate(matrices);
            // Composes the head correction onto the head's pose.
            apply26_2HeadCosmeticCorrectionGui(matrices, cosmetic);
            // full-bright packed light
            itemState.submit(matrices, queue, 15728880, OverlayTexture.NO_OVERLAY, 0);
        } finally {
            matrices.popPose();
        }
    }

    private static void renderWorldOne(
        PlayerModel playerModel,
        PoseStack matrices,
        SubmitNodeCollector queue,
        OrbitalVaultData.Cosmetic cosmetic,
        int light
    ) {
        ItemStackRenderState itemState = new ItemStackRenderState();
        if (!prepare(itemState, cosmetic)) {
            return;
        }

        matrices.pushPose();
        try {
            playerModel.root().translateAndRotate(matrices);
            // Applying root before head makes the cosmetic follow both the body's placement and
            // the head's rotation.
            playerModel.head.translateAndRotate(matrices);
            apply26_2HeadCosmeticCorrectionWorld(matrices, cosmetic);
            // Passes the world light through, unlike the full-bright GUI submit.
            itemState.submit(matrices, queue, light, OverlayTexture.NO_OVERLAY, 0);
        } finally {
            matrices.popPose();
        }
    }

    /**
     * Translates down on Y in head space, rotates 180° about Y and then about X, and only then
     * scales, so the scale shrinks the item and not the offset. For example, an ordinary cosmetic
     * moves -0.24 and is scaled by 0.63, while "hat_dandelion" moves -0.34 and is scaled by 0.39.
     * A null cosmetic takes the ordinary values.
     */
    private static void apply26_2HeadCosmeticCorrectionWorld(PoseStack matrices, OrbitalVaultData.Cosmetic cosmetic) {
        boolean dandelion = cosmetic != null && cosmetic.id().equals("hat_dandelion");
        matrices.translate(0F, dandelion ? -0.34F : -0.24F, 0F);
        matrices.mulPose(Axis.YP.rotationDegrees(180F));
        matrices.mulPose(Axis.XP.rotationDegrees(180F));
        float scale = dandelion ? 0.39F : 0.63F;
        matrices.scale(scale, scale, scale);
    }

    /**
     * Performs the same steps with the same values as the world variant; changing one does not
     * change the other.
     */
    private static void apply26_2HeadCosmeticCorrectionGui(PoseStack matrices, OrbitalVaultData.Cosmetic cosmetic) {
        boolean dandelion = cosmetic != null && cosmetic.id().equals("hat_dandelion");
        matrices.translate(0F, dandelion ? -0.34F : -0.24F, 0F);
        matrices.mulPose(Axis.YP.rotationDegrees(180F));
        matrices.mulPose(Axis.XP.rotationDegrees(180F));
        float scale = dandelion ? 0.39F : 0.63F;
        matrices.scale(scale, scale, scale);
    }

    private static boolean prepare(ItemStackRenderState itemState, OrbitalVaultData.Cosmetic cosmetic) {
        // Rejects a null or model-less cosmetic before touching the client.
        if (cosmetic == null || !cosmetic.hasItemModel()) {
            return false;
        }

        Minecraft client = Minecraft.getInstance();
        // With no level loaded, the model comes from OrbitalTitleItemModelRenderer using the HEAD
        // display context, since both resolver calls below need the client's player or level.
        if (client.level == null) {
            return OrbitalTitleItemModelRenderer.prepare(itemState, cosmetic, ItemDisplayContext.HEAD);
        }

        ItemStack stack = OrbitalCosmeticItems.stackFor(cosmetic);
        // An empty stack means no item exists for this cosmetic, so nothing is drawn.
        if (stack.isEmpty()) {
            return false;
        }

        // With a local player, the model is resolved for that living entity. Otherwise it is
        // resolved as a top item in the level, seeded with the cosmetic id's hash so the same
        // cosmetic resolves the same way each time.
        if (client.player != null) {
            client.getItemModelResolver().updateForLiving(itemState, stack, ItemDisplayContext.HEAD, client.player);
        } else {
            client.getItemModelResolver().updateForTopItem(
                itemState,
                stack,
                ItemDisplayContext.HEAD,
                client.level,
                null,
                cosmetic.id().hashCode()
            );
        }
        // Resolution can leave the state empty, so success depends on the filled state rather than
        // on the stack.
        return !itemState.isEmpty();
    }
}
