// Stand-in for the CA-issued certificates of the real update, asset and Mojang servers: a self-signed one made by keytool.
package standin.web;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** A PKCS12 key store for the stand-in servers and a PKCS12 trust store holding only their certificate. */
public record Tls(Path keyStore, Path trustStore, String password) {
    public static final String PASSWORD = "standin";
    /**
     * HTTPS clients check the host against these subject alternative names, so only these hosts
     * and localhost verify.
     */
    private static final String NAMES = "SAN=dns:localhost,ip:127.0.0.1,dns:api.minecraftservices.com,dns:textures.minecraft.net";

    /** Makes the certificate in dir unless both stores are already there; a file lock keeps parallel builds apart. */
    public static synchronized Tls ensure(Path dir) throws IOException {
        Files.createDirectories(dir);
        Tls tls = new Tls(dir.resolve("server.p12").toAbsolutePath(), dir.resolve("trust.p12").toAbsolutePath(), PASSWORD);
        try (FileChannel lockFile = FileChannel.open(dir.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock _ = lockFile.lock()) {
            if (Files.isRegularFile(tls.keyStore) && Files.isRegularFile(tls.trustStore)) return tls;
            Files.deleteIfExists(tls.keyStore);
            Files.deleteIfExists(tls.trustStore);
            Path certificate = dir.resolve("server.crt");
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", NAMES, "-keystore", tls.keyStore.toString(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "standin", "-rfc", "-file", certificate.toString(),
                "-keystore", tls.keyStore.toString(), "-storepass", PASSWORD);
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", certificate.toString(),
                "-keystore", tls.trustStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            return tls;
        }
    }

    private static void keytool(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output;
        try (InputStream in = process.getInputStream()) { output = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        try {
            if (process.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + output.trim());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("keytool was interrupted", e);
        }
    }

    /** Makes this JVM's default SSL context trust the stand-in certificate; call before the first HTTPS client is built. */
    public void trustInProcess() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", password);
    }

    /** The same settings as command-line options for a JVM started from here. */
    public List<String> trustOptions() {
        return List.of("-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=" + password);
    }

    public SSLContext serverContext() throws IOException {
        try (InputStream in = Files.newInputStream(keyStore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not load " + keyStore, e);
        }
    }

    /** An HTTPS server (not yet started) on the given address and port (0 = a free one) using this certificate. */
    public HttpsServer server(String address, int port) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        // Each request on its own thread: a client that stops reading can't hold up the others or stop().
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        return server;
    }

    /** Build step: java standin.web.Tls <dir> makes (or reuses) the stores and prints their paths. */
    public static void main(String[] args) throws IOException {
        Tls tls = ensure(Path.of(args.length > 0 ? args[0] : "target/tls"));
        System.out.println("keyStore=" + tls.keyStore + "\ntrustStore=" + tls.trustStore + "\npassword=" + tls.password);
    }
}
