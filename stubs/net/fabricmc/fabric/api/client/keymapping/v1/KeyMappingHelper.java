// Stand-in for Fabric API's KeyMappingHelper: registers a mod's key mapping (a mapping counts clicks once made).
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        // Nothing is registered here; Fabric API also adds the mapping to the game's key settings.
        return keyMapping;
    }
}
