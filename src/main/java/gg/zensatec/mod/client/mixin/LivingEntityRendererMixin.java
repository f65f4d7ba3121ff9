/*
 * After any living entity is submitted for rendering, draws the world nameplate badge for it, but
 * only when its render state is an avatar state. Every other living entity is left untouched.
 */
package gg.zensatec.mod.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import gg.zensatec.mod.client.social.OrbitalWorldNameplateBadge;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {

    /**
     * The pattern submit* matches the submit method by name prefix. Running at TAIL places the
     * badge after everything vanilla submits for the entity. The state passed here is the kind
     * that PlayerEntityRendererMixin hands to OrbitalWorldNameplateBadge.track during extraction.
     */
    @Inject(method = "submit*", at = @At("TAIL"))
    private void orbital$renderWorldNameplateBadge(LivingEntityRenderState state, PoseStack matrices, SubmitNodeCollector queue, CameraRenderState cameraState, CallbackInfo ci) {
        if (state instanceof AvatarRenderState avatarState) {
            OrbitalWorldNameplateBadge.render(avatarState, matrices, queue, cameraState);
        }
    }
}
