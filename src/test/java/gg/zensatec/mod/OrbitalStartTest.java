/*
 * Starts the game once, then checks in one pass that the mod loads end to end: the system class
 * loader, the version read from the mod metadata, the order of both initializers' log lines, an
 * applied mixin, the disabled updater and the six hub buttons on the title screen. Each check
 * depends on the start call made first.
 */
package gg.zensatec.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.zensatec.mod.client.mixin.PlayerSkinWidgetAccessor;
import gg.zensatec.mod.client.updater.OrbitalUpdater;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;

import standin.game.Game;

class OrbitalStartTest {
    @Test
    void loaderReadsTheModJsonCallsBothEntryPointsAndAppliesTheMixins() throws Exception {
        // Must run first, because every later assertion reads state this start sets up.
        TestGame.start();
        // Canary: without the system class loader setting nothing below is mixed in.
        assertEquals("standin.host.MixinClassLoader", ClassLoader.getSystemClassLoader().getClass().getName());
        assertSame(ClassLoader.getSystemClassLoader(), getClass().getClassLoader());
        assertEquals("0.1.0", FabricLoader.getInstance().getModContainer("orbital").orElseThrow()
                .getMetadata().getVersion().getFriendlyString());
        String log = Files.readString(Path.of(System.getProperty("org.slf4j.simpleLogger.logFile")));
        // indexOf gives -1 for a missing line, so the first check fails when the common message is
        // absent and the second fails when the client message is absent or comes first.
        assertTrue(log.indexOf("Orbital initializing") >= 0 && log.indexOf("Orbital initializing") < log.indexOf("Orbital client UI ready"), log);
        // Holds only when the accessor interface has been mixed into the widget class.
        assertTrue(PlayerSkinWidgetAccessor.class.isAssignableFrom(PlayerSkinWidget.class));
        // The shipped placeholder key leaves the start-up update check disabled.
        assertEquals(OrbitalUpdater.State.DISABLED, OrbitalUpdater.get().state());
        assertEquals("Updater disabled: publisher must embed a trusted release public key.", OrbitalUpdater.get().message());
        Game.minecraft().gui.setScreen(new TitleScreen());
        String title = Game.screenText();
        // Each hub must show in the screen text as, for example, Button "Vault".
        for (String hub : new String[]{"Link", "Social", "Vault", "Notifications", "Settings", "Profile"})
            assertTrue(title.contains("Button \"" + hub + "\""), title);
    }
}
