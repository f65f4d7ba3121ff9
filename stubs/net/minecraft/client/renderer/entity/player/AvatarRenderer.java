// Stand-in for Minecraft's AvatarRenderer: renders players with the player model and their skin, and the cape.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.phys.Vec3;

public class AvatarRenderer extends LivingEntityRenderer<Avatar, AvatarRenderState, PlayerModel> {
    private final PlayerCapeModel capeModel;

    /**
     * Minecraft's constructor also adds the armor, held-item, cape and other layers; this stub
     * adds none and draws the cape in renderBody.
     */
    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(context.getModelSet().bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER)));
        capeModel = new PlayerCapeModel(context.getModelSet().bakeLayer(ModelLayers.PLAYER_CAPE));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }

    /** Also: the skin, the cape, and the name tag of every player but the local one. */
    @Override
    public void extractRenderState(Avatar avatar, AvatarRenderState state, float partialTick) {
        super.extractRenderState(avatar, state, partialTick);
        if (avatar instanceof AbstractClientPlayer player) state.skin = player.getSkin();
        // Shows the cape whenever the skin has one; Minecraft also checks the player's cape part
        // setting.
        state.showCape = state.skin != null && state.skin.cape() != null;
        boolean showName = avatar != Minecraft.getInstance().player && !avatar.isInvisible();
        state.nameTag = showName ? avatar.getName() : null;
        state.nameTagAttachment = showName ? new Vec3(0.0, 1.8, 0.0) : null;
    }

    /** The game's cape layer: the skin's cape texture on the cape model, for a visible player whose cape is shown. */
    @Override
    protected void renderBody(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        super.renderBody(state, poseStack, collector);
        if (state.isInvisible || !state.showCape || state.skin == null || state.skin.cape() == null) return;
        capeModel.setupAnim(state);
        collector.submitModel(capeModel, state, poseStack, capeModel.renderType(state.skin.cape().texturePath()), state.lightCoords, OverlayTexture.NO_OVERLAY, -1, null, state.outlineColor, null);
    }
}
