// Stand-in for Minecraft's ModelManager: no model files are loaded, so an item model only names its id.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;

public class ModelManager {
    public ItemModel getItemModel(Identifier id) {
        return (state, stack, displayContext) -> state.newLayer().setModel(id);
    }
}
