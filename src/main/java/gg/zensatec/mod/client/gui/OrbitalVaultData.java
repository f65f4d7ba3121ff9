/*
 * Holds the client's cosmetic catalog, bundle sets and wing color variants as fixed tables, plus
 * one mutable account state: crystal balance, owned ids, redeemed reward ids, and a list of named
 * outfits with an active index. A single instance owns that state. Outfit and equip mutators send
 * the matching request to the social network when it is connected, and also apply the change
 * locally and call save to persist it. Server snapshots replace the local account through
 * applyServerAccountState, which filters them against the catalog. ensureOutfits keeps at least
 * one outfit and a valid active index before most reads. Texture lookups turn a cosmetic into a
 * resource identifier, picking an animation frame from the wall clock.
 */
package gg.zensatec.mod.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import gg.zensatec.mod.client.social.OrbitalCollectorTier;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

/**
 * Single-instance store. Every public method that reads or writes the account state is
 * synchronized on the instance, so calls from different threads see one consistent State. Private
 * helpers rely on being called from inside those methods.
 */
public final class OrbitalVaultData {
    /**
     * Constant names double as the keys of every outfit's equipped map (Slot.CAPE is stored as
     * "CAPE") and are compared against server keys. Renaming a constant would leave saved entries
     * under the old key, where no lookup reaches them.
     */
    public enum Slot { CAPE, HEADWEAR, EARS, BACK, WINGS, HANDHELD, BALLOON, PET, EFFECT }

    /**
     * Each rarity carries a display label and a packed color int, read through label() and
     * color().
     */
    public enum Rarity {
        COMMON("Common", 0xFFB8B8B8),
        UNCOMMON("Uncommon", 0xFF61D96B),
        RARE("Rare", 0xFF4AA3FF),
        EPIC("Epic", 0xFFB85CFF),
        LEGENDARY("Legendary", 0xFFFFC84A),
        MYTHIC("Mythic", 0xFFFF63B8),
        CELESTIAL("Celestial", 0xFFFF4FD8);

        private final String label;
        private final int color;

        Rarity(String label, int color) {
            this.label = label;
            this.color = color;
        }

        public String label() { return label; }
        public int color() { return color; }
    }

    /**
     * texturePath is a path in the orbital namespace; for animated entries it names frame_00.png
     * and cosmeticTexture swaps the file name. animationFrameMs is the length of every frame
     * except the last, and animationLastFrameMs is the last one's. itemModelId names a model;
     * entries built with it get no texture path.
     */
    public record Cosmetic(String id, String name, Slot slot, int price, int accent, String texturePath, Rarity rarity, int animationFrames, int animationFrameMs, int animationLastFrameMs, String itemModelId) {
        /**
         * Plain entry: no texture, COMMON rarity, a single frame and no item model.
         */
        public Cosmetic(String id, String name, Slot slot, int price, int accent) {
            this(id, name, slot, price, accent, null, Rarity.COMMON, 1, 0, 0, null);
        }

        /**
         * Static texture with COMMON rarity and no item model.
         */
        public Cosmetic(String id, String name, Slot slot, int price, int accent, String texturePath) {
            this(id, name, slot, price, accent, texturePath, Rarity.COMMON, 1, 0, 0, null);
        }

        /**
         * Static texture with a chosen rarity; most capes and the textured wings are built this
         * way.
         */
        public Cosmetic(String id, String name, Slot slot, int price, int accent, String texturePath, Rarity rarity) {
            this(id, name, slot, price, accent, texturePath, rarity, 1, 0, 0, null);
        }

        /**
         * Animated shorthand: the last frame lasts as long as the others, so 6 frames at 100 ms
         * repeat every 600 ms.
         */
        public Cosmetic(String id, String name, Slot slot, int price, int accent, String texturePath, Rarity rarity, int animationFrames, int animationFrameMs) {
            this(id, name, slot, price, accent, texturePath, rarity, animationFrames, animationFrameMs, animationFrameMs, null);
        }

        /**
         * Model-backed entry: texturePath stays null, so cosmeticTexture returns null for it.
         */
        public Cosmetic(String id, String name, Slot slot, int price, int accent, Rarity rarity, String itemModelId) {
            this(id, name, slot, price, accent, null, rarity, 1, 0, 0, itemModelId);
        }

        /**
         * One frame, which the shorter constructors set, counts as static, and the frame timing
         * fields are then ignored.
         */
        public boolean animated() { return animationFrames > 1; }

        /**
         * A blank id counts as no model, so the wing variant logic still applies to such a wing.
         */
        public boolean hasItemModel() { return itemModelId != null && !itemModelId.isBlank(); }
    }

    /**
     * Bundle of catalog ids. price is the list price used when the store reports no available
     * bundle, and setPurchasePrice may lower it further.
     */
    public record CosmeticSet(String id, String name, List<String> cosmeticIds, int price, int accent, Rarity rarity) {}
    /**
     * One color option of a textured wing. id is what outfits store, texturePath replaces the
     * wing's own texture, and swatch is a packed color int carried with the option.
     */
    public record WingVariant(String id, String label, String texturePath, int swatch) {}
    /**
     * Outfit in the shape exchanged with the server. equipped maps slot names to cosmetic ids and
     * wingVariants maps wing ids to variant ids, like OutfitState; index gives the order of the
     * list.
     */
    public record ServerOutfit(int index, String name, Map<String, String> equipped, Map<String, String> wingVariants) {}

    /**
     * Mutable per-outfit record that Gson writes into vault.json, so its field names are the JSON
     * keys. activeOutfit() hands out this live object.
     */
    public static final class OutfitState {
        String name = "Outfit";
        /**
         * Slot name to cosmetic id, so an outfit holds at most one cosmetic per slot.
         */
        Map<String, String> equipped = new LinkedHashMap<>();
        /**
         * Wing cosmetic id to chosen variant id. An entry stays when its wing is unequipped, so
         * equipping that wing again brings back the same variant.
         */
        Map<String, String> wingVariants = new LinkedHashMap<>();
    }

    /**
     * Pretty printing only changes the layout of vault.json; reading accepts any layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Enforced by createOutfit and duplicateOutfit, which return -1 once the list holds this many
     * outfits.
     */
    public static final int MAX_OUTFITS = 10;
    /**
     * Fixed, ordered catalog. find scans it linearly and returns the first id match, so ids must
     * be unique. Ids are what owned sets, outfits, bundles and the server exchange. load drops
     * every saved outfit entry whose id is no longer listed, so removing or renaming an entry
     * unequips it from stored outfits.
     */
    private static final List<Cosmetic> CATALOG = List.of(
            new Cosmetic("cape_orbital", "Orbital Cape", Slot.CAPE, 1800, 0xFFA855F7, "textures/cosmetics/capes/orbital_cape.png", Rarity.LEGENDARY),
            new Cosmetic("cape_doggo", "Max Cape", Slot.CAPE, 2100, 0xFFFF4FD8, "textures/cosmetics/capes/doggo_cape.png", Rarity.CELESTIAL),
            new Cosmetic("cape_dyan", "DayLight Cape", Slot.CAPE, 2100, 0xFFFF91C8, "textures/cosmetics/capes/cherry_petals_cape.png", Rarity.CELESTIAL),
            new Cosmetic("cape_chicken", "Chicken Cape", Slot.CAPE, 800, 0xFFFFD15C, "textures/cosmetics/capes/chicken_cape.png", Rarity.UNCOMMON),
            new Cosmetic("cape_sniffer", "Sniffer Cape", Slot.CAPE, 1100, 0xFF69D0A5, "textures/cosmetics/capes/sniffer_cape.png", Rarity.EPIC),
            new Cosmetic("cape_amethyst", "Amethyst Cape", Slot.CAPE, 1250, 0xFFB96CFF, "textures/cosmetics/capes/amethyst_cape.png", Rarity.EPIC),
            new Cosmetic("cape_bee", "Bee Cape", Slot.CAPE, 800, 0xFFFFD84D, "textures/cosmetics/capes/bee_cape.png", Rarity.RARE),
            new Cosmetic("cape_blaze", "Blaze Cape", Slot.CAPE, 850, 0xFFFF7B2E, "textures/cosmetics/capes/blaze_cape.png", Rarity.RARE),
            new Cosmetic("cape_bunny", "Bunny Cape", Slot.CAPE, 800, 0xFFFFA8D8, "textures/cosmetics/capes/bunny_cape.png", Rarity.UNCOMMON),
            new Cosmetic("cape_glow", "Glow Cape", Slot.CAPE, 1000, 0xFF62F4E8, "textures/cosmetics/capes/glow_cape.png", Rarity.EPIC),
            new Cosmetic("cape_gold", "Gold Cape", Slot.CAPE, 1600, 0xFFFFC542, "textures/cosmetics/capes/gold_cape.png", Rarity.LEGENDARY),
            new Cosmetic("cape_magma_cube", "Magma Cube Cape", Slot.CAPE, 900, 0xFFFF5A36, "textures/cosmetics/capes/magma_cube_cape.png", Rarity.RARE),
            new Cosmetic("cape_netherite", "Netherite Cape", Slot.CAPE, 1750, 0xFF7C6E7F, "textures/cosmetics/capes/netherite_cape.png", Rarity.LEGENDARY),
            new Cosmetic("cape_tsunami", "Tsunami Cape", Slot.CAPE, 1200, 0xFF4AA3FF, "textures/cosmetics/capes/tsunami_cape.png", Rarity.EPIC),
            new Cosmetic("cape_dragon", "DragoN Cape", Slot.CAPE, 1650, 0xFF8A6CFF, "textures/cosmetics/capes/dragon_cape.png", Rarity.LEGENDARY),
            new Cosmetic("cape_full_moon", "Full Moon Cape", Slot.CAPE, 1250, 0xFF8E9BFF, "textures/cosmetics/capes/full_moon_cape.png", Rarity.EPIC),
            new Cosmetic("cape_sunset", "Sunset Cape", Slot.CAPE, 1650, 0xFFFFA25C, "textures/cosmetics/capes/sunset_cape.png", Rarity.LEGENDARY),
            new Cosmetic("cape_cherry_petals", "Lovers Cape", Slot.CAPE, 950, 0xFFFF79E5, "textures/cosmetics/capes/dyan_cape.png", Rarity.RARE),
            new Cosmetic("cape_blue_flame", "Blue Flame Cape", Slot.CAPE, 1700, 0xFF5AB8FF, "textures/cosmetics/capes/blue_flame_cape.png", Rarity.LEGENDARY),
            new Cosmetic("cape_command_block", "Command Block Cape", Slot.CAPE, 800, 0xFFE8B97A, "textures/cosmetics/capes/command_block_cape.png", Rarity.RARE),
            new Cosmetic("cape_nether_portal", "Nether Portal Cape", Slot.CAPE, 1150, 0xFFA855F7, "textures/cosmetics/capes/nether_portal_cape.png", Rarity.EPIC),
            new Cosmetic("cape_simple_black", "Simple Black Cape", Slot.CAPE, 800, 0xFF6E6E6E, "textures/cosmetics/capes/simple_black_cape.png", Rarity.COMMON),
            new Cosmetic("cape_glass", "Glass Cape", Slot.CAPE, 800, 0xFF8CEBFF, "textures/cosmetics/capes/glass_cape.png", Rarity.RARE),
            new Cosmetic("cape_clouds", "Clouds Cape", Slot.CAPE, 1300, 0xFF9EDCFF, "textures/cosmetics/capes/clouds_cape.png", Rarity.EPIC),
            new Cosmetic("cape_axolotl", "Axolotl Cape", Slot.CAPE, 1250, 0xFFFF7FAE, "textures/cosmetics/capes/axolotl_cape.png", Rarity.EPIC),
            new Cosmetic("cape_ancient_builder", "Ancient Builder Cape", Slot.CAPE, 1700, 0xFFD9A86C, "textures/cosmetics/capes/ancient_builder_cape.png", Rarity.LEGENDARY),
            new Cosmetic("cape_forest", "Forest Cape", Slot.CAPE, 950, 0xFF5FAE67, "textures/cosmetics/capes/forest_cape.png", Rarity.RARE),
            new Cosmetic("cape_knight", "Knight Cape", Slot.CAPE, 1650, 0xFF6F7A96, "textures/cosmetics/capes/knight_cape.png", Rarity.LEGENDARY),
            new Cosmetic("cape_soulstealer", "SoulStealer Cape", Slot.CAPE, 1950, 0xFF5FB7FF, "textures/cosmetics/capes/soulstealer_cape.png", Rarity.MYTHIC),
            new Cosmetic("cape_hylian_crest_2", "Hylian Crest 2", Slot.CAPE, 1150, 0xFF2B63D9, "textures/cosmetics/capes/hylian_crest_2.png", Rarity.EPIC),
            new Cosmetic("cape_hylian", "Hylian Cape", Slot.CAPE, 1500, 0xFFE0A24A, "textures/cosmetics/capes/hylian_cape.png", Rarity.LEGENDARY),
            new Cosmetic("cape_hylian_crest", "Hylian Crest Cape", Slot.CAPE, 1000, 0xFFB52D2D, "textures/cosmetics/capes/hylian_crest_cape.png", Rarity.RARE),
            new Cosmetic("cape_ganondorf", "Ganondorf Cape", Slot.CAPE, 1200, 0xFFDA6A1F, "textures/cosmetics/capes/ganondorf_cape.png", Rarity.EPIC),
            new Cosmetic("cape_hunter_2", "Hunter Cape(2)", Slot.CAPE, 1150, 0xFFD17A21, "textures/cosmetics/capes/hunter_cape_2.png", Rarity.EPIC),
            new Cosmetic("cape_magma_2_animated", "Magma Cape(2)", Slot.CAPE, 1600, 0xFFFF6A1A, "textures/cosmetics/capes/animated/magma_cape_2/frame_00.png", Rarity.LEGENDARY, 6, 100),
            new Cosmetic("cape_magical_stone_2_animated", "Magical Stone Cape(2)", Slot.CAPE, 1350, 0xFFB8B8B8, "textures/cosmetics/capes/animated/magical_stone_cape_2/frame_00.png", Rarity.EPIC, 17, 100),
            new Cosmetic("cape_vanilla_extract_2_animated", "Vanilla Extract Cape(2)", Slot.CAPE, 1300, 0xFF6EC98C, "textures/cosmetics/capes/animated/vanilla_extract_cape_2/frame_00.png", Rarity.EPIC, 17, 100),
            new Cosmetic("cape_absolute_animated", "Absolute Cape", Slot.CAPE, 1900, 0xFFE977FF, "textures/cosmetics/capes/animated/absolute/frame_00.png", Rarity.MYTHIC, 6, 200, 600, null),
            new Cosmetic("cape_orbital_animated", "Orbital Animated Cape", Slot.CAPE, 2000, 0xFF8A7CFF, "textures/cosmetics/capes/animated/orbital_animated/frame_00.png", Rarity.MYTHIC, 23, 100),
            new Cosmetic("cape_hardcore_animated", "HardCore Cape", Slot.CAPE, 1800, 0xFFFF5959, "textures/cosmetics/capes/animated/hardcore/frame_00.png", Rarity.LEGENDARY, 9, 100),
            new Cosmetic("cape_5zig_fire_animated", "Reborn Fire Cape", Slot.CAPE, 1950, 0xFFFF6A2A, "textures/cosmetics/capes/animated/zig_reborn_fire/frame_00.png", Rarity.MYTHIC, 32, 100),
            new Cosmetic("hat_chicken", "Chicken Hat", Slot.HEADWEAR, 800, 0xFFFFD36B, Rarity.UNCOMMON, "cosmetics/hats/chicken_hat"),
            new Cosmetic("hat_diving_helmet", "Diving Helmet", Slot.HEADWEAR, 1250, 0xFF62D8FF, Rarity.EPIC, "cosmetics/hats/diving_helmet"),
            new Cosmetic("hat_flight", "Flight Hat", Slot.HEADWEAR, 850, 0xFF74A7FF, Rarity.RARE, "cosmetics/hats/flight_hat"),
            new Cosmetic("hat_military_helmet", "Military Helmet", Slot.HEADWEAR, 900, 0xFF74A86C, Rarity.RARE, "cosmetics/hats/military_helmet"),
            new Cosmetic("hat_motorcycle_helmet", "Motorcycle Helmet", Slot.HEADWEAR, 1350, 0xFF8B8B8B, Rarity.EPIC, "cosmetics/hats/motorcycle_helmet"),
            new Cosmetic("hat_pot", "Pot Hat", Slot.HEADWEAR, 800, 0xFFC98A55, Rarity.COMMON, "cosmetics/hats/pot_hat"),
            new Cosmetic("ears_bear", "Bear Ears", Slot.EARS, 800, 0xFF8A6244, Rarity.UNCOMMON, "cosmetics/feral/ears/bear_ears"),
            new Cosmetic("tail_bear", "Bear Tail", Slot.BACK, 900, 0xFF8A6244, Rarity.UNCOMMON, "cosmetics/feral/tails/bear_tail"),
            new Cosmetic("ears_cat", "Cat Ears", Slot.EARS, 850, 0xFFD7B29B, Rarity.RARE, "cosmetics/feral/ears/cat_ears"),
            new Cosmetic("tail_cat", "Cat Tail", Slot.BACK, 950, 0xFFD7B29B, Rarity.RARE, "cosmetics/feral/tails/cat_tail"),
            new Cosmetic("ears_fox", "Fox Ears", Slot.EARS, 950, 0xFFF07B32, Rarity.EPIC, "cosmetics/feral/ears/fox_ears"),
            new Cosmetic("tail_fox", "Fox Tail", Slot.BACK, 1050, 0xFFF07B32, Rarity.EPIC, "cosmetics/feral/tails/fox_tail"),
            new Cosmetic("ears_rabbit", "Rabbit Ears", Slot.EARS, 800, 0xFFF0D6D8, Rarity.UNCOMMON, "cosmetics/feral/ears/rabbit_ears"),
            new Cosmetic("tail_rabbit", "Rabbit Tail", Slot.BACK, 900, 0xFFF0D6D8, Rarity.UNCOMMON, "cosmetics/feral/tails/rabbit_tail"),
            new Cosmetic("ears_tiger", "Tiger Ears", Slot.EARS, 950, 0xFFF29A34, Rarity.EPIC, "cosmetics/feral/ears/tiger_ears"),
            new Cosmetic("tail_tiger", "Tiger Tail", Slot.BACK, 1050, 0xFFF29A34, Rarity.EPIC, "cosmetics/feral/tails/tiger_tail"),
            new Cosmetic("ears_wolf", "Wolf Ears", Slot.EARS, 850, 0xFF8C939C, Rarity.RARE, "cosmetics/feral/ears/wolf_ears"),
            new Cosmetic("tail_wolf", "Wolf Tail", Slot.BACK, 1000, 0xFF8C939C, Rarity.RARE, "cosmetics/feral/tails/wolf_tail"),
            new Cosmetic("ears_cow", "Cow Ears", Slot.EARS, 850, 0xFFF3E6D4, Rarity.RARE, "cosmetics/feral/ears/cow_ears"),
            new Cosmetic("hat_cow_horns", "Cow Horns", Slot.HEADWEAR, 950, 0xFFE7D3B6, Rarity.RARE, "cosmetics/feral/horns/cow_horn"),
            new Cosmetic("tail_cow", "Cow Tail", Slot.BACK, 1000, 0xFFF3E6D4, Rarity.RARE, "cosmetics/feral/tails/cow_tail"),
            new Cosmetic("ears_deer", "Deer Ears", Slot.EARS, 1000, 0xFFAF805E, Rarity.EPIC, "cosmetics/feral/ears/deer_ears"),
            new Cosmetic("hat_deer_horns", "Deer Antlers", Slot.HEADWEAR, 1150, 0xFF9B6C49, Rarity.EPIC, "cosmetics/feral/horns/deer_horn"),
            new Cosmetic("tail_deer", "Deer Tail", Slot.BACK, 1100, 0xFFAF805E, Rarity.EPIC, "cosmetics/feral/tails/deer_tail"),
            new Cosmetic("ears_goat", "Goat Ears", Slot.EARS, 900, 0xFFD7D0C1, Rarity.RARE, "cosmetics/feral/ears/goat_ears"),
            new Cosmetic("hat_goat_horns", "Goat Horns", Slot.HEADWEAR, 1050, 0xFFC6B99F, Rarity.EPIC, "cosmetics/feral/horns/goat_horn"),
            new Cosmetic("tail_goat", "Goat Tail", Slot.BACK, 1000, 0xFFD7D0C1, Rarity.RARE, "cosmetics/feral/tails/goat_tail"),
            new Cosmetic("ears_horse", "Horse Ears", Slot.EARS, 850, 0xFF9B6B4B, Rarity.RARE, "cosmetics/feral/ears/horse_ears"),
            new Cosmetic("hat_horse_horns", "Horse Horn", Slot.HEADWEAR, 1000, 0xFFEADFCB, Rarity.EPIC, "cosmetics/feral/horns/horse_horn"),
            new Cosmetic("tail_horse", "Horse Tail", Slot.BACK, 1000, 0xFF9B6B4B, Rarity.RARE, "cosmetics/feral/tails/horse_tail"),
            new Cosmetic("ears_sheep", "Sheep Ears", Slot.EARS, 850, 0xFFF1EEE7, Rarity.UNCOMMON, "cosmetics/feral/ears/sheep_ears"),
            new Cosmetic("hat_sheep_horns", "Sheep Horns", Slot.HEADWEAR, 950, 0xFFDDD4C1, Rarity.RARE, "cosmetics/feral/horns/sheep_horn"),
            new Cosmetic("tail_sheep", "Sheep Tail", Slot.BACK, 950, 0xFFF1EEE7, Rarity.UNCOMMON, "cosmetics/feral/tails/sheep_tail"),
            new Cosmetic("wing_monarch", "Monarch Wings", Slot.WINGS, 1200, 0xFFF08B35, "textures/cosmetics/wings/monarch_wings.png", Rarity.EPIC),
            new Cosmetic("wing_buckeye", "Buckeye Wings", Slot.WINGS, 950, 0xFF9B704D, "textures/cosmetics/wings/buckeye_wings.png", Rarity.RARE),
            new Cosmetic("wing_glasswing", "Glasswing Wings", Slot.WINGS, 800, 0xFFCFE5E8, "textures/cosmetics/wings/glasswing_wings.png", Rarity.UNCOMMON),
            new Cosmetic("wing_morpho", "Morpho Wings", Slot.WINGS, 1200, 0xFF438CFF, "textures/cosmetics/wings/morpho_wings.png", Rarity.EPIC),
            new Cosmetic("wing_red_admiral", "Red Admiral Wings", Slot.WINGS, 1500, 0xFFE45A50, "textures/cosmetics/wings/red_admiral_wings.png", Rarity.LEGENDARY),
            new Cosmetic("wing_tiger_swallowtail", "Tiger Swallowtail Wings", Slot.WINGS, 950, 0xFFF0D24B, "textures/cosmetics/wings/tiger_swallowtail_wings.png", Rarity.RARE),
            new Cosmetic("hat_galaxy", "Galaxy Hat", Slot.HEADWEAR, 1400, 0xFF8A5CFF, Rarity.LEGENDARY, "cosmetics/custom_hats/galaxy_hat"),
            new Cosmetic("hat_capybara", "Capybara Hat", Slot.HEADWEAR, 950, 0xFFB8844D, Rarity.RARE, "cosmetics/custom_hats/capybara_hat"),
            new Cosmetic("hat_pumpkin", "Pumpkin Hat", Slot.HEADWEAR, 900, 0xFFF39A29, Rarity.RARE, "cosmetics/custom_hats/pumpkin_hat"),
            new Cosmetic("hat_pokemon", "Pokemon Hat", Slot.HEADWEAR, 1000, 0xFFEF5B61, Rarity.RARE, "cosmetics/custom_hats/pokemon_hat"),
            new Cosmetic("hat_lemon_slice", "Lemon Slice Hat", Slot.HEADWEAR, 800, 0xFFF6E64A, Rarity.UNCOMMON, "cosmetics/custom_hats/lemon_slice_hat"),
            new Cosmetic("hat_brown_paper_bag", "Brown Paper Bag Hat", Slot.HEADWEAR, 800, 0xFFAA854E, Rarity.COMMON, "cosmetics/custom_hats/brown_paper_bag_hat"),
            new Cosmetic("hat_cherry_blossom", "Cherry Blossom Hat", Slot.HEADWEAR, 1100, 0xFFF3A9E9, Rarity.EPIC, "cosmetics/custom_hats/cherry_blossom_hat"),
            new Cosmetic("hat_cowboy", "Cowboy Hat", Slot.HEADWEAR, 900, 0xFFA66C38, Rarity.RARE, "cosmetics/custom_hats/cowboy_hat"),
            new Cosmetic("hat_drowned", "Drowned Hat", Slot.HEADWEAR, 1000, 0xFF55C7A7, Rarity.EPIC, "cosmetics/custom_hats/drowned_hat"),
            new Cosmetic("hat_hard", "Hard Hat", Slot.HEADWEAR, 800, 0xFFFFD52A, Rarity.UNCOMMON, "cosmetics/custom_hats/hard_hat"),
            new Cosmetic("hat_jet_pilot_helmet", "Jet Pilot Helmet", Slot.HEADWEAR, 1150, 0xFF8F98A3, Rarity.EPIC, "cosmetics/custom_hats/jet_pilot_helmet_hat"),
            new Cosmetic("hat_rubber_duck", "Rubber Duck Hat", Slot.HEADWEAR, 800, 0xFFFFE64B, Rarity.UNCOMMON, "cosmetics/custom_hats/rubber_duck_hat"),
            new Cosmetic("hat_shark", "Shark Hat", Slot.HEADWEAR, 1100, 0xFF6BB7E8, Rarity.EPIC, "cosmetics/custom_hats/shark_hat"),
            new Cosmetic("hat_turkey", "Turkey Hat", Slot.HEADWEAR, 900, 0xFFB8794D, Rarity.RARE, "cosmetics/custom_hats/turkey_hat"),
            new Cosmetic("hat_watermelon", "Watermelon Hat", Slot.HEADWEAR, 850, 0xFF4FCB6A, Rarity.RARE, "cosmetics/custom_hats/watermelon_hat"),
            new Cosmetic("handheld_popsicle", "Popsicle", Slot.HANDHELD, 850, 0xFFFF6F91, Rarity.RARE, "cosmetics/icecream/popsicle_prop"),
            new Cosmetic("handheld_ice_cream", "Ice-Cream", Slot.HANDHELD, 900, 0xFFFFD4A8, Rarity.RARE, "cosmetics/icecream/icecream_prop"),
            new Cosmetic("hat_ice_cream", "Ice-Cream Hat", Slot.HEADWEAR, 1100, 0xFFFFC0CB, Rarity.EPIC, "cosmetics/icecream/icecream_hat"),
            new Cosmetic("back_soda_backpack", "Soda Backpack", Slot.BACK, 1200, 0xFF6BCB77, Rarity.EPIC, "cosmetics/icecream/soda_backpack"),
            new Cosmetic("hat_dandelion", "Dandelion Hat", Slot.HEADWEAR, 1900, 0xFFF2D85C, Rarity.MYTHIC, "cosmetics/dandelion/dandelion_hat"),
            new Cosmetic("wing_dandelion", "Dandelion Wings", Slot.WINGS, 2200, 0xFFF6E58D, Rarity.MYTHIC, "cosmetics/dandelion/dandelion_wings"),
            new Cosmetic("handheld_dandelion_staff", "Dandelion Staff", Slot.HANDHELD, 1400, 0xFFE9D45D, Rarity.EPIC, "cosmetics/dandelion/dandelion_staff"),
            new Cosmetic("balloon_dandelion", "Dandelion Balloon", Slot.BALLOON, 1400, 0xFFF4E48B, Rarity.EPIC, "cosmetics/dandelion/dandelion_balloon"),
            new Cosmetic("hat_bus_driver", "Bus Driver Hat", Slot.HEADWEAR, 900, 0xFF4A90E2, Rarity.RARE, "cosmetics/summer_vehicles_v2/bus_driver_hat"),
            new Cosmetic("hat_drinking_helmet", "Drinking Helmet", Slot.HEADWEAR, 1250, 0xFFFF6F91, Rarity.EPIC, "cosmetics/summer_vehicles_v2/drinking_helmet"),
            new Cosmetic("hat_pink_helmet", "Pink Helmet", Slot.HEADWEAR, 1000, 0xFFFF8FCB, Rarity.RARE, "cosmetics/summer_vehicles_v2/pink_helmet"),
            new Cosmetic("hat_umbrella", "Umbrella Hat", Slot.HEADWEAR, 1100, 0xFFFFD166, Rarity.EPIC, "cosmetics/summer_vehicles_v2/umbrella_hat"),
            new Cosmetic("back_bus", "Bus Backpack", Slot.BACK, 1450, 0xFFFFC857, Rarity.EPIC, "cosmetics/summer_vehicles_v2/bus_backpack"),
            new Cosmetic("back_car", "Car Backpack", Slot.BACK, 1400, 0xFF59A5D8, Rarity.EPIC, "cosmetics/summer_vehicles_v2/car_backpack"),
            new Cosmetic("back_motorcycle", "Motorcycle Backpack", Slot.BACK, 1350, 0xFF7D8597, Rarity.EPIC, "cosmetics/summer_vehicles_v2/motorcycle_backpack"),
            new Cosmetic("back_van", "Van Backpack", Slot.BACK, 1500, 0xFFF4A261, Rarity.EPIC, "cosmetics/summer_vehicles_v2/van_backpack"),
            new Cosmetic("balloon_bus_stop", "Bus Stop Balloon", Slot.BALLOON, 1000, 0xFF4A90E2, Rarity.RARE, "cosmetics/summer_vehicles_v2/bus_stop_balloon"),
            new Cosmetic("balloon_can", "Can Balloon", Slot.BALLOON, 1200, 0xFFE76F51, Rarity.EPIC, "cosmetics/summer_vehicles_v2/can_balloon"),
            new Cosmetic("balloon_cloud", "Cloud Balloon", Slot.BALLOON, 1350, 0xFFCFE8FF, Rarity.EPIC, "cosmetics/summer_vehicles_v2/cloud_balloon"),
            new Cosmetic("balloon_sunflower", "Sunflower Balloon", Slot.BALLOON, 1400, 0xFFFFD166, Rarity.EPIC, "cosmetics/summer_vehicles_v2/sunflower_balloon"),
            new Cosmetic("hat_goldfish", "Goldfish Hat", Slot.HEADWEAR, 950, 0xFFF2A23C, Rarity.RARE, "cosmetics/pets_costumes/goldfish_hat"),
            new Cosmetic("back_goldfish_backpack", "Goldfish Backpack", Slot.BACK, 1100, 0xFFF2A23C, Rarity.EPIC, "cosmetics/pets_costumes/goldfish_backpack_cosmetic"),
            new Cosmetic("handheld_goldfish", "Goldfish Hand", Slot.HANDHELD, 900, 0xFFF2A23C, Rarity.RARE, "cosmetics/pets_costumes/goldfish_hand"),
            new Cosmetic("hat_hamster", "Hamster Hat", Slot.HEADWEAR, 950, 0xFFD8A66A, Rarity.RARE, "cosmetics/pets_costumes/hamster_hat"),
            new Cosmetic("back_hamster_wheel", "Hamster Wheel Backpack", Slot.BACK, 1200, 0xFFD8A66A, Rarity.EPIC, "cosmetics/pets_costumes/hamster_wheel_backpack_cosmetic"),
            new Cosmetic("handheld_hamster_sunflower", "Hamster Sunflower", Slot.HANDHELD, 900, 0xFFFFD84A, Rarity.RARE, "cosmetics/pets_costumes/hamster_sun_flower"),
            new Cosmetic("hat_otter", "Otter Hat", Slot.HEADWEAR, 1000, 0xFF9A765A, Rarity.RARE, "cosmetics/pets_costumes/otter_hat"),
            new Cosmetic("back_otter_shell", "Otter Shell Backpack", Slot.BACK, 1150, 0xFFB99268, Rarity.EPIC, "cosmetics/pets_costumes/otter_shell_backpack_cosmetic"),
            new Cosmetic("handheld_otter_fish", "Otter Grilled Fish", Slot.HANDHELD, 900, 0xFFD98A56, Rarity.RARE, "cosmetics/pets_costumes/otter_grilled_fish"),
            new Cosmetic("hat_sun_conure_nest", "Sun Conure Nest Hat", Slot.HEADWEAR, 1100, 0xFFFFB54A, Rarity.EPIC, "cosmetics/pets_costumes/sun_conure_nest_hat"),
            new Cosmetic("wing_sun_conure", "Sun Conure Wings", Slot.WINGS, 1500, 0xFFFFA73D, Rarity.LEGENDARY, "cosmetics/pets_costumes/sun_conure_wing_cosmetic"),
            new Cosmetic("handheld_sun_conure_egg_nest", "Sun Conure Egg Nest", Slot.HANDHELD, 950, 0xFFF4D28C, Rarity.RARE, "cosmetics/pets_costumes/sun_conure_egg_nest"),
            new Cosmetic("hat_unicorn", "Unicorn Hat", Slot.HEADWEAR, 1300, 0xFFFF8EDB, Rarity.EPIC, "cosmetics/unicorn/unicorn_hat"),
            new Cosmetic("back_unicorn_backpack", "Unicorn Backpack", Slot.BACK, 1500, 0xFFB38CFF, Rarity.LEGENDARY, "cosmetics/unicorn/unicorn_backpack"),
            new Cosmetic("handheld_unicorn_staff", "Unicorn Staff", Slot.HANDHELD, 1400, 0xFFFFA7E7, Rarity.EPIC, "cosmetics/unicorn/unicorn_staff"),
            new Cosmetic("balloon_unicorn", "Unicorn Balloon", Slot.BALLOON, 1500, 0xFFFF8EDB, Rarity.LEGENDARY, "cosmetics/unicorn/unicorn_balloon"),
            new Cosmetic("pet_bison", "Bison", Slot.PET, 5000, 0xFF52352C, Rarity.CELESTIAL, "cosmetics/pets/bison"),
            new Cosmetic("pet_camel", "Camel", Slot.PET, 5000, 0xFFD7AA65, Rarity.CELESTIAL, "cosmetics/pets/camel"),
            new Cosmetic("pet_capybara", "Capybara", Slot.PET, 5000, 0xFF844930, Rarity.CELESTIAL, "cosmetics/pets/capybara"),
            new Cosmetic("pet_cheetah", "Cheetah", Slot.PET, 5000, 0xFFCAAE6B, Rarity.CELESTIAL, "cosmetics/pets/cheetah"),
            new Cosmetic("pet_chinchilla", "Chinchilla", Slot.PET, 5000, 0xFF979AA9, Rarity.CELESTIAL, "cosmetics/pets/chinchilla"),
            new Cosmetic("pet_desert_tortoise", "Desert Tortoise", Slot.PET, 5000, 0xFF634A3A, Rarity.CELESTIAL, "cosmetics/pets/tortoise"),
            new Cosmetic("pet_elephant", "Elephant", Slot.PET, 5000, 0xFF9E9AA3, Rarity.CELESTIAL, "cosmetics/pets/elephant"),
            new Cosmetic("pet_gazelle", "Gazelle", Slot.PET, 5000, 0xFFB29579, Rarity.CELESTIAL, "cosmetics/pets/gazelle"),
            new Cosmetic("pet_gorilla", "Gorilla", Slot.PET, 5000, 0xFF414451, Rarity.CELESTIAL, "cosmetics/pets/gorilla"),
            new Cosmetic("pet_koala", "Koala", Slot.PET, 5000, 0xFF837F78, Rarity.CELESTIAL, "cosmetics/pets/koala"),
            new Cosmetic("pet_komodo_dragon", "Komodo Dragon", Slot.PET, 5000, 0xFF88644C, Rarity.CELESTIAL, "cosmetics/pets/komodo_dragon"),
            new Cosmetic("pet_leopard", "Leopard", Slot.PET, 5000, 0xFFC8B273, Rarity.CELESTIAL, "cosmetics/pets/leopard"),
            new Cosmetic("pet_snow_leopard", "Snow Leopard", Slot.PET, 5000, 0xFFBDAF9E, Rarity.CELESTIAL, "cosmetics/pets/leopard_snow"),
            new Cosmetic("pet_lion", "Lion", Slot.PET, 5000, 0xFFE0AD58, Rarity.CELESTIAL, "cosmetics/pets/lion"),
            new Cosmetic("pet_lioness", "Lioness", Slot.PET, 5000, 0xFFE5BB62, Rarity.CELESTIAL, "cosmetics/pets/lioness"),
            new Cosmetic("pet_orangutan", "Orangutan", Slot.PET, 5000, 0xFF6F4737, Rarity.CELESTIAL, "cosmetics/pets/orangutan"),
            new Cosmetic("pet_red_panda", "Red Panda", Slot.PET, 5000, 0xFFE46B45, Rarity.CELESTIAL, "cosmetics/pets/red_panda"),
            new Cosmetic("pet_rhino", "Rhino", Slot.PET, 5000, 0xFF9B97A2, Rarity.CELESTIAL, "cosmetics/pets/rhino"),
            new Cosmetic("pet_sloth", "Sloth", Slot.PET, 5000, 0xFF866F53, Rarity.CELESTIAL, "cosmetics/pets/sloth"),
            new Cosmetic("pet_tiger", "Tiger", Slot.PET, 5000, 0xFFB18059, Rarity.CELESTIAL, "cosmetics/pets/tiger"),
            new Cosmetic("pet_zebra", "Zebra", Slot.PET, 5000, 0xFF737085, Rarity.CELESTIAL, "cosmetics/pets/zebra"),
            new Cosmetic("pet_black_bear", "Black Bear", Slot.PET, 5000, 0xFF2F2B36, Rarity.CELESTIAL, "cosmetics/pets/black_bear"),
            new Cosmetic("pet_brown_bear", "Brown Bear", Slot.PET, 5000, 0xFF854930, Rarity.CELESTIAL, "cosmetics/pets/brown_bear"),
            new Cosmetic("pet_dragon_black", "Black Dragon", Slot.PET, 5000, 0xFF41414C, Rarity.CELESTIAL, "cosmetics/pets/dragon_black"),
            new Cosmetic("pet_dragon_green", "Green Dragon", Slot.PET, 5000, 0xFF8A9548, Rarity.CELESTIAL, "cosmetics/pets/dragon_green"),
            new Cosmetic("pet_dragon_red", "Red Dragon", Slot.PET, 5000, 0xFFA86050, Rarity.CELESTIAL, "cosmetics/pets/dragon_red"),
            new Cosmetic("pet_dragon_silver", "Silver Dragon", Slot.PET, 5000, 0xFFA8A8A0, Rarity.CELESTIAL, "cosmetics/pets/dragon_silver"),
            new Cosmetic("pet_arctic_fox", "Arctic Fox", Slot.PET, 5000, 0xFFB9B6D8, Rarity.CELESTIAL, "cosmetics/pets/fox_arctic"),
            new Cosmetic("pet_fennec_fox", "Fennec Fox", Slot.PET, 5000, 0xFFDBBA89, Rarity.CELESTIAL, "cosmetics/pets/fox_fennec"),
            new Cosmetic("pet_red_fox", "Red Fox", Slot.PET, 5000, 0xFFB27C58, Rarity.CELESTIAL, "cosmetics/pets/fox_red"),
            new Cosmetic("pet_silver_fox", "Silver Fox", Slot.PET, 5000, 0xFF40414C, Rarity.CELESTIAL, "cosmetics/pets/fox_silver"),
            new Cosmetic("pet_griffin", "Griffin", Slot.PET, 5000, 0xFFD5B17B, Rarity.CELESTIAL, "cosmetics/pets/griffin"),
            new Cosmetic("pet_hippocampus", "Hippocampus", Slot.PET, 5000, 0xFF4C9186, Rarity.CELESTIAL, "cosmetics/pets/hippocampus"),
            new Cosmetic("pet_hippogriff", "Hippogriff", Slot.PET, 5000, 0xFFA47555, Rarity.CELESTIAL, "cosmetics/pets/hippogriff"),
            new Cosmetic("pet_jackalope", "Jackalope", Slot.PET, 5000, 0xFFDDB175, Rarity.CELESTIAL, "cosmetics/pets/jackalope"),
            new Cosmetic("pet_kitsune", "Kitsune", Slot.PET, 5000, 0xFFECD1B7, Rarity.CELESTIAL, "cosmetics/pets/kitsune"),
            new Cosmetic("pet_kitsune_2", "Kitsune II", Slot.PET, 5000, 0xFF392A37, Rarity.CELESTIAL, "cosmetics/pets/kitsune_2"),
            new Cosmetic("pet_panda_bear", "Panda", Slot.PET, 5000, 0xFF555366, Rarity.CELESTIAL, "cosmetics/pets/panda_bear"),
            new Cosmetic("pet_pegasus", "Pegasus", Slot.PET, 5000, 0xFFCAC7DE, Rarity.CELESTIAL, "cosmetics/pets/pegasus"),
            new Cosmetic("pet_pegasus_2", "Pegasus II", Slot.PET, 5000, 0xFF2B2938, Rarity.CELESTIAL, "cosmetics/pets/pegasus_2"),
            new Cosmetic("pet_polar_bear", "Polar Bear", Slot.PET, 5000, 0xFFB6B3D5, Rarity.CELESTIAL, "cosmetics/pets/polar_bear"),
            new Cosmetic("pet_unicorn", "Unicorn", Slot.PET, 5000, 0xFFC8C0D2, Rarity.CELESTIAL, "cosmetics/pets/unicorn"),
            new Cosmetic("hat_sun_wizard", "Sun Wizard Hat", Slot.HEADWEAR, 1200, 0xFFFFC34A, Rarity.EPIC, "cosmetics/wizard/sun_hat"),
            new Cosmetic("back_sun_wizard_cloak", "Sun Wizard Cloak", Slot.BACK, 1500, 0xFFFFA52E, Rarity.LEGENDARY, "cosmetics/wizard/sun_cloak"),
            new Cosmetic("handheld_sun_wizard_staff", "Sun Wizard Staff", Slot.HANDHELD, 1400, 0xFFFFC34A, Rarity.EPIC, "cosmetics/wizard/sun_staff"),
            new Cosmetic("hat_moon_wizard", "Moon Wizard Hat", Slot.HEADWEAR, 1250, 0xFF8B7CFF, Rarity.EPIC, "cosmetics/wizard/moon_hat"),
            new Cosmetic("back_moon_wizard_cloak", "Moon Wizard Cloak", Slot.BACK, 1550, 0xFF6F64E8, Rarity.LEGENDARY, "cosmetics/wizard/moon_cloak"),
            new Cosmetic("handheld_moon_wizard_staff", "Moon Wizard Staff", Slot.HANDHELD, 1450, 0xFF8B7CFF, Rarity.EPIC, "cosmetics/wizard/moon_staff")
    );

    /**
     * Each set lists catalog ids, and equipSet places each piece in that piece's own slot. For
     * example, the Cow Set's list price is 2350, while its pieces cost 850 + 950 + 1000 = 2800 at
     * catalog prices.
     */
    private static final List<CosmeticSet> SETS = List.of(
            new CosmeticSet("set_bear", "Bear Set", List.of("ears_bear", "tail_bear"), 1450, 0xFF8A6244, Rarity.UNCOMMON),
            new CosmeticSet("set_cat", "Cat Set", List.of("ears_cat", "tail_cat"), 1550, 0xFFD7B29B, Rarity.RARE),
            new CosmeticSet("set_fox", "Fox Set", List.of("ears_fox", "tail_fox"), 1700, 0xFFF07B32, Rarity.EPIC),
            new CosmeticSet("set_rabbit", "Rabbit Set", List.of("ears_rabbit", "tail_rabbit"), 1450, 0xFFF0D6D8, Rarity.UNCOMMON),
            new CosmeticSet("set_tiger", "Tiger Set", List.of("ears_tiger", "tail_tiger"), 1700, 0xFFF29A34, Rarity.EPIC),
            new CosmeticSet("set_wolf", "Wolf Set", List.of("ears_wolf", "tail_wolf"), 1550, 0xFF8C939C, Rarity.RARE),
            new CosmeticSet("set_cow", "Cow Set", List.of("ears_cow", "hat_cow_horns", "tail_cow"), 2350, 0xFFF3E6D4, Rarity.RARE),
            new CosmeticSet("set_deer", "Deer Set", List.of("ears_deer", "hat_deer_horns", "tail_deer"), 2650, 0xFFAF805E, Rarity.EPIC),
            new CosmeticSet("set_goat", "Goat Set", List.of("ears_goat", "hat_goat_horns", "tail_goat"), 2400, 0xFFD7D0C1, Rarity.EPIC),
            new CosmeticSet("set_horse", "Horse Set", List.of("ears_horse", "hat_horse_horns", "tail_horse"), 2300, 0xFF9B6B4B, Rarity.EPIC),
            new CosmeticSet("set_sheep", "Sheep Set", List.of("ears_sheep", "hat_sheep_horns", "tail_sheep"), 2200, 0xFFF1EEE7, Rarity.RARE),
            new CosmeticSet("set_sun_wizard", "Sun Wizard Set", List.of("hat_sun_wizard", "back_sun_wizard_cloak", "handheld_sun_wizard_staff"), 3400, 0xFFFFC34A, Rarity.LEGENDARY),
            new CosmeticSet("set_moon_wizard", "Moon Wizard Set", List.of("hat_moon_wizard", "back_moon_wizard_cloak", "handheld_moon_wizard_staff"), 3500, 0xFF8B7CFF, Rarity.LEGENDARY),
            new CosmeticSet("set_goldfish", "Goldfish Set", List.of("hat_goldfish", "back_goldfish_backpack", "handheld_goldfish"), 2450, 0xFFF2A23C, Rarity.EPIC),
            new CosmeticSet("set_hamster", "Hamster Set", List.of("hat_hamster", "back_hamster_wheel", "handheld_hamster_sunflower"), 2550, 0xFFD8A66A, Rarity.EPIC),
            new CosmeticSet("set_otter", "Otter Set", List.of("hat_otter", "back_otter_shell", "handheld_otter_fish"), 2550, 0xFF9A765A, Rarity.EPIC),
            new CosmeticSet("set_sun_conure", "Sun Conure Set", List.of("hat_sun_conure_nest", "wing_sun_conure", "handheld_sun_conure_egg_nest"), 2850, 0xFFFFA73D, Rarity.LEGENDARY),
            new CosmeticSet("set_unicorn", "Unicorn Set", List.of("hat_unicorn", "back_unicorn_backpack", "handheld_unicorn_staff", "balloon_unicorn"), 4600, 0xFFFF8EDB, Rarity.LEGENDARY),
            new CosmeticSet("set_ice_cream", "Ice Cream Set", List.of("handheld_popsicle", "handheld_ice_cream", "hat_ice_cream", "back_soda_backpack"), 3250, 0xFF8FD8FF, Rarity.EPIC),
            new CosmeticSet("set_dandelion", "Dandelion Set", List.of("hat_dandelion", "wing_dandelion", "handheld_dandelion_staff", "balloon_dandelion"), 5500, 0xFFF2D85C, Rarity.LEGENDARY),
            new CosmeticSet("set_vehicle_bus", "Bus Set", List.of("hat_bus_driver", "back_bus", "balloon_bus_stop"), 2800, 0xFFFFC857, Rarity.EPIC),
            new CosmeticSet("set_vehicle_car", "Car Set", List.of("hat_drinking_helmet", "back_car", "balloon_can"), 3200, 0xFF59A5D8, Rarity.EPIC),
            new CosmeticSet("set_vehicle_motorcycle", "Motorcycle Set", List.of("hat_pink_helmet", "back_motorcycle", "balloon_cloud"), 3050, 0xFFFF8FCB, Rarity.EPIC),
            new CosmeticSet("set_vehicle_van", "Van Set", List.of("hat_umbrella", "back_van", "balloon_sunflower"), 3300, 0xFFF4A261, Rarity.EPIC)
    );

    /**
     * Keyed by wing cosmetic id. Only these four wings have variants, and wingVariants returns an
     * empty list for every other cosmetic. The first entry of each list is the default when an
     * outfit stores no valid choice; variant ids only need to be unique within their own list.
     */
    private static final Map<String, List<WingVariant>> WING_VARIANTS = Map.of(
            "wing_monarch", List.of(
                    new WingVariant("original", "Original", "textures/cosmetics/wings/monarch_wings.png", 0xFFF08B35),
                    new WingVariant("purple", "Purple", "textures/cosmetics/wings/monarch_wings_purple.png", 0xFFB33CFF),
                    new WingVariant("pastel_blue", "Pastel Blue", "textures/cosmetics/wings/monarch_wings_pastel_blue.png", 0xFF80C4FF),
                    new WingVariant("pastel_green", "Pastel Green", "textures/cosmetics/wings/monarch_wings_pastel_green.png", 0xFFA8E6A0),
                    new WingVariant("pastel_orange", "Pastel Orange", "textures/cosmetics/wings/monarch_wings_pastel_orange.png", 0xFFFFBE7D),
                    new WingVariant("pastel_pink", "Pastel Pink", "textures/cosmetics/wings/monarch_wings_pastel_pink.png", 0xFFFFA2CE),
                    new WingVariant("pastel_purple", "Pastel Purple", "textures/cosmetics/wings/monarch_wings_pastel_purple.png", 0xFFB59BEE),
                    new WingVariant("pastel_salmon", "Pastel Salmon", "textures/cosmetics/wings/monarch_wings_pastel_salmon.png", 0xFFFFA18C),
                    new WingVariant("pastel_yellow", "Pastel Yellow", "textures/cosmetics/wings/monarch_wings_pastel_yellow.png", 0xFFFFE98A)
            ),
            "wing_buckeye", List.of(
                    new WingVariant("original", "Original", "textures/cosmetics/wings/buckeye_wings.png", 0xFF9B704D),
                    new WingVariant("green", "Green", "textures/cosmetics/wings/buckeye_wings_green.png", 0xFF38D9A5),
                    new WingVariant("pink", "Pink", "textures/cosmetics/wings/buckeye_wings_pink.png", 0xFFE84FB7),
                    new WingVariant("purple", "Purple", "textures/cosmetics/wings/buckeye_wings_purple.png", 0xFF7A5CFF),
                    new WingVariant("pastel_blueishpurple", "Pastel Blueish Purple", "textures/cosmetics/wings/buckeye_wings_pastel_blueishpurple.png", 0xFF9897FF),
                    new WingVariant("pastel_green", "Pastel Green", "textures/cosmetics/wings/buckeye_wings_pastel_green.png", 0xFFA8E6A0),
                    new WingVariant("pastel_magenta", "Pastel Magenta", "textures/cosmetics/wings/buckeye_wings_pastel_magenta.png", 0xFFFF75D5),
                    new WingVariant("pastel_pink", "Pastel Pink", "textures/cosmetics/wings/buckeye_wings_pastel_pink.png", 0xFFFFA2CE),
                    new WingVariant("pastel_purple", "Pastel Purple", "textures/cosmetics/wings/buckeye_wings_pastel_purple.png", 0xFFB59BEE),
                    new WingVariant("pastel_red", "Pastel Red", "textures/cosmetics/wings/buckeye_wings_pastel_red.png", 0xFFFA8694),
                    new WingVariant("pastel_turquoise", "Pastel Turquoise", "textures/cosmetics/wings/buckeye_wings_pastel_turquoise.png", 0xFF78DDDC),
                    new WingVariant("pastel_yellow", "Pastel Yellow", "textures/cosmetics/wings/buckeye_wings_pastel_yellow.png", 0xFFFFE98A)
            ),
            "wing_red_admiral", List.of(
                    new WingVariant("original", "Original", "textures/cosmetics/wings/red_admiral_wings.png", 0xFFE45A50),
                    new WingVariant("red", "Red", "textures/cosmetics/wings/red_admiral_wings_red.png", 0xFFE83C55),
                    new WingVariant("blue", "Blue", "textures/cosmetics/wings/red_admiral_wings_blue.png", 0xFF2EAAD6),
                    new WingVariant("purple", "Purple", "textures/cosmetics/wings/red_admiral_wings_purple.png", 0xFF9B42D6),
                    new WingVariant("pastel_blue", "Pastel Blue", "textures/cosmetics/wings/red_admiral_wings_pastel_blue.png", 0xFF80C4FF),
                    new WingVariant("pastel_green", "Pastel Green", "textures/cosmetics/wings/red_admiral_wings_pastel_green.png", 0xFFA8E6A0),
                    new WingVariant("pastel_orange", "Pastel Orange", "textures/cosmetics/wings/red_admiral_wings_pastel_orange.png", 0xFFFFBE7D),
                    new WingVariant("pastel_pink", "Pastel Pink", "textures/cosmetics/wings/red_admiral_wings_pastel_pink.png", 0xFFFFA2CE),
                    new WingVariant("pastel_purple", "Pastel Purple", "textures/cosmetics/wings/red_admiral_wings_pastel_purple.png", 0xFFB59BEE),
                    new WingVariant("pastel_turquoisegreen", "Pastel Turquoise Green", "textures/cosmetics/wings/red_admiral_wings_pastel_turquoisegreen.png", 0xFF76DFBE),
                    new WingVariant("pastel_yellow", "Pastel Yellow", "textures/cosmetics/wings/red_admiral_wings_pastel_yellow.png", 0xFFFFE98A)
            ),
            "wing_morpho", List.of(
                    new WingVariant("original", "Original", "textures/cosmetics/wings/morpho_wings.png", 0xFF5CB7EE),
                    new WingVariant("pastel_blue", "Pastel Blue", "textures/cosmetics/wings/morpho_wings_pastel_blue.png", 0xFF80C4FF),
                    new WingVariant("pastel_green", "Pastel Green", "textures/cosmetics/wings/morpho_wings_pastel_green.png", 0xFFA8E6A0),
                    new WingVariant("pastel_pink", "Pastel Pink", "textures/cosmetics/wings/morpho_wings_pastel_pink.png", 0xFFFFA2CE),
                    new WingVariant("pastel_purple", "Pastel Purple", "textures/cosmetics/wings/morpho_wings_pastel_purple.png", 0xFFB59BEE),
                    new WingVariant("pastel_purple_blue", "Pastel Purple Blue", "textures/cosmetics/wings/morpho_wings_pastel_purple_blue.png", 0xFF9CA5F9),
                    new WingVariant("pastel_salmon", "Pastel Salmon", "textures/cosmetics/wings/morpho_wings_pastel_salmon.png", 0xFFFFA18C),
                    new WingVariant("pastel_turquoise", "Pastel Turquoise", "textures/cosmetics/wings/morpho_wings_pastel_turquoise.png", 0xFF78DDDC)
            )
    );

    /**
     * Must stay below GSON, CATALOG, SETS and WING_VARIANTS. Static fields initialize in textual
     * order, and the constructor's load already calls find and save, which would otherwise see
     * null tables.
     */
    private static final OrbitalVaultData INSTANCE = new OrbitalVaultData();

    /**
     * Serialized as a whole by Gson, with field names as the keys in vault.json. Keys missing from
     * the file keep the defaults below.
     */
    private static final class State {
        /**
         * Readers go through crystals(), which reports a negative stored value as 0.
         */
        int crystals = 0;
        /**
         * Ids of owned cosmetics. Buying a set records its pieces here, not the set id.
         */
        Set<String> owned = new LinkedHashSet<>();
        /**
         * Every reward id ever granted, so applyServerReward can refuse a repeat across restarts.
         */
        Set<String> appliedRewards = new LinkedHashSet<>();
        /**
         * Never empty once ensureOutfits has run.
         */
        List<OutfitState> outfits = new ArrayList<>();
        /**
         * Index into outfits; ensureOutfits resets it to 0 when it falls out of range.
         */
        int activeOutfit = 0;
    }

    /**
     * Resolves to the Fabric config directory, then orbital/vault.json. The parent folder is
     * created again on every load and save.
     */
    private final Path stateFile = FabricLoader.getInstance().getConfigDir().resolve("orbital").resolve("vault.json");
    /**
     * Replaced as a whole only by load; applyServerAccountState swaps individual fields instead.
     */
    private State state;
    private boolean initializationComplete;
    /**
     * True only inside applyServerAccountState, and reset in its finally block so a thrown
     * exception cannot leave it set.
     */
    private boolean applyingServerState;
    /**
     * Set when reading or parsing threw. Nothing clears it, so writes stay off for the instance's
     * whole life, even after applyServerAccountState installs fresh server data.
     */
    private boolean stateFileUnreadable;

    /**
     * load fills state before the flag flips, so the save at the end of load does not reach
     * OrbitalSocialNetwork.
     */
    private OrbitalVaultData() {
        load();
        initializationComplete = true;
    }

    /**
     * Created when the class initializes, for example on the first get() or catalog() call, so
     * that is when vault.json is read.
     */
    public static OrbitalVaultData get() { return INSTANCE; }

    /**
     * Returns the List.of table itself, which callers cannot modify.
     */
    public static List<Cosmetic> catalog() { return CATALOG; }

    public static List<CosmeticSet> sets() { return SETS; }

    /**
     * A negative stored balance reads as 0.
     */
    public synchronized int crystals() { return Math.max(0, state.crystals); }
    /**
     * Immutable snapshot: later purchases do not show up in it, and Set.copyOf does not promise
     * the insertion order of the underlying set.
     */
    public synchronized Set<String> ownedIds() { return Set.copyOf(state.owned); }
    public synchronized int outfitCount() { return state.outfits.size(); }
    /**
     * Reads the stored index without calling ensureOutfits, unlike the outfit accessors below.
     */
    public synchronized int activeOutfitIndex() { return state.activeOutfit; }

    /**
     * Builds immutable ServerOutfit copies in list order, each with its index equal to its
     * position. Later changes to the local outfits do not reach the returned list.
     */
    public synchronized List<ServerOutfit> legacyOutfitSnapshot() {
        ensureOutfits();
        List<ServerOutfit> result = new ArrayList<>();
        for (int i = 0; i < state.outfits.size(); i++) {
            OutfitState outfit = state.outfits.get(i);
            // A null name falls back to the one-based label, for example "Outfit 3" at position 2.
            result.add(new ServerOutfit(i, outfit.name == null ? "Outfit " + (i + 1) : outfit.name,
                    Map.copyOf(outfit.equipped == null ? Map.of() : outfit.equipped),
                    Map.copyOf(outfit.wingVariants == null ? Map.of() : outfit.wingVariants)));
        }
        return List.copyOf(result);
    }

    /**
     * Not synchronized because it only returns the constant.
     */
    public int maxOutfits() { return MAX_OUTFITS; }

    /**
     * Prefers the store's effective price when the network reports the item as available,
     * otherwise the catalog price; both are clamped at 0. With no available store item, the Bee
     * Cape costs its catalog 800.
     */
    public synchronized int storePrice(Cosmetic cosmetic) {
        if (cosmetic == null) return 0;
        OrbitalSocialNetwork.StoreItem item = OrbitalSocialNetwork.get().storeItem(cosmetic.id());
        return item != null && item.available() ? Math.max(0, item.effectivePrice()) : Math.max(0, cosmetic.price());
    }

    /**
     * Same rule for bundles, falling back to the set's list price, for example 1450 for the Bear
     * Set.
     */
    public synchronized int storeSetPrice(CosmeticSet set) {
        if (set == null) return 0;
        OrbitalSocialNetwork.StoreBundle bundle = OrbitalSocialNetwork.get().storeBundle(set.id());
        return bundle != null && bundle.available() ? Math.max(0, bundle.effectivePrice()) : Math.max(0, set.price());
    }

    /**
     * Replaces the whole local account with a server snapshot. Owned ids are kept only if the
     * catalog knows them. Outfits are rebuilt in ascending server index order, keeping an equipped
     * entry only when its cosmetic exists and the key names that cosmetic's own slot.
     */
    public synchronized void applyServerAccountState(int crystals, Set<String> owned, List<ServerOutfit> outfits, int activeOutfit) {
        applyingServerState = true;
        try {
            state.crystals = Math.max(0, crystals);
            state.owned = new LinkedHashSet<>();
            // Ids the catalog lacks are dropped without notice.
            if (owned != null) for (String id : owned) if (find(id) != null) state.owned.add(id);
            state.outfits = new ArrayList<>();
            // A null list leaves only the default outfit that ensureOutfits adds below.
            if (outfits != null) {
                List<ServerOutfit> sorted = new ArrayList<>(outfits);
                // Sorts a copy, so the caller's list is left untouched. Outfits with equal indexes
                // keep their given order because List.sort is stable.
                sorted.sort(Comparator.comparingInt(ServerOutfit::index));
                for (ServerOutfit remote : sorted) {
                    OutfitState local = new OutfitState();
                    // A blank name takes the outfit's position after sorting, so the third outfit
                    // becomes "Outfit 3".
                    local.name = remote.name() == null || remote.name().isBlank() ? "Outfit " + (state.outfits.size() + 1) : remote.name();
                    local.equipped = new LinkedHashMap<>();
                    if (remote.equipped() != null) for (Map.Entry<String, String> entry : remote.equipped().entrySet()) {
                        Cosmetic cosmetic = find(entry.getValue());
                        // Example: CAPE mapped to cape_bee is kept, while BACK mapped to
                        // wing_monarch is dropped because that wing's slot is WINGS.
                        if (cosmetic != null && cosmetic.slot().name().equals(entry.getKey())) local.equipped.put(entry.getKey(), entry.getValue());
                    }
                    // Copied without checking wing or variant ids; selectedWingVariant and
                    // wingForWorld fall back to the first variant when a stored id matches none.
                    local.wingVariants = remote.wingVariants() == null ? new LinkedHashMap<>() : new LinkedHashMap<>(remote.wingVariants());
                    state.outfits.add(local);
                }
            }
            // An empty snapshot still leaves one default outfit named "Outfit 1".
            ensureOutfits();
            // Clamps the requested index into range: 7 with three outfits becomes 2, and -1
            // becomes 0.
            state.activeOutfit = Math.max(0, Math.min(activeOutfit, state.outfits.size() - 1));
            save();
        } finally { applyingServerState = false; }
    }

    /**
     * Counts the filled slots of one outfit; an out-of-range index counts as 0.
     */
    public synchronized int outfitEquippedCount(int index) {
        ensureOutfits();
        if (index < 0 || index >= state.outfits.size()) return 0;
        OutfitState outfit = state.outfits.get(index);
        return outfit.equipped == null ? 0 : outfit.equipped.size();
    }

    /**
     * Returns the live object, not a copy, so edits made through it are only written by some later
     * save call.
     */
    public synchronized OutfitState activeOutfit() { ensureOutfits(); return state.outfits.get(state.activeOutfit); }
    public synchronized String activeOutfitName() { return activeOutfit().name; }
    /**
     * An out-of-range index yields the generic name "Outfit" instead of throwing.
     */
    public synchronized String outfitName(int index) { ensureOutfits(); return index < 0 || index >= state.outfits.size() ? "Outfit" : state.outfits.get(index).name; }

    /**
     * A slot with no entry passes null to find, which returns null.
     */
    public synchronized Cosmetic outfitEquipped(int index, Slot slot) {
        ensureOutfits();
        if (slot == null || index < 0 || index >= state.outfits.size()) return null;
        return find(state.outfits.get(index).equipped.get(slot.name()));
    }

    /**
     * Null when the outfit stores no choice for that wing.
     */
    public synchronized String outfitWingVariantId(int index, String wingId) {
        ensureOutfits();
        if (wingId == null || index < 0 || index >= state.outfits.size()) return null;
        return state.outfits.get(index).wingVariants.get(wingId);
    }

    /**
     * Texture of an outfit's cape, current animation frame included. It is null when no cape is
     * equipped or the index is out of range.
     */
    public synchronized Identifier outfitCapeTexture(int index) { return cosmeticTexture(outfitEquipped(index, Slot.CAPE)); }

    /**
     * Returns the equipped cosmetic unchanged unless it is a textured wing with variants. In that
     * case it builds a copy whose texture is the outfit's chosen variant, or the first variant
     * when none or an unknown id is stored.
     */
    public synchronized Cosmetic outfitPreviewCosmetic(int index, Slot slot) {
        Cosmetic cosmetic = outfitEquipped(index, slot);
        if (cosmetic == null || slot != Slot.WINGS || cosmetic.hasItemModel()) return cosmetic;
        List<WingVariant> variants = wingVariants(cosmetic);
        if (variants.isEmpty()) return cosmetic;
        // index is known to be in range here, because outfitEquipped returned a cosmetic.
        String selectedId = state.outfits.get(index).wingVariants.get(cosmetic.id());
        WingVariant selected = null;
        // Linear match on the variant id.
        if (selectedId != null) for (WingVariant variant : variants) if (variant.id().equals(selectedId)) { selected = variant; break; }
        if (selected == null) selected = variants.get(0);
        // The synthetic id carries the outfit index and wing id, for example
        // wing_preview_2_wing_morpho. find will not resolve it, and cosmeticTexture uses it as the
        // asset-manager key before falling back to the variant's texture path.
        return new Cosmetic("wing_preview_" + index + "_" + cosmetic.id(), cosmetic.name(), cosmetic.slot(), cosmetic.price(), cosmetic.accent(), selected.texturePath(),
                cosmetic.rarity(), cosmetic.animationFrames(), cosmetic.animationFrameMs(), cosmetic.animationLastFrameMs(), cosmetic.itemModelId());
    }

    /**
     * Trims the name, rejects null or blank names, and cuts it to 32 characters, so "  Night Run
     * " is stored as "Night Run". The server receives the same trimmed name. Duplicate names are
     * accepted here.
     */
    public synchronized boolean renameOutfit(int index, String name) {
        ensureOutfits();
        if (index < 0 || index >= state.outfits.size() || name == null) return false;
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return false;
        if (trimmed.length() > 32) trimmed = trimmed.substring(0, 32);
        if (OrbitalSocialNetwork.get().isConnected()) OrbitalSocialNetwork.get().renameOutfitServer(index, trimmed);
        state.outfits.get(index).name = trimmed;
        save();
        return true;
    }

    /**
     * Refuses to remove the only outfit, so at least one always remains.
     */
    public synchronized boolean deleteOutfit(int index) {
        ensureOutfits();
        if (state.outfits.size() <= 1 || index < 0 || index >= state.outfits.size()) return false;
        if (OrbitalSocialNetwork.get().isConnected()) OrbitalSocialNetwork.get().deleteOutfitServer(index);
        state.outfits.remove(index);
        // Keeps the same outfit active when an earlier one is removed. If the active outfit itself
        // goes, the one that moves into its position becomes active, or the new last one when it
        // was at the end. Example: three outfits with index 2 active; deleting 2 gives min(2, 1) =
        // 1.
        if (state.activeOutfit > index) state.activeOutfit -= 1;
        else if (state.activeOutfit == index) state.activeOutfit = Math.min(index, state.outfits.size() - 1);
        ensureOutfits();
        save();
        return true;
    }

    /**
     * Empties the equipped map only, leaving wing variant choices in place. Returns how many slots
     * were cleared, or 0 for an invalid index.
     */
    public synchronized int clearOutfit(int index) {
        ensureOutfits();
        if (index < 0 || index >= state.outfits.size()) return 0;
        OutfitState outfit = state.outfits.get(index);
        int removed = outfit.equipped.size();
        if (OrbitalSocialNetwork.get().isConnected()) OrbitalSocialNetwork.get().clearOutfitServer(index);
        outfit.equipped.clear();
        save();
        return removed;
    }

    /**
     * Passes the stored index as is; clearOutfit runs ensureOutfits and the range check.
     */
    public synchronized int clearActiveOutfit() { return clearOutfit(state.activeOutfit); }

    /**
     * Linear scan of CATALOG. Null or unknown ids return null, which the methods here treat as
     * nothing equipped or nothing to price.
     */
    public synchronized Cosmetic find(String id) {
        if (id == null) return null;
        for (Cosmetic cosmetic : CATALOG) if (cosmetic.id().equals(id)) return cosmetic;
        return null;
    }

    /**
     * Cosmetics without an entry, including model-backed wings such as Dandelion Wings, get an
     * empty list.
     */
    public synchronized List<WingVariant> wingVariants(Cosmetic cosmetic) {
        if (cosmetic == null) return List.of();
        return WING_VARIANTS.getOrDefault(cosmetic.id(), List.of());
    }

    /**
     * Reads the choice from the active outfit; a missing or unknown variant id yields the first
     * entry. Returns null only when the cosmetic has no variants.
     */
    public synchronized WingVariant selectedWingVariant(Cosmetic cosmetic) {
        List<WingVariant> variants = wingVariants(cosmetic);
        if (variants.isEmpty()) return null;
        String selected = activeOutfit().wingVariants.get(cosmetic.id());
        if (selected != null) for (WingVariant variant : variants) if (variant.id().equals(selected)) return variant;
        return variants.get(0);
    }

    /**
     * Accepts only variant ids listed for this cosmetic; any other id returns false without
     * contacting the server or saving. The choice is stored per wing in the active outfit, so
     * switching outfits can switch the variant too.
     */
    public synchronized boolean selectWingVariant(Cosmetic cosmetic, String variantId) {
        if (cosmetic == null || variantId == null) return false;
        for (WingVariant variant : wingVariants(cosmetic)) {
            if (variant.id().equals(variantId)) {
                if (OrbitalSocialNetwork.get().isConnected()) OrbitalSocialNetwork.get().setWingVariantServer(cosmetic.id(), variantId);
                activeOutfit().wingVariants.put(cosmetic.id(), variantId);
                save();
                return true;
            }
        }
        return false;
    }

    /**
     * A variant texture is built straight from the variant's path, skipping the asset-manager
     * lookup and the frame handling in cosmeticTexture.
     */
    public synchronized Identifier wingTexture(Cosmetic cosmetic) {
        WingVariant variant = selectedWingVariant(cosmetic);
        return variant != null ? Identifier.fromNamespaceAndPath("orbital", variant.texturePath()) : cosmeticTexture(cosmetic);
    }

    /** Renderer-only wing appearance for the given variant id, falling back to the first variant. */
    public synchronized Cosmetic wingForWorld(Cosmetic wing, String variantId) {
        // Model-backed wings are returned as they are.
        if (wing == null || wing.hasItemModel()) return wing;
        List<WingVariant> variants = wingVariants(wing);
        if (variants.isEmpty()) return wing;
        WingVariant selected = variants.get(0);
        if (variantId != null) {
            for (WingVariant variant : variants) {
                if (variant.id().equals(variantId)) {
                    selected = variant;
                    break;
                }
            }
        }
        // The id combines wing and variant, for example wing_world_wing_buckeye_pink, so each wing
        // and variant pair has its own id and its own asset-manager key in cosmeticTexture.
        return new Cosmetic("wing_world_" + wing.id() + "_" + selected.id(), wing.name(), wing.slot(), wing.price(), wing.accent(),
                selected.texturePath(), wing.rarity(), wing.animationFrames(), wing.animationFrameMs(), wing.animationLastFrameMs(),
                wing.itemModelId());
    }

    /**
     * slot must not be null, since slot.name() runs before any check.
     */
    public synchronized Cosmetic equipped(Slot slot) {
        return find(activeOutfit().equipped.get(slot.name()));
    }

    /**
     * Null when the active outfit has no cape.
     */
    public synchronized Identifier equippedCapeTexture() {
        return cosmeticTexture(equipped(Slot.CAPE));
    }

    /**
     * Resolution order: a cosmetic without a texture path gives null. A static cosmetic first asks
     * the asset manager for "cosmetic/" plus its id and uses a non-null answer. Otherwise the path
     * becomes an identifier in the orbital namespace, with animated cosmetics swapping the file
     * name for the frame due now.
     */
    public synchronized Identifier cosmeticTexture(Cosmetic cosmetic) {
        if (cosmetic == null || cosmetic.texturePath() == null || cosmetic.texturePath().isBlank()) return null;
        if (!cosmetic.animated()) {
            // Only static cosmetics can be overridden by the asset manager; animated ones always
            // use their frame files.
            Identifier remote = OrbitalAssetManager.get().textureIdentifier("cosmetic/" + cosmetic.id());
            if (remote != null) return remote;
        }
        String texturePath = cosmetic.texturePath();
        if (cosmetic.animated()) {
            int frame = animatedFrameIndex(cosmetic, System.currentTimeMillis());
            int slash = texturePath.lastIndexOf('/');
            // Example: Magma Cape(2) at frame 3 turns .../magma_cape_2/frame_00.png into
            // .../magma_cape_2/frame_03.png. A path without a slash keeps its name unchanged.
            if (slash >= 0) texturePath = texturePath.substring(0, slash + 1) + String.format(Locale.ROOT, "frame_%02d.png", frame);
        }
        return Identifier.fromNamespaceAndPath("orbital", texturePath);
    }

    /**
     * Maps wall-clock time to a frame. Every frame except the last lasts frameMs, the last one
     * lasts lastMs, and the cycle repeats. Absolute Cape has 6 frames at 200 ms with a 600 ms last
     * frame, so the regular part is 5 × 200 = 1000 ms and the cycle 1600 ms. At elapsed 450 it
     * shows frame 2, and at elapsed 1300 frame 5.
     */
    private static int animatedFrameIndex(Cosmetic cosmetic, long nowMs) {
        int frames = Math.max(1, cosmetic.animationFrames());
        if (frames <= 1) return 0;
        // Zero or negative durations become 1 ms, so the division below never divides by zero.
        int frameMs = Math.max(1, cosmetic.animationFrameMs());
        int lastMs = Math.max(1, cosmetic.animationLastFrameMs());
        // Long arithmetic keeps a large frame count times frameMs from overflowing int.
        long regularDuration = (long) (frames - 1) * frameMs;
        long cycleDuration = Math.max(1L, regularDuration + lastMs);
        // floorMod keeps the phase non-negative even for a negative clock value.
        long elapsed = Math.floorMod(nowMs, cycleDuration);
        // The final stretch of the cycle, from regularDuration up to cycleDuration, belongs to the
        // last frame.
        if (elapsed >= regularDuration) return frames - 1;
        // Below regularDuration the quotient is at most frames - 2, and the min holds that bound,
        // so regular time never lands on the last frame.
        return Math.min(frames - 2, (int) (elapsed / frameMs));
    }

    public synchronized boolean isOwned(String id) { return state.owned.contains(id); }

    /**
     * True when the id sits in any slot of the active outfit.
     */
    public synchronized boolean isEquipped(String id) { return activeOutfit().equipped.containsValue(id); }

    /**
     * Offline path: compares the balance with storePrice, deducts, records ownership, saves and
     * then notifies. A price above the balance returns false with nothing changed; 1000 crystals
     * and an 850 cape leave 150. When connected, true only means the request was sent, and the
     * local balance and owned set are not changed here.
     */
    public synchronized boolean purchase(Cosmetic cosmetic) {
        if (cosmetic == null) return false;
        // Buying something already owned succeeds without a charge or a server call.
        if (state.owned.contains(cosmetic.id())) return true;
        // When connected, the purchase is handled by the server.
        if (OrbitalSocialNetwork.get().isConnected()) {
            OrbitalSocialNetwork.get().purchaseCosmetic(cosmetic.id(), false);
            return true;
        }
        int price = storePrice(cosmetic);
        // Uses the store price, which can differ from the catalog prices that setPurchasePrice
        // compares against.
        if (price > state.crystals) return false;
        // Owned counts before and after feed notifyCollectorUpgrade.
        int ownedBefore = state.owned.size();
        state.crystals -= price;
        state.owned.add(cosmetic.id());
        save();
        OrbitalNotifications.get().purchaseSuccessful(cosmetic.name());
        notifyCollectorUpgrade(ownedBefore, state.owned.size());
        return true;
    }

    /**
     * When connected, one request asks the server to buy and equip. Offline, equip runs only after
     * purchase succeeds, and an already owned cosmetic is simply equipped.
     */
    public synchronized boolean purchaseAndEquip(Cosmetic cosmetic) {
        if (cosmetic == null) return false;
        if (OrbitalSocialNetwork.get().isConnected()) {
            OrbitalSocialNetwork.get().purchaseCosmetic(cosmetic.id(), true);
            return true;
        }
        return purchase(cosmetic) && equip(cosmetic);
    }

    /**
     * Requires local ownership even when connected. The new id replaces whatever the slot held in
     * the active outfit, and the notification fires only when the slot's content actually changed.
     */
    public synchronized boolean equip(Cosmetic cosmetic) {
        if (cosmetic == null || !state.owned.contains(cosmetic.id())) return false;
        if (OrbitalSocialNetwork.get().isConnected()) OrbitalSocialNetwork.get().equipCosmetic(cosmetic.id());
        String previous = activeOutfit().equipped.get(cosmetic.slot().name());
        activeOutfit().equipped.put(cosmetic.slot().name(), cosmetic.id());
        save();
        if (!cosmetic.id().equals(previous)) OrbitalNotifications.get().cosmeticEquipped(cosmetic.name());
        return true;
    }

    /**
     * Clearing an already empty slot still saves and, when connected, still sends the request.
     */
    public synchronized void unequip(Slot slot) {
        if (slot == null) return;
        if (OrbitalSocialNetwork.get().isConnected()) OrbitalSocialNetwork.get().unequipSlot(slot.name());
        activeOutfit().equipped.remove(slot.name());
        save();
    }

    /**
     * Returns true for any owned cosmetic, whichever way it toggled. An equipped cosmetic is taken
     * off by clearing its own slot.
     */
    public synchronized boolean toggleEquip(Cosmetic cosmetic) {
        if (cosmetic == null || !state.owned.contains(cosmetic.id())) return false;
        if (isEquipped(cosmetic.id())) unequip(cosmetic.slot());
        else equip(cosmetic);
        return true;
    }

    /**
     * Sum of the current store prices of the set's known pieces, whether owned or not; ids the
     * catalog lacks add nothing. The Cow Set with no store overrides gives 850 + 950 + 1000 =
     * 2800.
     */
    public synchronized int setFullPrice(CosmeticSet set) {
        if (set == null) return 0;
        int total = 0;
        for (String id : set.cosmeticIds()) {
            Cosmetic cosmetic = find(id);
            if (cosmetic != null) total += storePrice(cosmetic);
        }
        return total;
    }

    /**
     * Returns 0 when no known piece is missing. Example: owning only ears_cow leaves missing = 950
     * + 1000 = 1950; with the store bundle unavailable the set costs 2350, so the charge is
     * min(2350, 1950) = 1950. missing sums catalog prices, not store prices.
     */
    public synchronized int setPurchasePrice(CosmeticSet set) {
        if (set == null) return 0;
        // Charge the bundle price, but never more than the catalog price of the pieces still missing.
        int missing = 0;
        for (String id : set.cosmeticIds()) {
            if (state.owned.contains(id)) continue;
            Cosmetic cosmetic = find(id);
            if (cosmetic != null) missing += Math.max(0, cosmetic.price());
        }
        if (missing == 0) return 0;
        return Math.min(storeSetPrice(set), missing);
    }

    /**
     * Every listed id must be owned, even one the catalog lacks; an empty id list counts as owned.
     */
    public synchronized boolean isSetOwned(CosmeticSet set) {
        if (set == null) return false;
        for (String id : set.cosmeticIds()) if (!state.owned.contains(id)) return false;
        return true;
    }

    /**
     * Each piece must sit in some slot of the active outfit.
     */
    public synchronized boolean isSetEquipped(CosmeticSet set) {
        if (set == null || !isSetOwned(set)) return false;
        for (String id : set.cosmeticIds()) if (!isEquipped(id)) return false;
        return true;
    }

    /**
     * Offline, charges setPurchasePrice and grants every catalog-known piece of the set. When
     * connected, only the bundle request is sent and true is returned.
     */
    public synchronized boolean purchaseSet(CosmeticSet set) {
        if (set == null) return false;
        if (isSetOwned(set)) return true;
        // When connected, the bundle purchase is handled by the server.
        if (OrbitalSocialNetwork.get().isConnected()) {
            OrbitalSocialNetwork.get().purchaseBundle(set.id(), false);
            return true;
        }
        // A price above the balance returns false before anything changes.
        int price = setPurchasePrice(set);
        if (price > state.crystals) return false;
        int ownedBefore = state.owned.size();
        state.crystals -= price;
        // Re-adding already owned ids leaves the set unchanged, so the count difference passed on
        // below covers only the new pieces.
        for (String id : set.cosmeticIds()) if (find(id) != null) state.owned.add(id);
        save();
        OrbitalNotifications.get().purchaseSuccessful(set.name());
        notifyCollectorUpgrade(ownedBefore, state.owned.size());
        return true;
    }

    /**
     * Same split as purchaseAndEquip, applied to bundles.
     */
    public synchronized boolean purchaseSetAndEquip(CosmeticSet set) {
        if (set == null) return false;
        if (OrbitalSocialNetwork.get().isConnected()) {
            OrbitalSocialNetwork.get().purchaseBundle(set.id(), true);
            return true;
        }
        return purchaseSet(set) && equipSet(set);
    }

    /**
     * Requires the whole set to be owned. Each piece overwrites its own slot in the active outfit,
     * and the notification fires only if at least one slot changed.
     */
    public synchronized boolean equipSet(CosmeticSet set) {
        if (set == null || !isSetOwned(set)) return false;
        if (OrbitalSocialNetwork.get().isConnected()) OrbitalSocialNetwork.get().equipBundle(set.id(), true);
        OutfitState outfit = activeOutfit();
        boolean changed = false;
        for (String id : set.cosmeticIds()) {
            Cosmetic cosmetic = find(id);
            if (cosmetic != null) {
                // Map.put returns the replaced id, which shows whether this slot changed.
                String previous = outfit.equipped.put(cosmetic.slot().name(), cosmetic.id());
                if (!cosmetic.id().equals(previous)) changed = true;
            }
        }
        save();
        if (changed) OrbitalNotifications.get().cosmeticSetEquipped(set.name());
        return true;
    }

    /**
     * Takes off only the pieces that still occupy their slot, so another item that has since
     * replaced one of them stays on. Ownership is not checked.
     */
    public synchronized void unequipSet(CosmeticSet set) {
        if (set == null) return;
        if (OrbitalSocialNetwork.get().isConnected()) OrbitalSocialNetwork.get().equipBundle(set.id(), false);
        OutfitState outfit = activeOutfit();
        for (String id : set.cosmeticIds()) {
            Cosmetic cosmetic = find(id);
            if (cosmetic != null && id.equals(outfit.equipped.get(cosmetic.slot().name()))) {
                outfit.equipped.remove(cosmetic.slot().name());
            }
        }
        save();
    }

    /**
     * Returns the first listed piece for that slot, or null when the set has none.
     */
    public synchronized Cosmetic setCosmeticForSlot(CosmeticSet set, Slot slot) {
        if (set == null || slot == null) return null;
        for (String id : set.cosmeticIds()) {
            Cosmetic cosmetic = find(id);
            if (cosmetic != null && cosmetic.slot() == slot) return cosmetic;
        }
        return null;
    }

    /**
     * Grants a crystal reward once per reward id.
     * Returns false for a blank id or one that has already been applied.
     */
    public synchronized boolean applyServerReward(String rewardId, int amount, boolean resetBeforeGrant) {
        // Ids are compared after trimming, so " r1 " and "r1" count as the same reward.
        String id = rewardId == null ? "" : rewardId.trim();
        if (id.isEmpty()) return false;
        if (state.appliedRewards.contains(id)) return false;
        // The reset applies only to a new reward; a repeated id leaves the balance alone.
        if (resetBeforeGrant) state.crystals = 0;
        // Summed in long and clamped to the int range: a balance of 2,147,483,000 plus 1,000 stops
        // at 2,147,483,647. A negative amount counts as 0 but still uses up the id.
        long next = (long) state.crystals + Math.max(0, amount);
        state.crystals = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, next));
        state.appliedRewards.add(id);
        save();
        return true;
    }

    /**
     * Looks up the collector tier for both counts. It notifies only when reaching a tier from none
     * or moving to a higher level, so a set purchase that crosses several tiers announces just the
     * final one.
     */
    private void notifyCollectorUpgrade(int ownedBefore, int ownedAfter) {
        OrbitalCollectorTier before = OrbitalCollectorTier.forOwnedCount(Math.max(0, ownedBefore));
        OrbitalCollectorTier after = OrbitalCollectorTier.forOwnedCount(Math.max(0, ownedAfter));
        if (after != null && (before == null || after.level() > before.level())) {
            OrbitalNotifications.get().collectorTierUpgraded(after.label());
        }
    }

    /**
     * Adds a non-negative amount, so negative input leaves the balance as it was. No reward id is
     * recorded.
     */
    public synchronized void grantTestCrystals(int amount) {
        state.crystals = Math.max(0, state.crystals + Math.max(0, amount));
        save();
    }

    /**
     * Wraps the index instead of rejecting it: with three outfits, -1 selects 2 and 3 selects 0.
     * The network receives the wrapped index, and the notification fires only when the selection
     * actually changed.
     */
    public synchronized void selectOutfit(int index) {
        ensureOutfits();
        int count = state.outfits.size();
        if (count <= 0) return;
        int previous = state.activeOutfit;
        int next = Math.floorMod(index, count);
        if (OrbitalSocialNetwork.get().isConnected()) OrbitalSocialNetwork.get().selectOutfitServer(next);
        state.activeOutfit = next;
        save();
        if (state.activeOutfit != previous) {
            OrbitalNotifications.get().outfitEquipped(activeOutfitName());
        }
    }

    /**
     * Appends an empty outfit named after the new count, for example "Outfit 4" when three exist,
     * without selecting it. Returns its index, or -1 at MAX_OUTFITS.
     */
    public synchronized int createOutfit() {
        ensureOutfits();
        if (state.outfits.size() >= MAX_OUTFITS) return -1;
        if (OrbitalSocialNetwork.get().isConnected()) OrbitalSocialNetwork.get().createOutfitServer(false);
        OutfitState outfit = new OutfitState();
        outfit.name = "Outfit " + (state.outfits.size() + 1);
        state.outfits.add(outfit);
        save();
        return state.outfits.size() - 1;
    }

    /**
     * Creates and then selects the new outfit; when connected, the server gets a create request
     * and then a select request.
     */
    public synchronized boolean addOutfit() {
        int index = createOutfit();
        if (index < 0) return false;
        state.activeOutfit = index;
        if (OrbitalSocialNetwork.get().isConnected()) OrbitalSocialNetwork.get().selectOutfitServer(index);
        save();
        OrbitalNotifications.get().outfitEquipped(activeOutfitName());
        return true;
    }

    /**
     * Inserts the copy right after its source, copying equipped items and wing choices into new
     * maps so later edits to one outfit do not show in the other. Returns the new index, or -1 for
     * an invalid index or a full list.
     */
    public synchronized int duplicateOutfit(int index) {
        ensureOutfits();
        if (index < 0 || index >= state.outfits.size() || state.outfits.size() >= MAX_OUTFITS) return -1;
        if (OrbitalSocialNetwork.get().isConnected()) OrbitalSocialNetwork.get().duplicateOutfitServer(index);
        OutfitState source = state.outfits.get(index);
        OutfitState copy = new OutfitState();
        // Example: copying "Night Run" gives "Night Run Copy", or "Night Run Copy 2" if that name
        // is taken.
        copy.name = uniqueOutfitName(source.name + " Copy");
        copy.equipped = new LinkedHashMap<>(source.equipped);
        copy.wingVariants = new LinkedHashMap<>(source.wingVariants);
        // index is below size here, so insertAt is index + 1.
        int insertAt = Math.min(index + 1, state.outfits.size());
        state.outfits.add(insertAt, copy);
        // An active index at or after the insert point shifts up by one, so the same outfit stays
        // active.
        if (state.activeOutfit >= insertAt) state.activeOutfit += 1;
        save();
        return insertAt;
    }

    /**
     * Moves one outfit by removing and reinserting it; equal or out-of-range indexes return false
     * without any request.
     */
    public synchronized boolean moveOutfit(int from, int to) {
        ensureOutfits();
        int size = state.outfits.size();
        if (from < 0 || from >= size || to < 0 || to >= size || from == to) return false;
        if (OrbitalSocialNetwork.get().isConnected()) OrbitalSocialNetwork.get().moveOutfitServer(from, to);
        OutfitState moved = state.outfits.remove(from);
        state.outfits.add(to, moved);
        // Keeps the same outfit active. With [A, B, C, D] and B active at 1, moving 0 to 2 gives
        // [B, C, A, D] and active 0, and moving 3 to 0 gives [D, A, B, C] and active 2.
        if (state.activeOutfit == from) state.activeOutfit = to;
        else if (from < state.activeOutfit && to >= state.activeOutfit) state.activeOutfit -= 1;
        else if (from > state.activeOutfit && to <= state.activeOutfit) state.activeOutfit += 1;
        save();
        return true;
    }

    /**
     * Appends " 2", " 3" and so on until no outfit name matches ignoring case, then cuts the
     * result to 32 characters. A null or blank base starts from "Outfit Copy".
     */
    private String uniqueOutfitName(String base) {
        String root = base == null || base.isBlank() ? "Outfit Copy" : base.trim();
        String candidate = root;
        int suffix = 2;
        while (outfitNameExists(candidate)) candidate = root + " " + suffix++;
        return candidate.length() <= 32 ? candidate : candidate.substring(0, 32);
    }

    /**
     * Case-insensitive, so "outfit 1" clashes with "Outfit 1".
     */
    private boolean outfitNameExists(String name) {
        for (OutfitState outfit : state.outfits) {
            if (outfit.name != null && outfit.name.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * Reads the saved state and repairs it. A missing or unreadable file, or one that fails to
     * parse, starts from an empty state; a file that could not be read is then never written over.
     * Collections that the JSON left as null are recreated before anything reads them.
     */
    private void load() {
        try {
            Files.createDirectories(stateFile.getParent());
            // A missing file leaves state null, so the repair below starts a fresh State, as for
            // an unreadable file but without turning writes off.
            if (Files.exists(stateFile)) {
                String json = Files.readString(stateFile, StandardCharsets.UTF_8);
                state = GSON.fromJson(json, State.class);
            }
        } catch (Exception ignored) {
            state = null;
            stateFileUnreadable = true;
        }

        if (state == null) state = new State();
        if (state.owned == null) state.owned = new LinkedHashSet<>();
        if (state.appliedRewards == null) state.appliedRewards = new LinkedHashSet<>();
        if (state.outfits == null) state.outfits = new ArrayList<>();
        // Must run before the loop below, which reads outfit.equipped directly.
        ensureOutfits();

        // Remove placeholder cosmetics from older development saves.
        Set<String> removedPlaceholders = Set.of("starter_halo", "orbit_sparks", "nebula_crown", "void_aura", "comet_crown", "falling_stars");
        // Placeholder ids leave the owned set here; the loop below also clears them from outfits.
        state.owned.removeAll(removedPlaceholders);
        // Moves a wing stored under the BACK key into WINGS. If WINGS already holds something,
        // that entry wins and the BACK entry is dropped anyway.
        for (OutfitState outfit : state.outfits) {
            String oldBack = outfit.equipped.get(Slot.BACK.name());
            Cosmetic oldBackCosmetic = find(oldBack);
            if (oldBackCosmetic != null && oldBackCosmetic.slot() == Slot.WINGS) {
                outfit.equipped.putIfAbsent(Slot.WINGS.name(), oldBack);
                outfit.equipped.remove(Slot.BACK.name());
            }
            // Drops entries whose ids the catalog no longer has.
            outfit.equipped.entrySet().removeIf(entry -> removedPlaceholders.contains(entry.getValue()) || find(entry.getValue()) == null);
        }
        // Writes the repaired state back at once, so the migration above only has to run once on a
        // given file.
        save();
    }

    /**
     * Sets up the rules the accessors rely on: at least one outfit, a name and two non-null maps
     * per outfit, and an active index in range. It does not save; the methods that change state
     * save on their own.
     */
    private void ensureOutfits() {
        if (state.outfits == null) state.outfits = new ArrayList<>();
        if (state.outfits.isEmpty()) {
            OutfitState first = new OutfitState();
            first.name = "Outfit 1";
            state.outfits.add(first);
        }
        for (int i = 0; i < state.outfits.size(); i++) {
            OutfitState outfit = state.outfits.get(i);
            // A blank name takes the one-based position, so the second outfit becomes "Outfit 2".
            if (outfit.name == null || outfit.name.isBlank()) outfit.name = "Outfit " + (i + 1);
            if (outfit.equipped == null) outfit.equipped = new LinkedHashMap<>();
            if (outfit.wingVariants == null) outfit.wingVariants = new LinkedHashMap<>();
        }
        // An out-of-range active index resets to 0 rather than clamping to the last outfit.
        if (state.activeOutfit < 0 || state.activeOutfit >= state.outfits.size()) state.activeOutfit = 0;
    }

    /**
     * Write errors are ignored, so the in-memory state can drift from the file; so does a state
     * whose file could not be read. The profile is published only after construction and outside
     * the application of server state.
     */
    private void save() {
        try {
            // The folder is created even when the write below is skipped.
            Files.createDirectories(stateFile.getParent());
            // Writes the whole state as pretty JSON, replacing the file each time.
            if (!stateFileUnreadable) Files.writeString(stateFile, GSON.toJson(state), StandardCharsets.UTF_8);
        } catch (IOException ignored) { }
        if (initializationComplete && !applyingServerState) {
            OrbitalSocialNetwork.get().publishProfileState();
        }
    }
}
