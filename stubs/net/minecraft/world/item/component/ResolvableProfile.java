// Stand-in for Minecraft's ResolvableProfile: a player profile known by profile, name or id.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

public final class ResolvableProfile {
    private final UUID id;
    private final String name;

    private ResolvableProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public static ResolvableProfile createResolved(GameProfile profile) {
        return new ResolvableProfile(profile.id(), profile.name());
    }

    public static ResolvableProfile createUnresolved(String name) {
        return new ResolvableProfile(null, name);
    }

    public static ResolvableProfile createUnresolved(UUID id) {
        return new ResolvableProfile(id, null);
    }
}
