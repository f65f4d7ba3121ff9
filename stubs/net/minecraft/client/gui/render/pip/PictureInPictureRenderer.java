// Stand-in for Minecraft's PictureInPictureRenderer: renders a GUI element into its own buffers.
package net.minecraft.client.gui.render.pip;

import net.minecraft.client.renderer.MultiBufferSource;

public abstract class PictureInPictureRenderer {
    protected final MultiBufferSource.BufferSource bufferSource;

    protected PictureInPictureRenderer(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }
}
