/*
 * Checks what the client entry point sets up. The cosmetic feature layers are registered on the
 * avatar renderer in a fixed order. The V, J, N, O and apostrophe keys act only in a world with
 * the window focused. The middle button opens a profile only for another player under the
 * crosshair, and not while in spectator mode. Each step clears the screen first, so every
 * assertion sees the result of a single input.
 */
package gg.zensatec.mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.gui.OrbitalFriendQuickMenuScreen;
import gg.zensatec.mod.client.gui.OrbitalNotificationCenterScreen;
import gg.zensatec.mod.client.gui.OrbitalNotifications;
import gg.zensatec.mod.client.gui.OrbitalProfileScreen;
import gg.zensatec.mod.client.gui.OrbitalQuickOutfitScreen;
import gg.zensatec.mod.client.gui.OrbitalVaultScreen;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.game.Game;

class OrbitalModClientTest {
    /**
     * Clears any open screen and presses the key. After one tick, it returns whatever screen that
     * tick opened, or null.
     */
    private static Screen pressAndTick(int key) {
        Game.minecraft().gui.setScreen(null);
        Game.press(key);
        Game.tick(1);
        return Game.screen();
    }

    /**
     * A null target means nothing is under the crosshair. The click is at a fixed point and its
     * result is read after one tick.
     */
    private static Screen middleClickOn(String target) {
        Game.minecraft().gui.setScreen(null);
        Game.target(target);
        Game.mouse(GLFW.GLFW_MOUSE_BUTTON_MIDDLE, 480, 270);
        Game.tick(1);
        return Game.screen();
    }

    @Test
    void entryPointRegistersLayersAndEachKeyOpensItsScreenOnlyUnderItsConditions() throws Exception {
        TestGame.start();
        // assertEquals on lists also checks order, so these six layers must be registered in
        // exactly this sequence.
        assertEquals(List.of("OrbitalWingFeatureRenderer", "OrbitalTailFeatureRenderer", "OrbitalBackItemFeatureRenderer",
                "OrbitalHandheldFeatureRenderer", "OrbitalBalloonFeatureRenderer", "OrbitalHeadItemFeatureRenderer"),
                Game.avatarRenderer().layers().stream().map(layer -> layer.getClass().getSimpleName()).toList());

        // On the title screen no key opens anything, and the ignored presses are consumed, not kept for later.
        Game.leaveWorld();
        // These presses are queued while the title screen is up, and the single tick below handles
        // them all.
        for (int key : new int[]{GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_J, GLFW.GLFW_KEY_N, GLFW.GLFW_KEY_O, GLFW.GLFW_KEY_APOSTROPHE}) Game.press(key);
        Game.tick(1);
        assertInstanceOf(TitleScreen.class, Game.screen());
        // After joining, another tick with no screen shows the ignored presses were not replayed.
        Game.joinWorld("Alice");
        Game.tick(1);
        assertNull(Game.screen());

        assertInstanceOf(OrbitalVaultScreen.class, pressAndTick(GLFW.GLFW_KEY_V));
        assertInstanceOf(OrbitalFriendQuickMenuScreen.class, pressAndTick(GLFW.GLFW_KEY_J));
        assertInstanceOf(OrbitalNotificationCenterScreen.class, pressAndTick(GLFW.GLFW_KEY_N));
        assertInstanceOf(OrbitalQuickOutfitScreen.class, pressAndTick(GLFW.GLFW_KEY_O));
        // With no incoming message to answer, the reply key only raises a toast on the HUD.
        assertNull(pressAndTick(GLFW.GLFW_KEY_APOSTROPHE));
        // The toast text is read from the notification history, because the HUD draws it only once
        // it has faded in.
        assertEquals("No recent incoming direct message.", OrbitalNotifications.get().history().getFirst().message());
        TestGame.until(() -> TestGame.drawn("Quick Reply")); // drawn once it fades in

        // With the window unfocused, the same V press that opened the Vault above opens nothing.
        Game.focus(false);
        assertNull(pressAndTick(GLFW.GLFW_KEY_V));
        Game.focus(true);

        // The middle button opens the profile of another player under the crosshair only.
        assertNull(middleClickOn(null));
        // Targeting the local player's own name opens no profile.
        assertNull(middleClickOn(Game.minecraft().getGameProfile().name()));
        Game.spectator(true);
        assertNull(middleClickOn("Alice"));
        Game.spectator(false);
        Screen profile = middleClickOn("Alice");
        assertInstanceOf(OrbitalProfileScreen.class, profile);
        // Reads the private targetUsername field by reflection, so renaming that field breaks this
        // test.
        var target = OrbitalProfileScreen.class.getDeclaredField("targetUsername");
        target.setAccessible(true);
        assertEquals("Alice", target.get(profile));
        // Escape closes the profile and leaving the world returns to the title screen, so later
        // tests start from there.
        Game.press(GLFW.GLFW_KEY_ESCAPE);
        Game.leaveWorld();
    }
}
