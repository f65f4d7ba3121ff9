// Stand-in for the game's submit collection: records every submitted model, item and custom geometry of a pass.
package standin.game;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Vector3f;

public final class SubmitRecorder implements SubmitNodeCollector {
    /**
     * One submission: its kind ("model", "item" or "custom"), the model (class name or item model id), the texture
     * of its render type, where the pose put its origin, and the vertices custom geometry wrote.
     */
    public record Submission(String kind, String model, String texture, float x, float y, float z, int vertices) {
        @Override
        public String toString() {
            return String.format("%-6s %-28s texture=%s at (%.2f, %.2f, %.2f)%s", kind, model, texture, x, y, z,
                    kind.equals("custom") ? " vertices=" + vertices : "");
        }
    }

    private final List<Submission> submissions = new ArrayList<>();

    public List<Submission> submissions() {
        return submissions;
    }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        // The order index is ignored, so every submission lands in one list in call order, unlike
        // the game, which groups submissions by order.
        return this;
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int light, int overlay, int tintColor, TextureAtlasSprite sprite, int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        String name = model.getClass().getName();
        add("model", name.substring(name.lastIndexOf('.') + 1), renderType, poseStack, 0);
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // Custom geometry is drawn at once, at submit time, only to count vertices; the game
        // defers such renderers to its later feature pass.
        renderer.render(poseStack.last().copy(), buffers.getBuffer(renderType));
        buffers.endBatch();
        add("custom", "-", renderType, poseStack, buffers.drawnVertices());
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int light, int overlay, int outlineColor, int[] tintLayers, List<BakedQuad> quads, Identifier model) {
        add("item", String.valueOf(model), null, poseStack, quads.size() * 4);
    }

    private void add(String kind, String model, RenderType renderType, PoseStack poseStack, int vertices) {
        Vector3f origin = poseStack.last().pose().getTranslation(new Vector3f());
        submissions.add(new Submission(kind, model, renderType == null ? "-" : String.valueOf(renderType.texture()), origin.x, origin.y, origin.z, vertices));
    }
}
