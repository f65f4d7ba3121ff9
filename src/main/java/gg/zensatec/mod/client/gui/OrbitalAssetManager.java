package gg.zensatec.mod.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Server-delivered cosmetic textures, fetched from a signed manifest and registered as dynamic
 * textures. Until a manifest has been applied every cosmetic uses its bundled texture.
 *
 * <p>Manifest: UTF-8 JSON of at most 64 KiB,
 * <pre>
 * {"version": 3,
 *  "textures": [{"key": "cosmetic/cape_orbital", "url": "https://cdn.example/a/cape_orbital.png", "sha256": "&lt;64 hex&gt;"}],
 *  "signature": "&lt;base64 Ed25519 signature of the canonical text&gt;"}
 * </pre>
 * version is a whole number; key is "cosmetic/" followed by 1 to 64 of [a-z0-9_], unique in the
 * manifest; url is HTTPS without credentials, query or fragment, on the manifest's host and port;
 * sha256 is the PNG's SHA-256 in hex (compared in lower case). At most 256 textures, each at
 * most 2 MiB.
 *
 * <p>Signed text (UTF-8), every line ending in "\n", texture lines in manifest order, sha256 in
 * lower case, each value as given in the manifest after trimming surrounding spaces:
 * <pre>
 * orbital-assets-v1
 * version=&lt;version in decimal&gt;
 * texture=&lt;key&gt; &lt;url&gt; &lt;sha256&gt;
 * </pre>
 * e.g. "orbital-assets-v1\nversion=3\ntexture=cosmetic/cape_orbital https://cdn.example/a/cape_orbital.png 9f…\n".
 * The verifying key is "assetPublicKey" (base64 X.509 Ed25519) in
 * config/orbital/social-network.json, or the built-in key when that is missing or blank.
 * Downloads are cached as config/orbital/assets/&lt;sha256&gt;.png.
 */
public final class OrbitalAssetManager {
    /**
     * sha256 is lower-case hex and doubles as the cache file name.
     */
    private record Asset(String key, URI url, String sha256) {}

    private static final OrbitalAssetManager INSTANCE = new OrbitalAssetManager();
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    private static final int MAX_TEXTURE_BYTES = 2 * 1024 * 1024;
    private static final int MAX_TEXTURES = 256;

    /**
     * Redirects are never followed, so a redirect answer fails the 200 check and every fetch stays
     * on the URL that was validated.
     */
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();
    private final AtomicBoolean busy = new AtomicBoolean();
    private final Path configDir = FabricLoader.getInstance().getConfigDir().resolve("orbital");
    private final Path cacheDir = configDir.resolve("assets");
    /**
     * Registered texture per key, read from render code every frame.
     */
    private final Map<String, Identifier> textures = new ConcurrentHashMap<>();
    /**
     * Hash of the image registered per key, so an unchanged texture is not registered again.
     */
    private final Map<String, String> registeredHashes = new ConcurrentHashMap<>();
    /**
     * Written from the background and render threads and read by the UI.
     */
    private volatile String status = "Assets: bundled";

    private OrbitalAssetManager() {}

    public static OrbitalAssetManager get() { return INSTANCE; }

    /**
     * Null when the server delivered no texture for the key; the caller then uses the bundled one.
     */
    public Identifier textureIdentifier(String key) { return key == null ? null : textures.get(key); }

    public String status() { return status; }

    /**
     * Fetches, verifies and applies the manifest in the background. A call while a refresh runs
     * is ignored. On any failure the textures already applied stay in use.
     */
    public void refreshAsync(String manifestUrl) {
        if (!busy.compareAndSet(false, true)) return;
        status = "Checking assets...";
        CompletableFuture.runAsync(() -> {
            // The busy flag passes to the render-thread task once it is scheduled.
            boolean scheduled = false;
            try {
                // A null URL becomes an empty URI, which requireHttps rejects for lacking a
                // scheme.
                URI manifestUri = URI.create(manifestUrl == null ? "" : manifestUrl.trim());
                requireHttps(manifestUri);
                JsonObject manifest = JsonParser.parseString(
                    new String(download(manifestUri, MAX_MANIFEST_BYTES, 15), StandardCharsets.UTF_8)).getAsJsonObject();
                List<Asset> assets = parse(manifest, manifestUri);
                // The signature is checked before anything is downloaded or written to the cache;
                // the text is rebuilt from the parsed values, so trimming and lower-casing must
                // match the signer's.
                verify(canonical(manifest.get("version").getAsLong(), assets), required(manifest, "signature"));

                Files.createDirectories(cacheDir);
                for (Asset asset : assets) {
                    // Files are named by hash, so keys sharing an image share one cached file.
                    Path file = cacheDir.resolve(asset.sha256 + ".png");
                    // A cached file is reused only while it still matches its hash.
                    if (Files.isRegularFile(file) && Files.size(file) <= MAX_TEXTURE_BYTES
                        && sha256(Files.readAllBytes(file)).equals(asset.sha256)) continue;
                    byte[] data = download(asset.url, MAX_TEXTURE_BYTES, 30);
                    if (!sha256(data).equals(asset.sha256)) throw new SecurityException("Hash mismatch for " + asset.key);
                    // Writing to .tmp then moving means an interrupted write never leaves a
                    // partial file under the final name.
                    Path temporary = cacheDir.resolve(asset.sha256 + ".png.tmp");
                    Files.write(temporary, data);
                    Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
                }

                Minecraft client = Minecraft.getInstance();
                if (client == null) throw new IllegalStateException("Game client is not running");
                // Texture registration runs on the render thread, which also clears busy when it
                // finishes.
                client.execute(() -> {
                    try {
                        apply(client, assets);
                    } catch (Exception e) {
                        status = "Asset sync failed: " + concise(e);
                    } finally {
                        busy.set(false);
                    }
                });
                scheduled = true;
            } catch (Exception e) {
                status = "Asset sync failed: " + concise(e);
            } finally {
                if (!scheduled) busy.set(false);
            }
        });
    }

    /**
     * Render thread only: registers the new or changed images and drops keys the manifest no
     * longer lists.
     */
    private void apply(Minecraft client, List<Asset> assets) throws Exception {
        Map<String, Identifier> applied = new HashMap<>();
        for (Asset asset : assets) {
            Identifier id = Identifier.fromNamespaceAndPath("orbital", "remote/" + asset.key);
            // A texture is registered again only when its hash changed or its key has no entry
            // yet.
            if (!asset.sha256.equals(registeredHashes.get(asset.key)) || !textures.containsKey(asset.key)) {
                try (InputStream stream = Files.newInputStream(cacheDir.resolve(asset.sha256 + ".png"))) {
                    NativeImage image = NativeImage.read(stream);
                    DynamicTexture texture = new DynamicTexture(() -> "Orbital asset: " + asset.key, image);
                    try {
                        // On success the texture manager holds the texture; on failure it is
                        // closed here.
                        client.getTextureManager().register(id, texture);
                    } catch (RuntimeException e) {
                        texture.close();
                        throw e;
                    }
                }
                registeredHashes.put(asset.key, asset.sha256);
            }
            applied.put(asset.key, id);
        }
        // The texture map changes only after every asset loaded; adding before removing means a
        // kept key is never missing to a render-thread reader.
        textures.putAll(applied);
        textures.keySet().retainAll(applied.keySet());
        registeredHashes.keySet().retainAll(applied.keySet());
        status = "Assets up to date (" + applied.size() + ")";
    }

    private static List<Asset> parse(JsonObject manifest, URI manifestUri) {
        // version must be a JSON primitive; its value is read as a long when the canonical text is
        // built.
        if (!manifest.has("version") || !manifest.get("version").isJsonPrimitive()) throw new IllegalArgumentException("Manifest has no version");
        JsonArray list = manifest.getAsJsonArray("textures");
        if (list == null || list.size() > MAX_TEXTURES) throw new IllegalArgumentException("Manifest texture list is missing or too long");
        List<Asset> assets = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (JsonElement element : list) {
            JsonObject entry = element.getAsJsonObject();
            String key = required(entry, "key");
            String sha = required(entry, "sha256").toLowerCase(Locale.ROOT);
            URI url = URI.create(required(entry, "url"));
            // Set.add returns false for a repeated key, so duplicates are rejected.
            if (!key.matches("cosmetic/[a-z0-9_]{1,64}") || !keys.add(key)) throw new IllegalArgumentException("Invalid asset key");
            if (!sha.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid hash for " + key);
            requireHttps(url);
            // Textures must come from the manifest's own host and port; an explicit :443 and an
            // omitted port are the same origin.
            if (!url.getHost().equalsIgnoreCase(manifestUri.getHost()) || effectivePort(url) != effectivePort(manifestUri))
                throw new SecurityException("Asset " + key + " is not on the manifest origin");
            assets.add(new Asset(key, url, sha));
        }
        return assets;
    }

    // Text covered by the manifest signature.
    private static String canonical(long version, List<Asset> assets) {
        // Must match the signer's text byte for byte; any change in order, separators or line
        // endings fails every signature.
        StringBuilder text = new StringBuilder("orbital-assets-v1\nversion=").append(version).append('\n');
        for (Asset asset : assets)
            text.append("texture=").append(asset.key).append(' ').append(asset.url).append(' ').append(asset.sha256).append('\n');
        return text.toString();
    }

    private void verify(String payload, String signature) throws Exception {
        PublicKey publicKey = KeyFactory.getInstance("Ed25519")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyText())));
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(publicKey);
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        // A failed check aborts the whole refresh before any disk write.
        if (!verifier.verify(Base64.getDecoder().decode(signature))) throw new SecurityException("Invalid manifest signature");
    }

    /**
     * Any read or parse error falls back to the built-in key.
     */
    private String publicKeyText() {
        try {
            Path file = configDir.resolve("social-network.json");
            if (Files.isRegularFile(file)) {
                JsonObject config = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                JsonElement key = config.get("assetPublicKey");
                if (key != null && key.isJsonPrimitive() && !key.getAsString().isBlank()) return key.getAsString().trim();
            }
        } catch (Exception ignored) {}
        return OrbitalSocialNetwork.builtinAssetPublicKey();
    }

    private byte[] download(URI url, int limit, int timeoutSeconds) throws Exception {
        HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(url)
            .timeout(Duration.ofSeconds(timeoutSeconds)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        // try-with-resources closes the body on every path, non-200 answers included.
        try (InputStream in = response.body()) {
            if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
            // A missing header gives -1 and passes; the bounded read below still enforces the
            // limit.
            if (response.headers().firstValueAsLong("content-length").orElse(-1) > limit) throw new SecurityException("Download too large");
            // Reading one byte past the limit tells an exactly-limit body apart from an oversized one.
            byte[] data = in.readNBytes(limit + 1);
            if (data.length > limit) throw new SecurityException("Download too large");
            return data;
        }
    }

    private static String required(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // A blank value counts as missing; returned values are trimmed.
        if (value == null || !value.isJsonPrimitive() || value.getAsString().isBlank()) throw new IllegalArgumentException("Missing " + name);
        return value.getAsString().trim();
    }

    private static void requireHttps(URI u) {
        if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null || u.getUserInfo() != null
            || u.getFragment() != null || u.getQuery() != null)
            throw new IllegalArgumentException("Assets require an HTTPS URL without credentials, query or fragment");
    }

    /**
     * URI reports -1 for no port; HTTPS then means 443.
     */
    private static int effectivePort(URI u) { return u.getPort() < 0 ? 443 : u.getPort(); }

    private static String sha256(byte[] data) throws Exception {
        // HexFormat.of() produces lower-case hex, matching the lower-cased manifest hashes.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * Falls back to the class name when an exception carries no message.
     */
    private static String concise(Exception e) { return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }
}
