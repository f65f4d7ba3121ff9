// Stand-in for Minecraft's TextureAtlasSprite: a sprite of a texture atlas (only ever null here).
package net.minecraft.client.renderer.texture;

public final class TextureAtlasSprite {
    private TextureAtlasSprite() {
    }
}
