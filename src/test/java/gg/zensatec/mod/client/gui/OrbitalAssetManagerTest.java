/*
 * Checks the signed-manifest texture download. It runs an HTTPS file server over a temporary
 * directory, makes an Ed25519 key pair and writes its public key into social-network.json as
 * assetPublicKey. Each case writes a manifest into that directory. It then has the asset manager
 * fetch it, either through refresh or through a new sign-in that hands out the manifest URL.
 * Finally it compares the status text and the resolved texture identifiers. Applied textures
 * persist across the class's tests. The original config text is saved first and written back at
 * the end, together with an empty manifest that drops the downloaded textures.
 */
package gg.zensatec.mod.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.game.Game;
import standin.web.StaticFileServer;
import standin.web.Tls;

/** Signed cosmetic textures from the HTTPS file server replacement, with a key pair made here and set in social-network.json. */
class OrbitalAssetManagerTest {
    /**
     * One directory for the whole class, served as the server's web root.
     */
    @TempDir static Path web;
    static StaticFileServer server;
    static KeyPair publisher;
    static Path config;
    static String configText;
    /**
     * The two images differ only in the colour of pixel (0,0), which gives them different SHA-256
     * hashes.
     */
    static final byte[] CAPE = png(0xFF3366FF), WING = png(0xFF66FF33);

    /**
     * Builds a 64×32 ARGB image with one coloured pixel and returns its PNG bytes.
     */
    static byte[] png(int argb) {
        var image = new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, argb);
        var out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    @BeforeAll
    static void serve() throws Exception {
        TestGame.start();
        // Port 0 lets the server take a free port, which server.url() and server.port() report
        // later.
        server = new StaticFileServer(Tls.ensure(Path.of(System.getProperty("javax.net.ssl.trustStore")).getParent()), web, 0);
        publisher = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        config = FabricLoader.getInstance().getConfigDir().resolve("orbital/social-network.json");
        // The config is read once, before any edit, so that assetKey and putBack always start from
        // the original text.
        configText = Files.readString(config);
        // The X.509-encoded public key goes into the config as Base64.
        assetKey(Base64.getEncoder().encodeToString(publisher.getPublic().getEncoded()));
        Files.write(web.resolve("cape.png"), CAPE);
        Files.write(web.resolve("wing.png"), WING);
    }

    @AfterAll
    static void putBack() throws Exception {
        // An empty signed manifest drops the downloaded textures, so other tests see the bundled ones again.
        assertEquals("Assets up to date (0)", refresh(serve("empty.json", manifest(publisher, 1, new String[0][]))));
        Files.writeString(config, configText);
        // Clears the property so sign-ins after this class get no manifest URL from it.
        System.clearProperty("standin.backend.assetManifestUrl");
        server.close();
    }

    /**
     * Rebuilds the settings from the saved original each time, so only assetPublicKey differs from
     * it and earlier calls leave nothing behind.
     */
    static void assetKey(String key) throws Exception {
        JsonObject settings = JsonParser.parseString(configText).getAsJsonObject();
        settings.addProperty("assetPublicKey", key);
        Files.writeString(config, settings.toString());
    }

    /**
     * Gives 64 lower-case hex characters.
     */
    static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** A manifest of these {key, url, sha256} textures signed by key over the canonical text as its Javadoc spells it out. */
    static JsonObject manifest(KeyPair key, long version, String[][] textures) throws Exception {
        // The signed text is a header line, then the version line, then one texture line per entry
        // in array order. Each line holds the trimmed key, the trimmed URL and the trimmed,
        // lower-cased hash, separated by single spaces. For version 7 with one cape, that is
        // "orbital-assets-v1\nversion=7\ntexture=cosmetic/cape_orbital <url> <hash>\n". The JSON
        // entries keep the raw, untrimmed values.
        StringBuilder signed = new StringBuilder("orbital-assets-v1\nversion=" + version + "\n");
        JsonArray list = new JsonArray();
        for (String[] texture : textures) {
            signed.append("texture=").append(texture[0].trim()).append(' ').append(texture[1].trim()).append(' ')
                    .append(texture[2].trim().toLowerCase()).append('\n');
            JsonObject entry = new JsonObject();
            entry.addProperty("key", texture[0]);
            entry.addProperty("url", texture[1]);
            entry.addProperty("sha256", texture[2]);
            list.add(entry);
        }
        // Signs the UTF-8 bytes of that text. Only version and the texture lines are covered, so
        // other JSON fields are unsigned.
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key.getPrivate());
        signer.update(signed.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject manifest = new JsonObject();
        manifest.addProperty("version", version);
        manifest.add("textures", list);
        manifest.addProperty("signature", Base64.getEncoder().encodeToString(signer.sign()));
        return manifest;
    }

    /**
     * The wing always gets its true hash. The cape's hash is a parameter, so a case can break it
     * alone.
     */
    static String[][] capeAndWing(String capeSha) throws Exception {
        return new String[][]{{"cosmetic/cape_orbital", server.url() + "cape.png", capeSha},
                {"cosmetic/wing_glasswing", server.url() + "wing.png", sha256(WING)}};
    }

    /**
     * Writes the manifest's compact JSON under this name and returns its URL on the server.
     */
    static String serve(String name, Object manifest) throws Exception {
        Files.writeString(web.resolve(name), manifest.toString());
        return server.url() + name;
    }

    /** Runs one refresh of this manifest to its end (ticking the game, which applies it) and returns the status. */
    static String refresh(String url) {
        OrbitalAssetManager assets = OrbitalAssetManager.get();
        // Calls refreshAsync again on every tick until the status shows the check has begun. It
        // then waits for the status to leave that text, and that final status is the outcome.
        TestGame.until(() -> { assets.refreshAsync(url); return assets.status().equals("Checking assets..."); });
        TestGame.until(() -> !assets.status().equals("Checking assets..."));
        return assets.status();
    }

    /** Signs in again; the backend replacement's hello_ok hands out this manifest URL. */
    static String signIn(String url, String status) {
        // Sets the manifest URL that hello_ok will carry, then reconnects. The wait is for this
        // exact status, so a different outcome fails by timeout.
        System.setProperty("standin.backend.assetManifestUrl", url);
        OrbitalSocialNetwork.get().reconnectNow();
        TestGame.until(() -> OrbitalAssetManager.get().status().equals(status));
        return OrbitalAssetManager.get().status();
    }

    /**
     * Resolves to the downloaded texture's identifier once one is applied for the cape, and
     * otherwise to the bundled one.
     */
    static Identifier capeTexture() {
        return OrbitalVaultData.get().cosmeticTexture(OrbitalVaultData.get().find("cape_orbital"));
    }

    @Test
    void afterSignInTheSignedManifestsTexturesReplaceTheBundledOnesAndABadOneLeavesThem() throws Exception {
        Identifier bundled = Identifier.fromNamespaceAndPath("orbital", "textures/cosmetics/capes/orbital_cape.png");
        KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // Starts from an empty signed manifest, so no textures from an earlier run count here.
        assertEquals("Assets up to date (0)", refresh(serve("empty.json", manifest(publisher, 1, new String[0][]))));
        // Signed with a key other than the configured one, so the signature fails, no cape texture
        // is registered and the cape stays bundled.
        signIn(serve("forged.json", manifest(other, 1, capeAndWing(sha256(CAPE)))), "Asset sync failed: Invalid manifest signature");
        assertNull(OrbitalAssetManager.get().textureIdentifier("cosmetic/cape_orbital"));
        assertEquals(bundled, capeTexture());
        // 64 zeros pass the signature check but not the check of the downloaded bytes, so the cape
        // stays bundled.
        signIn(serve("hash.json", manifest(publisher, 1, capeAndWing("0".repeat(64)))), "Asset sync failed: Hash mismatch for cosmetic/cape_orbital");
        assertEquals(bundled, capeTexture());

        // The count 2 is the cape and the wing.
        signIn(serve("manifest.json", manifest(publisher, 1, capeAndWing(sha256(CAPE)))), "Assets up to date (2)");
        Identifier remote = Identifier.fromNamespaceAndPath("orbital", "remote/cosmetic/cape_orbital");
        assertEquals(remote, OrbitalAssetManager.get().textureIdentifier("cosmetic/cape_orbital"));
        assertEquals(remote, capeTexture());
        assertEquals(Identifier.fromNamespaceAndPath("orbital", "remote/cosmetic/wing_glasswing"),
                OrbitalVaultData.get().cosmeticTexture(OrbitalVaultData.get().find("wing_glasswing")));
        assertInstanceOf(DynamicTexture.class, Game.minecraft().getTextureManager().getTexture(remote));
        // Each download is kept in an assets directory beside the config, named by its hash.
        assertTrue(Files.isRegularFile(config.resolveSibling("assets").resolve(sha256(CAPE) + ".png")));

        // Settings, Social shows the status (its section is drawn text, clicked where it rests after the screen's intro).
        Game.minecraft().gui.setScreen(new OrbitalSettingsScreen(null));
        // The screen is left to settle before the click, so the click lands where the section's
        // text rests.
        TestGame.settled();
        Game.click("Social");
        TestGame.until(() -> TestGame.drawn("Orbital services online  •  Assets up to date (2)"));
        // Returns to the title screen so later tests do not start inside Settings.
        Game.minecraft().gui.setScreen(new net.minecraft.client.gui.screens.TitleScreen());
    }

    @Test
    void manifestRulesSignedTextOriginKeysSizeCapsAndTheConfiguredKey() throws Exception {
        // The signed text holds the trimmed values and the hash in lower case, texture lines in manifest order.
        String[][] spaced = capeAndWing(" " + sha256(CAPE).toUpperCase() + " ");
        spaced[0][1] = " " + spaced[0][1] + "  ";
        assertEquals("Assets up to date (2)", refresh(serve("spaced.json", manifest(publisher, 7, spaced))));
        JsonObject swapped = manifest(publisher, 7, capeAndWing(sha256(CAPE)));
        JsonArray textures = swapped.getAsJsonArray("textures");
        // Moving the first entry to the end changes the order of texture lines in the text the
        // client checks, so the signature no longer matches.
        textures.add(textures.remove(0));
        String failed = "Asset sync failed: ";
        assertEquals(failed + "Invalid manifest signature", refresh(serve("swapped.json", swapped)));
        String[][] bad = capeAndWing(sha256(CAPE));
        // Same port, but a host spelled differently from the manifest's URL, so it counts as
        // another origin.
        bad[1][1] = "https://localhost:" + server.port() + "/wing.png";
        assertEquals(failed + "Asset cosmetic/wing_glasswing is not on the manifest origin", refresh(serve("host.json", manifest(publisher, 1, bad))));
        bad[1][1] = server.url().replace("https:", "http:") + "wing.png";
        assertEquals(failed + "Assets require an HTTPS URL without credentials, query or fragment",
                refresh(serve("http.json", manifest(publisher, 1, bad))));
        // The same key twice is refused as an invalid key.
        bad[1] = bad[0];
        assertEquals(failed + "Invalid asset key", refresh(serve("twice.json", manifest(publisher, 1, bad))));

        // Size caps: 256 textures, a 64 KiB manifest, a 2 MiB texture.
        String[][] many = new String[257][];
        // 257 entries, one over the 256 cap.
        for (int i = 0; i < many.length; i++) many[i] = new String[]{"cosmetic/t" + i, server.url() + "cape.png", sha256(CAPE)};
        assertEquals(failed + "Manifest texture list is missing or too long", refresh(serve("many.json", manifest(publisher, 1, many))));
        JsonObject padded = manifest(publisher, 1, capeAndWing(sha256(CAPE)));
        // 64 KiB of padding in an unsigned field pushes the manifest itself over its cap.
        padded.addProperty("note", "x".repeat(64 * 1024));
        assertEquals(failed + "Download too large", refresh(serve("padded.json", padded)));
        // One byte over the 2 MiB texture cap. Its hash is correct, so only the size is refused.
        byte[] large = new byte[2 * 1024 * 1024 + 1];
        Files.write(web.resolve("large.png"), large);
        String[][] oversized = {{"cosmetic/cape_orbital", server.url() + "large.png", sha256(large)}};
        assertEquals(failed + "Download too large", refresh(serve("large.json", manifest(publisher, 1, oversized))));
        // Each refused manifest left the textures applied before it.
        assertEquals(Identifier.fromNamespaceAndPath("orbital", "remote/cosmetic/cape_orbital"), capeTexture());

        // A blank assetPublicKey means the built-in key, which did not sign this manifest.
        assetKey(" ");
        // A blank key falls back to the built-in key, and the test key fails against it.
        assertEquals(failed + "Invalid manifest signature", refresh(serve("builtin.json", manifest(publisher, 1, capeAndWing(sha256(CAPE))))));
        // Restores the test key so that putBack's empty manifest verifies.
        assetKey(Base64.getEncoder().encodeToString(publisher.getPublic().getEncoded()));
    }
}
