// Stand-in for Minecraft's TitleScreen: the main menu with a few vanilla buttons.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title Screen"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 100;
        int y = height / 4 + 48;
        for (String label : new String[]{"Singleplayer", "Multiplayer", "Options...", "Quit Game"}) {
            Button button = addRenderableWidget(Button.builder(Component.literal(label), ignored -> { }).bounds(x, y, 200, 20).build());
            // The buttons are disabled and do nothing, unlike Minecraft's title screen, where they
            // open their menus or quit.
            button.active = false;
            y += 24;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(font, Component.literal("MINECRAFT"), width / 2, 30, 0xFFFFFFFF);
        graphics.text(font, Component.literal("Minecraft (stand-in)"), 2, height - 10, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
