// Stand-in for LWJGL's GLFW: the key and button codes used here (real values) and the stand-in window's mouse state.
package org.lwjgl.glfw;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    public static final int GLFW_MOUSE_BUTTON_RIGHT = 1;
    public static final int GLFW_MOUSE_BUTTON_MIDDLE = 2;
    public static final int GLFW_KEY_SPACE = 32;
    public static final int GLFW_KEY_APOSTROPHE = 39;
    public static final int GLFW_KEY_J = 74;
    public static final int GLFW_KEY_N = 78;
    public static final int GLFW_KEY_O = 79;
    public static final int GLFW_KEY_V = 86;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_TAB = 258;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_DELETE = 261;
    public static final int GLFW_KEY_RIGHT = 262;
    public static final int GLFW_KEY_LEFT = 263;
    public static final int GLFW_KEY_DOWN = 264;
    public static final int GLFW_KEY_UP = 265;
    public static final int GLFW_KEY_HOME = 268;
    public static final int GLFW_KEY_END = 269;
    public static final int GLFW_KEY_KP_ENTER = 335;

    private GLFW() {
    }

    public static int glfwGetMouseButton(long window, int button) {
        Minecraft minecraft = Minecraft.getInstance();
        Window standIn = minecraft == null ? null : minecraft.getWindow();
        return standIn != null && standIn.handle() == window && standIn.isMouseButtonDown(button) ? GLFW_PRESS : GLFW_RELEASE;
    }
}
