/*
 * Draws a HANDHELD cosmetic as an item model held in the left hand, either on the GUI paper doll
 * (renderGui) or on a player in the world (renderWorld). Both paths gate on isHandheldCosmetic and
 * fill a fresh ItemStackRenderState through prepare. They then push a pose, move to the left arm,
 * apply applyHeldItemTransform and submit the item to the collector. The pose is popped in a
 * finally block so the caller's stack stays balanced even if a step throws.
 */
package gg.zensatec.mod.client.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import gg.zensatec.mod.client.gui.OrbitalVaultData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders HANDHELD-slot cosmetics in the player's left hand.
 * <p>
 * The held-item transform (rot X -90, rot Y 180, translate(±0.0625, 0.125, -0.625)) is applied
 * in both the GUI paper doll and third-person world rendering.
 */
public final class OrbitalHandheldRenderer {

    private OrbitalHandheldRenderer() {}

    /**
     * True only for a non-null cosmetic in the HANDHELD slot that reports an item model; both
     * render paths and the feature layer use it as their gate.
     */
    public static boolean isHandheldCosmetic(OrbitalVaultData.Cosmetic cosmetic) {
        return cosmetic != null
            && cosmetic.slot() == OrbitalVaultData.Slot.HANDHELD
            && cosmetic.hasItemModel();
    }

    public static void renderGui(
        Model.Simple playerModel,
        PoseStack matrices,
        SubmitNodeCollector queue,
        OrbitalVaultData.Cosmetic cosmetic
    ) {
        if (!isHandheldCosmetic(cosmetic)) {
            return;
        }

        ItemStackRenderState itemState = new ItemStackRenderState();
        if (!prepare(itemState, cosmetic)) {
            return;
        }

        matrices.pushPose();
        try {
            // The GUI path has no render state, so it walks model parts by name: root first, then
            // its "left_arm" child, so the arm's pose composes onto the root's.
            playerModel.root().translateAndRotate(matrices);
            playerModel.root().getChild("left_arm").translateAndRotate(matrices);
            applyHeldItemTransform(matrices, HumanoidArm.LEFT);
            // full-bright packed light
            itemState.submit(matrices, queue, 15728880, OverlayTexture.NO_OVERLAY, 0);
        } finally {
            matrices.popPose();
        }
    }

    public static void renderWorld(
        PlayerModel playerModel,
        AvatarRenderState state,
        PoseStack matrices,
        SubmitNodeCollector queue,
        OrbitalVaultData.Cosmetic cosmetic,
        int light
    ) {
        if (!isHandheldCosmetic(cosmetic)) {
            return;
        }

        ItemStackRenderState itemState = new ItemStackRenderState();
        if (!prepare(itemState, cosmetic)) {
            return;
        }

        matrices.pushPose();
        try {
            // Uses the avatar render state to place the matrix at the left hand, following the
            // animated arm pose.
            playerModel.translateToHand(state, HumanoidArm.LEFT, matrices);
            applyHeldItemTransform(matrices, HumanoidArm.LEFT);
            // Passes the world light through, so the held item is shaded like its surroundings
            // rather than full-bright as in the GUI.
            itemState.submit(matrices, queue, light, OverlayTexture.NO_OVERLAY, 0);
        } finally {
            matrices.popPose();
        }
    }

    /**
     * Rotates -90° about X, then 180° about Y, then translates; because the translation comes
     * last, its offsets run along the rotated axes. For LEFT, x is -0.0625; any other arm gets
     * +0.0625.
     */
    private static void applyHeldItemTransform(PoseStack matrices, HumanoidArm arm) {
        matrices.mulPose(Axis.XP.rotationDegrees(-90F));
        matrices.mulPose(Axis.YP.rotationDegrees(180F));
        float x = arm == HumanoidArm.LEFT ? -0.0625F : 0.0625F;
        matrices.translate(x, 0.125F, -0.625F);
    }

    private static boolean prepare(ItemStackRenderState itemState, OrbitalVaultData.Cosmetic cosmetic) {
        Minecraft client = Minecraft.getInstance();
        // With no level loaded, the model comes from OrbitalTitleItemModelRenderer, since both
        // resolver calls below need the client's player or level.
        if (client.level == null) {
            return OrbitalTitleItemModelRenderer.prepare(
                itemState,
                cosmetic,
                ItemDisplayContext.THIRD_PERSON_LEFT_HAND
            );
        }

        ItemStack stack = OrbitalCosmeticItems.stackFor(cosmetic);
        // An empty stack means no item exists for this cosmetic, so the caller draws nothing.
        if (stack.isEmpty()) {
            return false;
        }

        // With a local player, the model is resolved for that living entity. Otherwise it is
        // resolved as a top item in the level, seeded with the cosmetic id's hash so the same
        // cosmetic resolves the same way each time.
        if (client.player != null) {
            client.getItemModelResolver().updateForLiving(
                itemState,
                stack,
                ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                client.player
            );
        } else {
            client.getItemModelResolver().updateForTopItem(
                itemState,
                stack,
                ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                client.level,
                null,
                cosmetic.id().hashCode()
            );
        }
        // Resolution can still leave the state empty, so success is judged by the filled state
        // rather than by the stack.
        return !itemState.isEmpty();
    }
}
