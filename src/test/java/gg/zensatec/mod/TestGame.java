package gg.zensatec.mod;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import standin.backend.SocialBackend;
import standin.game.Game;
import standin.host.Launcher;

/**
 * Starts, once per test JVM, the backend replacement on a free loopback port, points the mod's own network
 * settings at it, and boots the stand-in game with the mod, the way the start command does.
 */
public final class TestGame {
    private static SocialBackend backend;

    private TestGame() {}

    public static synchronized Minecraft start() {
        if (backend == null) {
            try {
                backend = SocialBackend.start(0);
                Path config = Launcher.configDir().resolve("orbital").resolve("social-network.json");
                Files.createDirectories(config.getParent());
                JsonObject settings = new JsonObject();
                settings.addProperty("host", "127.0.0.1");
                settings.addProperty("port", backend.port());
                settings.addProperty("tls", false);
                Files.writeString(config, settings.toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return Game.start();
    }

    /** Ticks the game, as it runs, until the condition holds; fails after 10 seconds. */
    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Not reached within 10 s; " + Game.screenText());
            Game.tick(1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static SocialBackend backend() {
        start();
        return backend;
    }
}
