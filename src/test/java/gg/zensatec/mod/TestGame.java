package gg.zensatec.mod;

import com.google.gson.JsonObject;

import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;

import standin.backend.SocialBackend;
import standin.game.Game;
import standin.host.Launcher;

/**
 * Starts, once per test JVM, the backend replacement on a free loopback port, points the mod's own network
 * settings at it, and boots the stand-in game with the mod, the way the start command does.
 */
public final class TestGame {
    /**
     * Stays null until the first start(); the class lock guards it.
     */
    private static SocialBackend backend;

    private TestGame() {}

    public static synchronized Minecraft start() {
        if (backend == null) {
            try {
                // Port 0 lets the system pick a free port, and port() reports the one picked.
                backend = SocialBackend.start(0);
                // The settings are written before Game.start(), so the first boot already reads
                // them. They are written only once per JVM.
                Path config = Launcher.configDir().resolve("orbital").resolve("social-network.json");
                Files.createDirectories(config.getParent());
                JsonObject settings = new JsonObject();
                settings.addProperty("host", "127.0.0.1");
                settings.addProperty("port", backend.port());
                settings.addProperty("tls", false);
                Files.writeString(config, settings.toString());
            } catch (Exception e) {
                // Wrapped so that callers need no checked exception.
                throw new IllegalStateException(e);
            }
        }
        // Runs on every call, also once the backend exists.
        return Game.start();
    }

    /** How long a wait may take before it fails: generous, as it only bounds a failure on a slow or busy machine. */
    public static final long TIMEOUT_MILLIS = 30_000;

    /** Ticks the game, as it runs, until the condition holds; fails after TIMEOUT_MILLIS. */
    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so one that holds at once costs no
            // tick. The message gives whole seconds, 30_000 / 1000 = 30.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Not reached within " + TIMEOUT_MILLIS / 1000 + " s; " + Game.screenText());
            Game.tick(1);
            try {
                // About 20 ms between ticks, so a wait of 30 s allows roughly 1500 ticks plus the
                // time the ticks themselves take.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Renders frames, as the game runs, until the drawn text has held still over four of them: a screen's intro, a
     * modal's and a toast's slide first draw it off where its click lands. The last frame is then at rest.
     */
    public static void settled() {
        List<List<String>> frames = new ArrayList<>();
        until(() -> {
            Game.renderFrame();
            // Each drawn text becomes "text at x,y", so frames compare equal only if both the text
            // and its position match.
            frames.add(Game.frameTexts().stream().map(text -> text.text() + " at " + text.x() + "," + text.y()).toList());
            // At least four frames are always rendered, even on a screen that is still from the
            // start. A single distinct value means the last four frames are identical.
            return frames.size() >= 4 && frames.subList(frames.size() - 4, frames.size()).stream().distinct().count() == 1;
        });
    }

    /** Connects the mod's network again if a test stopped it, and waits until it is signed in. */
    public static void reconnect() {
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        // reconnectNow() is called only when the network is disconnected, so a live session is not
        // dropped.
        if (!network.isConnected()) network.reconnectNow();
        until(network::isConnected);
    }

    /** Whether the last frame drew this text. */
    public static boolean drawn(String text) {
        return Game.frameTexts().stream().anyMatch(drawnText -> drawnText.text().equals(text));
    }

    /** The visible widget with this label; fails, showing the screen, when there is none. */
    public static AbstractWidget widget(String label) {
        AbstractWidget widget = Game.widget(label);
        if (widget == null) throw new AssertionError("No widget " + label + " in\n" + Game.screenText());
        return widget;
    }

    public static SocialBackend backend() {
        // Calls start(), so the backend exists and Game.start() has run before the port is read.
        start();
        return backend;
    }
}
