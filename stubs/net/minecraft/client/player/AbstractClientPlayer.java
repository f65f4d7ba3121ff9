// Stand-in for Minecraft's AbstractClientPlayer: a player in the client's world, with the skin from the skin cache.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(GameProfile profile) {
        super(profile);
    }

    public PlayerSkin getSkin() {
        return Minecraft.getInstance().playerSkinRenderCache().getOrDefault(ResolvableProfile.createResolved(getGameProfile())).playerSkin();
    }
}
