/*
 * Checks outfit share codes: a code is PREFIX followed by unpadded URL-safe Base64 of a
 * DataOutputStream body, and export of a saved outfit must parse back to the same title, pieces
 * and wing variant. The code builders write bodies field by field so each refusal in parse can be
 * reached and matched by its exact message. After each test the screen is reset to a title screen
 * and the vault is put back online through OrbitalVaultScreenTest.
 */
package gg.zensatec.mod.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.game.Game;

/** Share codes: what export writes and every refusal of parse. */
class OrbitalOutfitRecipeTest {
    /**
     * Lets a lambda write any bytes at all, including bodies that export never produces.
     */
    private interface Body { void write(DataOutputStream out) throws IOException; }

    private static String code(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        // Encodes the same way the expected codes are read: URL-safe alphabet without padding,
        // after PREFIX.
        return OrbitalOutfitRecipe.PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
    }

    /** Version 1, a title, these slot/id pairs (count as given), then the optional variant. */
    private static String code(int version, int count, List<String> pairs, String variant, boolean trailing) throws IOException {
        // Body layout: version byte, UTF title, count byte, a UTF string per slot and per id in
        // turn, a boolean flag, the optional UTF variant, and an optional extra byte. count is
        // written apart from pairs so that mismatches can be built.
        return code(out -> {
            out.writeByte(version);
            out.writeUTF("Look");
            out.writeByte(count);
            for (String pair : pairs) out.writeUTF(pair);
            out.writeBoolean(variant != null);
            if (variant != null) out.writeUTF(variant);
            if (trailing) out.writeByte(0);
        });
    }

    private static String refusal(String code) {
        // Returns the message of the IllegalArgumentException that parse must throw.
        return assertThrows(IllegalArgumentException.class, () -> OrbitalOutfitRecipe.parse(OrbitalVaultData.get(), code)).getMessage();
    }

    @AfterEach
    void putBack() {
        Game.minecraft().gui.setScreen(new TitleScreen());
        OrbitalVaultScreenTest.online();
    }

    @Test
    void exportWritesTheOutfitsPiecesAndValidVariantAndParseReadsThemBack() {
        // Each offline call replaces the vault state before the next export; the maps here hold
        // the slot pieces and wing variant the asserts expect back.
        OrbitalVaultScreenTest.offline(0, Set.of(), Map.of("CAPE", "cape_bee", "WINGS", "wing_monarch"), Map.of("wing_monarch", "purple"));
        OrbitalVaultData vault = OrbitalVaultData.get();
        // The tab in the name is expected back as a space in the parsed title.
        vault.renameOutfit(0, "Sun\tset");
        OrbitalOutfitRecipe.Look look = OrbitalOutfitRecipe.parse(vault, OrbitalOutfitRecipe.export(vault, 0));
        assertEquals("Sun set", look.title());
        assertEquals(Map.of(OrbitalVaultData.Slot.CAPE, "cape_bee", OrbitalVaultData.Slot.WINGS, "wing_monarch"), look.pieces());
        assertEquals("purple", look.wingVariant());
        // No saved outfit is at index 1 in this setup, so export refuses it.
        assertEquals("Select a saved outfit first.", assertThrows(IllegalArgumentException.class, () -> OrbitalOutfitRecipe.export(vault, 1)).getMessage());

        OrbitalVaultScreenTest.offline(0, Set.of(), Map.of("WINGS", "wing_monarch"), Map.of("wing_monarch", "no_such_colour"));
        // An unknown variant is dropped on export rather than refused, so the code still parses
        // with no variant.
        assertEquals(null, OrbitalOutfitRecipe.parse(vault, OrbitalOutfitRecipe.export(vault, 0)).wingVariant());
        OrbitalVaultScreenTest.offline(0, Set.of(), Map.of(), Map.of());
        assertEquals("Add cosmetics before sharing this outfit.",
                assertThrows(IllegalArgumentException.class, () -> OrbitalOutfitRecipe.export(vault, 0)).getMessage());
    }

    @Test
    void parseRefusesEveryMalformedCodeWithItsOwnMessage() throws IOException {
        OrbitalVaultScreenTest.online();
        List<String> cape = List.of("CAPE", "cape_bee");
        assertEquals("Paste an outfit code first.", refusal("  "));
        // A string not starting with PREFIX gets the generic message.
        assertEquals("Invalid or unsupported outfit code.", refusal("ORBITAL-LOOK-2:AQ"));
        // 1700 Base64 characters get the generic message, while 1201 decoded bytes below get the
        // size message.
        assertEquals("Invalid or unsupported outfit code.", refusal(OrbitalOutfitRecipe.PREFIX + "A".repeat(1700)));
        assertEquals("Outfit code is too large.", refusal(code(out -> out.write(new byte[1201]))));
        assertEquals("Unsupported outfit code version.", refusal(code(2, 1, cape, null, false)));
        assertEquals("Outfit contains no valid pieces.", refusal(code(1, 0, List.of(), null, false)));
        // A count of 10 with one pair gives this message, while a count of 2 with one pair fails
        // further down as unreadable.
        assertEquals("Outfit contains no valid pieces.", refusal(code(1, 10, cape, null, false)));
        assertEquals("Unknown cosmetic slot.", refusal(code(1, 1, List.of("TAIL", "tail_cat"), null, false)));
        // Three cases: an unknown id, a wing id in the cape slot, and the cape slot given twice.
        for (List<String> pairs : List.of(List.of("CAPE", "cape_nope"), List.of("CAPE", "wing_monarch"), List.of("CAPE", "cape_bee", "CAPE", "cape_gold")))
            assertEquals("Unknown, duplicate or mismatched cosmetic.", refusal(code(1, pairs.size() / 2, pairs, null, false)));
        // A variant on an outfit without wings is refused, as is an unknown variant on wings.
        assertEquals("Unknown wing color variant.", refusal(code(1, 1, cape, "purple", false)));
        assertEquals("Unknown wing color variant.", refusal(code(1, 1, List.of("WINGS", "wing_monarch"), "teal", false)));
        // One extra byte after a complete body is refused.
        assertEquals("Unexpected outfit code data.", refusal(code(1, 1, cape, null, true)));
        assertEquals("Could not read this outfit code.", refusal(code(1, 2, cape, null, false)));
        // Characters outside the Base64 alphabet fail as unreadable.
        assertEquals("Could not read this outfit code.", refusal(OrbitalOutfitRecipe.PREFIX + "#not-base64#"));
    }
}
