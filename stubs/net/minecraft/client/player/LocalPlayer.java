// Stand-in for Minecraft's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(GameProfile profile) {
        super(profile);
    }
}
