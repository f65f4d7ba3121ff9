/*
 * Adds the HANDHELD cosmetic to each visible player rendered in the world. It looks up the
 * cosmetic equipped in that slot from the avatar render state. If the cosmetic passes the handheld
 * check, it hands it to OrbitalHandheldRenderer.renderWorld along with the parent player model and
 * the layer's light.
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
 * Renders handheld-slot cosmetics in the left hand for every player.
 */
public final class OrbitalHandheldFeatureRenderer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public OrbitalHandheldFeatureRenderer(RenderLayerParent<AvatarRenderState, PlayerModel> context) {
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
        // Invisible avatars get no held cosmetic, and the equipped lookup is skipped entirely.
        if (state.isInvisible) {
            return;
        }

        OrbitalVaultData.Cosmetic handheld = OrbitalWorldCosmetics.equipped(state, OrbitalVaultData.Slot.HANDHELD);
        // A null cosmetic, one in another slot or one without an item model stops here, before any
        // item state is built.
        if (!OrbitalHandheldRenderer.isHandheldCosmetic(handheld)) {
            return;
        }

        OrbitalHandheldRenderer.renderWorld(getParentModel(), state, matrices, queue, handheld, light);
    }
}
