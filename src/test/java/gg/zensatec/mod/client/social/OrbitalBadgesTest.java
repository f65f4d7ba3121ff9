package gg.zensatec.mod.client.social;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gg.zensatec.mod.Peer;
import gg.zensatec.mod.TestGame;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.game.Game;

/** J51: the Orbital badge in the tab list (OrbitalUserMarker, OrbitalBadgeIcons) and over name tags (OrbitalWorldNameplateBadge). */
class OrbitalBadgesTest {
    /** The badges a world frame submits, as "texture at x", for players 4 blocks in front of the local one. */
    private static List<String> nameplateBadges() {
        // Only custom submissions with a texture under /gui/ count as badges. One not at z 4 and
        // height 0.68 is kept but tagged "(misplaced)", so a wrong position fails the comparison
        // instead of vanishing from it.
        return Game.renderWorld().stream().filter(s -> s.kind().equals("custom") && s.texture().contains("/gui/"))
                .map(s -> s.texture() + " at " + Math.round(s.x()) + (Math.abs(s.z() - 4) < 0.01 && Math.abs(s.y() - 0.68) < 0.01 ? "" : " (misplaced)")).toList();
    }

    @Test
    void tabListAndNameplatesBadgeYourselfAndRecognisedUsersOnly() throws Exception {
        TestGame.start();
        TestGame.until(() -> OrbitalSocialNetwork.get().isConnected());
        String me = Game.minecraft().getGameProfile().name();
        try (Peer ivy = new Peer("Ivy51"); Peer moderator = new Peer("Moderator")) {
            // Ivy51 at x=-2, Moderator at x=0, Jack51 (not an Orbital user) at x=2.
            Game.joinWorld("Ivy51", "Moderator", "Jack51");
            // The local player is badged without being a peer. Jack51 has no Orbital connection
            // and stays plain, which fixes the entry order the checks below index into.
            TestGame.until(() -> Game.tabList().equals(List.of(me + " \u2726", "Ivy51 \u2726", "Moderator \u2726", "Jack51")));

            // A tab name carrying the local username as a whole word (any case) gets the badge too.
            for (String[] shown : new String[][]{{"[VIP] " + me, " \u2726"}, {"<" + me.toUpperCase() + ">", " \u2726"}, {"[VIP] " + me + "s", ""},
                    {"x" + me, ""}, {me + "_2", ""}}) {
                Game.tabDisplayName("Jack51", shown[0]);
                // Index 3 is Jack51's entry, so each display name is checked where the plain name
                // stood.
                assertEquals(shown[0] + shown[1], Game.tabList().get(3));
            }
            // A null display name puts the plain "Jack51" back before the name-tag checks.
            Game.tabDisplayName("Jack51", null);

            // Name tags: the Orbital badge, or the staff rank's image once the profile is known; none for Jack51 or
            // the local player (no name tag), none for an invisible player.
            TestGame.until(() -> nameplateBadges().equals(List.of("orbital:textures/gui/badge/nameplate_badge.png at -2",
                    "orbital:textures/gui/ranks/moderator.png at 0")));
            // An invisible player's badge disappears, while the other player's badge is
            // unaffected.
            Game.invisible("Ivy51", true);
            assertEquals(List.of("orbital:textures/gui/ranks/moderator.png at 0"), nameplateBadges());
            Game.invisible("Ivy51", false);
        } finally {
            // Leaving in finally returns the game to the menu even when an assertion fails, so
            // later tests do not start inside this world.
            Game.leaveWorld();
        }
    }
}
