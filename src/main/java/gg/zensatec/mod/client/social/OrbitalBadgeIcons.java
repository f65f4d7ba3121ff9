package gg.zensatec.mod.client.social;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/**
 * Badge shown beside Orbital users' names: a marker glyph in the player's staff rank colour, or
 * the Orbital colour for everyone else.
 */
public final class OrbitalBadgeIcons {
    /**
     * Marker glyph appended to names in the tab list.
     */
    static final String MARKER = "\u2726";
    /**
     * Full-alpha ARGB. The nameplate badge also uses it as its tint.
     */
    static final int ORBITAL_COLOR = 0xFFA855F7;

    private OrbitalBadgeIcons() {
    }

    /**
     * The tab-list badge for a player, as a coloured text component.
     */
    public static Component tabBadge(UUID profileId, String profileName) {
        // withColor takes RGB, so the alpha byte is masked off.
        return Component.literal(MARKER).withColor(color(profileId, profileName) & 0xFFFFFF);
    }

    /**
     * ARGB colour of the player's primary staff rank, or the Orbital colour when there is none.
     */
    static int color(UUID profileId, String profileName) {
        OrbitalProfileRank rank = staffRank(profileId, profileName);
        return rank == null ? ORBITAL_COLOR : rank.color();
    }

    /**
     * The player's primary staff rank, or null when there is none.
     */
    static OrbitalProfileRank staffRank(UUID profileId, String profileName) {
        // The rank lookup is given both the UUID and the name.
        return OrbitalProfileRank.primaryStaffRank(OrbitalSocialNetwork.get().ranksForBadge(profileId, profileName));
    }
}
