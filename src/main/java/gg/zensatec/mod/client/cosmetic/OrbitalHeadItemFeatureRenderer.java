/*
 * Adds head cosmetics to each visible player rendered in the world. It reads both the HEADWEAR and
 * EARS cosmetics from the avatar render state. It passes both, with the parent player model and
 * light, to OrbitalHeadItemRenderer.renderWorld. It does no slot check itself; null or mismatched
 * cosmetics are filtered inside renderWorld.
 */
package gg.zensatec.mod.client.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;

import gg.zensatec.mod.client.gui.OrbitalVaultData;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Renders item cosmetics on the head and ears for every player.
 */
public final class OrbitalHeadItemFeatureRenderer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public OrbitalHeadItemFeatureRenderer(RenderLayerParent<AvatarRenderState, PlayerModel> context) {
        super(context);
    }

    @Override
    public void submit(
        PoseStack matrices,
        SubmitNodeCollector queue,
        int light,
        AvatarRenderState state,
        float limbAngle,
        float limbDistance
    ) {
        // Invisible avatars draw neither head cosmetic, and both slot lookups are skipped.
        if (state.isInvisible) {
            return;
        }

        OrbitalVaultData.Cosmetic headwear = OrbitalWorldCosmetics.equipped(state, OrbitalVaultData.Slot.HEADWEAR);
        OrbitalVaultData.Cosmetic ears = OrbitalWorldCosmetics.equipped(state, OrbitalVaultData.Slot.EARS);
        OrbitalHeadItemRenderer.renderWorld(getParentModel(), matrices, queue, headwear, ears, light);
    }
}
