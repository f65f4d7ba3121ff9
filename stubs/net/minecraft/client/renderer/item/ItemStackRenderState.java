// Stand-in for Minecraft's ItemStackRenderState: the layers an item is drawn from, submitted as item nodes.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;

public class ItemStackRenderState {
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private final List<LayerRenderState> layers = new ArrayList<>();

    public void clear() {
        layers.clear();
        displayContext = ItemDisplayContext.NONE;
    }

    public boolean isEmpty() {
        return layers.isEmpty();
    }

    public LayerRenderState newLayer() {
        LayerRenderState layer = new LayerRenderState();
        layers.add(layer);
        return layer;
    }

    /**
     * Each layer goes out with its quads only; Minecraft's layers also carry a render type and
     * foil, which this stub lacks.
     */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        for (LayerRenderState layer : layers) {
            poseStack.pushPose();
            poseStack.last().pose().mul(layer.localTransform);
            collector.submitItem(poseStack, displayContext, light, overlay, outlineColor, layer.tintLayers, layer.quads, layer.model);
            poseStack.popPose();
        }
    }

    public static class LayerRenderState {
        private final List<BakedQuad> quads = new ArrayList<>();
        private final Matrix4f localTransform = new Matrix4f();
        private int[] tintLayers = new int[0];
        private Supplier<Vector3fc[]> extents;
        private Identifier model;

        public void setLocalTransform(Matrix4fc transform) {
            localTransform.set(transform);
        }

        public List<BakedQuad> prepareQuadList() {
            quads.clear();
            return quads;
        }

        public void setExtents(Supplier<Vector3fc[]> extents) {
            this.extents = extents;
        }

        /** The id of the item model this layer was made from. */
        public void setModel(Identifier model) {
            this.model = model;
        }
    }
}
