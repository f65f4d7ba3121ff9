/*
 * Drives the Vault screens the way a player reaches them, with clicks, keys, drags and typing
 * through the Game harness, then checks the drawn text, sounds, toasts, clipboard,
 * OrbitalVaultData and the backend replacement's account JSON. online() and offline() set up the
 * shared static vault and network. online() waits until the local vault mirrors the backend
 * account, and offline() stops the network and overwrites the local account with the given values.
 * Many clicks use fixed screen coordinates, so they depend on the Vault's layout at the harness
 * window size. settle() sits between clicks wherever the opening animation or the double-click
 * window could change how a click is read, and putBack brings back the online state after each
 * test.
 */
package gg.zensatec.mod.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.game.Game;

/** The Vault jobs as a player reaches them, online against the backend replacement and offline on the local vault. */
class OrbitalVaultScreenTest {
    // Read after TestGame.start(): the network reads its settings when first used.
    private static OrbitalVaultData vault;
    private static OrbitalSocialNetwork network;

    /**
     * Reads the backend's account JSON for the signed-in profile name on every call, so the waits
     * that use it see new backend state.
     */
    private static JsonObject account() { return TestGame.backend().accountState(Game.minecraft().getGameProfile().name()); }

    /**
     * The index follows the backend's outfit order, which the moves and deletes below change.
     */
    private static JsonObject backendOutfit(int index) { return account().getAsJsonArray("outfits").get(index).getAsJsonObject(); }

    /** Connected, with the store listed and the local vault equal to the backend's account. */
    static void online() {
        TestGame.start();
        vault = OrbitalVaultData.get();
        network = OrbitalSocialNetwork.get();
        // Reconnects only if a previous offline() or stop left the network down.
        if (!network.isConnected()) network.reconnectNow();
        // Waits for the connection, the account answer and a non-empty store list before any price
        // or item is read.
        TestGame.until(() -> network.isConnected() && network.accountStateReady() && !network.storeItems().isEmpty());
        // Then waits until the local vault agrees with the backend on balance, owned ids, outfit
        // count and active index, so no test starts from half-applied state.
        TestGame.until(() -> {
            JsonObject a = account();
            Set<String> owned = new HashSet<>();
            a.getAsJsonArray("owned").forEach(e -> owned.add(e.getAsString()));
            return vault.crystals() == a.get("crystals").getAsInt() && vault.ownedIds().equals(owned)
                    && vault.outfitCount() == a.getAsJsonArray("outfits").size() && vault.activeOutfitIndex() == a.get("active_outfit").getAsInt();
        });
    }

    /** Disconnected, with this local account (one outfit wearing these slot ids). */
    static void offline(int crystals, Set<String> owned, Map<String, String> equipped, Map<String, String> wingVariants) {
        // Goes online first so the local state has settled before the network is stopped.
        online();
        network.stop();
        TestGame.until(() -> !network.isConnected());
        settle(); // a state answer read before the stop may still be applied
        // The trailing 0 makes that single outfit, at index 0, the active one.
        vault.applyServerAccountState(crystals, owned, List.of(new OrbitalVaultData.ServerOutfit(0, "Outfit 1", equipped, wingVariants)), 0);
    }

    private static void setBalance(int crystals) {
        // Grants the difference between the wanted balance and the backend's balance, which is
        // negative when lowering it, then waits for the local vault to show the change; this needs
        // the network connected.
        TestGame.backend().grantCrystals(Game.minecraft().getGameProfile().name(), crystals - account().get("crystals").getAsInt());
        TestGame.until(() -> vault.crystals() == crystals);
    }

    private static void openVault() {
        Game.minecraft().gui.setScreen(new OrbitalVaultScreen(null));
        settle();
    }

    /** Waits out the Vault's opening animation (the frame is drawn scaled for 0.16 s) and the double-click time. */
    static void settle() {
        try {
            // 300 ms is nearly twice the 0.16 s animation; an interrupt becomes an AssertionError
            // so the test fails instead of carrying on early.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> texts() {
        // Renders a fresh frame first so the text list reflects the latest input.
        Game.renderFrame();
        return Game.frameTexts().stream().map(DrawnText::text).toList();
    }

    /**
     * Matches substrings, so a message checked by its prefix, such as one ending in an outfit
     * name, still counts.
     */
    private static boolean shows(String part) { return texts().stream().anyMatch(text -> text.contains(part)); }

    private static DrawnText drawn(String label) {
        Game.renderFrame();
        return Game.frameTexts().stream().filter(t -> t.text().equals(label)).findFirst().orElseThrow();
    }

    private static String textAt(int x, int y) {
        Game.renderFrame();
        // Needs an exact position match and returns an empty string when nothing is drawn there,
        // so callers can compare without a null check.
        return Game.frameTexts().stream().filter(t -> t.x() == x && t.y() == y).map(DrawnText::text).findFirst().orElse("");
    }

    /** Clicks the last drawn text with this label: a dialog's button drawn over a control with the same label. */
    private static void clickLast(String label) {
        Game.renderFrame();
        // reduce keeps the last match, which is the text drawn latest and so drawn on top.
        DrawnText text = Game.frameTexts().stream().filter(t -> t.text().equals(label)).reduce((a, b) -> b).orElseThrow();
        // Clicks the horizontal middle of the label (half its character count times Font.ADVANCE)
        // and 4 pixels below its top.
        Game.click(text.x() + label.length() * Font.ADVANCE / 2.0, text.y() + 4);
    }

    /**
     * A fixed position on the confirmation dialog that accepts it.
     */
    private static void confirmModal() { Game.click(557, 311); }

    private static void awaitToast(String title, String message) {
        // Searches the whole notification history, so a toast that is already gone still counts;
        // the message only needs to contain the given text.
        TestGame.until(() -> OrbitalNotifications.get().history().stream().anyMatch(e -> e.title().equals(title) && e.message().contains(message)));
    }

    private static void awaitSound(int from, float pitch) {
        // Callers pass the list size taken before their action, so only sounds played after it are
        // searched; each recorded sound is cast to SimpleSoundInstance to read its pitch.
        var played = Game.minecraft().getSoundManager().played();
        TestGame.until(() -> played.subList(from, played.size()).stream().anyMatch(s -> ((SimpleSoundInstance) s).pitch() == pitch));
    }

    @AfterEach
    void putBack() {
        // Closes the screen back into the world when one is loaded and shows the title screen
        // otherwise, then reconnects after tests that ended offline.
        Game.minecraft().gui.setScreen(Game.minecraft().level == null ? new TitleScreen() : null);
        online();
    }

    @Test
    void storeListsOnlyTheBackendsAvailableItemsAtItsPricesAndTheCatalogueOffline() {
        online();
        // Opening the Vault with V needs a loaded world, and one tick is enough for the key to be
        // handled.
        Game.joinWorld("Vera36");
        Game.press(GLFW.GLFW_KEY_V);
        Game.tick(1);
        assertInstanceOf(OrbitalVaultScreen.class, Game.screen());
        settle();
        assertTrue(texts().containsAll(List.of("Store", "Wardrobe", "Outfits", "Bundles", "Search cosmetics by name or ID...", "New", "Featured Set")));
        // The hero text at this position must differ after the arrow click, which shows that the
        // featured entry advanced.
        String hero = textAt(176, 132);
        Game.click(657, 115); // the hero's ">"
        assertFalse(hero.equals(textAt(176, 132)), hero);
        Game.click("Popular");
        assertTrue(shows("Event • Spring Festival"));
        // The popular entry may be a set or a page, so the button label is picked from whatever is
        // drawn.
        Game.click(texts().contains("Open Set") ? "Open Set" : "Open Page");
        assertTrue(shows("Opened "));
        for (String empty : List.of("Outerwear", "Arms")) {
            Game.click(empty);
            assertTrue(shows("No items in this category yet."));
        }
        Game.click("Cape");
        // Online, the cape list holds only what the backend offers: Max Cape is absent and the
        // list runs to four pages.
        assertTrue(shows("SoulStealer Cape") && !shows("Max Cape") && shows("1 / 4"));
        Game.click(458, 504); // the pager's ">"
        assertTrue(shows("2 / 4"));
        // The Anim filter changes which cape is shown; a second click turns it off before the
        // rarity filter is tried.
        Game.click(180, 92); // Anim
        assertTrue(shows("Absolute Cape") && !shows("SoulStealer Cape"));
        Game.click(180, 92);
        Game.click(260, 92); // Rarity: All -> Common
        assertTrue(shows("Simple Black Cape") && !shows("SoulStealer Cape"));
        // One click moved the filter from All to Common and seven more bring it back to All, so
        // the rarity button cycles through eight settings.
        for (int i = 0; i < 7; i++) Game.click(260, 92);
        assertTrue(shows("Rarity: All"));
        Game.click("Hats");
        DrawnText galaxy = drawn("Galaxy Hat");
        // Hovering the card shows the backend sale price next to the catalogue price it replaced.
        Game.move(galaxy.x() + 10, galaxy.y() + 2);
        assertTrue(shows("Legendary • 1,100 crystals • SALE (was 1,400)"));
        Game.click("Store");
        // Clicks the search field before typing; the query finds both wolf pieces and hides items
        // that do not match.
        Game.click(400, 27);
        Game.type("wolf");
        assertTrue(shows("Wolf Tail") && shows("Wolf Ears") && !shows("Galaxy Hat"));

        // With the network stopped, the reopened Vault lists the local catalogue, which includes
        // Max Cape.
        network.stop();
        TestGame.until(() -> !network.isConnected());
        openVault();
        Game.click("Cape");
        assertTrue(shows("Max Cape"), "offline the local catalogue lists every cape");
        Game.leaveWorld();
    }

    @Test
    void rightClickTriesOnWithoutSavingAndExpandOpensTheInspectScreen() {
        online();
        openVault();
        Game.click("Wings");
        DrawnText morpho = drawn("Morpho Wings");
        // A right click tries the wings on: they appear in the skin submissions while ownership
        // and equipment stay unchanged.
        Game.mouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT, morpho.x() + 10, morpho.y() + 2);
        assertTrue(shows("Trying on Morpho Wings — no changes saved") && shows("TRY-ON • EXIT"));
        assertTrue(Game.skinSubmissions().stream().anyMatch(s -> s.toString().contains("morpho_wings")));
        assertFalse(vault.isOwned("wing_morpho") || vault.isEquipped("wing_morpho"));
        Game.click("TRY-ON • EXIT");
        assertTrue(shows("Returned to your equipped cosmetics. No changes were saved."));
        // After leaving try-on, no skin submission mentions the wings.
        assertFalse(Game.skinSubmissions().stream().anyMatch(s -> s.toString().contains("morpho_wings")));

        Game.click("Expand");
        assertInstanceOf(OrbitalVaultInspectScreen.class, Game.screen());
        assertTrue(texts().containsAll(List.of("Back", "Front", "Rear", "Reset", "-", "+", "Fit")));
        // The Motion setting is kept in the account's preferences, so it is switched back on
        // before leaving, and later tests see it on.
        Game.click("Motion: ON");
        assertTrue(shows("Motion: OFF") && !OrbitalVaultPreferences.forCurrentAccount().previewMotion());
        Game.click("Motion: OFF");
        Game.click("Back");
        assertInstanceOf(OrbitalVaultScreen.class, Game.screen());
    }

    @Test
    void buyingOnlineIsChargedByTheBackendAndEquipRemoveUndoClearAllAndWingColourReachIt() {
        online();
        // The starting balance is kept so the end of the test can restore it on the backend.
        int original = vault.crystals();
        setBalance(2000);
        // The sound list size before the purchase, so awaitSound only looks at sounds played from
        // here on.
        int played = Game.minecraft().getSoundManager().played().size();
        openVault();
        Game.click("Wings");
        // The first click only previews and names the price; settle lets the double-click time
        // pass so the second click opens the confirmation.
        Game.click("Monarch Wings");
        assertTrue(shows("Previewing Monarch Wings — click it again to buy for 1,000 crystals."));
        settle();
        Game.click("Monarch Wings");
        assertTrue(shows("Monarch Wings • 1,000 crystals"));
        confirmModal();
        assertTrue(shows("Purchase requested for Monarch Wings"));
        // Buying 1,000-crystal wings from 2000 leaves 1000, and the backend both charges for the
        // wings and equips them on the active outfit.
        TestGame.until(() -> vault.isOwned("wing_monarch") && vault.crystals() == 1000);
        int active = vault.activeOutfitIndex();
        assertEquals(1000, account().get("crystals").getAsInt());
        assertEquals("wing_monarch", backendOutfit(active).getAsJsonObject("equipped").get("WINGS").getAsString());
        awaitToast("Purchase successful", "Monarch Wings");
        // Waits for a sound at pitch 1.58 among the sounds played since the purchase began.
        awaitSound(played, 1.58f);

        // Fixed position of the wing colour button; the chosen colour is stored under the wing id
        // in the active outfit's wing_variants.
        Game.click(929, 500); // the wing colour button
        assertTrue(shows("WING COLORS"));
        Game.click("Purple");
        TestGame.until(() -> backendOutfit(active).getAsJsonObject("wing_variants").has("wing_monarch"));
        assertEquals("purple", backendOutfit(active).getAsJsonObject("wing_variants").get("wing_monarch").getAsString());
        assertEquals("purple", vault.selectedWingVariant(vault.find("wing_monarch")).id());

        settle();
        // Clicking the equipped wings removes them; Undo puts them back on the backend, and a
        // second Undo finds nothing left to undo.
        Game.click("Monarch Wings");
        assertTrue(shows("Removed Monarch Wings from "));
        TestGame.until(() -> !backendOutfit(active).getAsJsonObject("equipped").has("WINGS"));
        Game.click("Undo ↶");
        assertTrue(shows("Restored your previous cosmetic combination."));
        TestGame.until(() -> backendOutfit(active).getAsJsonObject("equipped").has("WINGS"));
        Game.click("Undo");
        assertTrue(shows("No cosmetic change to undo."));
        // Clear All asks for confirmation, then empties both the backend outfit and the local one.
        Game.click("Clear All");
        assertTrue(shows("Remove every cosmetic from "));
        confirmModal();
        TestGame.until(() -> backendOutfit(active).getAsJsonObject("equipped").size() == 0 && vault.outfitEquippedCount(active) == 0);

        // With 100 crystals the 5,000-crystal pet is refused, with a toast and a sound at pitch
        // 0.68, and it stays unowned.
        setBalance(100);
        played = Game.minecraft().getSoundManager().played().size();
        Game.click("Pets");
        Game.click("Arctic Fox");
        Game.click("BUY • 5,000");
        confirmModal();
        awaitToast("Orbital", "Not enough crystals for Arctic Fox");
        awaitSound(played, 0.68f);
        assertFalse(vault.isOwned("pet_arctic_fox"));
        // Puts back the starting balance so later online tests see the account as it was.
        setBalance(original);
    }

    @Test
    void bundlesChargeOnlyTheMissingPiecesOfflineAndAShortBalanceIsRefused() {
        // Offline with 2000 crystals and the cat ears already owned.
        offline(2000, Set.of("ears_cat"), Map.of(), Map.of());
        openVault();
        Game.click("Bundles");
        Game.click(458, 504); // the pager's ">"
        List<String> page = texts();
        int cat = page.indexOf("Cat Set");
        // On the second page the Cat Set card shows the 950 charge for its missing tail and a
        // saving of 250.
        assertEquals(List.of("Cat Set", "Rare", "950", "Save 250"), page.subList(cat, cat + 4));
        Game.click("Cat Set");
        assertTrue(shows("click again to buy the missing pieces for 950 crystals."));
        Game.click("Cat Set");
        confirmModal();
        assertTrue(shows("Purchased Cat Set for 950 crystals and equipped the set."));
        // 2000 minus 950 leaves 1050, and both cat pieces end up owned and equipped.
        assertEquals(1050, vault.crystals());
        assertTrue(vault.isOwned("tail_cat") && vault.isEquipped("ears_cat") && vault.isEquipped("tail_cat"));
        // The Wolf Set's missing pieces cost more than 1050, so the purchase is refused with no
        // charge and no piece granted.
        Game.click("Wolf Set");
        Game.click("Wolf Set");
        confirmModal();
        assertTrue(shows("Not enough crystals. Click the crystal balance to open the shop."));
        assertEquals(1050, vault.crystals());
        assertFalse(vault.isOwned("ears_wolf"));
    }

    @Test
    void wishlistFavouritesAndHistoryAreKeptPerAccountAndReloaded() {
        offline(0, Set.of("cape_bee"), Map.of(), Map.of());
        openVault();
        Game.click("Cape");
        // The first star on the Cape page belongs to DayLight Cape, whose id the reload check
        // below shows is cape_dyan.
        Game.click("☆"); // on the first card, DayLight Cape
        assertTrue(shows("Wishlisted DayLight Cape."));
        Game.click("    Wishlist");
        assertTrue(shows("MY WISHLIST  •  1 cosmetics") && shows("DayLight Cape"));
        Game.click("Wardrobe");
        // Only cape_bee is owned, so the collection counts 1 of 179.
        assertTrue(shows("My collection  1 / 179") && shows("Bee Cape"));
        Game.click("☆");
        assertTrue(shows("Favorited Bee Cape."));
        Game.click("☆ All");
        assertTrue(shows("★ ON") && shows("Bee Cape"));
        Game.click("Store");
        Game.click("Viewed");
        // Both capes opened so far appear in the recently viewed list.
        assertTrue(shows("Recent ON") && shows("Bee Cape") && shows("DayLight Cape"));

        // A new preferences object reads the per-account file named after the profile id, which
        // proves the wishlist, favourite and viewed order reached disk; Bee Cape, viewed last,
        // sits at index 0.
        OrbitalVaultPreferences reloaded = OrbitalVaultPreferences.forCurrentAccount();
        assertTrue(reloaded.isWishlisted("cape_dyan") && reloaded.isFavorite("cape_bee") && reloaded.viewedIndex("cape_bee") == 0);
        assertTrue(Files.exists(FabricLoader.getInstance().getConfigDir().resolve("orbital/vault-ui-" + Game.minecraft().getGameProfile().id() + ".json")));
        Game.click("Clear");
        assertTrue(shows("No recently viewed cosmetics yet."));
        // Toggles both marks back through the reloaded preferences so this test's wishlist and
        // favourite entries are undone.
        reloaded.toggleWishlist("cape_dyan");
        reloaded.toggleFavorite("cape_bee");
    }

    @Test
    void petCardOpensTheTurntableWhoseButtonBuysThenRemovesAndEmotesOnlySelect() {
        offline(6000, Set.of(), Map.of(), Map.of());
        openVault();
        Game.click("Pets");
        Game.click("Arctic Fox");
        // Clicking a pet card opens the turntable preview instead of selecting the pet.
        assertInstanceOf(OrbitalPetPreviewScreen.class, Game.screen());
        assertTrue(texts().containsAll(List.of("PET PREVIEW", "Arctic Fox", "Celestial", "BUY • 5,000")));
        // The buy button returns to the Vault, where the confirmation is accepted; 6000 minus 5000
        // leaves 1000 and the pet is equipped.
        Game.click("BUY • 5,000");
        assertInstanceOf(OrbitalVaultScreen.class, Game.screen());
        confirmModal();
        assertTrue(vault.isOwned("pet_arctic_fox") && vault.isEquipped("pet_arctic_fox"));
        assertEquals(1000, vault.crystals());
        settle();
        Game.click("Arctic Fox");
        // Once the pet is owned and equipped, its preview button reads REMOVE and unequips it.
        Game.click("REMOVE");
        assertFalse(vault.isEquipped("pet_arctic_fox"));
        settle();

        Game.click("Emotes");
        assertTrue(texts().containsAll(List.of("Wave", "Cheer", "Sit", "Dance", "Heart", "Spin", "Select an emote to preview.")));
        // Selecting an emote only shows a message.
        Game.click("Heart");
        assertTrue(shows("Heart selected. Animation playback comes with the emote animation step."));
    }

    @Test
    void outfitsAreCreatedRenamedDuplicatedMovedEquippedAndDeletedOnTheBackend() {
        // Cuts the account down to one outfit through online calls, and the wait checks that the
        // backend and the local vault agree.
        online();
        while (vault.outfitCount() > 1) vault.deleteOutfit(vault.outfitCount() - 1);
        vault.selectOutfit(0);
        TestGame.until(() -> account().getAsJsonArray("outfits").size() == 1 && vault.outfitCount() == 1);
        String first = vault.outfitName(0);
        openVault();
        Game.click("Outfits");
        Game.click("New Outfit");
        TestGame.until(() -> account().getAsJsonArray("outfits").size() == 2);
        assertTrue(shows("Created Outfit 2"));
        // The new outfit is named Outfit 2, so renaming it to its own name is refused.
        Game.click("Rename");
        assertTrue(shows("That outfit already has this name."));
        Game.click(300, 100); // the name field
        // Eight backspaces clear the eight characters of Outfit 2, which gives the empty-name
        // message.
        for (int i = 0; i < 8; i++) Game.press(GLFW.GLFW_KEY_BACKSPACE);
        Game.click("Rename");
        assertTrue(shows("Outfit name cannot be empty."));
        Game.click(300, 100);
        Game.type("Party Look");
        Game.click("Rename");
        assertTrue(shows("Rename to Party Look?"));
        // The dialog's Confirm is drawn over another Confirm label, so the one drawn last is
        // clicked.
        clickLast("Confirm");
        TestGame.until(() -> backendOutfit(1).get("name").getAsString().equals("Party Look"));
        // The copy of outfit 1 is inserted right after it, at index 2.
        Game.click("Duplicate");
        TestGame.until(() -> account().getAsJsonArray("outfits").size() == 3);
        assertEquals("Party Look Copy", backendOutfit(2).get("name").getAsString());

        settle();
        // Drags the third card onto the first slot with a midway move between, and the earlier
        // outfits shift one place to the right.
        Game.move(414, 219); // card #3 dragged onto card #1
        Game.mouseDown(0);
        Game.move(300, 219);
        Game.move(208, 219);
        Game.mouseUp(0);
        assertTrue(shows("Moved Party Look Copy to slot 1."));
        TestGame.until(() -> backendOutfit(0).get("name").getAsString().equals("Party Look Copy"));
        assertEquals(first, backendOutfit(1).get("name").getAsString());
        // The backend's active index is now 1, where the first outfit sits.
        assertEquals(1, account().get("active_outfit").getAsInt());
        settle();
        // A double click on the third card, now Party Look, makes it the active outfit.
        Game.doubleClick(414, 219);
        awaitToast("Outfit equipped", "Party Look is now active.");
        TestGame.until(() -> account().get("active_outfit").getAsInt() == 2);
        // The active outfit's Equip button reads ON and only reports that the outfit is already
        // active.
        Game.click("ON"); // the Equip button of the equipped outfit
        assertTrue(shows("Party Look is already equipped."));

        settle();
        // Selects the first card, Party Look Copy; the first Delete dialog is closed with Escape
        // and nothing is deleted.
        Game.click(208, 219);
        Game.click("Delete");
        assertTrue(shows("Delete outfit?"));
        Game.press(GLFW.GLFW_KEY_ESCAPE);
        assertFalse(shows("Delete outfit?"));
        Game.click("Delete");
        // The dialog's Delete is drawn over the card's Delete, so clickLast presses the dialog's
        // button.
        clickLast("Delete");
        TestGame.until(() -> account().getAsJsonArray("outfits").size() == 2);
        // Deleting slot 0 leaves the first outfit and Party Look, in that order.
        assertEquals(List.of(first, "Party Look"), List.of(backendOutfit(0).get("name").getAsString(), backendOutfit(1).get("name").getAsString()));
    }

    @Test
    void quickOutfitSwitcherEquipsAClickedOutfitAndOpensTheVault() {
        online();
        // Needs at least two outfits, with the first one active, before the switcher opens.
        if (vault.outfitCount() < 2) vault.createOutfit();
        vault.selectOutfit(0);
        TestGame.until(() -> account().getAsJsonArray("outfits").size() >= 2 && account().get("active_outfit").getAsInt() == 0);
        Game.joinWorld("Vera44");
        // O opens the quick switcher inside a world, and its list fits on one page.
        Game.press(GLFW.GLFW_KEY_O);
        Game.tick(1);
        assertInstanceOf(OrbitalQuickOutfitScreen.class, Game.screen());
        assertTrue(shows("ACTIVE") && shows("1/1"));
        // Clicking another outfit's name closes the switcher and makes that outfit active on the
        // backend.
        Game.click(vault.outfitName(1));
        assertNull(Game.screen());
        TestGame.until(() -> account().get("active_outfit").getAsInt() == 1);
        Game.press(GLFW.GLFW_KEY_O);
        Game.tick(1);
        Game.click("Open Vault");
        assertInstanceOf(OrbitalVaultScreen.class, Game.screen());
        // Makes outfit 0 active again for later tests.
        vault.selectOutfit(0);
        Game.leaveWorld();
    }

    @Test
    void shareCopiesTheLookInspectsACodeAndAppliesOnlyOwnedPieces() {
        // Offline with the wolf tail worn on BACK and the Buckeye wings owned but not worn.
        offline(0, Set.of("tail_wolf", "wing_buckeye"), Map.of("BACK", "tail_wolf"), Map.of());
        openVault();
        Game.click("Outfits");
        Game.click("Share");
        assertInstanceOf(OrbitalOutfitShareScreen.class, Game.screen());
        Game.click("Copy my look");
        // The copied code starts with the ORBITAL-LOOK-1 prefix and parses back to only the worn
        // piece.
        assertTrue(Game.clipboard().startsWith("ORBITAL-LOOK-1:"));
        assertEquals(Map.of(OrbitalVaultData.Slot.BACK, "tail_wolf"), OrbitalOutfitRecipe.parse(vault, Game.clipboard()).pieces());

        // Adds a second outfit that wears a hat the account lacks and the owned wings with a green
        // variant, then exports it as the code to paste.
        vault.applyServerAccountState(0, Set.of("tail_wolf", "wing_buckeye"), List.of(
                new OrbitalVaultData.ServerOutfit(0, "Mine", Map.of("BACK", "tail_wolf"), Map.of()),
                new OrbitalVaultData.ServerOutfit(1, "Gina look", Map.of("HEADWEAR", "hat_galaxy", "WINGS", "wing_buckeye"), Map.of("wing_buckeye", "green"))), 0);
        Game.setClipboard(OrbitalOutfitRecipe.export(vault, 1));
        Game.click("Paste code");
        assertTrue(shows("Look inspected: 1/2 pieces owned."));
        // The line for the hat the account lacks and the line for the owned wings are drawn in two
        // different colours.
        assertEquals(0xFFFFB986, drawn("HEADWEAR: Galaxy Hat").color());
        assertEquals(0xFF88F4AD, drawn("WINGS: Buckeye Wings").color());
        // The first Apply click does not yet equip anything; the second applies only the owned
        // wings, keeps the worn tail, skips the hat and carries over the green variant.
        Game.click("Apply owned to active");
        assertFalse(vault.isEquipped("wing_buckeye"));
        Game.click("Apply owned to active");
        assertTrue(shows("Applied 1 owned piece(s). Missing items were skipped; no purchases."));
        assertTrue(vault.isEquipped("wing_buckeye") && vault.isEquipped("tail_wolf") && !vault.isEquipped("hat_galaxy"));
        assertEquals("green", vault.selectedWingVariant(vault.find("wing_buckeye")).id());
        // A code with the right prefix but an unreadable body is refused with an error message.
        Game.setClipboard("ORBITAL-LOOK-1:#");
        Game.click("Paste code");
        assertTrue(shows("Could not read this outfit code."));
    }

    @Test
    void crystalBalanceCountsTowardANewBalanceAndItsButtonOpensTheCrystalShop() throws Exception {
        offline(1000, Set.of(), Map.of(), Map.of());
        openVault();
        // The balance text sits at a fixed position in the header.
        assertEquals("1,000", textAt(726, 23));
        // Right after the grant the figure has not moved; 200 ms later it lies strictly between
        // the old and new values, and after 800 ms in all it shows the new balance.
        vault.grantTestCrystals(1000);
        assertEquals("1,000", textAt(726, 23));
        Thread.sleep(200);
        int shown = Integer.parseInt(textAt(726, 23).replace(",", ""));
        assertTrue(shown > 1000 && shown < 2000, "shown " + shown);
        Thread.sleep(600);
        assertEquals("2,000", textAt(726, 23));
        // With reduced motion the figure jumps straight to 2,500; the setting is turned off again
        // before the test leaves.
        OrbitalSettings.get().setReducedMotion(true);
        vault.grantTestCrystals(500);
        assertEquals("2,500", textAt(726, 23));
        OrbitalSettings.get().setReducedMotion(false);
        // Clicking the balance opens the crystal shop.
        Game.click(733, 26);
        assertInstanceOf(OrbitalCrystalShopScreen.class, Game.screen());
    }
}
