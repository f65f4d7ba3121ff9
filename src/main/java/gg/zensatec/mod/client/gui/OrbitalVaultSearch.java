/*
 * Decides whether a cosmetic passes the vault's filters. A null cosmetic or the caller's
 * favourites exclusion rejects it first, then the animated and rarity filters apply, where a null
 * rarity allows any. Last is a case-insensitive substring search on the name or id, where a blank
 * or null search matches everything, so " Wing " matches "Angel Wings".
 */
package gg.zensatec.mod.client.gui;

import java.util.Locale;

public final class OrbitalVaultSearch {

    private OrbitalVaultSearch() {}

    public static boolean matches(OrbitalVaultData.Cosmetic c,
                                  String search,
                                  boolean animatedOnly,
                                  OrbitalVaultData.Rarity rarity,
                                  boolean excludedByFavorites) {
        if (c == null) return false;
        if (excludedByFavorites) return false;
        if (animatedOnly && !c.animated()) return false;
        if (rarity != null && c.rarity() != rarity) return false;
        String term = search == null ? "" : search.strip().toLowerCase(Locale.ROOT);
        if (term.isEmpty()) return true;
        return c.name().toLowerCase(Locale.ROOT).contains(term)
                || c.id().toLowerCase(Locale.ROOT).contains(term);
    }
}
