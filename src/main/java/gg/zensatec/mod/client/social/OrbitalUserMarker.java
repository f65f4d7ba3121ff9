package gg.zensatec.mod.client.social;

import net.minecraft.network.chat.Component;

/**
 * Adds the Orbital badge to a display name.
 */
public final class OrbitalUserMarker {
    private OrbitalUserMarker() {
    }

    /**
     * Returns base followed by a space and the badge. A name that already ends with the badge's
     * text is returned unchanged, so the badge is never added twice.
     */
    public static Component append(Component base, Component badge) {
        if (base == null || badge == null) return base;
        String marker = badge.getString();
        // The check compares plain text only, so a name ending in the same glyph in another colour
        // counts as already badged. A badge with empty text adds nothing.
        if (marker.isEmpty() || base.getString().endsWith(marker)) return base;
        return Component.empty().append(base).append(Component.literal(" ")).append(badge);
    }
}
