// Stand-in for Minecraft's CuboidItemModelWrapper: an item model baked from cuboids.
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;

public class CuboidItemModelWrapper implements ItemModel {
    private final QuadCollection quads;
    private final ModelRenderProperties properties;
    private final Matrix4fc transformation;

    public CuboidItemModelWrapper(QuadCollection quads, ModelRenderProperties properties, Matrix4fc transformation) {
        this.quads = quads;
        this.properties = properties;
        this.transformation = transformation;
    }

    /** The corner positions of all quads. */
    public static Vector3fc[] computeExtents(List<BakedQuad> quads) {
        List<Vector3fc> positions = new ArrayList<>();
        for (BakedQuad quad : quads) positions.addAll(List.of(quad.position0(), quad.position1(), quad.position2(), quad.position3()));
        return positions.toArray(Vector3fc[]::new);
    }

    /**
     * This stub sets no extents and no tint layers; Minecraft's wrapper also fills those from the
     * model and the stack's tints.
     */
    @Override
    public void update(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext) {
        ItemStackRenderState.LayerRenderState layer = state.newLayer();
        properties.applyToLayer(layer, displayContext);
        layer.setLocalTransform(transformation);
        layer.prepareQuadList().addAll(quads.getAll());
    }
}
