/*
 * Draws back-slot cosmetics as item models attached to a player model, both in GUI previews and on
 * players in the world. Both render entry points share the same gate (isBackItemCosmetic), resolve
 * the item through prepare and place it with applyBackTransform, which picks an offset, rotation
 * and scale per cosmetic id. Vehicle models are anchored to the model root only, while other back
 * items also follow the body part. Every pose push is paired with a pop in a finally block, so the
 * caller's stack stays balanced even if a submit throws.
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

public final class OrbitalBackItemRenderer {
    /**
     * Attachment offset and scale used only by the wizard cloak branch of applyBackTransform.
     */
    private static final float ATTACH_Y = 0.18f;
    private static final float ATTACH_Z = 0.17f;
    private static final float MODEL_SCALE = 0.62f;

    private OrbitalBackItemRenderer() {
    }

    /**
     * Does not require a "back_" prefix, but both render methods gate on isBackItemCosmetic first,
     * so a cloak is drawn only if its id matches both, as in "back_x_wizard_cloak".
     */
    public static boolean isCloakCosmetic(OrbitalVaultData.Cosmetic cosmetic) {
        return cosmetic != null
                && cosmetic.slot() == OrbitalVaultData.Slot.BACK
                && cosmetic.id().endsWith("_wizard_cloak")
                && cosmetic.hasItemModel();
    }

    public static boolean isBackItemCosmetic(OrbitalVaultData.Cosmetic cosmetic) {
        return cosmetic != null
                && cosmetic.slot() == OrbitalVaultData.Slot.BACK
                && cosmetic.id().startsWith("back_")
                && cosmetic.hasItemModel();
    }

    /**
     * Vehicles are detected by their item model path, with a null check first because the model id
     * can be absent.
     */
    private static boolean isVehicleCosmetic(OrbitalVaultData.Cosmetic cosmetic) {
        return cosmetic != null
                && cosmetic.slot() == OrbitalVaultData.Slot.BACK
                && cosmetic.id().startsWith("back_")
                && cosmetic.itemModelId() != null
                && cosmetic.itemModelId().startsWith("cosmetics/summer_vehicles_v2/");
    }

    public static void renderGui(Model.Simple playerModel, PoseStack matrices, SubmitNodeCollector queue, OrbitalVaultData.Cosmetic cosmetic) {
        if (!isBackItemCosmetic(cosmetic)) return;
        ItemStackRenderState itemState = new ItemStackRenderState();
        // Returns before pushing a pose when there is nothing to draw, so no pop is needed on that
        // path.
        if (!prepare(itemState, cosmetic, ItemDisplayContext.NONE)) return;
        matrices.pushPose();
        try {
            playerModel.root().translateAndRotate(matrices);
            // Vehicles skip the body transform so they stay anchored to the root and do not pick
            // up the body part's offset and rotation.
            if (!isVehicleCosmetic(cosmetic)) {
                // The GUI model is a generic Model.Simple, so the body part is looked up by name
                // here; the world path uses the PlayerModel body field instead.
                playerModel.root().getChild("body").translateAndRotate(matrices);
            }
            applyBackTransform(matrices, cosmetic);
            // full-bright light in GUI previews
            itemState.submit(matrices, queue, 15728880, OverlayTexture.NO_OVERLAY, 0);
        } finally {
            // Restores the pose pushed above on every path, including exceptions from submit.
            matrices.popPose();
        }
    }

    public static void renderWorld(PlayerModel playerModel, PoseStack matrices, SubmitNodeCollector queue, OrbitalVaultData.Cosmetic cosmetic, int light) {
        if (!isBackItemCosmetic(cosmetic)) return;
        ItemStackRenderState itemState = new ItemStackRenderState();
        if (!prepare(itemState, cosmetic, ItemDisplayContext.NONE)) return;
        matrices.pushPose();
        try {
            playerModel.root().translateAndRotate(matrices);
            if (!isVehicleCosmetic(cosmetic)) {
                playerModel.body.translateAndRotate(matrices);
            }
            applyBackTransform(matrices, cosmetic);
            // Uses the light handed in by the layer so the item matches the player's surroundings.
            itemState.submit(matrices, queue, light, OverlayTexture.NO_OVERLAY, 0);
        } finally {
            matrices.popPose();
        }
    }

    /**
     * The cloak check comes first, then exact id matches, and any other back item falls to the
     * default, which flips only around Y. Example: an unlisted "back_" id gets translate (0, 0.46,
     * 0.185), a 180 degree Y turn and scale 0.86.
     */
    private static void applyBackTransform(PoseStack matrices, OrbitalVaultData.Cosmetic cosmetic) {
        if (isCloakCosmetic(cosmetic)) {
            matrices.translate(0f, ATTACH_Y, ATTACH_Z);
            matrices.mulPose(Axis.ZP.rotationDegrees(180f));
            matrices.scale(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
            return;
        }
        String id = cosmetic.id();
        if (id.equals("back_soda_backpack")) {
            matrices.translate(0f, 0.56f, 0.03f);
            matrices.mulPose(Axis.ZP.rotationDegrees(180f));
            matrices.scale(0.78f, 0.78f, 0.78f);
        } else if (id.equals("back_bus")) {
            matrices.translate(0f, 1.00f, -0.02f);
            matrices.mulPose(Axis.ZP.rotationDegrees(180f));
            matrices.scale(1.12f, 1.12f, 1.12f);
        } else if (id.equals("back_car")) {
            matrices.translate(0f, 1.02f, -0.16f);
            matrices.mulPose(Axis.ZP.rotationDegrees(180f));
            matrices.scale(1.20f, 1.20f, 1.20f);
        } else if (id.equals("back_motorcycle")) {
            matrices.translate(0f, 1.06f, -0.02f);
            matrices.mulPose(Axis.ZP.rotationDegrees(180f));
            matrices.scale(1.10f, 1.10f, 1.10f);
        } else if (id.equals("back_van")) {
            matrices.translate(0f, 1.00f, 0.01f);
            matrices.mulPose(Axis.ZP.rotationDegrees(180f));
            matrices.scale(1.10f, 1.10f, 1.10f);
        } else if (id.equals("back_unicorn_backpack")) {
            matrices.translate(0f, 0.50f, 0.54f);
            matrices.mulPose(Axis.ZP.rotationDegrees(180f));
            matrices.scale(0.86f, 0.86f, 0.86f);
        } else if (id.equals("back_hamster_wheel")) {
            matrices.translate(0f, 0.48f, 0.60f);
            matrices.mulPose(Axis.ZP.rotationDegrees(180f));
            matrices.scale(0.92f, 0.92f, 0.92f);
        } else if (id.equals("back_goldfish_backpack")) {
            // Goldfish and otter turn 180 degrees around Y before the Z flip, unlike the other
            // listed items, which flip only around Z.
            matrices.translate(0f, 0.40f, 0.295f);
            matrices.mulPose(Axis.YP.rotationDegrees(180f));
            matrices.mulPose(Axis.ZP.rotationDegrees(180f));
            matrices.scale(0.90f, 0.90f, 0.90f);
        } else if (id.equals("back_otter_shell")) {
            matrices.translate(0f, 0.48f, 0.185f);
            matrices.mulPose(Axis.YP.rotationDegrees(180f));
            matrices.mulPose(Axis.ZP.rotationDegrees(180f));
            matrices.scale(0.92f, 0.92f, 0.92f);
        } else {
            matrices.translate(0f, 0.46f, 0.185f);
            matrices.mulPose(Axis.YP.rotationDegrees(180f));
            matrices.scale(0.86f, 0.86f, 0.86f);
        }
    }

    /**
     * With no level loaded, item resolution is handed to OrbitalTitleItemModelRenderer. Otherwise
     * the cosmetic's stack is resolved against the player, or, with no player, as a top item with
     * the id's hash as seed. It returns false for an empty stack or an empty render state.
     */
    private static boolean prepare(ItemStackRenderState itemState, OrbitalVaultData.Cosmetic cosmetic, ItemDisplayContext displayContext) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return OrbitalTitleItemModelRenderer.prepare(itemState, cosmetic, displayContext);
        ItemStack stack = OrbitalCosmeticItems.stackFor(cosmetic);
        if (stack.isEmpty()) return false;
        if (client.player != null) {
            client.getItemModelResolver().updateForLiving(itemState, stack, displayContext, client.player);
        } else {
            // The id's hash gives each cosmetic the same seed on every call.
            client.getItemModelResolver().updateForTopItem(itemState, stack, displayContext, client.level, null, cosmetic.id().hashCode());
        }
        return !itemState.isEmpty();
    }
}
