/*
 * Stores one account's vault preferences as pretty-printed JSON under the Fabric config folder in
 * orbital/vault-ui-<account id>.json. The file holds favourites, a wishlist, recently equipped and
 * recently viewed lists, and the preview-motion flag. The constructor loads the file once. Every
 * change is then made in memory and written back right away as the whole Data object. Read and
 * write errors are swallowed, so a missing or unreadable file gives defaults and a failed write
 * leaves only the in-memory state changed.
 */
package gg.zensatec.mod.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class OrbitalVaultPreferences {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path path;
    private Data data;

    /**
     * Shape of the JSON file. The sets keep insertion order, and the recent lists hold the newest
     * entry at index 0.
     */
    private static final class Data {
        Set<String> favorites = new LinkedHashSet<>();
        Set<String> wishlist = new LinkedHashSet<>();
        List<String> recentlyEquipped = new ArrayList<>();
        List<String> recentlyViewed = new ArrayList<>();
        boolean previewMotion = true;
    }

    private OrbitalVaultPreferences(Path path) {
        this.path = path;
        this.data = new Data();
        try {
            if (Files.exists(path)) {
                Data loaded = GSON.fromJson(
                        Files.readString(path, StandardCharsets.UTF_8), Data.class);
                // fromJson returns null for an empty file, and lists that are absent or null in
                // the JSON would be null here. Both cases fall back to empty collections, so later
                // code never null-checks them.
                if (loaded != null) {
                    data = loaded;
                    if (data.favorites == null) data.favorites = new LinkedHashSet<>();
                    if (data.wishlist == null) data.wishlist = new LinkedHashSet<>();
                    if (data.recentlyEquipped == null) data.recentlyEquipped = new ArrayList<>();
                    if (data.recentlyViewed == null) data.recentlyViewed = new ArrayList<>();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static OrbitalVaultPreferences forCurrentAccount() {
        UUID accountId = Minecraft.getInstance().getGameProfile().id();
        Path folder = FabricLoader.getInstance().getConfigDir().resolve("orbital");
        // Uses a separate file for each account id, so switching accounts switches preferences.
        return new OrbitalVaultPreferences(folder.resolve("vault-ui-" + accountId + ".json"));
    }

    public boolean previewMotion() {
        return data.previewMotion;
    }

    public void setPreviewMotion(boolean enabled) {
        // Skips the disk write when the value does not change.
        if (data.previewMotion == enabled) return;
        data.previewMotion = enabled;
        persist();
    }

    public boolean isFavorite(String id) {
        return id != null && data.favorites.contains(id);
    }

    public void toggleFavorite(String id) {
        if (id == null || id.isBlank()) return;
        // A failed add means the id was already present, so the toggle removes it instead.
        if (!data.favorites.add(id)) data.favorites.remove(id);
        persist();
    }

    public boolean isWishlisted(String id) {
        return id != null && data.wishlist.contains(id);
    }

    public void toggleWishlist(String id) {
        if (id == null || id.isBlank()) return;
        if (!data.wishlist.add(id)) data.wishlist.remove(id);
        persist();
    }

    /**
     * Moves the id to the front, removing any earlier copy, and keeps only the 24 newest ids.
     */
    public void recordEquipped(String id) {
        if (id == null || id.isBlank()) return;
        data.recentlyEquipped.remove(id);
        data.recentlyEquipped.add(0, id);
        if (data.recentlyEquipped.size() > 24) {
            data.recentlyEquipped.subList(24, data.recentlyEquipped.size()).clear();
        }
        persist();
    }

    /**
     * Returns 0 for the most recently equipped id and -1 when the id is absent or null.
     */
    public int recentIndex(String id) {
        return id == null ? -1 : data.recentlyEquipped.indexOf(id);
    }

    public void recordViewed(String id) {
        if (id == null || id.isBlank()) return;
        // Viewing the item that is already first is a no-op, which avoids rewriting the file on
        // repeated views. Otherwise this works like recordEquipped, with a cap of 30.
        if (!data.recentlyViewed.isEmpty() && data.recentlyViewed.get(0).equals(id)) return;
        data.recentlyViewed.remove(id);
        data.recentlyViewed.add(0, id);
        if (data.recentlyViewed.size() > 30) {
            data.recentlyViewed.subList(30, data.recentlyViewed.size()).clear();
        }
        persist();
    }

    public int viewedIndex(String id) {
        return id == null ? -1 : data.recentlyViewed.indexOf(id);
    }

    public void clearViewed() {
        data.recentlyViewed.clear();
        persist();
    }

    private void persist() {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(data), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}
