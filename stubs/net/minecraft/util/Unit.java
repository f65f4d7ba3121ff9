// Stand-in for Minecraft's Unit: the state type of models that have no render state.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
