// Stand-in for Minecraft's AbstractTexture: a texture that can be released.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    /**
     * This does nothing, while the game's texture releases its GPU texture here.
     */
    @Override
    public void close() {
    }
}
