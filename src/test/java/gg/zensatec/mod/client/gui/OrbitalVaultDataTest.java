/*
 * Checks OrbitalVaultData by calling it directly: store and set prices, offline purchases against
 * the local crystal balance, the outfit count limits, name rules and active-index tracking, and
 * how vault.json is repaired on load and rewritten. Each test first puts the vault into a known
 * state through OrbitalVaultScreenTest.online or offline. A few steps open the Vault screen only
 * to read the message it draws. After every test the title screen is put back and the connection
 * is restored, because every test here ends with the network stopped by offline().
 */
package gg.zensatec.mod.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.game.Game;

/** The rules the Vault jobs rest on: prices, offline purchases and balance, outfit limits and names, vault.json. */
class OrbitalVaultDataTest {
    /**
     * Finds a set by id in the full set list; an unknown id throws at once instead of handing null
     * to the assertions.
     */
    private static OrbitalVaultData.CosmeticSet set(String id) {
        return OrbitalVaultData.sets().stream().filter(s -> s.id().equals(id)).findFirst().orElseThrow();
    }

    @AfterEach
    void putBack() {
        // Closes any Vault screen a test opened, then online() reconnects and waits for the local
        // vault to match the backend account again.
        Game.minecraft().gui.setScreen(new TitleScreen());
        OrbitalVaultScreenTest.online();
    }

    @Test
    void storePricesFollowTheBackendListingAndSetsChargeOnlyTheirMissingPieces() {
        OrbitalVaultScreenTest.online();
        OrbitalVaultData vault = OrbitalVaultData.get();
        // Online prices come from the backend listing: cape_bee is on sale for 600, while
        // cape_doggo's listing is unavailable, so its catalogue price of 2100 is kept.
        assertEquals(600, vault.storePrice(vault.find("cape_bee")), "an available listing's sale price");
        assertEquals(2100, vault.storePrice(vault.find("cape_doggo")), "an unavailable listing keeps the catalogue price");
        // Online, the fox set costs 1500, while the full price of its pieces is 2000, so the set
        // price is not the sum of its pieces.
        assertEquals(1500, vault.storeSetPrice(set("set_fox")));
        assertEquals(2000, vault.setFullPrice(set("set_fox")));

        OrbitalVaultScreenTest.offline(0, Set.of(), Map.of(), Map.of());
        // Offline with nothing owned, the fox set costs its set price of 1500 and the cat set
        // costs 1550.
        assertEquals(1500, vault.setPurchasePrice(set("set_fox")));
        assertEquals(1550, vault.setPurchasePrice(set("set_cat")));
        // Owning ears_cat lowers the cat set from 1550 to 950, which is the charge for the tail
        // alone; owning both pieces brings the charge to 0.
        OrbitalVaultScreenTest.offline(0, Set.of("ears_cat"), Map.of(), Map.of());
        assertEquals(950, vault.setPurchasePrice(set("set_cat")), "catalogue price of the missing tail");
        OrbitalVaultScreenTest.offline(0, Set.of("ears_cat", "tail_cat"), Map.of(), Map.of());
        assertEquals(0, vault.setPurchasePrice(set("set_cat")));
        // A set counts as owned once every piece is owned, but owning it does not equip it.
        assertTrue(vault.isSetOwned(set("set_cat")) && !vault.isSetEquipped(set("set_cat")));
    }

    @Test
    void offlinePurchasesSpendTheLocalBalanceAndAreRefusedWhenShort() {
        // Starts offline with 900 crystals; buying cape_glass leaves 100, so the cape costs 800
        // from the local balance.
        OrbitalVaultScreenTest.offline(900, Set.of(), Map.of(), Map.of());
        OrbitalVaultData vault = OrbitalVaultData.get();
        assertFalse(vault.equip(vault.find("cape_glass")), "only owned cosmetics are equipped");
        assertTrue(vault.purchase(vault.find("cape_glass")));
        assertEquals(100, vault.crystals());
        // Buying an owned cosmetic again returns true without a second charge.
        assertTrue(vault.purchase(vault.find("cape_glass")), "owned: nothing more is charged");
        assertEquals(100, vault.crystals());
        // At 100 crystals both the single cape and the bear set are refused, and neither the
        // balance nor ownership changes.
        assertFalse(vault.purchaseAndEquip(vault.find("cape_gold")));
        assertFalse(vault.purchaseSetAndEquip(set("set_bear")));
        assertEquals(100, vault.crystals());
        assertFalse(vault.isOwned("cape_gold") || vault.isOwned("ears_bear"));
        // toggleEquip returns true in both directions: the first call puts the owned cape on and
        // the second takes it off.
        assertTrue(vault.toggleEquip(vault.find("cape_glass")) && vault.isEquipped("cape_glass"));
        assertTrue(vault.toggleEquip(vault.find("cape_glass")) && !vault.isEquipped("cape_glass"));
    }

    @Test
    void outfitsStayBetweenOneAndTenWithCheckedNamesAndTheActiveOneFollowsMoves() {
        // With only one outfit the delete fails, and the screen's Delete button shows the keep-one
        // message.
        OrbitalVaultScreenTest.offline(0, Set.of(), Map.of(), Map.of());
        OrbitalVaultData vault = OrbitalVaultData.get();
        assertFalse(vault.deleteOutfit(0));
        Game.minecraft().gui.setScreen(new OrbitalVaultScreen(null));
        OrbitalVaultScreenTest.settle();
        Game.click("Outfits");
        Game.click("Delete");
        Game.renderFrame();
        assertTrue(Game.frameTexts().stream().anyMatch(t -> t.text().equals("You need to keep at least one outfit.")));

        // Names are trimmed and then cut to 32 characters: two spaces, forty A's and two spaces
        // become 32 A's; a name of only spaces is refused.
        assertTrue(vault.renameOutfit(0, "  " + "A".repeat(40) + "  "));
        assertEquals("A".repeat(32), vault.outfitName(0));
        assertFalse(vault.renameOutfit(0, "   "));
        assertTrue(vault.renameOutfit(0, "Look"));
        // A duplicate is inserted right after its source and its index is returned, so both calls
        // give 1; the second copy takes the next free suffix, Look Copy 2, and pushes Look Copy to
        // index 2.
        assertEquals(1, vault.duplicateOutfit(0));
        assertEquals(1, vault.duplicateOutfit(0));
        assertEquals("Look Copy 2", vault.outfitName(1));
        assertEquals("Look Copy", vault.outfitName(2));
        // With Look Copy 2 active at index 1, moving outfit 0 to index 2 gives the order Look Copy
        // 2, Look Copy, Look, and the active index follows Look Copy 2 to 0.
        vault.selectOutfit(1);
        assertTrue(vault.moveOutfit(0, 2));
        assertEquals(0, vault.activeOutfitIndex());
        assertEquals("Look Copy 2", vault.activeOutfitName());
        while (vault.outfitCount() < OrbitalVaultData.MAX_OUTFITS) assertTrue(vault.createOutfit() > 0);
        // At MAX_OUTFITS (10) create and duplicate return -1 and addOutfit fails, and the preview
        // header's plus button shows the limit message.
        assertEquals(-1, vault.createOutfit());
        assertEquals(-1, vault.duplicateOutfit(0));
        assertFalse(vault.addOutfit());
        Game.click(936, 81); // the preview header's "+"
        Game.renderFrame();
        assertTrue(Game.frameTexts().stream().anyMatch(t -> t.text().equals("Maximum of 10 outfits reached.")));
        // With Look active at index 2, deleting outfit 0 shifts Look to index 1, and the active
        // index follows it there instead of staying at 2.
        vault.selectOutfit(2);
        assertTrue(vault.deleteOutfit(0));
        assertEquals(1, vault.activeOutfitIndex());
        assertEquals("Look", vault.activeOutfitName());
    }

    @Test
    void vaultJsonIsRepairedOnLoadAndReadBackAfterARestart() throws Exception {
        OrbitalVaultScreenTest.offline(0, Set.of(), Map.of(), Map.of());
        // Writes a damaged vault.json straight into the config folder for a new instance to read.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("orbital").resolve("vault.json");
        Files.writeString(file, """
                {"crystals": 1234, "owned": ["cape_bee", "starter_halo", "wing_monarch"], "appliedRewards": null,
                 "outfits": [{"name": " ", "equipped": {"BACK": "wing_monarch", "CAPE": "no_such_cape"}}], "activeOutfit": 7}""");
        // Reflection builds fresh instances apart from the get() singleton, so each one reads the
        // file as a restart would.
        Constructor<OrbitalVaultData> constructor = OrbitalVaultData.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        OrbitalVaultData restarted = constructor.newInstance();
        assertEquals(1234, restarted.crystals());
        // Loading keeps the balance but drops starter_halo from the owned ids, names the blank
        // outfit Outfit 1, and pulls the active index 7 back to 0 because there is only one
        // outfit.
        assertEquals(Set.of("cape_bee", "wing_monarch"), restarted.ownedIds());
        assertEquals("Outfit 1", restarted.activeOutfitName());
        assertEquals(0, restarted.activeOutfitIndex());
        // wing_monarch, saved under BACK, is read back in the WINGS slot and the unknown cape is
        // dropped; the repaired outfit is written back with only WINGS left.
        assertEquals("wing_monarch", restarted.equipped(OrbitalVaultData.Slot.WINGS).id());
        assertEquals(null, restarted.equipped(OrbitalVaultData.Slot.BACK));
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("{\"WINGS\":\"wing_monarch\"}", saved.getAsJsonArray("outfits").get(0).getAsJsonObject().get("equipped").toString());

        // The purchase is saved to the file: 1234 minus the 800 for cape_glass leaves 434, and the
        // next instance reads that back.
        restarted.purchase(restarted.find("cape_glass"));
        OrbitalVaultData again = constructor.newInstance();
        assertEquals(434, again.crystals());
        assertTrue(again.isOwned("cape_glass"));
    }
}
