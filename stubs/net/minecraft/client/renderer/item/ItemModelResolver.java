// Stand-in for Minecraft's ItemModelResolver: a stack with an item_model component gets that model; others stay empty.
package net.minecraft.client.renderer.item;

import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    private final ModelManager modelManager;

    public ItemModelResolver(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext, LivingEntity entity) {
        update(state, stack, displayContext);
    }

    /**
     * The level, owner and seed, like the entity above, are ignored in this stub; Minecraft hands
     * them to the item model's update.
     */
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext, Level level, ItemOwner owner, int seed) {
        update(state, stack, displayContext);
    }

    private void update(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext) {
        state.clear();
        state.displayContext = displayContext;
        Identifier model = stack.isEmpty() ? null : stack.get(DataComponents.ITEM_MODEL);
        if (model != null) modelManager.getItemModel(model).update(state, stack, displayContext);
    }
}
