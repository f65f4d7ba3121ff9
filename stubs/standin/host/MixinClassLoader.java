// Stand-in for Fabric Loader's transforming class loader: the JVM's system class loader that applies the mod's mixins.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Start the JVM with {@code -Djava.system.class.loader=standin.host.MixinClassLoader}. Classes of the JDK, the
 * Mixin library, ASM, test frameworks and this package come from the parent; every other class found on the
 * class path or in a mod jar is defined here, after the Mixin transformer has run over it.
 */
public final class MixinClassLoader extends URLClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "org.objectweb.asm.", "standin.host.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "org.apache.maven.",
            "org.slf4j.", "com.google.", "org.joml."};

    static {
        registerAsParallelCapable();
    }

    final Set<String> defined = ConcurrentHashMap.newKeySet();

    public MixinClassLoader(ClassLoader parent) {
        super("standin-mixin", new URL[0], parent);
    }

    /** Adds a mod jar found in the game's mods folder. */
    void addJar(Path jar) throws IOException {
        addURL(jar.toUri().toURL());
    }

    static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) if (name.startsWith(prefix)) return true;
        return false;
    }

    /** The class file of a class: this loader's mod jars first, then the parent's class path. */
    URL classFile(String name) {
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        return url != null ? url : getParent().getResource(path);
    }

    byte[] classBytes(String name) throws IOException {
        URL url = classFile(name);
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                URL url = classFile(name);
                if (url == null) return super.loadClass(name, resolve);
                Launcher.bootstrap(this);
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                bytes = Launcher.transform(name, bytes);
                defined.add(name);
                loaded = defineClass(name, bytes, 0, bytes.length, new CodeSource(origin(url, name), (Certificate[]) null));
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : getParent().getResource(name);
    }

    /** The jar or class folder a class file came from, for the class's code source. */
    private static URL origin(URL classFile, String name) {
        try {
            String text = classFile.toString();
            if (text.startsWith("jar:")) return new URL(text.substring(4, text.indexOf("!/")));
            return new URL(text.substring(0, text.length() - (name.replace('.', '/') + ".class").length()));
        } catch (IOException e) {
            return null;
        }
    }
}
