/*
 * Turns a saved outfit into a shareable text code and back again, carrying only a title, one
 * cosmetic ID per slot and an optional wing color variant. Export writes a versioned binary record
 * with DataOutputStream and wraps it in unpadded URL-safe Base64 behind a fixed prefix. Parse
 * reverses those steps and checks every field against the vault's catalog. Both directions clean
 * the title the same way and check the wing variant the same way. Each failure surfaces as an
 * IllegalArgumentException whose message is shown to the player.
 */
package gg.zensatec.mod.client.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

/** Compact, account-free look recipes: only cosmetic IDs are embedded. */
public final class OrbitalOutfitRecipe {
    public static final String PREFIX = "ORBITAL-LOOK-1:";

    /**
     * Immutable result of parse. The compact constructor copies pieces, so later changes to the
     * caller's map never reach the look, and Map.copyOf refuses null slots or IDs.
     */
    public record Look(String title,
                       Map<OrbitalVaultData.Slot, String> pieces,
                       String wingVariant) {
        public Look {
            pieces = Map.copyOf(pieces);
        }
    }

    private OrbitalOutfitRecipe() {
    }

    /**
     * Wire layout is version byte 1, the title, a piece-count byte, slot-name/ID pairs in Slot
     * declaration order, then a flag and an optional variant ID. It throws when the index is out
     * of range or the outfit has no pieces.
     */
    public static String export(OrbitalVaultData vault, int outfitIndex) {
        if (vault == null || outfitIndex < 0 || outfitIndex >= vault.outfitCount()) {
            throw new IllegalArgumentException("Select a saved outfit first.");
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(buffer);
            data.writeByte(1);
            data.writeUTF(safeTitle(vault.outfitName(outfitIndex)));

            // Counted in a first pass because the count byte must come before the pairs; it can
            // never exceed the number of slots, so it fits one byte.
            int count = 0;
            for (OrbitalVaultData.Slot slot : OrbitalVaultData.Slot.values()) {
                if (vault.outfitEquipped(outfitIndex, slot) != null) count++;
            }
            if (count == 0) throw new IllegalArgumentException("Add cosmetics before sharing this outfit.");
            data.writeByte(count);
            for (OrbitalVaultData.Slot slot : OrbitalVaultData.Slot.values()) {
                OrbitalVaultData.Cosmetic item = vault.outfitEquipped(outfitIndex, slot);
                if (item != null) {
                    data.writeUTF(slot.name());
                    data.writeUTF(item.id());
                }
            }

            // A variant is kept only when wings are equipped and the vault still lists that
            // variant for those wings; otherwise the flag is written as false and no variant
            // follows.
            OrbitalVaultData.Cosmetic wings = vault.outfitEquipped(outfitIndex, OrbitalVaultData.Slot.WINGS);
            String wingVariant = wings == null ? null : vault.outfitWingVariantId(outfitIndex, wings.id());
            if (wings == null || wingVariant == null || !isValidVariant(vault, wings, wingVariant)) {
                wingVariant = null;
            }
            data.writeBoolean(wingVariant != null);
            if (wingVariant != null) data.writeUTF(wingVariant);
            data.flush();
            return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to export outfit.");
        }
    }

    /**
     * Rejects at the first failed check with a specific message, and the size limits bound the
     * work done on pasted text.
     */
    public static Look parse(OrbitalVaultData vault, String raw) {
        if (raw == null || raw.isBlank()) throw new IllegalArgumentException("Paste an outfit code first.");
        String code = raw.trim();
        // 1700 characters leaves room for the largest payload accepted below: 1200 bytes encode to
        // 1600 unpadded Base64 characters, and the 15-character prefix brings that to 1615.
        if (!code.startsWith(PREFIX) || code.length() > 1700) {
            throw new IllegalArgumentException("Invalid or unsupported outfit code.");
        }
        try {
            // A malformed Base64 body is rewrapped as IOException so it ends in the generic "could
            // not read" message instead of the decoder's own text.
            byte[] bytes; try { bytes = Base64.getUrlDecoder().decode(code.substring(PREFIX.length())); } catch (IllegalArgumentException e) { throw new IOException(e); }
            if (bytes.length > 1200) throw new IllegalArgumentException("Outfit code is too large.");
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
            if (data.readUnsignedByte() != 1) throw new IllegalArgumentException("Unsupported outfit code version.");
            String title = safeTitle(data.readUTF());
            int count = data.readUnsignedByte();
            if (count < 1 || count > OrbitalVaultData.Slot.values().length) {
                throw new IllegalArgumentException("Outfit contains no valid pieces.");
            }

            Map<OrbitalVaultData.Slot, String> pieces = new EnumMap<>(OrbitalVaultData.Slot.class);
            // Each pair must name a real slot, an ID the vault knows, and a cosmetic belonging to
            // that slot, and it must fill a slot not already taken; putIfAbsent returning non-null
            // marks a duplicate.
            for (int i = 0; i < count; i++) {
                OrbitalVaultData.Slot slot;
                try {
                    slot = OrbitalVaultData.Slot.valueOf(data.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Unknown cosmetic slot.");
                }
                String id = data.readUTF();
                OrbitalVaultData.Cosmetic item = vault.find(id);
                if (item == null || item.slot() != slot || pieces.putIfAbsent(slot, id) != null) {
                    throw new IllegalArgumentException("Unknown, duplicate or mismatched cosmetic.");
                }
            }

            // The variant is checked against the wings piece decoded above, using the same rule as
            // export.
            String wingVariant = data.readBoolean() ? data.readUTF() : null;
            if (wingVariant != null) {
                OrbitalVaultData.Cosmetic wings = vault.find(pieces.get(OrbitalVaultData.Slot.WINGS));
                if (wings == null || !isValidVariant(vault, wings, wingVariant)) {
                    throw new IllegalArgumentException("Unknown wing color variant.");
                }
            }
            // Trailing bytes after the last field are refused, so a code decodes only when its
            // length matches its fields exactly.
            if (data.available() != 0) throw new IllegalArgumentException("Unexpected outfit code data.");
            return new Look(title, pieces, wingVariant);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Could not read this outfit code.");
        }
    }

    /**
     * Linear search of the variants the vault lists for these wings, matched by ID.
     */
    private static boolean isValidVariant(OrbitalVaultData vault,
                                          OrbitalVaultData.Cosmetic wings,
                                          String variantId) {
        for (OrbitalVaultData.WingVariant variant : vault.wingVariants(wings)) {
            if (variant.id().equals(variantId)) return true;
        }
        return false;
    }

    /**
     * Control characters become spaces and the result is trimmed; null or blank gives the default,
     * and anything longer is cut to 32 characters. Example: "\tNight\nRider " becomes "Night
     * Rider".
     */
    private static String safeTitle(String raw) {
        String title = raw == null ? "Shared outfit" : raw.replaceAll("[\\p{Cntrl}]", " ").trim();
        return title.isBlank() ? "Shared outfit" : title.substring(0, Math.min(32, title.length()));
    }
}
