// Stand-in for Minecraft's TextureManager: the registered textures by id.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /**
     * Gives null if unregistered; Minecraft loads it instead.
     */
    public AbstractTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
