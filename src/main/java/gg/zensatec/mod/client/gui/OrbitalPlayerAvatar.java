/*
 * Draws a square player avatar: a rounded frame with a border color chosen by selection, the
 * player's face on top when a skin can be found, and an optional status dot in the bottom-right
 * corner. The face comes from a supplier built by skinSupplier. For the local player that supplier
 * is built fresh on each call. For anyone else it is kept in a shared concurrent map, keyed by
 * lowercase UUID or, failing that, lowercase name. Any exception while resolving or drawing the
 * face is swallowed, so only the frame is shown.
 */
package gg.zensatec.mod.client.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public final class OrbitalPlayerAvatar {
    /**
     * Entries are added but never removed here, so there is one supplier per distinct key. Inputs
     * that differ only in case or surrounding spaces share an entry.
     */
    private static final Map<String, Supplier<PlayerSkin>> SKINS = new ConcurrentHashMap<>();

    private OrbitalPlayerAvatar() {
    }

    /**
     * Shorthand for an avatar that is neither online nor selected.
     */
    public static void draw(GuiGraphicsExtractor context, String username, String uuid, int x, int y, int size) {
        draw(context, username, uuid, x, y, size, false, false);
    }

    public static void draw(GuiGraphicsExtractor context, String username, String uuid, int x, int y, int size, boolean online, boolean selected) {
        int border = selected ? 0xFFA855F7 : 0xFF454047;
        OrbitalDraw.roundedRect(context, x, y, size, size, 4, 0xFF171419);
        OrbitalDraw.roundedBorder(context, x, y, size, size, 4, border);
        try {
            Supplier<PlayerSkin> textures = skinSupplier(username, uuid);
            PlayerSkin skin = textures.get();
            if (skin != null) {
                // The face is inset one pixel on each side so the border stays visible. Math.max
                // keeps the face size at least 1, so a size of 2 gives 1 instead of 0.
                PlayerFaceExtractor.extractRenderState(context, skin, x + 1, y + 1, Math.max(1, size - 2));
            }
        } catch (Throwable ignored) {
            // Skin lookup failed; only the frame is drawn.
        }
        if (online) {
            // The dot is a quarter of the avatar but never under 4 pixels. For size 32 the dot is
            // 8 pixels, drawn at x+24, y+24.
            int dot = Math.max(4, size / 4);
            int dx = x + size - dot;
            int dy = y + size - dot;
            // This dark backing is one pixel larger than the dot on every side. It also reaches
            // one pixel past the avatar's bottom-right edge, forming a ring around the dot.
            context.fill(dx - 1, dy - 1, x + size + 1, y + size + 1, 0xFF151218);
            OrbitalDraw.roundedRect(context, dx, dy, dot, dot, Math.max(2, dot / 2), 0xFF55FF77);
        }
    }

    private static Supplier<PlayerSkin> skinSupplier(String username, String uuid) {
        Minecraft client = Minecraft.getInstance();
        String cleanName = username == null ? "" : username.trim();
        String cleanUuid = uuid == null ? "" : uuid.trim();
        String key = !cleanUuid.isBlank() ? cleanUuid.toLowerCase() : cleanName.toLowerCase();
        // The local player is matched by UUID or by name, both case-insensitively.
        if (client != null && client.getGameProfile() != null) {
            boolean sameUuid = !cleanUuid.isBlank() && client.getGameProfile().id() != null
                    && cleanUuid.equalsIgnoreCase(client.getGameProfile().id().toString());
            boolean sameName = !cleanName.isBlank() && cleanName.equalsIgnoreCase(client.getGameProfile().name());
            if (sameUuid || sameName) {
                // This supplier is not cached, so it follows skin changes. It uses the player
                // entity while one exists, otherwise the render cache entry for the player's own
                // resolved profile.
                return () -> client.player != null
                        ? client.player.getSkin()
                        : client.playerSkinRenderCache()
                        .getOrDefault(ResolvableProfile.createResolved(client.getGameProfile()))
                        .playerSkin();
            }
        }
        // computeIfAbsent builds the profile only the first time a key is seen.
        return SKINS.computeIfAbsent(key, unused -> {
            ResolvableProfile component;
            // UUID.fromString throws on malformed text, and the catch then falls back to a
            // name-based profile. For example, uuid "abc" gives a name profile that is still
            // stored under the key "abc".
            try {
                component = !cleanUuid.isBlank()
                        ? ResolvableProfile.createUnresolved(UUID.fromString(cleanUuid))
                        : ResolvableProfile.createUnresolved(cleanName);
            } catch (Exception ignored) {
                component = ResolvableProfile.createUnresolved(cleanName);
            }
            ResolvableProfile profile = component;
            // The profile is fixed, but the cache is read again on each get, so a skin can appear
            // once the profile has resolved.
            return () -> Minecraft.getInstance().playerSkinRenderCache().getOrDefault(profile).playerSkin();
        });
    }
}
