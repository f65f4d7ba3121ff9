// Stand-in for Minecraft's PlayerSkinRenderCache: every profile gets the default skin.
package net.minecraft.client.renderer;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public class PlayerSkinRenderCache {
    private static final Identifier DEFAULT_SKIN = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");
    private final RenderInfo defaultInfo = new RenderInfo(new PlayerSkin(new ClientAsset.ResourceTexture(DEFAULT_SKIN, DEFAULT_SKIN), null, null, PlayerModelType.WIDE, true));

    /**
     * Always the default skin, ignoring the profile; Minecraft looks up the profile's skin.
     */
    public RenderInfo getOrDefault(ResolvableProfile profile) {
        return defaultInfo;
    }

    public record RenderInfo(PlayerSkin playerSkin) {
    }
}
