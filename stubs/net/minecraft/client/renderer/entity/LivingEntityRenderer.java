// Stand-in for Minecraft's LivingEntityRenderer: fills a render state and submits the model, then its layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>> implements RenderLayerParent<S, M> {
    protected final M model;
    private final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model) {
        this.model = model;
    }

    @Override
    public M getModel() {
        return model;
    }

    public boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    /** The registered layers, for the console and tests. */
    public List<RenderLayer<S, M>> layers() {
        return List.copyOf(layers);
    }

    public abstract S createRenderState();

    public abstract Identifier getTextureLocation(S state);

    public void extractRenderState(T entity, S state, float partialTick) {
        state.ageInTicks = entity.tickCount + partialTick;
        state.isInvisible = entity.isInvisible();
        state.yRot = entity.getYRot();
        Vec3 motion = entity.getDeltaMovement();
        // Speed here is horizontal motion times 4, capped at 1, so motion (0.1, 0, 0.2) gives
        // about 0.89. The game reads the entity's walk animation instead.
        state.walkAnimationSpeed = (float) Math.min(1.0, Math.sqrt(motion.x * motion.x + motion.z * motion.z) * 4.0);
    }

    /** Submits the model (unless invisible) and then every layer, in the entity's turned and flipped frame. */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // This turns by yRot, while the game turns by the body rotation and adds death and
        // sleeping poses.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - state.yRot));
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        model.setupAnim(state);
        renderBody(state, poseStack, collector);
        for (RenderLayer<S, M> layer : layers) layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
        poseStack.popPose();
    }

    /** The entity's own model (unless invisible), before the layers; subclasses add their built-in parts (not named submit*: the mod's mixin matches those). */
    protected void renderBody(S state, PoseStack poseStack, SubmitNodeCollector collector) {
        if (!state.isInvisible) {
            collector.submitModel(model, state, poseStack, model.renderType(getTextureLocation(state)), state.lightCoords, OverlayTexture.NO_OVERLAY, -1, null, state.outlineColor, null);
        }
    }
}
