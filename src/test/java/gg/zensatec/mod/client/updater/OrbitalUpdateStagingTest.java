package gg.zensatec.mod.client.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.web.StaticFileServer;
import standin.web.Tls;

/**
 * Staging needs the mod loaded from a jar in a mods folder, which the shared test JVM (mod on the class path, mods
 * found once at boot) cannot give. So each case starts the stand-in game the way the start command does, in its own
 * JVM and game folder with a mod jar made here from the tests' mod class folder, and drives its console.
 */
class OrbitalUpdateStagingTest {
    @TempDir Path dir;

    /** The mod's jar as the build makes it (its classes and resources), with this version and Minecraft dependency. */
    static byte[] modJar(String version, String minecraft) throws IOException {
        // In this JVM the mod loads from its class folder; the first origin path is that folder's
        // root.
        Path classes = FabricLoader.getInstance().getModContainer("orbital").orElseThrow().getOrigin().getPaths().getFirst();
        var bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(classes)) {
            // Sorted for a fixed entry order; files from other class-path outputs are skipped
            // below.
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                // Zip entry names need forward slashes, also when the walk gives Windows
                // separators.
                String name = classes.relativize(file).toString().replace('\\', '/');
                if (!name.startsWith("gg/zensatec/mod/") && !name.startsWith("assets/orbital/") && !name.equals("orbital.mixins.json")
                        && !name.equals("fabric.mod.json")) continue;
                byte[] data = Files.readAllBytes(file);
                // Exact-text replace: if fabric.mod.json spaces these fields differently, nothing
                // changes and the jar keeps 0.1.0 and 1.21.11.
                if (name.equals("fabric.mod.json")) data = new String(data, StandardCharsets.UTF_8)
                        .replace("\"version\": \"0.1.0\"", "\"version\": \"" + version + "\"")
                        .replace("\"minecraft\": \"1.21.11\"", "\"minecraft\": \"" + minecraft + "\"").getBytes(StandardCharsets.UTF_8);
                zip.putNextEntry(new ZipEntry(name));
                zip.write(data);
            }
        }
        return bytes.toByteArray();
    }

    static String sha256(byte[] data) throws Exception {
        // Lower-case hex, 64 characters, the form the manifests and the helper's arguments carry.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** A started game: its console output so far and its input. */
    record Console(Process process, StringBuffer output, Writer input) {
        void send(String command) throws IOException {
            input.write(command + "\n");
            input.flush();
        }

        /** Sends print until the screen shows the text; false after the given seconds. */
        boolean printUntil(String text, int seconds) throws Exception {
            // seconds * 1000L keeps the product in long. Each 300 ms round resends print until the
            // text shows, the deadline passes or the game exits.
            for (long deadline = System.currentTimeMillis() + seconds * 1000L; !output.toString().contains(text); Thread.sleep(300)) {
                if (System.currentTimeMillis() > deadline || !process.isAlive()) return false;
                send("print");
            }
            return true;
        }

        void printUntil(String text) throws Exception {
            // On failure the whole console output goes into the error.
            if (!printUntil(text, 60)) throw new AssertionError("No \"" + text + "\" in\n" + output);
        }

        void quit() throws Exception {
            send("quit");
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        }
    }

    /** The start command's game JVM over this game folder (class path, loader, trust store and hosts file of the tests). */
    static Console start(Path game) throws IOException {
        // Same java as the tests. CDS logging is turned off so its messages stay out of the
        // console that printUntil reads.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xlog:cds=off", "-Djava.awt.headless=true", "-Djava.system.class.loader=standin.host.MixinClassLoader"));
        // These must be set in the test JVM, else the child gets the text "null"; they let it
        // resolve the server's host name and trust its certificate.
        for (String setting : new String[]{"jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"})
            command.add("-D" + setting + "=" + System.getProperty(setting));
        // Logging goes to game.log, keeping the console to what the game prints.
        command.addAll(List.of("-Dstandin.gameDir=" + game, "-Dorg.slf4j.simpleLogger.logFile=" + game.resolve("game.log"),
                "-cp", System.getProperty("java.class.path"), "standin.game.Main"));
        // Standard error is merged so the one reader drains both streams; an unread pipe can stall
        // the child.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // StringBuffer because the reader thread appends while the test thread reads.
        StringBuffer output = new StringBuffer();
        Thread.ofVirtual().start(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        });
        // UTF-8 so commands such as "click ↓" reach the game intact.
        return new Console(process, output, new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
    }

    /** A game folder with the installed jar in mods and the updater pointed at base + "manifest.properties", social off. */
    static Path game(Path game, byte[] installed, String base, KeyPair publisher) throws IOException {
        Files.createDirectories(game.resolve("mods"));
        // The helper writes the new jar under this same name (see the check at the end of the
        // test).
        Files.write(game.resolve("mods/orbital-0.1.0.jar"), installed);
        Path updater = Files.createDirectories(game.resolve("config/orbital/updater"));
        // channel=beta must equal the manifests' channel, or the check refuses.
        Files.writeString(updater.resolve("updater.properties"), "manifest=" + base + "manifest.properties\nchannel=beta\npublicKey="
                + Base64.getEncoder().encodeToString(publisher.getPublic().getEncoded()) + "\n");
        Files.writeString(game.resolve("config/orbital/social-network.json"), "{\"autoConnect\": false}");
        return game;
    }

    /**
     * Starts the game over this folder until its start-up check offers the update. On a loaded machine the check's 8 s
     * connect time can run out in a JVM that is still booting; then the game is quit and started again, at most 3 times.
     */
    static Console startUntilOffered(Path game) throws Exception {
        for (int attempt = 1; ; attempt++) {
            Console console = start(game);
            try {
                // 45 s per attempt, below printUntil's 60 s default, so a stalled start is retried
                // sooner.
                if (console.printUntil("Button \"↓\"", 45)) return console;
                if (attempt == 3) throw new AssertionError("No update offered in\n" + console.output());
                console.quit();
            } finally {
                if (attempt == 3 || !console.process().isAlive()) console.process().destroyForcibly();
            }
        }
    }

    @Test
    void updateOnRestartStagesTheCheckedDownloadAndTheHelperSwapsTheJarAfterTheGameExits() throws Exception {
        Path web = Files.createDirectories(dir.resolve("web"));
        KeyPair publisher = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The two jars differ only in version; both target Minecraft 1.21.11.
        byte[] installed = modJar("0.1.0", "1.21.11"), release = modJar("0.2.0", "1.21.11");
        // Each case: its folder on the server, the jar served there and the status the update screen ends on. Both
        // manifests sign the release's hash, so the jar served in the hash case is not the one signed. The other
        // refusals of the download are checked in the shared JVM (OrbitalUpdaterTest): a JVM per case costs too much.
        Object[][] cases = {
                {"ok", release, "Update ready. Close Minecraft to install"},
                {"hash", modJar("0.2.0", ">=1.21.11"), "Could not prepare update: Downloaded JAR hash mismatch"}};
        // Port 0 picks a free port; TLS is set up from the folder of the trust store the child JVM
        // also gets.
        try (StaticFileServer server = new StaticFileServer(Tls.ensure(Path.of(System.getProperty("javax.net.ssl.trustStore")).getParent()), web, 0)) {
            for (Object[] c : cases) {
                String base = server.url() + c[0] + "/";
                Path folder = Files.createDirectories(web.resolve((String) c[0]));
                Files.write(folder.resolve("orbital-0.2.0.jar"), (byte[]) c[1]);
                Files.writeString(folder.resolve("manifest.properties"), OrbitalUpdaterTest.manifest(publisher, "0.2.0", "1.21.11", "beta",
                        base + "orbital-0.2.0.jar", sha256(release)));
                Console console = startUntilOffered(game(dir.resolve("game-" + c[0]), installed, base, publisher));
                try {
                    console.send("click ↓");
                    console.printUntil("\"Available: 0.2.0\"");
                    console.send("click Update on restart");
                    // Only the opening quote is required, so the status line matches by its start.
                    console.printUntil("\"" + c[2]);
                    console.quit();
                } finally {
                    // After quit this only acts if the game still runs, as when a step above
                    // failed.
                    console.process().destroyForcibly();
                }
            }
        }
        // Staged and swapped: the helper waited for the game to exit, kept the old jar and wrote its status.
        Path updater = dir.resolve("game-ok/config/orbital/updater"), status = updater.resolve("install-status.txt");
        // The helper finishes after the game exits, so the status file may appear later; it is
        // polled every 200 ms for at most 30 s.
        for (long deadline = System.currentTimeMillis() + 30_000; !Files.exists(status) && System.currentTimeMillis() < deadline; ) Thread.sleep(200);
        assertEquals("SUCCESS: Update installed. The new version loads on next Minecraft launch.\n", Files.readString(status));
        // The release now sits under the installed jar's old file name.
        assertArrayEquals(release, Files.readAllBytes(dir.resolve("game-ok/mods/orbital-0.1.0.jar")));
        assertArrayEquals(installed, Files.readAllBytes(updater.resolve("previous-orbital.jar")));
        assertTrue(Files.notExists(updater.resolve("orbital-0.2.0.part")));
        // Refused: the partial download is deleted, no helper ran, the installed jar is untouched.
        Path failed = dir.resolve("game-hash");
        assertTrue(Files.notExists(failed.resolve("config/orbital/updater/orbital-0.2.0.part")));
        assertTrue(Files.notExists(failed.resolve("config/orbital/updater/install-status.txt")));
        assertArrayEquals(installed, Files.readAllBytes(failed.resolve("mods/orbital-0.1.0.jar")));
    }
}
