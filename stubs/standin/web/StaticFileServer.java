// Stand-in for the Orbital update server and cosmetic asset server: HTTPS static files from a folder, on loopback.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class StaticFileServer implements AutoCloseable {
    private final Path root;
    private final HttpsServer server;

    /** Serves root over HTTPS on 127.0.0.1:port (0 = a free port); started on return. */
    public StaticFileServer(Tls tls, Path root, int port) throws IOException {
        this.root = root.toRealPath();
        server = tls.server("127.0.0.1", port);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    /** Base URL ending in "/", e.g. https://127.0.0.1:40123/ ; a file a/b.json is at url() + "a/b.json". */
    public String url() { return "https://127.0.0.1:" + port() + "/"; }

    @Override
    public void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, "text/plain", "Only GET is served.".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = resolve(exchange.getRequestURI().getPath());
            if (file == null) {
                send(exchange, 404, "text/plain", "Not found.".getBytes(StandardCharsets.UTF_8));
                return;
            }
            long size = Files.size(file);
            exchange.getResponseHeaders().set("Content-Type", type(file));
            exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
            try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
        }
    }

    /** The regular file under root the (decoded) path names, or null; directories and anything outside root are null. */
    private Path resolve(String path) {
        try {
            Path file = root.resolve(path.startsWith("/") ? path.substring(1) : path).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) return null;
            file = file.toRealPath();
            return file.startsWith(root) ? file : null;
        } catch (InvalidPathException | IOException e) {
            return null;
        }
    }

    private static String type(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jar")) return "application/java-archive";
        if (name.endsWith(".properties") || name.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /** "--name value" pairs of a main's arguments. */
    static Map<String, String> options(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) throw new IllegalArgumentException("Expected --option value, got " + args[i]);
            options.put(args[i].substring(2), args[i + 1]);
        }
        return options;
    }

    /** java standin.web.StaticFileServer --root DIR [--port 0] [--tls-dir target/tls] */
    public static void main(String[] args) throws IOException {
        Map<String, String> options = options(args);
        if (!options.containsKey("root")) {
            System.err.println("usage: StaticFileServer --root DIR [--port 0] [--tls-dir target/tls]");
            System.exit(2);
        }
        Tls tls = Tls.ensure(Path.of(options.getOrDefault("tls-dir", "target/tls")));
        StaticFileServer server = new StaticFileServer(tls, Path.of(options.get("root")),
            Integer.parseInt(options.getOrDefault("port", "0")));
        System.out.println("Serving " + server.root + " at " + server.url() + " (trust store " + tls.trustStore() + ")");
    }
}
