/*
 * Checks that OrbitalSettings saves toggles to settings.json: it changes three, builds a second
 * instance over the same file as the next game start would, and reads them back.
 */
package gg.zensatec.mod.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gg.zensatec.mod.TestGame;

import java.lang.reflect.Constructor;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class OrbitalSettingsTest {
    /** A second instance over the same file is what the next start of the game reads. */
    private static OrbitalSettings restart() throws Exception {
        // The Path constructor is private, so reflection and setAccessible are needed to build a
        // second instance.
        Constructor<OrbitalSettings> constructor = OrbitalSettings.class.getDeclaredConstructor(Path.class);
        constructor.setAccessible(true);
        return constructor.newInstance(FabricLoader.getInstance().getConfigDir().resolve("orbital").resolve("settings.json"));
    }

    @Test
    void changedTogglesSurviveARestart() throws Exception {
        TestGame.start();
        OrbitalSettings settings = OrbitalSettings.get();
        settings.setReducedMotion(true);
        settings.setUiSounds(false);
        settings.setLargeLabels(true);
        OrbitalSettings restarted = restart();
        assertEquals(true, restarted.reducedMotion());
        assertEquals(false, restarted.uiSounds());
        assertEquals(true, restarted.largeLabels());
        // A toggle that was never changed still reads its value of true.
        assertEquals(true, restarted.tooltips());
        // Put back so other tests see the usual values; the last read shows that a reset is saved
        // too.
        settings.setReducedMotion(false);
        settings.setUiSounds(true);
        settings.setLargeLabels(false);
        assertEquals(false, restart().reducedMotion());
    }
}
