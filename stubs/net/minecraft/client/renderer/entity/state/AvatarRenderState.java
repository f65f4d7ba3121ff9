// Stand-in for Minecraft's AvatarRenderState: a player's skin and cape state for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public PlayerSkin skin;
    public boolean showCape;
    public float capeFlap;
    public float capeLean;
    public float capeLean2;
}
