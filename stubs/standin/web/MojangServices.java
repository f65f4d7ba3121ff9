// Stand-in for Mojang's web services: profile and skin upload (api.minecraftservices.com) and skin textures (textures.minecraft.net).
package standin.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * One HTTPS server answering for both host names (the paths do not overlap): GET /minecraft/profile,
 * POST /minecraft/profile/skins (multipart: variant, file) and GET /texture/&lt;sha256&gt;. The two
 * /minecraft calls need "Authorization: Bearer &lt;the stand-in game's access token&gt;", else 401.
 */
public final class MojangServices implements AutoCloseable {
    public static final String API_HOST = "api.minecraftservices.com";
    public static final String TEXTURE_HOST = "textures.minecraft.net";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private record Skin(String hash, String variant) {}

    private final HttpsServer server;
    private final String name;
    private final UUID id;
    private final Map<String, byte[]> textures = new ConcurrentHashMap<>();
    private volatile String accessToken;
    private volatile Skin active;
    private volatile boolean rateLimited;

    /** Listens on 127.0.0.1:443 as the player named by standin.username / standin.uuid (defaults "Player", offline UUID). */
    public MojangServices(Tls tls, String accessToken) throws IOException {
        this(tls, "127.0.0.1", 443, accessToken, System.getProperty("standin.username", "Player"), null);
    }

    /** Started on return; port 0 takes a free port; a null id is taken from standin.uuid or made from the name. */
    public MojangServices(Tls tls, String address, int port, String accessToken, String name, UUID id) throws IOException {
        this.accessToken = accessToken;
        this.name = name;
        String configured = System.getProperty("standin.uuid", "");
        this.id = id != null ? id : !configured.isBlank() ? UUID.fromString(configured)
            : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        active = new Skin(store(defaultSkin()), "CLASSIC");
        server = tls.server(address, port);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    /** While on, both /minecraft calls answer 429 (Too Many Requests). */
    public void setRateLimited(boolean rateLimited) { this.rateLimited = rateLimited; }
    public byte[] activeSkinPng() { return textures.get(active.hash).clone(); }
    /** "CLASSIC" or "SLIM". */
    public String activeVariant() { return active.variant; }

    @Override
    public void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            if (path.startsWith("/texture/")) {
                byte[] png = method.equals("GET") ? textures.get(path.substring("/texture/".length())) : null;
                if (png == null) error(exchange, 404, "NOT_FOUND");
                else StaticFileServer.send(exchange, 200, "image/png", png);
            } else if (!path.equals("/minecraft/profile") && !path.equals("/minecraft/profile/skins")) {
                error(exchange, 404, "NOT_FOUND");
            } else if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                error(exchange, 401, "UNAUTHORIZED");
            } else if (rateLimited) {
                error(exchange, 429, "TOO_MANY_REQUESTS");
            } else if (path.equals("/minecraft/profile") && method.equals("GET")) {
                sendProfile(exchange);
            } else if (path.equals("/minecraft/profile/skins") && method.equals("POST")) {
                upload(exchange);
            } else {
                error(exchange, 405, "METHOD_NOT_ALLOWED");
            }
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !boundary.find()) {
            error(exchange, 400, "Expected multipart/form-data");
            return;
        }
        Map<String, byte[]> parts = parts(exchange.getRequestBody().readAllBytes(), boundary.group(1));
        String variant = parts.containsKey("variant") ? new String(parts.get("variant"), StandardCharsets.UTF_8).trim() : "";
        byte[] png = parts.get("file");
        if (!variant.equalsIgnoreCase("classic") && !variant.equalsIgnoreCase("slim")) {
            error(exchange, 400, "Variant must be classic or slim");
        } else if (png == null || png.length < 8 || !Arrays.equals(png, 0, 8, PNG_SIGNATURE, 0, 8)) {
            error(exchange, 400, "File must be a PNG image");
        } else {
            active = new Skin(store(png), variant.toUpperCase(Locale.ROOT));
            sendProfile(exchange);
        }
    }

    /** Form fields by name; the body is "--b" part ("\r\n--b" part)* "\r\n--b--", each part headers "\r\n\r\n" content. */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(data, delimiter, start);
            int headersEnd = indexOf(data, blank, start - 2);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            Matcher name = PART_NAME.matcher(new String(data, start, Math.max(0, headersEnd - start), StandardCharsets.ISO_8859_1));
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(data, headersEnd + 4, next));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(0, from); i + pattern.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) return i;
        }
        return -1;
    }

    private void sendProfile(HttpExchange exchange) throws IOException {
        Skin skin = active;
        JsonObject entry = new JsonObject();
        entry.addProperty("id", UUID.nameUUIDFromBytes(skin.hash.getBytes(StandardCharsets.US_ASCII)).toString());
        entry.addProperty("state", "ACTIVE");
        entry.addProperty("url", "https://" + TEXTURE_HOST + "/texture/" + skin.hash);
        entry.addProperty("variant", skin.variant);
        JsonArray skins = new JsonArray();
        skins.add(entry);
        // Mojang's profile response also has a "capes" array. This stub leaves it out and lists
        // only the one active skin.
        JsonObject profile = new JsonObject();
        profile.addProperty("id", id.toString().replace("-", ""));
        profile.addProperty("name", name);
        profile.add("skins", skins);
        StaticFileServer.send(exchange, 200, "application/json", profile.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("path", exchange.getRequestURI().getPath());
        body.addProperty("errorMessage", message);
        StaticFileServer.send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps the texture under the hex SHA-256 of its bytes and returns that hash. */
    private String store(byte[] png) {
        try {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
            textures.put(hash, png.clone());
            return hash;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain 64x64 skin: skin-coloured head, blue shirt and arms, dark trousers. */
    private static byte[] defaultSkin() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xC6, 0x94, 0x72));
        graphics.fillRect(0, 0, 32, 16);
        graphics.setColor(new Color(0x3A, 0x6E, 0xA5));
        graphics.fillRect(16, 16, 40, 16);
        graphics.fillRect(32, 48, 16, 16);
        graphics.setColor(new Color(0x2B, 0x2B, 0x55));
        graphics.fillRect(0, 16, 16, 16);
        graphics.fillRect(16, 48, 16, 16);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A hosts file for -Djdk.net.hosts.file=... : localhost, and both Mojang names at address. Other names then fail to resolve. */
    public static Path writeHostsFile(Path file, String address) throws IOException {
        if (file.toAbsolutePath().getParent() != null) Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, "127.0.0.1 localhost\n" + address + " " + API_HOST + " " + TEXTURE_HOST + "\n");
        return file;
    }

    /** java standin.web.MojangServices --token T [--address 127.0.0.1] [--port 443] [--tls-dir target/tls] [--hosts-file F] [--name N] [--uuid U] */
    public static void main(String[] args) throws IOException {
        Map<String, String> options = StaticFileServer.options(args);
        String token = options.getOrDefault("token", System.getProperty("standin.accessToken", ""));
        if (token.isBlank()) {
            System.err.println("usage: MojangServices --token T [--address 127.0.0.1] [--port 443] [--tls-dir target/tls]"
                + " [--hosts-file F] [--name N] [--uuid U]");
            System.exit(2);
        }
        String address = options.getOrDefault("address", "127.0.0.1");
        Tls tls = Tls.ensure(Path.of(options.getOrDefault("tls-dir", "target/tls")));
        MojangServices services = new MojangServices(tls, address, Integer.parseInt(options.getOrDefault("port", "443")), token,
            options.getOrDefault("name", System.getProperty("standin.username", "Player")),
            options.containsKey("uuid") ? UUID.fromString(options.get("uuid")) : null);
        if (options.containsKey("hosts-file")) writeHostsFile(Path.of(options.get("hosts-file")), address);
        System.out.println("Mojang services stand-in for " + API_HOST + " and " + TEXTURE_HOST + " at https://" + address + ":"
            + services.port() + "/ (trust store " + tls.trustStore() + (options.containsKey("hosts-file")
            ? ", hosts file " + Path.of(options.get("hosts-file")).toAbsolutePath() : "") + ")");
    }
}
