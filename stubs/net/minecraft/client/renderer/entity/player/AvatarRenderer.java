// Stand-in for Minecraft's AvatarRenderer: renders players with the player model and their skin.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.phys.Vec3;

public class AvatarRenderer extends LivingEntityRenderer<Avatar, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(context.getModelSet().bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER)));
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
        state.showCape = state.skin != null && state.skin.cape() != null;
        boolean showName = avatar != Minecraft.getInstance().player && !avatar.isInvisible();
        state.nameTag = showName ? avatar.getName() : null;
        state.nameTagAttachment = showName ? new Vec3(0.0, 1.8, 0.0) : null;
    }
}
