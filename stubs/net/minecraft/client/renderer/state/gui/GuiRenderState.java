// Stand-in for Minecraft's GuiRenderState: the items and skin pictures a GUI frame added for later passes.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.state.gui.pip.GuiSkinRenderState;

public class GuiRenderState {
    private final List<GuiItemRenderState> items = new ArrayList<>();
    private final List<GuiSkinRenderState> picturesInPicture = new ArrayList<>();

    public void addItem(GuiItemRenderState item) {
        items.add(item);
    }

    public void addPicturesInPictureState(GuiSkinRenderState state) {
        picturesInPicture.add(state);
    }

    public List<GuiItemRenderState> items() {
        return items;
    }

    public List<GuiSkinRenderState> picturesInPicture() {
        return picturesInPicture;
    }
}
