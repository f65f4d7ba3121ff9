// Stand-in for Fabric Loader's public API: the config folder and the mods the stand-in launcher found.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

import standin.host.Launcher;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        // Unlike Fabric Loader, every call to getInstance here first runs Launcher.boot().
        Launcher.boot();
        return INSTANCE;
    }

    public Path getGameDir() {
        return Launcher.gameDir();
    }

    public Path getConfigDir() {
        return Launcher.configDir();
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Launcher.mods().stream().filter(mod -> mod.id().equals(id)).findFirst().map(mod -> new ModContainer() {
            @Override public ModMetadata getMetadata() { return () -> () -> mod.version(); }
            @Override public ModOrigin getOrigin() { return () -> List.of(mod.origin()); }
        });
    }
}
