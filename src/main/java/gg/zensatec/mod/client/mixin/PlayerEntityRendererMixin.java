/*
 * Runs after the avatar renderer fills a render state and records world cosmetics and badge
 * eligibility for every avatar. The local player always gets the badge, and others get it only
 * when the social network recognises them. It then swaps the skin's cape for a vault cosmetic
 * texture, either for the local player or for a badged player while the social network is
 * connected. For the local player, a cape preview takes precedence over the equipped cape.
 */
package gg.zensatec.mod.client.mixin;

import gg.zensatec.mod.client.cosmetic.OrbitalCosmeticPreview;
import gg.zensatec.mod.client.cosmetic.OrbitalWorldCosmetics;
import gg.zensatec.mod.client.gui.OrbitalVaultData;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;
import gg.zensatec.mod.client.social.OrbitalWorldNameplateBadge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public abstract class PlayerEntityRendererMixin {

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("TAIL"))
    private void orbital$applyLocalVaultCape(Avatar player, AvatarRenderState state, float tickProgress, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        OrbitalWorldCosmetics.track(state, player);
        OrbitalSocialNetwork social = OrbitalSocialNetwork.get();
        boolean localOrbitalPlayer = client.player != null && player == client.player;
        boolean hasOrbitalBadge = localOrbitalPlayer || social.isRecognizedWorldPlayer(player.getUUID(), player.getName().getString());
        OrbitalWorldNameplateBadge.track(state, player, hasOrbitalBadge);
        // Tracking above runs even with no local player, but the cape swap below needs one.
        if (client.player == null) return;
        // For example, a recognised remote player while the network is disconnected returns here
        // and keeps the vanilla cape.
        if (!localOrbitalPlayer && (!social.isConnected() || !hasOrbitalBadge)) return;
        OrbitalVaultData vault = OrbitalVaultData.get();
        OrbitalVaultData.Cosmetic previewCape = localOrbitalPlayer ? OrbitalCosmeticPreview.cape() : null;
        OrbitalVaultData.Cosmetic cape = previewCape != null ? previewCape : OrbitalWorldCosmetics.equipped(state, OrbitalVaultData.Slot.CAPE);
        Identifier customCape = vault.cosmeticTexture(cape);
        // With no texture for the chosen cosmetic, or no skin on the state, the state is left
        // unchanged.
        if (customCape == null || state.skin == null) return;
        PlayerSkin original = state.skin;
        // The same identifier serves as both the asset id and the texture path. The new PlayerSkin
        // copies body, elytra, model and secure from the original and replaces only the cape.
        ClientAsset.ResourceTexture capeAsset = new ClientAsset.ResourceTexture(customCape, customCape);
        state.skin = new PlayerSkin(original.body(), capeAsset, original.elytra(), original.model(), original.secure());
        // Forced on so the swapped cape is drawn whatever value vanilla extracted.
        state.showCape = true;
    }
}
