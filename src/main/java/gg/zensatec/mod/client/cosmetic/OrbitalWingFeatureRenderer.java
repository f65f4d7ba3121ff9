/*
 * Entity render layer that draws a player's equipped wings cosmetic in the world. It asks
 * OrbitalWorldCosmetics for the WINGS slot and routes textured quad wings to OrbitalWingRenderer
 * and item-model wings to OrbitalWingItemRenderer.
 */
package gg.zensatec.mod.client.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;

import gg.zensatec.mod.client.gui.OrbitalVaultData;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public final class OrbitalWingFeatureRenderer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public OrbitalWingFeatureRenderer(RenderLayerParent<AvatarRenderState, PlayerModel> context) {
        super(context);
    }

    @Override
    public void submit(PoseStack matrices,
                       SubmitNodeCollector queue,
                       int light,
                       AvatarRenderState state,
                       float limbAngle,
                       float limbDistance) {
        // Invisible players show no wings.
        if (state.isInvisible) return;
        OrbitalVaultData.Cosmetic wings = OrbitalWorldCosmetics.equipped(state, OrbitalVaultData.Slot.WINGS);
        // The quad renderer is checked first, so a cosmetic that qualifies for both paths is drawn
        // as quad wings.
        if (OrbitalWingRenderer.isWingCosmetic(wings)) {
            // Elytra gliding or a walk speed above 0.08 switches the wings from the idle loop to
            // the faster flap animation.
            boolean fast = state.isFallFlying || state.walkAnimationSpeed > 0.08F;
            matrices.pushPose();
            try {
                // Applying the root and then the body transforms attaches the wings to the body
                // part, so they follow body pose and rotation; the finally block restores the pose
                // stack even if rendering throws.
                getParentModel().root().translateAndRotate(matrices);
                getParentModel().body.translateAndRotate(matrices);
                OrbitalWingRenderer.renderWorld(matrices, queue, wings, light, state.ageInTicks, fast);
            } finally {
                matrices.popPose();
            }
        } else if (OrbitalWingItemRenderer.isWingItemCosmetic(wings)) {
            // The item renderer applies the body transforms and its own push and pop, so no pose
            // handling is needed here.
            OrbitalWingItemRenderer.renderWorld(getParentModel(), matrices, queue, wings, light);
        }
    }
}
