// Stand-in for Minecraft's NarratableEntry: an element the narrator could read (nothing is read here).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
