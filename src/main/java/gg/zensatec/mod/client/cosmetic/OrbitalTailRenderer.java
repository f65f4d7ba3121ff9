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
 * Places tail item models at the lower back of the player body for GUI previews and in-world
 * rendering.
 */
public final class OrbitalTailRenderer {
    /**
     * Tail placement, in model units from the body pivot: y runs down the back, z away from it.
     */
    private static final float ATTACH_Y = 0.66f;
    private static final float ATTACH_Z = 0.16f;
    /**
     * Scaling comes last in applyTailTransform, so it shrinks the item but not its attachment
     * offset.
     */
    private static final float MODEL_SCALE = 0.72f;

    private OrbitalTailRenderer() {
    }

    /**
     * All four conditions must hold; a null cosmetic gives false.
     */
    public static boolean isTailCosmetic(OrbitalVaultData.Cosmetic cosmetic) {
        return cosmetic != null
                && cosmetic.slot() == OrbitalVaultData.Slot.BACK
                && cosmetic.id().startsWith("tail_")
                && cosmetic.hasItemModel();
    }

    public static void renderGui(Model.Simple playerModel, PoseStack matrices, SubmitNodeCollector queue, OrbitalVaultData.Cosmetic cosmetic) {
        // GUI version: the body is found through its "body" child, and light is fixed.
        if (!isTailCosmetic(cosmetic)) return;
        // A fresh state per call keeps one player's model choice from leaking to another.
        ItemStackRenderState itemState = new ItemStackRenderState();
        if (!prepare(itemState, cosmetic)) return;
        // The pop is in finally, so a failing submit cannot leave extra poses on the stack for
        // later layers.
        matrices.pushPose();
        try {
            // The root is applied first because the body's pose is relative to it.
            playerModel.root().translateAndRotate(matrices);
            playerModel.root().getChild("body").translateAndRotate(matrices);
            applyTailTransform(matrices);
            // full-bright light in GUI previews
            itemState.submit(matrices, queue, 15728880, OverlayTexture.NO_OVERLAY, 0);
        } finally {
            matrices.popPose();
        }
    }

    public static void renderWorld(PlayerModel playerModel, PoseStack matrices, SubmitNodeCollector queue, OrbitalVaultData.Cosmetic cosmetic, int light) {
        if (!isTailCosmetic(cosmetic)) return;
        ItemStackRenderState itemState = new ItemStackRenderState();
        if (!prepare(itemState, cosmetic)) return;
        matrices.pushPose();
        try {
            // The tail follows the torso, so it leans with the body when crouching.
            playerModel.root().translateAndRotate(matrices);
            playerModel.body.translateAndRotate(matrices);
            applyTailTransform(matrices);
            itemState.submit(matrices, queue, light, OverlayTexture.NO_OVERLAY, 0);
        } finally {
            matrices.popPose();
        }
    }

    private static void applyTailTransform(PoseStack matrices) {
        // Translating before the scale keeps ATTACH_Y and ATTACH_Z in unscaled model units; after
        // it they would shrink by 0.72.
        matrices.translate(0f, ATTACH_Y, ATTACH_Z);
        // A half-turn about Z flips the item model upright against the player's upside-down
        // model space.
        matrices.mulPose(Axis.ZP.rotationDegrees(180f));
        matrices.scale(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
    }

    private static boolean prepare(ItemStackRenderState itemState, OrbitalVaultData.Cosmetic cosmetic) {
        Minecraft client = Minecraft.getInstance();
        // With no level, as on title screens, preparation goes through the title renderer.
        if (client.level == null) return OrbitalTitleItemModelRenderer.prepare(itemState, cosmetic, ItemDisplayContext.NONE);
        ItemStack stack = OrbitalCosmeticItems.stackFor(cosmetic);
        // An empty stack means nothing is drawn and the pose stack is never pushed.
        if (stack.isEmpty()) return false;
        if (client.player != null) {
            client.getItemModelResolver().updateForLiving(itemState, stack, ItemDisplayContext.NONE, client.player);
        } else {
            // With no player, the id hash seeds the model so its choice stays the same across
            // frames.
            client.getItemModelResolver().updateForTopItem(itemState, stack, ItemDisplayContext.NONE, client.level, null, cosmetic.id().hashCode());
        }
        // False when the resolver produced no model, so callers skip the push.
        return !itemState.isEmpty();
    }
}
