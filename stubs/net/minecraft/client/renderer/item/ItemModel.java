// Stand-in for Minecraft's ItemModel: fills an item render state for a stack.
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemModel {
    void update(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext);
}
