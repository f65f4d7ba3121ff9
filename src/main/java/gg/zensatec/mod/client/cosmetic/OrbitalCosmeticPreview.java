/*
 * Holds a headwear cosmetic and a cape cosmetic in static fields, both starting null. set replaces
 * both together and clear resets both to null.
 */
package gg.zensatec.mod.client.cosmetic;

import gg.zensatec.mod.client.gui.OrbitalVaultData;

public final class OrbitalCosmeticPreview {
    private static OrbitalVaultData.Cosmetic headwearOverride;
    private static OrbitalVaultData.Cosmetic capeOverride;

    private OrbitalCosmeticPreview() {
    }

    public static void set(OrbitalVaultData.Cosmetic headwear, OrbitalVaultData.Cosmetic cape) {
        headwearOverride = headwear;
        capeOverride = cape;
    }

    public static OrbitalVaultData.Cosmetic headwear() {
        return headwearOverride;
    }

    public static OrbitalVaultData.Cosmetic cape() {
        return capeOverride;
    }

    public static void clear() {
        headwearOverride = null;
        capeOverride = null;
    }
}
