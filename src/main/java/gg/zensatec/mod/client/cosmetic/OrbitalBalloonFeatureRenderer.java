/*
 * Render layer that draws a player's balloon cosmetic in the world. For each submitted avatar it
 * skips invisible players, looks up the equipped BALLOON cosmetic, and passes only those accepted
 * by OrbitalBalloonRenderer.isBalloonCosmetic on to renderWorld, together with the parent
 * PlayerModel, the render state and the light.
 */
package gg.zensatec.mod.client.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;

import gg.zensatec.mod.client.gui.OrbitalVaultData;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public final class OrbitalBalloonFeatureRenderer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public OrbitalBalloonFeatureRenderer(RenderLayerParent<AvatarRenderState, PlayerModel> context) {
        super(context);
    }

    @Override
    public void submit(PoseStack matrices, SubmitNodeCollector queue, int light, AvatarRenderState state, float limbAngle, float limbDistance) {
        // Invisible players show no balloon.
        if (state.isInvisible) return;
        OrbitalVaultData.Cosmetic balloon = OrbitalWorldCosmetics.equipped(state, OrbitalVaultData.Slot.BALLOON);
        if (!OrbitalBalloonRenderer.isBalloonCosmetic(balloon)) return;
        // Unlike the back item layer, this also passes the full render state to the renderer.
        OrbitalBalloonRenderer.renderWorld(getParentModel(), state, matrices, queue, balloon, light);
    }
}
