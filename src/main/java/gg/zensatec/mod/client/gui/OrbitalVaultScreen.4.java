package gg.zensatec.mod.client.gui;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;

/**
 * The Orbital storefront and wardrobe menu, with a Featured hero carousel and a card grid.
 */
public final class OrbitalVaultScreen extends Screen {
    private long orbital$uiOpenedAtNanos = System.nanoTime();

    private enum Section {
        FEATURED("Store", -12998145), SETS("Bundles", -20150), OUTFITS("Outfits", -12397057), OWNED("Wardrobe", -5745161),
        SKINS("Skins", -10885012), EMOTES("Emotes", -11473), GIFTS("Gifts", -4420609), CAPES("Cape", -4621569),
        WINGS("Wings", -1604353), OUTERWEAR("Outerwear", -10237441), BACK("Back", -29908),
        VEHICLES("Vehicles", -22451), ARMS("Arms", -36975), HANDHELD("Handheld", -15268),
        EARS("Ears", -24881), HAT("Hats", -4944641), BALLOONS("Balloons", -32815), PETS("Pets", -1807547);
        final String label; final int color;
        Section(String l, int c){label=l;color=c;}
    }

    private enum FeaturedBucket {
        NEW("New", -10169601),
        POPULAR("Popular", -5745161),
        LIMITED("Limited", -36942),
        FEATURED_SET("Featured Set", -14246);
        final String label; final int color;
        FeaturedBucket(String l, int c){label=l;color=c;}
    }

    private record FeaturedHero(
            String ribbon,
            String title,
            String subtitle,
            int accent,
            FeaturedBucket bucket,
            OrbitalVaultData.Cosmetic cosmetic,
            OrbitalVaultData.CosmeticSet set
    ) {
        boolean isSet() { return set != null; }
    }

    // Animated pets spotlighted in the Featured hero carousel.
    private static final List<String> PET_SPOTLIGHT_IDS = List.of(
            "pet_arctic_fox", "pet_red_panda", "pet_griffin"
    );
    private static final List<String> VEHICLE_SET_IDS = List.of(
            "set_vehicle_bus", "set_vehicle_car", "set_vehicle_motorcycle", "set_vehicle_van"
    );

    private final OrbitalVaultData vault = OrbitalVaultData.get();
    private Section section = Section.FEATURED;
    private OrbitalVaultData.Cosmetic selectedCosmetic;
    private OrbitalVaultData.CosmeticSet selectedSet;
    private int cosmeticPage = 0, setPage = 0;
    private String armedPurchaseId;
    private String armedSetPurchaseId;
    private String status = "Click owned items to equip • click ON again to remove.";
    private float contentReveal = 1.0F;
    private int featuredHeroOverrideIndex = -1;
    private long featuredHeroOverrideExpiresAtMs;
    private int mainX;
    private int mainY;
    private int mainW;
    private int mainH;

    private List<OrbitalVaultData.Cosmetic> storefrontCosmetics(FeaturedBucket bucket) {
        List<OrbitalVaultData.Cosmetic> out = new ArrayList<>();
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        if (network.isConnected() && !network.storeItems().isEmpty()) {
            String category = bucket.name();
            for (OrbitalSocialNetwork.StoreItem item : network.storeItems()) {
                // A store item whose id is not in the local vault returns a lookup result that
                // addUniqueCosmetic must tolerate, so that helper has to handle a null argument.
                if (item.available() && item.category(category)) addUniqueCosmetic(out, vault.find(item.id()));
            }
        }
        // The New bucket always gets local recent drops as well, on top of any live store items.
        // The other buckets fall back to the local catalog only when there is no connection or the
        // store list is empty.
        if (bucket == FeaturedBucket.NEW) {
            for (OrbitalVaultData.Cosmetic cosmetic : OrbitalVaultData.catalog()) if (isRecentDrop(cosmetic) && serverAllowsCosmetic(cosmetic)) addUniqueCosmetic(out, cosmetic);
        } else if (network.isConnected() && !network.storeItems().isEmpty()) {
            // Live store: only the server's categories are used.
        } else if (bucket == FeaturedBucket.POPULAR) {
            // Offline fallback: every priced cosmetic counts as popular.
            for (OrbitalVaultData.Cosmetic cosmetic : OrbitalVaultData.catalog()) if (cosmetic.price() > 0) addUniqueCosmetic(out, cosmetic);
        } else if (bucket == FeaturedBucket.LIMITED) {
            for (OrbitalVaultData.Cosmetic cosmetic : OrbitalVaultData.catalog()) {
                // The cut-off is by enum ordinal, so this depends on MYTHIC and every rarer tier
                // being declared after the common ones in Rarity.
                if (cosmetic.rarity().ordinal() >= OrbitalVaultData.Rarity.MYTHIC.ordinal() || cosmetic.animated()) addUniqueCosmetic(out, cosmetic);
            }
        }
        out.sort(COSMETIC_STORE_ORDER);
        // Rotate the New list by one page of eight items every minute.
        if (bucket == FeaturedBucket.NEW && out.size() > 8) {
            int pageSize = 8;
            // Ceiling division, so a partial last page still counts as a page. For example, 17
            // items give (17 + 7) / 8 = 3 pages.
            int pageCount = (out.size() + pageSize - 1) / pageSize;
            // The page depends on wall-clock minutes, so every open screen shows the same page. It
            // changes on minute boundaries, not on how long the screen has been open.
            int page = (int) ((System.currentTimeMillis() / 60000L) % pageCount);
            int offset = page * pageSize;
            List<OrbitalVaultData.Cosmetic> rotated = new ArrayList<>(out.size());
            // Each rotated entry is taken from (offset + i) mod size, so every item stays in the
            // list and wraps around. With 19 items there are 3 pages; in minute 2 the offset is
            // 16, so the list starts with items 16, 17 and 18, then continues from 0.
            for (int i = 0; i < out.size(); i++) rotated.add(out.get((offset + i) % out.size()));
            return rotated;
        }
        return out;
    }

    /** ORBITAL store FEATURED category filtered to available server-owned cosmetics. */
    private List<OrbitalVaultData.Cosmetic> serverFeaturedCosmetics() {
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        List<OrbitalVaultData.Cosmetic> out = new ArrayList<>();
        if (!network.isConnected() || network.storeItems().isEmpty()) return out;
        for (OrbitalSocialNetwork.StoreItem item : network.storeItems()) {
            if (item.available() && item.category("FEATURED")) {
                OrbitalVaultData.Cosmetic cosmetic = vault.find(item.id());
                if (cosmetic != null) out.add(cosmetic);
            }
        }
        out.sort(COSMETIC_STORE_ORDER);
        return out;
    }

    private OrbitalVaultData.CosmeticSet findSet(String id) {
        if (id == null) return null;
        for (OrbitalVaultData.CosmeticSet set : OrbitalVaultData.sets()) if (set.id().equals(id)) return set;
        return null;
    }

    private boolean serverAllowsSet(OrbitalVaultData.CosmeticSet set) {
        if (set == null) return false;
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        // With no connection or an empty bundle list, every set is allowed. Once the server
        // publishes bundles, a set missing from that list is refused.
        if (!network.isConnected() || network.storeBundles().isEmpty()) return true;
        for (OrbitalSocialNetwork.StoreBundle bundle : network.storeBundles()) {
            if (bundle.id().equals(set.id())) return bundle.available();
        }
        return false;
    }

    private List<OrbitalVaultData.CosmeticSet> storefrontSets() {
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        List<OrbitalVaultData.CosmeticSet> out = new ArrayList<>();
        if (network.isConnected() && !network.storeBundles().isEmpty()) {
            for (OrbitalSocialNetwork.StoreBundle bundle : network.storeBundles()) {
                if (!bundle.available()) continue;
                // Bundle categories are compared ignoring case, while cosmetic categories go
                // through item.category, which may compare differently.
                boolean featured = bundle.categories().stream().anyMatch(value -> value.equalsIgnoreCase("FEATURED"));
                if (!featured) continue;
                OrbitalVaultData.CosmeticSet set = findSet(bundle.id());
                if (set != null) out.add(set);
            }
        } else {
            out = sortedSets();
        }
        // Vehicle sets come first; the remaining bundles follow in store order, capped at 8.
        List<OrbitalVaultData.CosmeticSet> ordered = new ArrayList<>();
        for (String id : VEHICLE_SET_IDS) {
            OrbitalVaultData.CosmeticSet set = findSet(id);
            // A vehicle set is pulled to the front only if it is already in the storefront list
            // and the server allows it. Otherwise it is dropped entirely, because the loop below
            // excludes vehicle ids from the rest.
            if (set != null && serverAllowsSet(set) && out.stream().anyMatch(s -> s.id().equals(id))) ordered.add(set);
        }
        List<OrbitalVaultData.CosmeticSet> rest = new ArrayList<>();
        for (OrbitalVaultData.CosmeticSet set : out) {
            boolean vehicle = VEHICLE_SET_IDS.contains(set.id());
            if (!vehicle) rest.add(set);
        }
        rest.sort(SET_STORE_ORDER);
        ordered.addAll(rest);
        // The list is copied, because subList would only be a view backed by the larger list.
        if (ordered.size() > 8) return new ArrayList<>(ordered.subList(0, 8));
        return ordered;
    }

    /**
     * This list is rebuilt on every call and depends on the current minute and server state. Its
     * size can change between calls, so callers take the index modulo the size they see.
     */
    private List<FeaturedHero> featuredHeroes() {
        List<FeaturedHero> heroes = new ArrayList<>();
        for (String id : PET_SPOTLIGHT_IDS) {
            OrbitalVaultData.Cosmetic pet = vault.find(id);
            if (pet != null && serverAllowsCosmetic(pet)) {
                heroes.add(new FeaturedHero("PET SPOTLIGHT", pet.name(), "A fully animated ORBITAL companion — preview it, equip it, and take it in-game.", pet.accent(), FeaturedBucket.NEW, pet, null));
            }
        }
        // Rotate one vehicle set per minute so each of them gets spotlighted.
        if (!VEHICLE_SET_IDS.isEmpty()) {
            // Like the New page, this picks by wall-clock minute. With 4 vehicle sets, each one is
            // shown for one minute out of every four.
            int index = (int) ((System.currentTimeMillis() / 60000L) % VEHICLE_SET_IDS.size());
            OrbitalVaultData.CosmeticSet vehicleSet = findSet(VEHICLE_SET_IDS.get(index));
            if (vehicleSet != null && serverAllowsSet(vehicleSet)) {
                heroes.add(new FeaturedHero("NEW BUNDLE", vehicleSet.name(), "Matching Summer Vehicle hat, ride and balloon bundled together at a discount.", vehicleSet.accent(), FeaturedBucket.FEATURED_SET, null, vehicleSet));
            }
        }
        List<OrbitalVaultData.Cosmetic> featured = serverFeaturedCosmetics();
        if (!featured.isEmpty()) {
            OrbitalVaultData.Cosmetic c = featured.get(0);
            // The first featured cosmetic can also appear again as the POPULAR or LIMITED hero,
            // because the hero list is not deduplicated.
            heroes.add(new FeaturedHero("FEATURED", c.name(), "Selected by Orbital's current server rotation. The lineup refreshes automatically.", c.accent(), FeaturedBucket.POPULAR, c, null));
        }
        List<OrbitalVaultData.CosmeticSet> sets = storefrontSets();
        if (!sets.isEmpty()) {
            OrbitalVaultData.CosmeticSet set = sets.get(0);
            heroes.add(new FeaturedHero("FEATURED SET", set.name(), "Bundle savings, matching cosmetics, and a premium storefront spotlight.", set.accent(), FeaturedBucket.FEATURED_SET, null, set));
        }
        List<OrbitalVaultData.Cosmetic> newest = storefrontCosmetics(FeaturedBucket.NEW);
        if (!newest.isEmpty()) {
            OrbitalVaultData.Cosmetic c = newest.get(0);
            heroes.add(new FeaturedHero("NEW", c.name(), "Fresh drop in the storefront — preview it instantly, then buy or equip from Featured.", c.accent(), FeaturedBucket.NEW, c, null));
        }
        List<OrbitalVaultData.Cosmetic> popular = storefrontCosmetics(FeaturedBucket.POPULAR);
        if (!popular.isEmpty()) {
            OrbitalVaultData.Cosmetic c = popular.get(0);
            heroes.add(new FeaturedHero("POPULAR", c.name(), "A high-value pick surfaced by Orbital's rarity-first, price-second store ordering.", c.accent(), FeaturedBucket.POPULAR, c, null));
        }
        List<OrbitalVaultData.Cosmetic> limited = storefrontCosmetics(FeaturedBucket.LIMITED);
        if (!limited.isEmpty()) {
            OrbitalVaultData.Cosmetic c = limited.get(0);
            heroes.add(new FeaturedHero("LIMITED", c.name(), "Animated, Mythic, and Celestial cosmetics stay highlighted together in a limited lane.", c.accent(), FeaturedBucket.LIMITED, c, null));
        }
        return heroes;
    }

    /**
     * A manual step holds its chosen hero for 25 seconds, after which the automatic cycle takes
     * over. The automatic index advances every 6.5 s, counted from when the screen was created.
     */
    private int currentFeaturedHeroIndex() {
        List<FeaturedHero> heroes = featuredHeroes();
        if (heroes.isEmpty()) return 0;
        long now = System.currentTimeMillis();
        if (featuredHeroOverrideIndex >= 0 && now < featuredHeroOverrideExpiresAtMs) {
            // floorMod keeps the stored override in range even if the hero list shrank after it
            // was set.
            return Math.floorMod(featuredHeroOverrideIndex, heroes.size());
        }
        // nanoTime is used for elapsed time so that wall-clock changes do not make the cycle jump.
        // The max(0, ...) clamps any negative difference to zero.
        long elapsedMs = Math.max(0L, (System.nanoTime() - orbital$uiOpenedAtNanos) / 1_000_000L);
        return (int) ((elapsedMs / 6500L) % heroes.size());
    }

    private FeaturedHero currentFeaturedHero() {
        // This computes featuredHeroes a second time inside currentFeaturedHeroIndex. If the
        // minute rolls over between the two calls, the index could point into a list of a
        // different size.
        List<FeaturedHero> heroes = featuredHeroes();
        if (heroes.isEmpty()) return null;
        return heroes.get(currentFeaturedHeroIndex());
    }

    private void stepFeaturedHero(int delta) {
        List<FeaturedHero> heroes = featuredHeroes();
        if (heroes.isEmpty()) return;
        // Stepping starts from the index currently on screen, whether that is the override or the
        // automatic one. delta may be negative; floorMod wraps -1 around to the last hero.
        featuredHeroOverrideIndex = Math.floorMod(currentFeaturedHeroIndex() + delta, heroes.size());
        featuredHeroOverrideExpiresAtMs = System.currentTimeMillis() + 25000L;
        // Resetting contentReveal to 0 restarts the reveal animation for the new hero.
        contentReveal = 0.0F;
    }

    private int featuredHeroX() { return mainX + 12; }
    /**
     * Short windows, under 400 px tall, use a smaller top margin above the hero.
     */
    private int featuredHeroY() { return mainY + (mainH < 400 ? 27 : 34); }
    private int featuredHeroW() { return Math.max(150, mainW - 24); }
    private int featuredHeroH() { return 126; }
    /**
     * The tabs sit 20 px below the hero, and the grid below them starts 24 px further down.
     */
    private int featuredTabsY() { return featuredHeroY() + featuredHeroH() + 20; }

    private record FeaturedGridLayout(int x, int y, int cardW, int cardH, int gap, int columns) {}

    private FeaturedGridLayout featuredGridLayout(boolean sets) {
        int gap = 6;
        int columns = mainW >= 420 ? 4 : 3;
        int available = mainW - 24 - (gap * (columns - 1));
        // The card width is clamped to 86–112 px. With mainW = 500 and 4 columns, the space is 500
        // - 24 - 18 = 458, giving 114 px per card, which is capped to 112.
        int cardW = Math.max(86, Math.min(112, available / columns));
        int cardH = sets ? 84 : 82;
        return new FeaturedGridLayout(mainX + 12, featuredTabsY() + 24, cardW, cardH, gap, columns);
    }

    private String cosmeticActionLabel(OrbitalVaultData.Cosmetic cosmetic) {
        if (vault.isOwned(cosmetic.id())) return vault.isEquipped(cosmetic.id()) ? "REMOVE" : "EQUIP";
        // A purchase takes two clicks. The first arms the item and shows "BUY NOW"; the label
        // stays "PREVIEW" until it is armed.
        return cosmetic.id().equals(armedPurchaseId) ? "BUY NOW" : "PREVIEW";
    }

    private String setActionLabel(OrbitalVaultData.CosmeticSet set) {
        if (vault.isSetOwned(set)) return vault.isSetEquipped(set) ? "REMOVE" : "EQUIP";
        return set.id().equals(armedSetPurchaseId) ? "BUY NOW" : "PREVIEW";
    }

    private Section sectionFor(OrbitalVaultData.Cosmetic cosmetic) {
        // Vehicle cosmetics are checked before the slot switch. They occupy the BACK slot, but
        // they are listed under Vehicles.
        if (isVehicleCosmetic(cosmetic)) return Section.VEHICLES;
        return switch (cosmetic.slot()) {
            // Slots without their own section are shown under Wardrobe.
            case CAPE -> Section.CAPES; case HEADWEAR -> Section.HAT; case EARS -> Section.EARS; case BACK -> Section.BACK; case WINGS -> Section.WINGS; case HANDHELD -> Section.HANDHELD; case BALLOON -> Section.BALLOONS; case PET -> Section.PETS; default -> Section.OWNED;
        };
    }

    private static boolean isVehicleCosmetic(OrbitalVaultData.Cosmetic cosmetic) {
        if (cosmetic == null) return false;
        return cosmetic.id().equals("back_bus") || cosmetic.id().equals("back_car") || cosmetic.id().equals("back_motorcycle") || cosmetic.id().equals("back_van");
    }

    private void openHeroDetails(FeaturedHero hero) {
        if (hero == null) return;
        if (hero.isSet()) {
            // Opening a hero resets the target page to 0 and replays the reveal, so the selected
            // item starts from the top of its section.
            section = Section.SETS; selectedSet = hero.set(); setPage = 0; contentReveal = 0.0F; status = "Opened " + hero.set().name() + " in Sets.";
        } else if (hero.cosmetic() != null) {
            section = sectionFor(hero.cosmetic()); selectedCosmetic = hero.cosmetic(); cosmeticPage = 0; contentReveal = 0.0F; status = "Opened " + hero.cosmetic().name() + " in " + section.label + ".";
        }
    }

}
