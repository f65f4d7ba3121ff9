// Stand-in for Minecraft's ModelRenderProperties: per-model render settings (none matter here).
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemDisplayContext;

public class ModelRenderProperties {
    public void applyToLayer(ItemStackRenderState.LayerRenderState layer, ItemDisplayContext displayContext) {
    }
}
