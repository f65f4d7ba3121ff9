package gg.zensatec.mod.client.social;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.Identifier;

/**
 * Profile ranks the social server sends in "ranks" arrays. Staff ranks are declared first, highest
 * precedence first; staff ranks have a 16x16 image, the others are drawn as a coloured text pill.
 */
public enum OrbitalProfileRank {
    /**
     * Declaration order is the precedence. parseAll's EnumSet iterates in this order, and
     * primaryStaffRank takes the first staff rank it meets, so staff ranks must stay above the
     * rest.
     */
    OWNER("Owner", 0xFFFFC84A, true),
    ADMIN("Admin", 0xFFFF6B6B, true),
    DEVELOPER("Developer", 0xFFA855F7, true),
    MODERATOR("Moderator", 0xFF4AA3FF, true),
    BETA_TESTER("Beta Tester", 0xFF61D96B, false),
    MEMBER("Member", 0xFFB8B8B8, false);

    private static final int TEXTURE_SIZE = 16;

    private final String label;
    private final int color;
    private final boolean staff;
    private final Identifier texture;

    OrbitalProfileRank(String label, int color, boolean staff) {
        this.label = label;
        this.color = color;
        this.staff = staff;
        // Only staff ranks get an image path from the lowercased name, for example
        // textures/gui/ranks/moderator.png.
        this.texture = staff
                ? Identifier.fromNamespaceAndPath("orbital", "textures/gui/ranks/" + name().toLowerCase(Locale.ROOT) + ".png")
                : null;
    }

    /**
     * Trimmed and case-insensitive; "DEV" counts as DEVELOPER. Unknown ids (including the
     * COLLECTOR_<n> badge ids) give null.
     */
    public static OrbitalProfileRank fromId(String id) {
        if (id == null) return null;
        // Locale.ROOT keeps the upper-casing independent of the system locale. " beta_tester "
        // matches BETA_TESTER, but the label "Beta Tester" does not.
        String key = id.trim().toUpperCase(Locale.ROOT);
        if (key.equals("DEV")) return DEVELOPER;
        for (OrbitalProfileRank rank : values()) {
            if (rank.name().equals(key)) return rank;
        }
        return null;
    }

    /**
     * Known ranks among the ids, without duplicates, in precedence order.
     */
    public static List<OrbitalProfileRank> parseAll(List<String> ids) {
        // The EnumSet drops duplicates and iterates in ordinal order, so the input's order has no
        // effect.
        EnumSet<OrbitalProfileRank> ranks = EnumSet.noneOf(OrbitalProfileRank.class);
        if (ids != null) {
            for (String id : ids) {
                OrbitalProfileRank rank = fromId(id);
                if (rank != null) ranks.add(rank);
            }
        }
        // The list is unmodifiable. Null or empty input gives an empty list.
        return List.copyOf(ranks);
    }

    /**
     * The highest staff rank among the ids, or null when there is none.
     */
    public static OrbitalProfileRank primaryStaffRank(List<String> ids) {
        for (OrbitalProfileRank rank : parseAll(ids)) {
            if (rank.staff) return rank;
        }
        return null;
    }

    public String id() {
        return name();
    }

    public String label() {
        return label;
    }

    public int color() {
        return color;
    }

    public boolean isStaffRank() {
        return staff;
    }

    public boolean hasTexture() {
        return texture != null;
    }

    /**
     * Null when hasTexture() is false.
     */
    public Identifier texture() {
        return texture;
    }

    public int textureWidth() {
        // Every rank reports 16, even a rank with no texture.
        return TEXTURE_SIZE;
    }

    public int textureHeight() {
        return TEXTURE_SIZE;
    }
}
