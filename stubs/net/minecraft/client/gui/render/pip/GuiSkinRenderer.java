// Stand-in for Minecraft's GuiSkinRenderer: renders a GUI player figure: the model is submitted, a placeholder quad drawn.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.gui.pip.GuiSkinRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Unit;

public class GuiSkinRenderer extends PictureInPictureRenderer {
    public GuiSkinRenderer(MultiBufferSource.BufferSource bufferSource) {
        super(bufferSource);
    }

    /**
     * Besides submitting the model, this stub draws a flat quad straight into the buffer and
     * flushes it, which Minecraft's renderer does not do.
     */
    public void renderToTexture(GuiSkinRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        poseStack.pushPose();
        poseStack.scale(state.scale(), state.scale(), -state.scale());
        poseStack.translate(0.0F, state.pivotY(), 0.0F);
        poseStack.mulPose(Axis.XP.rotationDegrees(state.rotationX()));
        poseStack.mulPose(Axis.YP.rotationDegrees(state.rotationY()));
        poseStack.translate(0.0F, -state.pivotY(), 0.0F);
        Model.Simple model = state.playerModel();
        RenderType renderType = model.renderType(state.texture());
        collector.submitModel(model, Unit.INSTANCE, poseStack, renderType, 15728880, OverlayTexture.NO_OVERLAY, -1, null, 0, null);
        VertexConsumer buffer = this.bufferSource.getBuffer(renderType);
        PoseStack.Pose pose = poseStack.last();
        buffer.addVertex(pose, -0.5F, 0.0F, 0.0F).addVertex(pose, 0.5F, 0.0F, 0.0F).addVertex(pose, 0.5F, 2.0F, 0.0F).addVertex(pose, -0.5F, 2.0F, 0.0F);
        this.bufferSource.endBatch();
        poseStack.popPose();
    }
}
