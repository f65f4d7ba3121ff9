// Stand-in for Minecraft's MouseHandler: the mouse position, kept in GUI-scaled coordinates.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

public class MouseHandler {
    private double x;
    private double y;

    /**
     * The window is ignored; Minecraft scales the raw cursor position by it.
     */
    public double getScaledXPos(Window window) {
        return x;
    }

    public double getScaledYPos(Window window) {
        return y;
    }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
