package gg.zensatec.mod.client.social;

import net.minecraft.resources.Identifier;

/**
 * Collector tiers by the number of owned cosmetics, lowest first. Below the first threshold there
 * is no tier. Badge ids are "COLLECTOR_" + level; each tier has a 16x16 icon.
 */
public enum OrbitalCollectorTier {
    /**
     * Thresholds must rise in declaration order: forOwnedCount keeps the last tier reached, and
     * next() follows ordinal.
     */
    TIER_1(1, "I", 5),
    TIER_2(2, "II", 10),
    TIER_3(3, "III", 25),
    TIER_4(4, "IV", 50),
    TIER_5(5, "V", 100),
    TIER_6(6, "VI", 150);

    private final int level;
    private final String roman;
    private final int requiredOwned;
    private final Identifier texture;

    OrbitalCollectorTier(int level, String roman, int requiredOwned) {
        this.level = level;
        this.roman = roman;
        this.requiredOwned = requiredOwned;
        // For example, level 3 gives textures/gui/collector/tier_3.png.
        this.texture = Identifier.fromNamespaceAndPath("orbital", "textures/gui/collector/tier_" + level + ".png");
    }

    /**
     * The highest tier whose threshold is reached, or null below the first one.
     */
    public static OrbitalCollectorTier forOwnedCount(int owned) {
        OrbitalCollectorTier reached = null;
        for (OrbitalCollectorTier tier : values()) {
            // With 30 owned, the 5, 10 and 25 thresholds pass, so the result is TIER_3. Zero or a
            // negative count gives null.
            if (owned >= tier.requiredOwned) reached = tier;
        }
        return reached;
    }

    /**
     * Null for any level outside 1 to 6.
     */
    public static OrbitalCollectorTier forLevel(int level) {
        for (OrbitalCollectorTier tier : values()) {
            if (tier.level == level) return tier;
        }
        return null;
    }

    public int level() {
        return level;
    }

    /**
     * "Cosmetic Collector" is also the name the notifications fall back to.
     */
    public String label() {
        return "Cosmetic Collector " + roman;
    }

    public String roman() {
        return roman;
    }

    public int requiredOwned() {
        return requiredOwned;
    }

    /**
     * Null at the top tier.
     */
    public OrbitalCollectorTier next() {
        int index = ordinal() + 1;
        return index < values().length ? values()[index] : null;
    }

    public Identifier texture() {
        return texture;
    }
}
