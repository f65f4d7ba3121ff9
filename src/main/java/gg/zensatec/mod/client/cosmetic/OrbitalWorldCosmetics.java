/*
 * Keeps a snapshot of the player behind each avatar render state so that render-time code can look
 * up which cosmetic a player wears in a given slot. track stores the player's UUID, name, whether
 * it is the local player and a weak reference to the entity, keyed by render state; trackedAvatar
 * and the state-based equipped read that entry back later. For the local player, cosmetics come
 * from the vault, and wings use the active outfit's variant. For other players, a cosmetic is
 * returned only when the social network is connected and recognizes them, and it is resolved from
 * their public profile through the vault.
 */
package gg.zensatec.mod.client.cosmetic;

import gg.zensatec.mod.client.gui.OrbitalVaultData;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

/** Resolves which visible players should receive Orbital world cosmetics. */
public final class OrbitalWorldCosmetics {
  private OrbitalWorldCosmetics() {}

  /**
   * The snapshot keeps the entity only weakly, so a stored entry does not keep a player object
   * alive.
   */
  private record RenderedPlayer(UUID uuid, String name, boolean local, WeakReference<Avatar> entity) {}

  /**
   * Weak keys let an entry drop out once its render state is no longer referenced elsewhere, and
   * the synchronized wrapper serializes each put and get.
   */
  private static final Map<AvatarRenderState, RenderedPlayer> RENDERED_PLAYERS =
      Collections.synchronizedMap(new WeakHashMap<>());

  public static void track(AvatarRenderState state, Avatar player) {
    Minecraft client = Minecraft.getInstance();
    // Nothing is recorded without a local player, because the local flag is decided by comparing
    // against client.player.
    if (state == null || player == null || client.player == null) return;
    RENDERED_PLAYERS.put(state, new RenderedPlayer(
        player.getUUID(),
        player.getName().getString(),
        player == client.player,
        new WeakReference<>(player)));
  }

  public static Avatar trackedAvatar(AvatarRenderState state) {
    if (state == null) return null;
    RenderedPlayer player = RENDERED_PLAYERS.get(state);
    // Returns null when the state was never tracked or when the player entity has already been
    // collected.
    return player == null || player.entity() == null ? null : player.entity().get();
  }

  public static OrbitalVaultData.Cosmetic equipped(Avatar player, OrbitalVaultData.Slot slot) {
    Minecraft client = Minecraft.getInstance();
    // Returns null for an invisible player or when no world is loaded, so that no cosmetic is
    // drawn for them.
    if (client.player == null || client.level == null || player == null || player.isInvisible()) return null;
    OrbitalVaultData vault = OrbitalVaultData.get();
    // The local player uses their own equipped cosmetics from the vault.
    if (player == client.player) {
      OrbitalVaultData.Cosmetic equipped = vault.equipped(slot);
      // Only wing cosmetics go through wingForWorld with a variant; every other slot returns the
      // vault entry unchanged.
      if (slot == OrbitalVaultData.Slot.WINGS && OrbitalWingRenderer.isWingCosmetic(equipped)) {
        String variantId = vault.outfitWingVariantId(vault.activeOutfitIndex(), equipped.id());
        return vault.wingForWorld(equipped, variantId);
      }
      return equipped;
    }
    String username = player.getName().getString();
    UUID uuid = player.getUUID();
    OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
    if (!network.isConnected() || !network.isRecognizedOrbitalUser(uuid, username)) return null;

    OrbitalSocialNetwork.PublicProfile profile = network.publicProfile(username);
    if (profile == null || profile.equipped() == null) return null;
    // The profile's equipped map is keyed by the slot's enum name, so Slot.WINGS looks up the key
    // "WINGS" and then resolves that id through the vault.
    OrbitalVaultData.Cosmetic equipped = vault.find(profile.equipped().get(slot.name()));
    if (slot == OrbitalVaultData.Slot.WINGS && OrbitalWingRenderer.isWingCosmetic(equipped)) {
      String variantId = network.worldWingVariant(username, equipped.id());
      return vault.wingForWorld(equipped, variantId);
    }
    return equipped;
  }

  public static OrbitalVaultData.Cosmetic equipped(
      AvatarRenderState state, OrbitalVaultData.Slot slot) {
    Minecraft client = Minecraft.getInstance();
    // state must not be null, because isInvisible is read from it directly.
    if (client.player == null || client.level == null || state.isInvisible) return null;
    RenderedPlayer player = RENDERED_PLAYERS.get(state);
    // A state that was never passed to track has no snapshot, so it gets no cosmetic.
    if (player == null) return null;
    OrbitalVaultData vault = OrbitalVaultData.get();
    // The local player uses their own equipped cosmetics from the vault.
    if (player.local()) {
      OrbitalVaultData.Cosmetic equipped = vault.equipped(slot);
      if (slot == OrbitalVaultData.Slot.WINGS && OrbitalWingRenderer.isWingCosmetic(equipped)) {
        String variantId = vault.outfitWingVariantId(vault.activeOutfitIndex(), equipped.id());
        return vault.wingForWorld(equipped, variantId);
      }
      return equipped;
    }
    OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
    if (!network.isConnected() || !network.isRecognizedOrbitalUser(player.uuid(), player.name())) {
      return null;
    }

    OrbitalSocialNetwork.PublicProfile profile = network.publicProfile(player.name());
    if (profile == null || profile.equipped() == null) return null;
    OrbitalVaultData.Cosmetic equipped = vault.find(profile.equipped().get(slot.name()));
    if (slot == OrbitalVaultData.Slot.WINGS && OrbitalWingRenderer.isWingCosmetic(equipped)) {
      String variantId = network.worldWingVariant(player.name(), equipped.id());
      return vault.wingForWorld(equipped, variantId);
    }
    return equipped;
  }
}
