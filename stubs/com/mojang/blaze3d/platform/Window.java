// Stand-in for Mojang's Window: a GUI-scaled size (standin.guiWidth/standin.guiHeight) and the mouse buttons held.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int guiScaledWidth = Integer.getInteger("standin.guiWidth", 960);
    private final int guiScaledHeight = Integer.getInteger("standin.guiHeight", 540);
    private final boolean[] mouseButtons = new boolean[8];

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /**
     * Fixed 1 here; Minecraft's Window returns the real GLFW window handle.
     */
    public long handle() {
        return 1L;
    }

    public boolean isMouseButtonDown(int button) {
        return button >= 0 && button < mouseButtons.length && mouseButtons[button];
    }

    public void setMouseButton(int button, boolean down) {
        mouseButtons[button] = down;
    }
}
