/*
 * Keeps a per-account collection of 64x64 skin PNGs under the Fabric config directory. Each skin
 * is stored as "<id>.png", and its metadata and the applied id are kept in index.json. Every
 * mutating method changes the in-memory Index and then calls save, which writes index.json through
 * a temporary file. importBytes, setApplied and delete undo their in-memory change if saving
 * fails. appliedPreviewTextures registers the applied skin as a dynamic texture and caches it by
 * id, so the file is read again only when the applied skin changes.
 */
package gg.zensatec.mod.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** Local skin library stored per account in the config directory. */
public final class OrbitalSkinLibrary {
    /**
     * Gson-serialised entry of index.json. id is a random UUID string that also names the PNG
     * file.
     */
    public static final class SavedSkin {
        public String id;
        public String name;
        public boolean slim;
        public boolean favourite;
        public long addedAt;
        public boolean orbitalCape;
    }

    /**
     * appliedSkinId may refer to a skin that is no longer listed, in which case applied returns
     * null.
     */
    private static final class Index {
        List<SavedSkin> skins = new ArrayList<>();
        String appliedSkinId;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path folder;
    private final Path indexFile;
    private final Index index;
    /**
     * Cache for appliedPreviewTextures. Both fields are set together on success and cleared
     * together on failure.
     */
    private String loadedAppliedId;
    private Identifier loadedAppliedTexture;

    private OrbitalSkinLibrary(Path folder, Index index) {
        this.folder = folder;
        this.indexFile = folder.resolve("index.json");
        this.index = index;
    }

    /**
     * The folder is keyed by the profile UUID, or "offline" when there is none. A missing,
     * unreadable-as-JSON or empty index file leaves an empty library rather than failing.
     */
    public static OrbitalSkinLibrary open(Minecraft client) throws IOException {
        String account = client.getGameProfile() != null && client.getGameProfile().id() != null
                ? client.getGameProfile().id().toString()
                : "offline";
        Path folder = FabricLoader.getInstance().getConfigDir()
                .resolve("orbital").resolve("skin-studio").resolve(account);
        Files.createDirectories(folder);
        Index index = new Index();
        if (Files.isRegularFile(folder.resolve("index.json"))) {
            try {
                Index saved = GSON.fromJson(Files.readString(folder.resolve("index.json")), Index.class);
                // Gson returns null for empty input, which is why saved itself is checked.
                if (saved != null && saved.skins != null) {
                    index = saved;
                }
            } catch (RuntimeException ignored) {
                // Keep an empty library when the previous index was corrupted.
            }
        }
        // Drops null entries, ids not made of exactly 36 lowercase hex digits or hyphens (the form
        // UUID.toString produces), and entries whose PNG is missing. Because such ids contain no
        // path separators or dots, resolving "<id>.png" always stays inside the folder.
        index.skins.removeIf(s -> s == null || s.id == null
                || !s.id.matches("[a-f0-9-]{36}")
                || !Files.isRegularFile(folder.resolve(s.id + ".png")));
        return new OrbitalSkinLibrary(folder, index);
    }

    public List<SavedSkin> all() {
        // List.copyOf rejects null elements, which open has already removed.
        return List.copyOf(index.skins);
    }

    public Path file(SavedSkin skin) {
        return folder.resolve(skin.id + ".png");
    }

    /**
     * SavedSkin does not override equals, so this is an identity check: only objects handed out by
     * this library match.
     */
    public boolean contains(SavedSkin skin) {
        return index.skins.contains(skin);
    }

    public SavedSkin applied() {
        if (index.appliedSkinId == null) {
            return null;
        }
        for (SavedSkin skin : index.skins) {
            if (index.appliedSkinId.equals(skin.id)) {
                return skin;
            }
        }
        return null;
    }

    public void setApplied(SavedSkin skin) throws IOException {
        if (!contains(skin)) {
            throw new IOException("Choose a saved skin first.");
        }
        String previous = index.appliedSkinId;
        index.appliedSkinId = skin.id;
        try {
            save();
        } catch (IOException e) {
            index.appliedSkinId = previous;
            throw e;
        }
    }

    /**
     * Returns original when nothing is applied or the texture fails to load, otherwise a skin that
     * keeps the original cape and elytra and uses the saved model type. Repeated calls with the
     * same applied id reuse the registered texture.
     */
    public PlayerSkin appliedPreviewTextures(Minecraft client, PlayerSkin original) {
        SavedSkin skin = applied();
        if (skin == null) {
            return original;
        }
        if (!skin.id.equals(loadedAppliedId)) {
            try {
                loadedAppliedTexture = registerTexture(client, skin);
                loadedAppliedId = skin.id;
            } catch (IOException | RuntimeException e) {
                loadedAppliedTexture = null;
                loadedAppliedId = null;
                return original;
            }
        }
        return new PlayerSkin(
                new ClientAsset.ResourceTexture(loadedAppliedTexture, loadedAppliedTexture),
                original.cape(),
                original.elytra(),
                skin.slim ? PlayerModelType.SLIM : PlayerModelType.WIDE,
                true);
    }

    public SavedSkin importPng(Path source, String requestedName, boolean slim) throws IOException {
        if (!Files.isRegularFile(source)) {
            throw new IOException("Choose a PNG file first.");
        }
        // The size is checked before reading, so an oversized file is never loaded into memory.
        if (Files.size(source) > 1024 * 1024) {
            throw new IOException("PNG must be smaller than 1 MB.");
        }
        return importBytes(Files.readAllBytes(source), requestedName, slim);
    }

    /**
     * Checks run in this order: the 100-skin cap, 1 MB size, PNG signature, then decoding to
     * confirm exactly 64x64. The file and the index entry are written only after all checks pass.
     */
    public SavedSkin importBytes(byte[] bytes, String requestedName, boolean slim) throws IOException {
        if (index.skins.size() >= 100) {
            throw new IOException("Skin library is full (100 skins).");
        }
        if (bytes.length > 1024 * 1024) {
            throw new IOException("PNG must be smaller than 1 MB.");
        }
        // 24 bytes covers the 8-byte PNG signature plus the IHDR length, type, width and height.
        // Only the first four signature bytes are compared.
        if (bytes.length < 24 || bytes[0] != (byte) 0x89 || bytes[1] != 'P' || bytes[2] != 'N' || bytes[3] != 'G') {
            throw new IOException("Only PNG Minecraft skins are supported.");
        }
        try (NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes))) {
            if (image.getWidth() != 64 || image.getHeight() != 64) {
                throw new IOException("A skin must be 64x64 pixels.");
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid PNG skin.");
        }

        SavedSkin skin = new SavedSkin();
        skin.id = UUID.randomUUID().toString();
        skin.name = cleanName(requestedName);
        skin.slim = slim;
        skin.addedAt = System.currentTimeMillis();
        Path target = file(skin);
        Files.write(target, bytes);
        // Inserted at position 0, so the newest import is listed first.
        index.skins.add(0, skin);
        try {
            save();
        } catch (IOException e) {
            // Rolls back both the entry and the written PNG, so the folder matches the last saved
            // index.
            index.skins.remove(skin);
            Files.deleteIfExists(target);
            throw e;
        }
        return skin;
    }

    /**
     * Like toggleFavourite, setSlim and setCape, this silently ignores skins not in the library,
     * then changes the object in place and saves.
     */
    public void rename(SavedSkin skin, String name) throws IOException {
        if (!contains(skin)) {
            return;
        }
        skin.name = cleanName(name);
        save();
    }

    public void toggleFavourite(SavedSkin skin) throws IOException {
        if (!contains(skin)) {
            return;
        }
        skin.favourite = !skin.favourite;
        save();
    }

    public void setSlim(SavedSkin skin, boolean slim) throws IOException {
        if (!contains(skin)) {
            return;
        }
        skin.slim = slim;
        save();
    }

    public void setCape(SavedSkin skin, boolean orbitalCape) throws IOException {
        if (!contains(skin)) {
            return;
        }
        skin.orbitalCape = orbitalCape;
        save();
    }

    /**
     * The index is saved before the PNG is deleted. If that save fails, the skin is re-added at
     * the end of the list rather than at its old position, and the applied id is restored.
     */
    public void delete(SavedSkin skin) throws IOException {
        if (!index.skins.remove(skin)) {
            return;
        }
        String previous = index.appliedSkinId;
        if (skin.id.equals(previous)) {
            index.appliedSkinId = null;
        }
        try {
            save();
            Files.deleteIfExists(file(skin));
        } catch (IOException e) {
            index.skins.add(skin);
            index.appliedSkinId = previous;
            throw e;
        }
    }

    /**
     * Strips surrounding whitespace first, then removes control characters, then keeps 28
     * characters: "  My\tSkin  " becomes "MySkin". Null or blank input gives "Untitled Skin".
     */
    private static String cleanName(String name) {
        if (name == null || name.isBlank()) {
            return "Untitled Skin";
        }
        String cleaned = name.strip().replaceAll("[\\p{Cntrl}]", "");
        return cleaned.length() > 28 ? cleaned.substring(0, 28) : cleaned;
    }

    private void save() throws IOException {
        // Only the temporary file is written directly, so a failed write leaves the existing
        // index.json unchanged.
        Path temporary = folder.resolve("index.json.tmp");
        Files.writeString(temporary, GSON.toJson(index));
        Files.move(temporary, indexFile, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Registers the PNG under "orbital:skin_studio/<id>", so the same skin always maps to the same
     * identifier. The decoded image is handed to the DynamicTexture, which is closed if
     * registration throws.
     */
    public Identifier registerTexture(Minecraft client, SavedSkin skin) throws IOException {
        Identifier id = Identifier.fromNamespaceAndPath("orbital", "skin_studio/" + skin.id);
        try (InputStream stream = Files.newInputStream(file(skin))) {
            NativeImage image = NativeImage.read(stream);
            DynamicTexture texture = new DynamicTexture(() -> "Orbital Skin Studio: " + skin.name, image);
            try {
                client.getTextureManager().register(id, texture);
            } catch (RuntimeException e) {
                texture.close();
                throw e;
            }
        }
        return id;
    }
}
