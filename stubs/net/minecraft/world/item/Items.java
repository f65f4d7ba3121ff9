// Stand-in for Minecraft's Items: the one item the code makes stacks of.
package net.minecraft.world.item;

public final class Items {
    public static final Item PAPER = new Item();

    private Items() {
    }
}
