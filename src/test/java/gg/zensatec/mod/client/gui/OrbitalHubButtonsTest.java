/*
 * Drives the running client through its title and pause screens to check the Orbital hub: each hub
 * row opens the screen class listed in ROWS and returns to the same hub, the player doll renders
 * with the equipped cape texture, and the rows collapse to icons on a narrow window. A second test
 * serves a signed update manifest over a local TLS file server and points the updater's settings
 * file at it. It then checks that the title screen's update button shows only while the updater
 * reports an available update. Both tests undo their changes in finally blocks: the equipped cape,
 * the updater settings, and an updater check still running.
 */
package gg.zensatec.mod.client.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;
import gg.zensatec.mod.client.updater.OrbitalUpdateScreen;
import gg.zensatec.mod.client.updater.OrbitalUpdater;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.game.Game;
import standin.web.StaticFileServer;
import standin.web.Tls;

class OrbitalHubButtonsTest {
    /**
     * Insertion order matters: LinkedHashMap makes the loop click rows in this order, and each
     * entry pairs the label Game.click looks up with the screen class that click must open.
     */
    private static final Map<String, Class<? extends Screen>> ROWS = new LinkedHashMap<>();

    static {
        ROWS.put("Link", FeaturePlaceholderScreen.class);
        ROWS.put("Social", OrbitalSocialScreen.class);
        ROWS.put("Vault", OrbitalVaultScreen.class);
        ROWS.put("Notifications", OrbitalNotificationCenterScreen.class);
        ROWS.put("Settings", OrbitalSettingsScreen.class);
        ROWS.put("Profile", OrbitalProfileScreen.class);
    }

    /** Clicks every hub row and Profile on the open hub screen: each opens its screen, draws it, and goes back. */
    private static void everyRowOpensItsScreen(Screen hub) {
        for (Map.Entry<String, Class<? extends Screen>> row : ROWS.entrySet()) {
            Game.click(row.getKey());
            Screen opened = assertInstanceOf(row.getValue(), Game.screen(), row.getKey());
            Game.tick(2);
            // Only the placeholder screen is left through its own Back button, after its text is
            // checked; every other screen is closed with onClose, and in both cases the hub must
            // be the very same instance afterwards.
            if (opened instanceof FeaturePlaceholderScreen) {
                assertTrue(Game.screenText().contains("\"Coming soon\""), Game.screenText());
                Game.click("Back");
            } else {
                opened.onClose();
            }
            assertSame(hub, Game.screen(), row.getKey());
        }
    }

    /**
     * Renders one frame first so skinSubmissions holds this screen's doll draws, then reports
     * whether any submitted skin used exactly this texture string.
     */
    private static boolean dollWears(String texture) {
        Game.renderFrame();
        return Game.skinSubmissions().stream().anyMatch(submission -> texture.equals(submission.texture()));
    }

    @Test
    void titleAndPauseHubsOpenEveryRowAndTheDollWearsTheEquippedCape() {
        TestGame.start();
        TestGame.until(() -> OrbitalSocialNetwork.get().isConnected());
        OrbitalVaultData vault = OrbitalVaultData.get();
        // Takes the cheapest cape in the catalog so the purchase branch costs as little as
        // possible; orElseThrow fails the test if the catalog has no cape.
        OrbitalVaultData.Cosmetic cape = OrbitalVaultData.catalog().stream().filter(c -> c.slot() == OrbitalVaultData.Slot.CAPE)
                .min(Comparator.comparingInt(OrbitalVaultData.Cosmetic::price)).orElseThrow();
        // A cape already owned from an earlier run is only equipped, not bought again.
        if (vault.isOwned(cape.id())) vault.equip(cape);
        else vault.purchaseAndEquip(cape);
        // The texture is read only after isEquipped turns true, so it names the cape just
        // equipped.
        TestGame.until(() -> vault.isEquipped(cape.id()));
        String texture = vault.equippedCapeTexture().toString();
        try {
            Game.leaveWorld();
            Screen title = assertInstanceOf(TitleScreen.class, Game.screen());
            assertTrue(dollWears(texture));
            everyRowOpensItsScreen(title);

            // Joining a world and pressing Escape is how the pause hub is reached.
            Game.joinWorld("Hubert4");
            Game.press(GLFW.GLFW_KEY_ESCAPE);
            Screen pause = assertInstanceOf(PauseScreen.class, Game.screen());
            assertTrue(dollWears(texture));
            everyRowOpensItsScreen(pause);

            // Below 700 wide the rows are 20x20 icons at the right edge.
            pause.init(Game.minecraft(), 640, 360);
            // The expected line fixes both the icon size and the exact position the narrow layout
            // gives the Link row at 640 by 360.
            assertTrue(Game.screenText().contains("Button \"Link\" at 606,98 size 20x20"), Game.screenText());
        } finally {
            // Unequipping here keeps the cape off for later tests even if an assertion above
            // failed.
            vault.unequip(OrbitalVaultData.Slot.CAPE);
            Game.leaveWorld();
        }
    }

    /** Serves a manifest for this version signed with a fresh key, and points the updater at it. */
    private static void publish(StaticFileServer server, Path root, String version, Path settings) throws Exception {
        // A fresh key pair on each call means the settings file must carry the matching public
        // key, which is why both files are written together.
        KeyPair key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The url names a jar on the same server; sha is a fixed 64-character string placed both
        // in the signed text and in the manifest.
        String url = server.url() + "orbital-" + version + ".jar", sha = "ab".repeat(32);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key.getPrivate());
        // Signs the UTF-8 bytes of the canonical text built from the same version, Minecraft
        // version, channel, url and hash that the manifest lists next.
        signer.update(OrbitalUpdater.canonical(version, "1.21.11", "beta", url, sha).getBytes(StandardCharsets.UTF_8));
        Files.writeString(root.resolve("manifest.properties"), "version=" + version + "\nminecraft=1.21.11\nchannel=beta\nurl=" + url
                + "\nsha256=" + sha + "\nsignature=" + Base64.getEncoder().encodeToString(signer.sign()) + "\n");
        // Overwrites the real updater settings with this server's manifest URL and the public key
        // as Base64 of its encoded form; the caller restores the original text afterwards.
        Files.writeString(settings, "manifest=" + server.url() + "manifest.properties\nchannel=beta\npublicKey="
                + Base64.getEncoder().encodeToString(key.getPublic().getEncoded()) + "\n");
    }

    private static boolean updateButtonShown() {
        Game.tick(1);
        // Ticks once so the screen reflects the current updater state, then looks for the button's
        // line at its fixed spot; a line marked hidden does not count as shown.
        return Game.screenText().lines().anyMatch(line -> line.startsWith("  Button \"↓\" at 928,34 size 23x23") && !line.contains("hidden"));
    }

    @Test
    void titleUpdateButtonShowsOnlyWhileAnUpdateIsAvailableAndOpensTheUpdateScreen(@TempDir Path root) throws Exception {
        TestGame.start();
        Path settings = FabricLoader.getInstance().getConfigDir().resolve("orbital").resolve("updater").resolve("updater.properties");
        // Kept so the finally block can restore the settings file that publish overwrites.
        String original = Files.readString(settings);
        // The trust store path comes from the javax.net.ssl.trustStore system property and its
        // directory is handed to Tls.ensure; without that property Path.of throws.
        Tls tls = Tls.ensure(Path.of(System.getProperty("javax.net.ssl.trustStore")).getParent());
        OrbitalUpdater updater = OrbitalUpdater.get();
        // Port 0 lets the server pick a free port, and every link is built from its url().
        try (StaticFileServer server = new StaticFileServer(tls, root, 0)) {
            // Version 9.0.0 is the newer case, after which the test waits for AVAILABLE.
            publish(server, root, "9.0.0", settings);
            updater.checkAsync();
            TestGame.until(() -> updater.state() == OrbitalUpdater.State.AVAILABLE);
            Game.leaveWorld();
            assertTrue(updateButtonShown());
            Game.click("↓");
            assertInstanceOf(OrbitalUpdateScreen.class, Game.screen());
            Game.click("Later");
            assertInstanceOf(TitleScreen.class, Game.screen());
            assertTrue(updateButtonShown());

            // A later check that finds nothing newer hides it again.
            publish(server, root, "0.1.0", settings);
            // Republishing as 0.1.0 gives the older case, and the wait expects UP_TO_DATE.
            updater.checkAsync();
            TestGame.until(() -> updater.state() == OrbitalUpdater.State.UP_TO_DATE);
            assertFalse(updateButtonShown());
            // A fresh title screen after leaving the world must not show the button either.
            Game.leaveWorld();
            assertFalse(updateButtonShown());
        } finally {
            Files.writeString(settings, original);
            // Waits out a check still in flight so it cannot finish during a later test.
            TestGame.until(() -> updater.state() != OrbitalUpdater.State.CHECKING);
        }
    }
}
