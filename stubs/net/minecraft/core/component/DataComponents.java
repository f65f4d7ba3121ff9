// Stand-in for Minecraft's DataComponents: the item stack components the code sets.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.DyedItemColor;

public final class DataComponents {
    public static final DataComponentType<Identifier> ITEM_MODEL = new DataComponentType<>("item_model");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = new DataComponentType<>("dyed_color");

    private DataComponents() {
    }
}
