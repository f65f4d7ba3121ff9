package gg.zensatec.mod.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client UI preferences shown on the settings screen, saved as JSON in
 * config/orbital/settings.json. Every setter writes the file at once, because the screen has no
 * save button.
 */
public final class OrbitalSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Built when the class is first used, so the file is read once; edits made on disk while the
     * game runs are not picked up.
     */
    private static final OrbitalSettings INSTANCE = new OrbitalSettings(
            FabricLoader.getInstance().getConfigDir().resolve("orbital").resolve("settings.json"));

    private final Path path;
    /**
     * Only the constructor replaces this object; setters change its fields in place.
     */
    private Data data = new Data();

    /**
     * Field initialisers are the defaults; Gson keeps them for keys missing from the file. Fields
     * are volatile because the social reader thread also reads them (friend notifications).
     */
    private static final class Data {
        volatile boolean showVaultSortHint = true;
        volatile boolean socialAutoConnect = true;
        volatile boolean screenTransitions = true;
        volatile boolean buttonAnimations = true;
        volatile boolean uiSounds = true;
        volatile boolean smoothScrolling = true;
        volatile boolean tooltips = true;
        volatile boolean confirmations = true;
        volatile boolean reducedMotion = false;
        volatile boolean friendNotifications = true;
        volatile boolean cosmeticNotifications = true;
        volatile boolean showOnlineStatus = true;
        volatile boolean allowFriendRequests = true;
        volatile boolean highContrast = false;
        volatile boolean largeLabels = false;
    }

    /**
     * A missing, empty or malformed file leaves the defaults in place.
     */
    private OrbitalSettings(Path path) {
        this.path = path;
        try {
            if (Files.exists(path)) {
                Data loaded = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), Data.class);
                // Gson returns null for empty input, so an empty file keeps the defaults object
                // rather than leaving data null.
                if (loaded != null) data = loaded;
            }
        } catch (Exception ignored) {
        }
    }

    public static OrbitalSettings get() {
        return INSTANCE;
    }

    public boolean showVaultSortHint() { return data.showVaultSortHint; }
    public boolean socialAutoConnect() { return data.socialAutoConnect; }
    public boolean screenTransitions() { return data.screenTransitions; }
    public boolean buttonAnimations() { return data.buttonAnimations; }
    public boolean uiSounds() { return data.uiSounds; }
    public boolean smoothScrolling() { return data.smoothScrolling; }
    public boolean tooltips() { return data.tooltips; }
    public boolean confirmations() { return data.confirmations; }
    public boolean reducedMotion() { return data.reducedMotion; }
    public boolean friendNotifications() { return data.friendNotifications; }
    public boolean cosmeticNotifications() { return data.cosmeticNotifications; }
    /**
     * While signed in, the server's value wins, so a toggle made while signed out shows again only
     * after signing out.
     */
    public boolean showOnlineStatus() { return privacy("show_online", data.showOnlineStatus); }
    public boolean allowFriendRequests() { return privacy("allow_friend_requests", data.allowFriendRequests); }
    public boolean highContrast() { return data.highContrast; }
    public boolean largeLabels() { return data.largeLabels; }

    public void setShowVaultSortHint(boolean value) { data.showVaultSortHint = value; persist(); }
    public void setSocialAutoConnect(boolean value) { data.socialAutoConnect = value; persist(); }
    public void setScreenTransitions(boolean value) { data.screenTransitions = value; persist(); }
    public void setButtonAnimations(boolean value) { data.buttonAnimations = value; persist(); }
    public void setUiSounds(boolean value) { data.uiSounds = value; persist(); }
    public void setSmoothScrolling(boolean value) { data.smoothScrolling = value; persist(); }
    public void setTooltips(boolean value) { data.tooltips = value; persist(); }
    public void setConfirmations(boolean value) { data.confirmations = value; persist(); }
    public void setReducedMotion(boolean value) { data.reducedMotion = value; persist(); }
    public void setFriendNotifications(boolean value) { data.friendNotifications = value; persist(); }
    public void setCosmeticNotifications(boolean value) { data.cosmeticNotifications = value; persist(); }
    /**
     * The local value is saved before the server call, so it holds even when the server update is
     * skipped.
     */
    public void setShowOnlineStatus(boolean value) { data.showOnlineStatus = value; persist(); updatePrivacy("show_online", value); }
    public void setAllowFriendRequests(boolean value) { data.allowFriendRequests = value; persist(); updatePrivacy("allow_friend_requests", value); }
    public void setHighContrast(boolean value) { data.highContrast = value; persist(); }
    public void setLargeLabels(boolean value) { data.largeLabels = value; persist(); }

    /**
     * Both checks are needed: a live connection alone does not mean the account state has arrived
     * yet.
     */
    private static boolean signedIn(OrbitalSocialNetwork network) {
        return network.isConnected() && network.accountStateReady();
    }

    /**
     * The Privacy rows are the own profile's privacy keys once signed in, read as Edit Profile reads
     * them (a missing key is allowed), so Settings and Edit Profile never disagree.
     */
    private static boolean privacy(String key, boolean local) {
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        // A key missing from the profile map reads as true, whatever the local value is.
        return signedIn(network) ? network.selfProfile().privacy().getOrDefault(key, true) : local;
    }

    /**
     * Saves the key with the player's current profile fields, as Edit Profile's Save does, then asks
     * for the account state again so the row shows the saved value.
     */
    private static void updatePrivacy(String key, boolean value) {
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        if (!signedIn(network)) return;
        OrbitalSocialNetwork.ProfileData profile = network.selfProfile();
        // Edits a copy, so this code never changes the profile's own map.
        Map<String, Boolean> privacy = new HashMap<>(profile.privacy());
        privacy.put(key, value);
        // Every other field is sent back unchanged, so only the one privacy key differs.
        network.updateProfile(profile.bio(), profile.status(), profile.favoriteServer(), profile.banner(),
                profile.selectedBadge(), profile.badgeShowcase(), privacy);
        network.requestAccountState();
    }

    /**
     * Writes a temp file and then replaces the settings file, so a crash mid-write keeps the old
     * file. A failed write leaves only the in-memory value changed.
     */
    private synchronized void persist() {
        try {
            Files.createDirectories(path.getParent());
            // The temp file sits beside the target, and synchronized keeps two setters from
            // writing it at the same time.
            Path temporary = path.resolveSibling("settings.json.tmp");
            // The whole Data object is written, so every setter rewrites every field.
            Files.writeString(temporary, GSON.toJson(data), StandardCharsets.UTF_8);
            // REPLACE_EXISTING is needed because after the first save the target exists and the
            // move would otherwise fail.
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
    }
}
