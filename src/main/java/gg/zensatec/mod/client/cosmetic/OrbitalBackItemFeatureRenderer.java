/*
 * Render layer that draws a player's back-slot cosmetic on players in the world. For each
 * submitted avatar it skips invisible players, looks up the equipped BACK cosmetic and hands it to
 * OrbitalBackItemRenderer.renderWorld together with the parent PlayerModel and the incoming light.
 */
package gg.zensatec.mod.client.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;

import gg.zensatec.mod.client.gui.OrbitalVaultData;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public final class OrbitalBackItemFeatureRenderer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public OrbitalBackItemFeatureRenderer(RenderLayerParent<AvatarRenderState, PlayerModel> context) {
        super(context);
    }

    @Override
    public void submit(PoseStack matrices, SubmitNodeCollector queue, int light, AvatarRenderState state, float limbAngle, float limbDistance) {
        // Invisible players show no back cosmetic.
        if (state.isInvisible) return;
        OrbitalVaultData.Cosmetic back = OrbitalWorldCosmetics.equipped(state, OrbitalVaultData.Slot.BACK);
        // Only item-model back cosmetics with a "back_" id pass; anything else, including a null
        // lookup, draws nothing.
        if (!OrbitalBackItemRenderer.isBackItemCosmetic(back)) return;
        OrbitalBackItemRenderer.renderWorld(getParentModel(), matrices, queue, back, light);
    }
}
