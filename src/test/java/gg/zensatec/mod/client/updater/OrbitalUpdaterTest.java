/*
 * Drives the updater inside the shared test game JVM. An Ed25519 key pair made once signs each
 * manifest served from a temporary folder by an HTTPS file server. check() rewrites
 * updater.properties to point at that server with the key's public half, then waits for one check
 * to finish. The tests share the server, the key, the updater singleton and the rewritten
 * settings, so they run in their @Order numbers; putBack restores the shipped settings text and
 * closes the server. Private steps such as version ordering, jar verification and the download are
 * reached by reflection.
 */
package gg.zensatec.mod.client.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.updater.OrbitalUpdater.State;

import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.game.Game;
import standin.web.StaticFileServer;
import standin.web.Tls;

/** The start-up check and the update screen against the HTTPS file server replacement, with a key pair made here. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OrbitalUpdaterTest {
    /**
     * 64 hex characters, so it is a well-formed SHA-256 value; it is the hash of no file served,
     * which is fine for manifests that are only checked and never downloaded.
     */
    static final String SHA = "ab".repeat(32);
    /**
     * Static, so one folder is the served root for every test in the class, and later files land
     * beside earlier ones.
     */
    @TempDir static Path web;
    static StaticFileServer server;
    static KeyPair publisher;
    static Path settings;
    static String shipped;

    /**
     * The port is passed as 0; tests read the real one back through url() and port().
     */
    static StaticFileServer server(Path root) throws Exception {
        return new StaticFileServer(Tls.ensure(Path.of(System.getProperty("javax.net.ssl.trustStore")).getParent()), root, 0);
    }

    @BeforeAll
    static void serve() throws Exception {
        // Starts the game before the config directory is read from FabricLoader.
        TestGame.start();
        server = server(web);
        publisher = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        settings = FabricLoader.getInstance().getConfigDir().resolve("orbital/updater/updater.properties");
        // Kept so putBack can write the shipped text back, because every check() overwrites this
        // file.
        shipped = Files.readString(settings);
    }

    @AfterAll
    static void putBack() throws Exception {
        Files.writeString(settings, shipped);
        server.close();
    }

    /** A manifest signed by key over the canonical text spelled out here (trimmed values, hash in lower case). */
    static String manifest(KeyPair key, String version, String minecraft, String channel, String url, String sha) throws Exception {
        String fields = "version=" + version + "\nminecraft=" + minecraft + "\nchannel=" + channel + "\nurl=" + url + "\nsha256=";
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key.getPrivate());
        signer.update(("orbital-update-v1\n" + fields + sha.toLowerCase() + "\n").getBytes(StandardCharsets.UTF_8));
        // The returned text has no header line and ends with the Base64 signature line.
        return fields + sha + "\nsignature=" + Base64.getEncoder().encodeToString(signer.sign()) + "\n";
    }

    /**
     * Uses the shared key, Minecraft 1.21.11, channel beta and the unused SHA.
     */
    static String manifest(String version, String url) throws Exception {
        return manifest(publisher, version, "1.21.11", "beta", url, SHA);
    }

    static String manifest(String version) throws Exception {
        return manifest(version, server.url() + "orbital-" + version + ".jar");
    }

    /** Serves the manifest, points updater.properties at manifestUrl with the test's key and runs one check to its end. */
    static State check(String manifestText, String manifestUrl) throws Exception {
        Files.writeString(web.resolve("manifest.properties"), manifestText);
        Files.writeString(settings, "manifest=" + manifestUrl + "\nchannel=beta\npublicKey="
                + Base64.getEncoder().encodeToString(publisher.getPublic().getEncoded()) + "\n");
        OrbitalUpdater updater = OrbitalUpdater.get();
        // Calls checkAsync again on each poll until a running check is seen, so the next wait
        // cannot return on the state left by the previous check.
        TestGame.until(() -> { updater.checkAsync(); return updater.state() == State.CHECKING; });
        TestGame.until(() -> updater.state() != State.CHECKING);
        return updater.state();
    }

    static State check(String manifestText) throws Exception {
        return check(manifestText, server.url() + "manifest.properties");
    }

    static void failsWith(String message, String manifestText) throws Exception {
        // The check must end FAILED, and the updater's message must be that refusal with the fixed
        // "Update check failed: " prefix.
        assertEquals(State.FAILED, check(manifestText), message);
        assertEquals("Update check failed: " + message, OrbitalUpdater.get().message());
    }

    /** The screen text line of the button with this label, or "" when there is none. */
    static String button(String label) {
        // Screen text lists buttons as lines starting with two spaces, then Button and the quoted
        // label.
        return Game.screenText().lines().filter(line -> line.startsWith("  Button \"" + label + "\"")).findFirst().orElse("");
    }

    static boolean updateButtonShown() {
        // The button counts as shown when its line exists and is not marked hidden.
        return !button("↓").isEmpty() && !button("↓").contains("hidden");
    }

    @Test
    @Order(1)
    void placeholderKeyShipsNoKeyAndOnlyASignedNewerReleaseIsOffered() throws Exception {
        // The start-up state this leaves (disabled) is checked by OrbitalStartTest, which runs before any check.
        OrbitalUpdater updater = OrbitalUpdater.get();
        // The shipped settings carry an empty public key.
        assertTrue(shipped.contains("publicKey=\n"), shipped);

        assertEquals(State.AVAILABLE, check(manifest("0.2.0")));
        assertEquals("Orbital 0.2.0 is available.", updater.message());
        assertEquals("0.2.0", updater.version());
        // A fresh title screen plus one tick makes the screen text reflect the AVAILABLE state.
        Game.minecraft().gui.setScreen(new TitleScreen());
        Game.tick(1);
        assertTrue(updateButtonShown(), Game.screenText());
        // 0.1.0 equals the installed version, 0.0.9 is older, and 0.1.0-rc1 is a pre-release of
        // 0.1.0. Each gives UP_TO_DATE and clears the offered version.
        for (String notNewer : new String[]{"0.1.0", "0.0.9", "0.1.0-rc1"}) {
            assertEquals(State.UP_TO_DATE, check(manifest(notNewer)), notNewer);
            assertEquals("Orbital is up to date.", updater.message());
            assertEquals("", updater.version());
        }
        // One more tick so the title screen redraws after the last UP_TO_DATE result and hides the
        // button.
        Game.tick(1);
        assertTrue(!updateButtonShown(), Game.screenText());
        // The signed text holds the trimmed values and the hash in lower case.
        assertEquals(State.AVAILABLE, check(manifest(publisher, "0.2.0", "1.21.11", "beta", server.url() + "a.jar", SHA.toUpperCase())
                .replace("version=0.2.0", "version =  0.2.0  ").replace("channel=beta", "channel= beta\t")));
    }

    @Test
    @Order(2)
    void eachRefusalOfTheCheckFailsWithItsMessage() throws Exception {
        String jar = server.url() + "orbital-0.2.0.jar", invalid = "Manifest version, hash or Minecraft version is invalid";
        String origin = "Update download must use the configured CDN origin";
        String https = "Updates require an HTTPS URL without credentials, query or fragment";
        // Padding after a # line pushes the text past 16 KiB.
        failsWith("Manifest too large", manifest("0.2.0") + "#" + "x".repeat(16 * 1024));
        failsWith("Missing/invalid signature", manifest("0.2.0").replaceAll("signature=.*\n", ""));
        // Reading the failures: "0.2" has two parts, 62 hex characters is one byte short, and
        // Minecraft 1.21.10 differs from the running 1.21.11.
        failsWith(invalid, manifest("0.2", jar));
        failsWith(invalid, manifest(publisher, "0.2.0", "1.21.11", "beta", jar, "ab".repeat(31)));
        failsWith(invalid, manifest(publisher, "0.2.0", "1.21.10", "beta", jar, SHA));
        // "nightly" is not a known channel, while "stable" below is known but differs from the
        // beta the settings choose.
        failsWith("Unknown update channel", manifest(publisher, "0.2.0", "1.21.11", "nightly", jar, SHA));
        failsWith("Update channel does not match player configuration", manifest(publisher, "0.2.0", "1.21.11", "stable", jar, SHA));
        // Both URLs are signed correctly; only their origin differs from the server's URL, and
        // even the server's own port under localhost is refused.
        failsWith(origin, manifest("0.2.0", "https://127.0.0.1:1/orbital-0.2.0.jar"));
        failsWith(origin, manifest("0.2.0", "https://localhost:" + server.port() + "/orbital-0.2.0.jar"));
        // Changing the version after signing leaves the signature over other text.
        failsWith("Invalid release signature", manifest("0.2.0").replace("version=0.2.0", "version=0.3.0"));
        failsWith(https, manifest("0.2.0", jar.replace("https:", "http:")));
        failsWith(https, manifest("0.2.0", jar + "?v=2"));
        // The manifest URL itself over plain http fails with the same HTTPS rule as a download
        // URL.
        assertEquals(State.FAILED, check(manifest("0.2.0"), server.url().replace("https:", "http:") + "manifest.properties"));
        assertEquals("Update check failed: " + https, OrbitalUpdater.get().message());
        assertEquals(State.FAILED, check("", server.url() + "missing.properties"));
        assertEquals("Update check failed: Manifest HTTP 404", OrbitalUpdater.get().message());
    }

    @Test
    @Order(3)
    void versionOrderingPutsFinalAboveRcAboveBetaAboveDevAndComparesNumbers() throws Exception {
        // greaterVersion(a, b) is static and true only when a is strictly newer than b.
        Method newer = OrbitalUpdater.class.getDeclaredMethod("greaterVersion", String.class, String.class);
        newer.setAccessible(true);
        // These pairs show numbers compare as numbers, not text (1.10.0 > 1.9.9, rc10 > rc9). A
        // final release beats rc, rc beats beta, and beta beats dev.
        String[][] upgrades = {{"1.10.0", "1.9.9"}, {"1.2.10", "1.2.9"}, {"2.0.0", "1.99.99"}, {"1.2.0", "1.2.0-rc1"},
                {"1.2.0-rc1", "1.2.0-beta9"}, {"1.2.0-beta1", "1.2.0-dev7"}, {"1.2.0-rc2", "1.2.0-rc1"}, {"1.2.0-rc10", "1.2.0-rc9"}};
        for (String[] pair : upgrades) {
            assertEquals(true, newer.invoke(null, pair[0], pair[1]), pair[0] + " > " + pair[1]);
            assertEquals(false, newer.invoke(null, pair[1], pair[0]), pair[1] + " < " + pair[0]);
        }
        // "1.2.0-rc" is not greater than "1.2.0-rc1"; only this direction is checked.
        for (String[] same : new String[][]{{"1.2.0", "1.2.0"}, {"1.2.0-rc", "1.2.0-rc1"}})
            assertEquals(false, newer.invoke(null, same[0], same[1]), same[0] + " = " + same[1]);
    }

    /** What the private staging step throws, or "" when it passes. */
    static String refusal(Object on, String step, Class<?> first, Class<?> second, Object... args) throws Exception {
        // Only two-parameter methods are looked up; on is null for static steps.
        Method method = OrbitalUpdater.class.getDeclaredMethod(step, first, second);
        method.setAccessible(true);
        try {
            method.invoke(on, args);
            return "";
        } catch (InvocationTargetException e) {
            // The step's own exception is wrapped by reflection, so its cause carries the refusal
            // text.
            return e.getCause().getMessage();
        }
    }

    static String checkJar(String id, String version, String depends) throws Exception {
        Path jar = Files.createTempFile(web, "check", ".jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            // With a null id the entry is named other.txt, so the jar has no fabric.mod.json at
            // all.
            zip.putNextEntry(new ZipEntry(id == null ? "other.txt" : "fabric.mod.json"));
            zip.write(("{\"id\":\"" + id + "\",\"version\":\"" + version + "\"" + depends + "}").getBytes(StandardCharsets.UTF_8));
        }
        // verifyModJar is static and is told to expect version 0.2.0.
        return refusal(null, "verifyModJar", Path.class, String.class, jar, "0.2.0");
    }

    @Test
    @Order(4)
    void stagedDownloadMustBeTheSignedModForThisMinecraftWithinTheSizeCap() throws Exception {
        // Staging needs a mods-folder jar (OrbitalUpdateStagingTest); its download and jar checks run here as private steps.
        String mismatch = "Downloaded mod ID or version mismatch", minecraft = "Downloaded mod does not target Minecraft 1.21.11";
        String depends = ",\"depends\":{\"minecraft\":\"1.21.11\"}";
        // A ">=1.21.11" range counts as targeting 1.21.11.
        assertEquals("", checkJar("orbital", "0.2.0", ",\"depends\":{\"minecraft\":\">=1.21.11\"}"));
        assertEquals(mismatch, checkJar("orbitall", "0.2.0", depends));
        assertEquals(mismatch, checkJar("orbital", "0.2.1", depends));
        assertEquals(minecraft, checkJar("orbital", "0.2.0", depends.replace("11", "10")));
        // With no depends block the jar is taken as not targeting this Minecraft.
        assertEquals(minecraft, checkJar("orbital", "0.2.0", ""));
        assertEquals("Not a Fabric mod JAR", checkJar(null, "0.2.0", depends));
        // A fabric.mod.json padded past 64 KiB is refused as if it were missing.
        assertEquals("Not a Fabric mod JAR", checkJar("orbital", "0.2.0", depends + ",\"x\":\"" + "x".repeat(64 * 1024) + "\""));

        OrbitalUpdater updater = OrbitalUpdater.get();
        Path part = web.resolve("download.part");
        // The 404 refusal carries the status code in its text.
        assertEquals("Download HTTP 404", refusal(updater, "downloadJar", URI.class, Path.class, URI.create(server.url() + "none.jar"), part));
        // A sparse file announced as 100 MiB + 1 is refused by its length; on its own server, as the refused body stays unread.
        Path big = Files.createDirectories(web.resolve("big"));
        try (RandomAccessFile file = new RandomAccessFile(big.resolve("big.jar").toFile(), "rw")) {
            file.setLength(100L * 1024 * 1024 + 1);
        }
        // The server is closed at the end of this block, so it does not outlive the unread body.
        try (StaticFileServer bigServer = server(big)) {
            assertEquals("Update exceeds size limit",
                    refusal(updater, "downloadJar", URI.class, Path.class, URI.create(bigServer.url() + "big.jar"), part));
        }
        // 200,000 zero bytes, far under the cap, download whole into part.
        Files.write(web.resolve("small.jar"), new byte[200_000]);
        assertEquals("", refusal(updater, "downloadJar", URI.class, Path.class, URI.create(server.url() + "small.jar"), part));
        assertEquals(200_000, Files.size(part));
        // The progress reported after this download is 99, not 100.
        assertEquals(99, updater.progress());
    }

    @Test
    @Order(5)
    void updateScreenShowsBothVersionsAndStagingRefusesAClassFolderInstallation() throws Exception {
        // A fresh AVAILABLE check, because the previous test ended on a failure.
        assertEquals(State.AVAILABLE, check(manifest("0.2.0")));
        Game.minecraft().gui.setScreen(new TitleScreen());
        Game.tick(1);
        Game.click("↓");
        assertInstanceOf(OrbitalUpdateScreen.class, Game.screen());
        Game.tick(1);
        String text = Game.screenText();
        assertTrue(text.contains("\"Installed: 0.1.0\"") && text.contains("\"Available: 0.2.0\"")
                && text.contains("\"Orbital 0.2.0 is available.\"") && text.contains("\"No changes until you confirm.\""), text);
        assertTrue(!button("Update on restart").isEmpty() && !button("Update on restart").contains("inactive"), text);

        // The tests run the mod from its class folder, which staging refuses before it downloads anything.
        Game.click("Update on restart");
        OrbitalUpdater updater = OrbitalUpdater.get();
        // Staging runs off the click, so the test waits for the state to turn FAILED.
        TestGame.until(() -> updater.state() == State.FAILED);
        assertEquals("Could not prepare update: Run the installed Orbital JAR, not an IDE development session", updater.message());
        Game.tick(1);
        // After the failure the button stays listed but inactive, so it cannot be retried on this
        // screen.
        assertTrue(button("Update on restart").contains("inactive"), Game.screenText());
        // settings' sibling is the updater folder, where a partial download would have been
        // written.
        assertTrue(Files.notExists(settings.resolveSibling("orbital-0.2.0.part")));
        Game.click("Later");
        assertInstanceOf(TitleScreen.class, Game.screen());
        Game.tick(1);
        // Back on the title screen, a frame text starting "Preparing the update. Close" is still
        // drawn while the update button is hidden.
        assertTrue(Game.frameTexts().stream().anyMatch(t -> t.text().startsWith("Preparing the update. Close")), Game.screenText());
        assertTrue(!updateButtonShown(), Game.screenText());
    }
}
