// Stand-in for Minecraft's MultiBufferSource: vertex buffers per render type (vertices are only counted).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private int pending;
        private int drawn;

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return new VertexConsumer() {
                @Override public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { pending++; return this; }
                // These setters ignore their arguments in this stub, while Minecraft's buffers
                // write each value into the vertex.
                @Override public VertexConsumer setColor(int argb) { return this; }
                @Override public VertexConsumer setUv(float u, float v) { return this; }
                @Override public VertexConsumer setOverlay(int overlay) { return this; }
                @Override public VertexConsumer setLight(int light) { return this; }
                @Override public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
            };
        }

        public void endBatch() {
            drawn += pending;
            pending = 0;
        }

        /** Vertices drawn by the batches ended so far. */
        public int drawnVertices() {
            return drawn;
        }
    }
}
