/*
 * Adds a render layer to player avatars that draws their equipped pet cosmetic in the world. It
 * skips invisible avatars and the local player's own avatar, then passes the drawing to
 * OrbitalPetRenderer.renderWorld with the parent player model.
 */
package gg.zensatec.mod.client.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;

import gg.zensatec.mod.client.gui.OrbitalVaultData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

/** Renders the equipped pet next to another visible player. */
public final class OrbitalPetFeatureRenderer
        extends RenderLayer<AvatarRenderState, PlayerModel> {

    public OrbitalPetFeatureRenderer(RenderLayerParent<AvatarRenderState, PlayerModel> context) {
        super(context);
    }

    @Override
    public void submit(
            PoseStack matrices,
            SubmitNodeCollector queue,
            int light,
            AvatarRenderState state,
            float limbAngle,
            float limbDistance) {
        // Invisible avatars get no pet.
        if (state.isInvisible) return;
        Avatar owner = OrbitalWorldCosmetics.trackedAvatar(state);
        // Only the local player's own avatar is excluded here; an untracked avatar, where owner is
        // null, still goes on to the cosmetic lookup.
        if (owner != null && owner == Minecraft.getInstance().player) return;
        OrbitalVaultData.Cosmetic pet = OrbitalWorldCosmetics.equipped(
                state, OrbitalVaultData.Slot.PET);
        // Stops unless the PET slot holds a cosmetic the pet renderer accepts.
        if (!OrbitalPetRenderer.isPetCosmetic(pet)) return;
        OrbitalPetRenderer.renderWorld(getParentModel(), state, matrices, queue, pet, light);
    }
}
