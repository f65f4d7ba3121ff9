/*
 * Checks a signed release manifest over HTTPS and, when a newer compatible build is published,
 * downloads it and hands the jar swap to a separate helper process. initialize prepares the config
 * directory and settings file, then starts checkAsync only when a public key is configured.
 * checkAsync validates the manifest, verifies its Ed25519 signature and records the Release;
 * stageOnNextLaunch downloads that Release, checks its SHA-256 and fabric.mod.json, and launches
 * the helper with the running JVM's pid. Both async tasks share the busy flag, so at most one
 * check or download runs at a time, and they report through the volatile state, message, release
 * and progress fields that the getters read.
 */
package gg.zensatec.mod.client.updater;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class OrbitalUpdater {
    /**
     * Starts at DISABLED; a check moves through CHECKING to AVAILABLE, UP_TO_DATE or FAILED, and
     * staging moves AVAILABLE through DOWNLOADING to SCHEDULED or FAILED.
     */
    public enum State { DISABLED, CHECKING, AVAILABLE, DOWNLOADING, SCHEDULED, UP_TO_DATE, FAILED }
    /**
     * Built only after the manifest signature verifies; sha256 is already lowercased.
     */
    private record Release(String version, String sha256, URI jarUrl) {}

    private static final OrbitalUpdater INSTANCE = new OrbitalUpdater();
    /**
     * 100 MiB, enforced against both the announced Content-Length and the bytes actually read.
     */
    private static final long MAX_JAR_BYTES = 100L * 1024 * 1024;
    private static final int MAX_MANIFEST_BYTES = 16 * 1024;
    /**
     * The manifest's minecraft field must equal this, and the downloaded jar's depends.minecraft
     * must contain it.
     */
    private static final String GAME = "1.21.11";

    /**
     * Redirects are disabled so a request only reaches the URL that passed requireHttps and the
     * origin check.
     */
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Holds the settings file, logo, partial download, helper classes, previous-jar path and
     * install status file.
     */
    private final Path root = FabricLoader.getInstance().getConfigDir().resolve("orbital").resolve("updater");
    private volatile State state = State.DISABLED;
    private volatile String message = "Updater has not been configured by the Orbital publisher.";
    /**
     * Null unless the most recent successful check found a newer version.
     */
    private volatile Release release;
    /**
     * Percent from 0 to 100; written by the download loop on a background thread.
     */
    private volatile int progress;

    private OrbitalUpdater() {}

    public static OrbitalUpdater get() { return INSTANCE; }
    public State state() { return state; }
    public String message() { return message; }
    public int progress() { return progress; }
    /**
     * Reads the field once into a local so a concurrent check clearing it cannot cause a null
     * dereference.
     */
    public String version() { Release current = release; return current == null ? "" : current.version; }
    /**
     * Throws if no mod with id orbital is loaded.
     */
    public String currentVersion() {
        return FabricLoader.getInstance().getModContainer("orbital").orElseThrow()
            .getMetadata().getVersion().getFriendlyString();
    }

    /**
     * Any exception only sets FAILED; an existing settings file is never overwritten.
     */
    public void initialize() {
        try {
            Files.createDirectories(root);
            Path logo = root.resolve("logo.png");
            // Copied once; its path is later passed to the helper process.
            if (!Files.exists(logo)) {
                try (InputStream icon = OrbitalUpdater.class.getResourceAsStream("/assets/orbital/icon.png")) {
                    if (icon != null) Files.copy(icon, logo);
                }
            }
            Path settings = root.resolve("updater.properties");
            if (!Files.exists(settings)) {
                String bundledKey = "";
                try (InputStream key = OrbitalUpdater.class.getResourceAsStream(
                    "/assets/orbital/updater/public-key.txt")) {
                    // At most 4096 bytes of the bundled key are read.
                    if (key != null) bundledKey = new String(key.readNBytes(4096), StandardCharsets.UTF_8).trim();
                }
                // A placeholder key starting with REPLACE_ or a key longer than 512 characters is
                // dropped, so the file gets an empty publicKey and the check below leaves the
                // updater disabled.
                if (bundledKey.startsWith("REPLACE_") || bundledKey.length() > 512) bundledKey = "";
                // CREATE_NEW fails if the file appeared meanwhile, which surfaces as a
                // configuration error instead of clobbering it.
                Files.writeString(settings, """
                    # Orbital update channel, pinned publisher key.
                    # This key is public, never publish the private signing key.
                    manifest=https://cdn-staging.updates.example/orbital/updates/beta/manifest.properties
                    channel=beta
                    publicKey=%s
                    """.formatted(bundledKey), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            }
            // Re-reads the file so a key added by hand counts too; returning here leaves the state
            // at DISABLED.
            if (settings(settings).getProperty("publicKey", "").trim().isEmpty()) {
                message = "Updater disabled: publisher must embed a trusted release public key.";
                return;
            }
            checkAsync();
        } catch (Exception e) {
            failure("Updater configuration error: " + concise(e));
        }
    }

    public void checkAsync() {
        // Returns silently while another check or download holds the flag.
        if (!busy.compareAndSet(false, true)) return;
        state = State.CHECKING;
        message = "Checking for a compatible Orbital release...";
        CompletableFuture.runAsync(() -> {
            try {
                // Settings are re-read on each check, so edits apply without a restart.
                Properties config = settings(root.resolve("updater.properties"));
                String keyText = config.getProperty("publicKey", "").trim();
                URI manifestUrl = URI.create(config.getProperty("manifest", "").trim());
                requireHttps(manifestUrl);
                if (keyText.isEmpty()) throw new IllegalStateException("Missing trusted public key");

                byte[] bytes = downloadLimited(manifestUrl, MAX_MANIFEST_BYTES);
                Properties m = new Properties();
                // Decoding as UTF-8 before loading through a Reader keeps non-Latin-1 text, which
                // Properties.load on a raw stream would read as ISO-8859-1.
                m.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
                String v = required(m, "version"), mc = required(m, "minecraft"), channel = required(m, "channel");
                String url = required(m, "url"), hash = required(m, "sha256").toLowerCase(Locale.ROOT);
                String sig = required(m, "signature");
                // For example 2.3.0-beta.4 passes and 2.3 fails; the hash must be exactly 64 hex
                // digits after lowercasing.
                if (!v.matches("[0-9]+(\\.[0-9]+){2}(-[A-Za-z0-9.]+)?") || !hash.matches("[0-9a-f]{64}")
                    || !mc.equals(GAME)) throw new IllegalArgumentException("Manifest version, hash or Minecraft version is invalid");
                if (!channel.equals("beta") && !channel.equals("stable"))
                    throw new IllegalArgumentException("Unknown update channel");
                // A manifest for the other channel is rejected; an absent channel setting counts
                // as beta.
                if (!channel.equals(config.getProperty("channel", "beta").trim()))
                    throw new SecurityException("Update channel does not match player configuration");
                URI jarUrl = URI.create(url);
                requireHttps(jarUrl);
                if (!jarUrl.getHost().equalsIgnoreCase(manifestUrl.getHost()) || effectivePort(jarUrl) != effectivePort(manifestUrl))
                    throw new SecurityException("Update download must use the configured CDN origin");

                // The signed text uses the trimmed values and the lowercased hash, so the
                // publisher must sign exactly that form.
                String payload = canonical(v, mc, channel, url, hash);
                // The key is Base64 of an X.509 SubjectPublicKeyInfo; bad Base64 or key bytes
                // throw and end in FAILED.
                PublicKey publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keyText)));
                Signature verifier = Signature.getInstance("Ed25519");
                verifier.initVerify(publicKey);
                verifier.update(payload.getBytes(StandardCharsets.UTF_8));
                if (!verifier.verify(Base64.getDecoder().decode(sig)))
                    throw new SecurityException("Invalid release signature");

                // An equal or unparsable version counts as up to date.
                if (!greaterVersion(v, currentVersion())) {
                    // Clearing the release stops a later staging call from installing an older
                    // approved build.
                    release = null;
                    state = State.UP_TO_DATE;
                    message = "Orbital is up to date.";
                } else {
                    release = new Release(v, hash, jarUrl);
                    state = State.AVAILABLE;
                    message = "Orbital " + v + " is available.";
                }
            } catch (Exception e) {
                failure("Update check failed: " + concise(e));
            } finally { busy.set(false); }
        });
    }

    public void stageOnNextLaunch() {
        // The state and release checks come before the busy flag, so a failed guard never leaves
        // the flag held; the release is read once, so a concurrent check cannot change or clear
        // what gets installed.
        Release approved = release;
        if (state != State.AVAILABLE || approved == null || !busy.compareAndSet(false, true)) return;
        // Progress resets before the task starts so the UI never shows a previous run's value.
        state = State.DOWNLOADING; progress = 0;
        message = "Downloading Orbital " + approved.version + "...";
        CompletableFuture.runAsync(() -> {
            Path part = null;
            try {
                Path installed = installedJar();
                // Real path of the jar's folder; its name must be mods, compared
                // case-insensitively.
                Path mods = installed.getParent().toRealPath();
                if (!mods.getFileName().toString().equalsIgnoreCase("mods"))
                    throw new IllegalStateException("Updater only supports a normal mods-folder JAR installation");
                Files.createDirectories(root);
                // The partial file lives under the config directory, so an incomplete download
                // never sits in the mods folder.
                part = root.resolve("orbital-" + approved.version + ".part");
                downloadJar(approved.jarUrl, part);
                // The hash is checked only after the whole file is written, against the value
                // covered by the signature.
                if (!sha256(part).equalsIgnoreCase(approved.sha256))
                    throw new SecurityException("Downloaded JAR hash mismatch");
                verifyModJar(part, approved.version);

                // Hashed before the helper starts, while the running jar is still in place.
                String oldHash = sha256(installed);
                // The helper runs in its own JVM, so its class file is copied out of the mod JAR.
                Path helperRoot = root.resolve("helper-classes");
                Path classPath = helperRoot.resolve("gg/zensatec/mod/client/updater/OrbitalInstallHelper.class");
                Files.createDirectories(classPath.getParent());
                // A relative resource name resolves in the helper's own package, matching the path
                // written under helperRoot.
                try (InputStream in = OrbitalInstallHelper.class.getResourceAsStream("OrbitalInstallHelper.class")) {
                    if (in == null) throw new IllegalStateException("Installer helper missing from build");
                    Files.write(classPath, in.readAllBytes());
                }
                String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
                String executable = osName.contains("win") ? "javaw.exe" : "java";
                // Uses the running JVM's java.home, so the helper runs on the same runtime; on
                // Windows javaw.exe avoids a console window.
                Path javaLauncher = Path.of(System.getProperty("java.home"), "bin", executable);
                // Arguments are positional; the process is started and not awaited.
                new ProcessBuilder(javaLauncher.toString(), "-cp", helperRoot.toString(),
                    "gg.zensatec.mod.client.updater.OrbitalInstallHelper",
                    Long.toString(ProcessHandle.current().pid()), installed.toString(), part.toString(),
                    approved.sha256, oldHash, root.resolve("previous-orbital.jar").toString(),
                    root.resolve("install-status.txt").toString(), root.resolve("logo.png").toString()).start();
                // SCHEDULED means the helper was launched, not that the jar was replaced.
                state = State.SCHEDULED; progress = 100;
                message = "Update ready. Close Minecraft to install; it will be active on your next launch.";
            } catch (Exception e) {
                failure("Could not prepare update: " + concise(e));
                // Errors while deleting are ignored so the original failure message stays visible.
                if (part != null) try { Files.deleteIfExists(part); } catch (Exception ignored) {}
            } finally { busy.set(false); }
        });
    }

    private Path installedJar() throws Exception {
        // The first origin path resolved through symlinks; in a development run this is usually a
        // directory, which the next check rejects.
        Path jar = FabricLoader.getInstance().getModContainer("orbital").orElseThrow()
            .getOrigin().getPaths().getFirst().toRealPath();
        if (!Files.isRegularFile(jar) || !jar.getFileName().toString().endsWith(".jar"))
            throw new IllegalStateException("Run the installed Orbital JAR, not an IDE development session");
        return jar;
    }

    private void downloadJar(URI url, Path destination) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(url).timeout(Duration.ofSeconds(90)).GET().build();
        HttpResponse<InputStream> response = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
        // A refused download closes the body unread, which releases the connection.
        if (response.statusCode() != 200) { response.body().close(); throw new IllegalStateException("Download HTTP " + response.statusCode()); }
        // -1 when the header is absent, which keeps progress at 0 for the whole download.
        long announced = response.headers().firstValueAsLong("content-length").orElse(-1);
        // Rejects an oversized announced body before any file is created.
        if (announced > MAX_JAR_BYTES) { response.body().close(); throw new SecurityException("Update exceeds size limit"); }
        long count = 0;
        try (InputStream in = response.body();
             OutputStream out = Files.newOutputStream(destination, StandardOpenOption.CREATE,
                 StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            byte[] buffer = new byte[65536]; int n;
            while ((n = in.read(buffer)) != -1) {
                count += n;
                // Checked before writing, so the file on disk never exceeds the cap even when
                // Content-Length is absent or understated.
                if (count > MAX_JAR_BYTES) throw new SecurityException("Update exceeds size limit");
                out.write(buffer, 0, n);
                // With 50,000,000 announced and 25,000,000 read this gives 50; it stops at 99 so
                // only a launched helper reports 100.
                progress = announced > 0 ? (int) Math.min(99, count * 100 / announced) : 0;
            }
        }
    }

    private byte[] downloadLimited(URI url, int limit) throws Exception {
        HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(url)
            .timeout(Duration.ofSeconds(15)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) { response.body().close(); throw new IllegalStateException("Manifest HTTP " + response.statusCode()); }
        try (InputStream in = response.body()) {
            // Reading one byte past the limit detects an oversize body: with limit 16384, getting
            // 16385 bytes fails, while exactly 16384 passes.
            byte[] data = in.readNBytes(limit + 1);
            if (data.length > limit) throw new SecurityException("Manifest too large");
            return data;
        }
    }

    private static void verifyModJar(Path jar, String expectedVersion) throws Exception {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            // The declared size may be unknown, but the read below still stops after 65537 bytes.
            if (entry == null || entry.getSize() > 64 * 1024)
                throw new SecurityException("Not a Fabric mod JAR");
            try (InputStream in = zip.getInputStream(entry)) {
                JsonObject meta = JsonParser.parseString(new String(in.readNBytes(65537), StandardCharsets.UTF_8))
                    .getAsJsonObject();
                // A missing id or version field throws, which also ends in FAILED.
                if (!meta.get("id").getAsString().equals("orbital") || !meta.get("version").getAsString().equals(expectedVersion))
                    throw new SecurityException("Downloaded mod ID or version mismatch");
                JsonObject depends = meta.getAsJsonObject("depends");
                // A substring test, so a range such as >=X that contains GAME is accepted.
                if (depends == null || !depends.has("minecraft") || !depends.get("minecraft").getAsString().contains(GAME))
                    throw new SecurityException("Downloaded mod does not target Minecraft 1.21.11");
            }
        }
    }

    /**
     * Returns lowercase hex of the file's SHA-256, read in 64 KiB chunks.
     */
    private static String sha256(Path path) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(path)) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }

    private static String required(Properties p, String key) {
        String v = p.getProperty(key, "").trim();
        // Rejecting embedded line breaks stops a value, unescaped from the properties text, from
        // adding lines to the signed canonical text.
        if (v.isEmpty() || v.contains("\n") || v.contains("\r")) throw new IllegalArgumentException("Missing/invalid " + key);
        return v;
    }
    private static Properties settings(Path file) throws Exception {
        Properties props = new Properties();
        try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { props.load(in); }
        return props;
    }
    private static void requireHttps(URI u) {
        // Also rejects host-less URIs, user info, query strings and fragments, so only scheme,
        // host, port and path remain.
        if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null || u.getUserInfo() != null
            || u.getFragment() != null || u.getQuery() != null)
            throw new IllegalArgumentException("Updates require an HTTPS URL without credentials, query or fragment");
    }
    private static int effectivePort(URI u) { return u.getPort() < 0 ? 443 : u.getPort(); }

    // Text covered by the release signature.
    public static String canonical(String version, String minecraft, String channel, String url, String sha256) {
        // Fixed header line, then the fields in this order, each ending in a newline; any change
        // here invalidates every signature already issued.
        return "orbital-update-v1\nversion=" + version + "\nminecraft=" + minecraft + "\nchannel=" + channel
            + "\nurl=" + url + "\nsha256=" + sha256 + "\n";
    }
    private static boolean greaterVersion(String candidate, String current) {
        try {
            // For 1.4.0 against 1.4.0-beta.2 the cores tie, the ranks are 4 and 2, and the result
            // is true; for beta.3 against beta.2 the ranks tie and compareNumbers decides 3 over
            // 2.
            String[] a = candidate.split("-", 2), b = current.split("-", 2);
            String[] aa = a[0].split("\\."), bb = b[0].split("\\.");
            for (int i = 0; i < 3; i++) {
                int c = Integer.compare(Integer.parseInt(aa[i]), Integer.parseInt(bb[i]));
                if (c != 0) return c > 0;
            }
            int ra = rank(a.length == 1 ? "" : a[1]), rb = rank(b.length == 1 ? "" : b[1]);
            if (ra != rb) return ra > rb;
            return a.length > 1 && b.length > 1 && !candidate.equals(current)
                && compareNumbers(a[1], b[1]) > 0;
        } catch (Exception e) { return false; }
    }
    // Final release ranks above rc, beta, dev and any other pre-release tag.
    private static int rank(String pre) {
        // Matches by prefix, so rc1 and rc.2 both rank 3.
        return pre.isEmpty() ? 4 : pre.startsWith("rc") ? 3 : pre.startsWith("beta") ? 2 : pre.startsWith("dev") ? 1 : 0;
    }
    private static int compareNumbers(String a, String b) {
        // Strips leading non-digits and keeps the first digit run, so rc10.1 yields 10; if either
        // side has no digits the tags compare equal.
        String na = a.replaceAll("^[^0-9]*", ""), nb = b.replaceAll("^[^0-9]*", "");
        if (na.isEmpty() || nb.isEmpty()) return 0;
        int ia = Integer.parseInt(na.replaceAll("[^0-9].*", "")), ib = Integer.parseInt(nb.replaceAll("[^0-9].*", ""));
        return Integer.compare(ia, ib);
    }
    /**
     * Falls back to the exception's class name when it carries no message.
     */
    private static String concise(Exception ex) { return ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage(); }
    /**
     * The release field is left as it was, but staging only proceeds from AVAILABLE.
     */
    private void failure(String msg) { message = msg; state = State.FAILED; }
}
