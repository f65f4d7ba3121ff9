// Stand-in for Fabric Loader's mod metadata (fabric.mod.json).
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    Version getVersion();
}
