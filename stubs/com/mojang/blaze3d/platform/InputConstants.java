// Stand-in for Mojang's InputConstants: the kinds of input a key mapping can be bound to.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    /**
     * Only KEYSYM and MOUSE here; Minecraft's Type also has SCANCODE.
     */
    public enum Type {
        KEYSYM,
        MOUSE
    }
}
