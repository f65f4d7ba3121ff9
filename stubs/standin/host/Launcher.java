// Stand-in for Fabric Loader's start-up: finds the mods, registers their mixin configs and calls their entry points.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;

/**
 * Settings (system properties): {@code standin.gameDir} (default {@code run}); the config folder is
 * {@code <gameDir>/config}. Mods are the jars in {@code <gameDir>/mods} and every {@code fabric.mod.json} on the
 * class path; a mod id found twice keeps its jar.
 */
public final class Launcher {
    /** A discovered mod: its id, version, the raw fabric.mod.json text and the jar or folder it came from. */
    public record Mod(String id, String version, String json, Path origin) {}

    /**
     * Only "main" and "client" are mapped here, so any other key makes the method lookup fail.
     * Fabric Loader also runs "preLaunch" entry points and "server" ones
     * (DedicatedServerModInitializer.onInitializeServer).
     */
    private static final Map<String, String> ENTRYPOINT_METHODS = Map.of("main", "onInitialize", "client", "onInitializeClient");
    static volatile IMixinTransformerFactory transformerFactory;
    private static volatile IMixinTransformer transformer;
    private static volatile List<Mod> mods = List.of();
    private static boolean started;

    private Launcher() {}

    public static Path gameDir() {
        return Path.of(System.getProperty("standin.gameDir", "run")).toAbsolutePath().normalize();
    }

    public static Path configDir() {
        return gameDir().resolve("config");
    }

    public static List<Mod> mods() {
        return mods;
    }

    /** Makes sure the mods are found and the mixins are ready; fails when the JVM was started without the loader. */
    public static void boot() {
        if (!(ClassLoader.getSystemClassLoader() instanceof MixinClassLoader loader))
            throw new IllegalStateException("Start the JVM with -Djava.system.class.loader=standin.host.MixinClassLoader");
        bootstrap(loader);
    }

    static synchronized void bootstrap(MixinClassLoader loader) {
        if (started) return;
        started = true;
        try {
            mods = discover(loader);
            MixinBootstrap.init();
            // Every mod found is used as is. Unlike Fabric Loader, this stub does not check
            // "depends" or "breaks" and does not filter mods by their "environment" field.
            for (Mod mod : mods) {
                JsonElement configs = JsonParser.parseString(mod.json()).getAsJsonObject().get("mixins");
                // Each "mixins" entry must be a plain config name here. Fabric Loader also accepts
                // an object with "config" and "environment" fields, and such an entry fails this
                // call.
                if (configs != null) for (JsonElement config : configs.getAsJsonArray()) Mixins.addConfiguration(config.getAsString());
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            transformer = transformerFactory.createTransformer();
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in loader could not start", e);
        }
    }

    static byte[] transform(String name, byte[] bytes) {
        IMixinTransformer current = transformer;
        return current == null ? bytes : current.transformClassBytes(name, name, bytes);
    }

    private static List<Mod> discover(MixinClassLoader loader) throws IOException {
        List<Mod> found = new ArrayList<>();
        Path modsDir = gameDir().resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (DirectoryStream<Path> jars = Files.newDirectoryStream(modsDir, "*.jar")) {
                for (Path jar : jars) {
                    loader.addJar(jar);
                    URL url = new URL("jar:" + jar.toUri() + "!/fabric.mod.json");
                    add(found, url, jar);
                }
            }
        }
        Enumeration<URL> resources = loader.getParent().getResources("fabric.mod.json");
        while (resources.hasMoreElements()) {
            URL url = resources.nextElement();
            String text = url.toString();
            Path origin = text.startsWith("jar:file:")
                    ? Path.of(java.net.URI.create(text.substring(4, text.indexOf("!/"))))
                    : Path.of(java.net.URI.create(text)).getParent();
            add(found, url, origin);
        }
        return List.copyOf(found);
    }

    private static void add(List<Mod> found, URL url, Path origin) throws IOException {
        String json;
        try (InputStream in = url.openStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        JsonObject meta = JsonParser.parseString(json).getAsJsonObject();
        String id = meta.get("id").getAsString();
        if (found.stream().noneMatch(mod -> mod.id().equals(id)))
            found.add(new Mod(id, meta.get("version").getAsString(), json, origin));
    }

    /** Calls every mod's entry points of one kind ("main", then "client"), in mod order. */
    public static void runEntrypoints(String key) {
        boot();
        for (Mod mod : mods) {
            JsonObject entrypoints = JsonParser.parseString(mod.json()).getAsJsonObject().getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            // Each entry point must be a plain class name here. Fabric Loader also accepts an
            // object with "adapter" and "value" fields and a "Class::member" reference, and
            // neither works in this stub.
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                try {
                    Class<?> type = Class.forName(entry.getAsString(), true, ClassLoader.getSystemClassLoader());
                    Object instance = type.getDeclaredConstructor().newInstance();
                    type.getMethod(ENTRYPOINT_METHODS.get(key)).invoke(instance);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Entry point " + entry + " of " + mod.id() + " failed", e.getCause() != null ? e.getCause() : e);
                }
            }
        }
    }
}
