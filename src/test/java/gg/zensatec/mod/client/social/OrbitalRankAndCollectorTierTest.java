/*
 * Checks how Orbital staff and member ranks are read from loose id strings, how the highest staff
 * rank is picked, and how owned-cosmetic counts map to collector tiers. Both tests also confirm
 * that every textured rank and a collector tier have their image on the classpath.
 */
package gg.zensatec.mod.client.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class OrbitalRankAndCollectorTierTest {
    @Test
    void rankIdsParseLooselyAndTheHighestStaffRankIsPrimary() {
        // Surrounding spaces are ignored, and the short id "dev" resolves to DEVELOPER.
        assertEquals(OrbitalProfileRank.DEVELOPER, OrbitalProfileRank.fromId(" dev "));
        assertEquals(OrbitalProfileRank.MODERATOR, OrbitalProfileRank.fromId("moderator"));
        // Collector badge ids belong to OrbitalCollectorTier; unknown ids and null are not ranks.
        for (String id : new String[]{"COLLECTOR_3", "VIP", "", null}) assertNull(OrbitalProfileRank.fromId(id));
        // Null and unknown ids are dropped, "DEV" and "Developer" collapse into one DEVELOPER, and
        // the result is ordered highest rank first, whatever the input order.
        assertEquals(List.of(OrbitalProfileRank.ADMIN, OrbitalProfileRank.DEVELOPER, OrbitalProfileRank.BETA_TESTER, OrbitalProfileRank.MEMBER),
                OrbitalProfileRank.parseAll(Arrays.asList("MEMBER", "DEV", null, "beta_tester", "Developer", "VIP", "admin")));
        assertEquals(OrbitalProfileRank.OWNER, OrbitalProfileRank.primaryStaffRank(List.of("MODERATOR", "DEVELOPER", "OWNER", "ADMIN")));
        assertEquals(OrbitalProfileRank.ADMIN, OrbitalProfileRank.primaryStaffRank(List.of("MODERATOR", "DEVELOPER", "ADMIN")));
        // MEMBER is not a staff rank, so the lowercase "dev" outranks MODERATOR here.
        assertEquals(OrbitalProfileRank.DEVELOPER, OrbitalProfileRank.primaryStaffRank(List.of("MEMBER", "MODERATOR", "dev")));
        assertNull(OrbitalProfileRank.primaryStaffRank(List.of("MEMBER", "BETA_TESTER")));
        // A null list gives no rank rather than failing.
        assertNull(OrbitalProfileRank.primaryStaffRank(null));
        // Staff ranks are drawn as their image (shipped under textures/gui/ranks), the others as a coloured pill.
        for (OrbitalProfileRank rank : OrbitalProfileRank.values()) {
            // Passing the rank id as the message makes a failure name the rank.
            assertEquals(rank.isStaffRank(), rank.hasTexture(), rank.id());
            if (rank.hasTexture()) assertTrue(OrbitalProfileRank.class.getResource("/assets/orbital/" + rank.texture().path()) != null, rank.id());
        }
        assertFalse(OrbitalProfileRank.BETA_TESTER.isStaffRank());
    }

    @Test
    void collectorTierFollowsTheOwnedCountThresholds() {
        // Traced: 4 gives no tier, 5 gives level 1, 10 gives 2, 25 gives 3, 50 gives 4, 100 gives
        // 5 and 150 gives 6. 179 stays at 6, and counts of zero or below give none.
        int[] counts = {-3, 0, 4, 5, 9, 10, 24, 25, 49, 50, 99, 100, 149, 150, 179};
        Integer[] levels = {null, null, null, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
        for (int i = 0; i < counts.length; i++) {
            OrbitalCollectorTier tier = OrbitalCollectorTier.forOwnedCount(counts[i]);
            assertEquals(levels[i], tier == null ? null : tier.level(), "owned " + counts[i]);
        }
        OrbitalCollectorTier third = OrbitalCollectorTier.forLevel(3);
        assertEquals("Cosmetic Collector III", third.label());
        assertEquals(50, third.next().requiredOwned());
        // Level 6 is the top tier, so it has no next tier and level 7 does not exist.
        assertNull(OrbitalCollectorTier.forLevel(6).next());
        assertNull(OrbitalCollectorTier.forLevel(7));
        assertTrue(OrbitalCollectorTier.class.getResource("/assets/orbital/" + third.texture().path()) != null);
    }
}
