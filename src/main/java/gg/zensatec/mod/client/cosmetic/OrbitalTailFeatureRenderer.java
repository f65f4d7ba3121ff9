package gg.zensatec.mod.client.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;

import gg.zensatec.mod.client.gui.OrbitalVaultData;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Draws the equipped tail (a back-slot cosmetic) on players in the world.
 */
public final class OrbitalTailFeatureRenderer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public OrbitalTailFeatureRenderer(RenderLayerParent<AvatarRenderState, PlayerModel> context) {
        super(context);
    }

    /**
     * The tail is anchored to the parent model's body, so it takes that model's pose for the
     * current player.
     */
    @Override
    public void submit(PoseStack matrices, SubmitNodeCollector queue, int light, AvatarRenderState state, float limbAngle, float limbDistance) {
        // Invisible players show no cosmetics.
        if (state.isInvisible) return;
        OrbitalVaultData.Cosmetic back = OrbitalWorldCosmetics.equipped(state, OrbitalVaultData.Slot.BACK);
        // Only "tail_" back cosmetics with an item model are drawn here; back items have their
        // own layer.
        if (!OrbitalTailRenderer.isTailCosmetic(back)) return;
        // The packed light of the player is passed through, so the tail is lit like the body.
        OrbitalTailRenderer.renderWorld(getParentModel(), matrices, queue, back, light);
    }
}
