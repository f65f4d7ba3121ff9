// Stand-in for Minecraft's ModelManager: no model files are loaded, so every item model is one flat placeholder quad named by its id.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.item.CuboidItemModelWrapper;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ModelRenderProperties;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ModelManager {
    public ItemModel getItemModel(Identifier id) {
        BakedQuad placeholder = new BakedQuad(new Vector3f(0, 0, 0), new Vector3f(1, 0, 0), new Vector3f(1, 1, 0), new Vector3f(0, 1, 0));
        return new CuboidItemModelWrapper(new QuadCollection(List.of(placeholder)), new ModelRenderProperties(id), new Matrix4f());
    }
}
