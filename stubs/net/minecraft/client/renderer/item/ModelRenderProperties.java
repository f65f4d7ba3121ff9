// Stand-in for Minecraft's ModelRenderProperties: per-model render settings; here only the model's id, handed to each layer.
package net.minecraft.client.renderer.item;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;

public class ModelRenderProperties {
    private final Identifier model;

    public ModelRenderProperties(Identifier model) {
        this.model = model;
    }

    public void applyToLayer(ItemStackRenderState.LayerRenderState layer, ItemDisplayContext displayContext) {
        layer.setModel(model);
    }
}
