// Stand-in for Minecraft's Gui: holds the open screen and the tab list overlay.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Gui {
    private final Minecraft minecraft;
    private final PlayerTabOverlay tabList = new PlayerTabOverlay();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the old screen and opens the new one; with no screen and no world the title screen opens. */
    public void setScreen(Screen next) {
        if (next == null && minecraft.level == null) next = new TitleScreen();
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    public PlayerTabOverlay getTabList() {
        return tabList;
    }
}
