// Stand-in for Minecraft's Player: an avatar with a game profile and a spectator flag.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;

public abstract class Player extends Avatar {
    private final GameProfile gameProfile;
    private boolean spectator;

    protected Player(GameProfile gameProfile) {
        super(gameProfile.id(), Component.literal(gameProfile.name()));
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }
}
