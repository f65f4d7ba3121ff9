package gg.zensatec.mod.client.gui;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// This file is an excerpt of the vault screen class. It covers drawing and handling clicks for the
// featured storefront: the hero panel, the bucket tabs and the cosmetic or set card grids.
// Members used here but declared elsewhere in the class:
//   private List<OrbitalVaultData.Cosmetic> storefrontCosmetics(FeaturedBucket bucket)
//   private List<OrbitalVaultData.CosmeticSet> storefrontSets()
//   private FeaturedHero currentFeaturedHero()
//   private void stepFeaturedHero(int delta)
//   private int featuredHeroX()
//   private int featuredHeroY()
//   private int featuredHeroW()
//   private int featuredHeroH()
//   private int featuredTabsY()
//   private FeaturedGridLayout featuredGridLayout(boolean sets)
//   private String cosmeticActionLabel(OrbitalVaultData.Cosmetic cosmetic)
//   private String setActionLabel(OrbitalVaultData.CosmeticSet set)
//   private void openHeroDetails(FeaturedHero hero)
//   private void drawPrice(GuiGraphicsExtractor context, int price, int centerX, int y)
//   private void handleCosmeticAction(OrbitalVaultData.Cosmetic clicked)
//   private void handleSetAction(OrbitalVaultData.CosmeticSet clicked)
//   private void drawCosmeticMiniPreview(GuiGraphicsExtractor context, OrbitalVaultData.Cosmetic c, int cx, int cy)
//   private void drawTinyControl(GuiGraphicsExtractor context, int x, int y, int w, int h, String text, boolean hover)
//   private void drawEmptyState(GuiGraphicsExtractor context, String message)
//   private float animatedHover(String key, boolean hovered)
//   private static int rarityDisplayColor(OrbitalVaultData.Rarity rarity, int phaseOffset)
//   private static int blendColor(int a, int b, float t)
//   private String trimText(String text, int maxWidth)
//   private static String format(int value)
//   private static String formatRemaining(long ms)
//   private static boolean inside(double mx, double my, int x, int y, int w, int h)
public final class OrbitalVaultScreen extends Screen {

    private enum FeaturedBucket {
        NEW("New", 0xFF64D2FF),
        POPULAR("Popular", 0xFFA855F7),
        LIMITED("Limited", 0xFFFF6FB2),
        FEATURED_SET("Featured Set", 0xFFFFC85A);

        final String label;
        final int color;

        FeaturedBucket(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }

    private record FeaturedHero(String ribbon, String title, String subtitle,
                                int accent, FeaturedBucket bucket,
                                OrbitalVaultData.Cosmetic cosmetic,
                                OrbitalVaultData.CosmeticSet set) {
        /**
         * A hero with a set is treated as a set hero even if a cosmetic is also present. Otherwise
         * it falls back to cosmetic, which can be null.
         */
        boolean isSet() {
            return set != null;
        }
    }

    private final OrbitalVaultData vault = OrbitalVaultData.get();
    private final OrbitalVaultPreferences preferences = OrbitalVaultPreferences.forCurrentAccount();
    private long cachedCatalogFrame = -1L;
    private int mainX;
    private int mainW;
    private int previewY;
    private OrbitalVaultData.Cosmetic selectedCosmetic;
    private OrbitalVaultData.CosmeticSet selectedSet;
    private String status = "Click owned items to equip • click ON again to remove.";

    private float contentReveal = 1.0F;
    private FeaturedBucket featuredBucket = FeaturedBucket.NEW;

    /**
     * Draws the hero panel, the hint line, the bucket tabs and a grid of at most two rows. It
     * stops early with an empty-state message when there is no hero.
     */
    private void drawFeaturedStorefront(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        FeaturedHero hero = currentFeaturedHero();
        if (hero == null) {
            drawEmptyState(g, "No featured cosmetics available yet.");
            return;
        }
        int heroX = featuredHeroX();
        int heroY = featuredHeroY();
        int heroW = featuredHeroW();
        int heroH = featuredHeroH();
        boolean heroHover = inside(mouseX, mouseY, heroX, heroY, heroW, heroH);
        float heroHoverAmount = animatedHover("featured:hero", heroHover);
        int mod = hero.accent();
        // The hover blend only goes 65% of the way to the lighter shade, which keeps the hovered
        // panel subdued.
        OrbitalDraw.roundedRect(g, heroX, heroY, heroW, heroH, 4, blendColor(0xFF292929, 0xFF353535, heroHoverAmount * 0.65F));
        OrbitalDraw.roundedBorder(g, heroX, heroY, heroW, heroH, 4, heroHover ? mod : 0xFF3F3F3F);
        g.fill(heroX, heroY + heroH - 3, heroX + heroW, heroY + heroH, mod);
        // Ribbon + controls.
        int ribbonW = Math.max(50, font.width(hero.ribbon()) + 12);
        g.fill(heroX + 12, heroY + 10, heroX + 12 + ribbonW, heroY + 22, 0xFF252525);
        OrbitalDraw.border(g, heroX + 12, heroY + 10, ribbonW, 12, mod);
        g.centeredText(font, Component.literal(hero.ribbon()), heroX + 12 + ribbonW / 2, heroY + 12, mod);
        // The arrow boxes here must match the hit tests at the top of handleFeaturedClick.
        drawTinyControl(g, heroX + heroW - 40, heroY + 9, 16, 16, "<", inside(mouseX, mouseY, heroX + heroW - 40, heroY + 9, 16, 16));
        drawTinyControl(g, heroX + heroW - 20, heroY + 9, 16, 16, ">", inside(mouseX, mouseY, heroX + heroW - 20, heroY + 9, 16, 16));

        g.text(font, Component.literal(hero.title()), heroX + 14, heroY + 34, 0xFFFFFFFF);
        g.text(font, Component.literal(trimText(hero.subtitle(), heroW - 140)), heroX + 14, heroY + 48, 0xFFA8A8A8);
        if (hero.isSet()) {
            List<OrbitalVaultData.Cosmetic> setItems = new ArrayList<>();
            // Ids that vault.find cannot resolve are skipped. The piece count shown and the
            // previews only cover cosmetics that exist in the catalog.
            for (String id : hero.set().cosmeticIds()) {
                OrbitalVaultData.Cosmetic item = vault.find(id);
                if (item != null) setItems.add(item);
            }
            // Spacing tightens from 30 to 24 px for sets of three or more pieces. The hero row
            // starts at heroX + 34 and grows to the right without centering.
            int compact = setItems.size() <= 2 ? 30 : 24;
            int previewX = heroX + 34;
            int previewY = heroY + 101;
            // The saving is clamped at zero, so a store price above the full price shows no "Save"
            // text instead of a negative figure.
            int saving = Math.max(0, vault.setFullPrice(hero.set()) - vault.storeSetPrice(hero.set()));
            String setMeta = hero.set().rarity().label() + " • " + setItems.size() + " pieces" + (saving > 0 ? " • Save " + format(saving) : "");
            g.text(font, Component.literal(trimText(setMeta, heroW - 135)), heroX + 14, heroY + 73, hero.set().rarity().color());
            for (int i = 0; i < setItems.size(); i++) {
                int offset = i * compact;
                drawCosmeticMiniPreview(g, setItems.get(i), previewX + offset, previewY);
            }
        } else {
            OrbitalVaultData.Cosmetic heroCosmetic = hero.cosmetic();
            if (heroCosmetic != null) {
                // The position is passed as the phase offset so that different cards animate out
                // of step. The grid adds i * 7 for sets and i * 11 for cosmetics to spread them
                // further.
                int rarityColor = rarityDisplayColor(heroCosmetic.rarity(), heroX + heroY);
                String meta = heroCosmetic.rarity().label() + " • " + (heroCosmetic.animated() ? "Animated" : heroCosmetic.slot().name());
                g.text(font, Component.literal(trimText(meta, heroW - 135)), heroX + 14, heroY + 73, rarityColor);
                drawCosmeticMiniPreview(g, heroCosmetic, heroX + 38, heroY + 101);
            }
        }
        int buttonW = 82;
        int buttonX = heroX + heroW - buttonW - 12;
        int primaryY = heroY + 38;
        int actionY = heroY + 62;
        // Button positions (buttonX, y + 38 and y + 62, 82 by 18) must stay in step with
        // handleFeaturedClick.
        drawTinyControl(g, buttonX, primaryY, buttonW, 18, hero.isSet() ? "Open Set" : "Open Page", inside(mouseX, mouseY, buttonX, primaryY, buttonW, 18));
        drawTinyControl(g, buttonX, actionY, buttonW, 18, hero.isSet() ? setActionLabel(hero.set()) : cosmeticActionLabel(hero.cosmetic()), inside(mouseX, mouseY, buttonX, actionY, buttonW, 18));
        if (hero.isSet()) {
            if (vault.isSetOwned(hero.set())) {
                g.centeredText(font, Component.literal("OWNED"), buttonX + buttonW / 2, heroY + 89, 0xFF6FEA88);
            } else {
                drawPrice(g, vault.setPurchasePrice(hero.set()), buttonX + buttonW / 2, heroY + 88);
            }
        } else {
            OrbitalVaultData.Cosmetic heroCosmetic = hero.cosmetic();
            if (heroCosmetic != null) {
                if (vault.isOwned(heroCosmetic.id())) {
                    g.centeredText(font, Component.literal(vault.isEquipped(heroCosmetic.id()) ? "EQUIPPED" : "OWNED"), buttonX + buttonW / 2, heroY + 89, 0xFF6FEA88);
                } else {
                    drawPrice(g, vault.storePrice(heroCosmetic), buttonX + buttonW / 2, heroY + 88);
                }
            }
        }

        int sortHintY = featuredHeroY() + featuredHeroH() + 6;
        OrbitalSocialNetwork.StoreEvent activeEvent = OrbitalSocialNetwork.get().activeStoreEvent();
        // The NEW bucket always shows its fixed rotation hint, even while a store event is active.
        // The event text only replaces the default hint in the other buckets. The hint color still
        // follows whether an event exists.
        String hint = featuredBucket == FeaturedBucket.NEW
                ? "Latest drops + pets • rotates every 1 min"
                : activeEvent == null
                ? "Server-curated storefront • rarity ↓ • price ↓"
                : "Event • " + activeEvent.name() + (activeEvent.description().isBlank() ? "" : " — " + activeEvent.description());
        g.text(font, Component.literal(trimText(hint, Math.max(120, mainW - 170))), mainX + 12, sortHintY, activeEvent == null ? 0xFF7D7D7D : 0xFFD8B4FE);
        long rotationNow = System.currentTimeMillis();
        if (featuredBucket == FeaturedBucket.NEW) {
            // Counts down to the next whole minute of wall-clock time, so the timer is the same on
            // every client. At a clock reading of 125,000 ms, 125,000 % 60,000 is 5,000, which
            // leaves 55,000 ms. The value stays between 1 and 60,000 and never reaches zero.
            long untilDrop = 60_000L - (rotationNow % 60_000L);
            String refresh = "Refresh " + formatRemaining(untilDrop);
            int refreshWidth = font.width(refresh);
            g.text(font, Component.literal(refresh), mainX + mainW - refreshWidth - 12, sortHintY, 0xFFD8B4FE);
        } else {
            // A restock time that is not in the future, including zero, hides the refresh timer
            // completely.
            long storeRestock = OrbitalSocialNetwork.get().storeRefreshAt();
            if (storeRestock > rotationNow) {
                String refresh = "Refresh " + formatRemaining(storeRestock - rotationNow);
                int refreshWidth = font.width(refresh);
                g.text(font, Component.literal(refresh), mainX + mainW - refreshWidth - 12, sortHintY, 0xFFD8B4FE);
            }
        }

        // Category row.
        int tabsY = featuredTabsY();
        int tabX = mainX + 12;
        int tabGap = 6;
        for (FeaturedBucket bucket : FeaturedBucket.values()) {
            int tabW = Math.max(48, font.width(bucket.label) + 16);
            boolean selected = featuredBucket == bucket;
            boolean hover = inside(mouseX, mouseY, tabX, tabsY, tabW, 18);
            g.fill(tabX, tabsY, tabX + tabW, tabsY + 18, selected ? 0xFF31233D : hover ? 0xFF2E2E2E : 0xFF252525);
            OrbitalDraw.border(g, tabX, tabsY, tabW, 18, selected ? bucket.color : hover ? 0xFFA855F7 : 0xFF3F3F3F);
            g.centeredText(font, Component.literal(bucket.label), tabX + tabW / 2, tabsY + 5, selected ? bucket.color : 0xFFFFFFFF);
            tabX += tabW + tabGap;
        }

        if (featuredBucket == FeaturedBucket.FEATURED_SET) {
            List<OrbitalVaultData.CosmeticSet> sets = storefrontSets();
            FeaturedGridLayout layout = featuredGridLayout(true);
            // At most two rows are shown. With 4 columns, only the first 8 sets appear, even if
            // there are more.
            int limit = Math.min(sets.size(), layout.columns * 2);
            for (int i = 0; i < limit; i++) {
                OrbitalVaultData.CosmeticSet set = sets.get(i);
                int col = i % layout.columns;
                int row = i / layout.columns;
                int x = layout.x + col * (layout.cardW + layout.gap);
                int y = layout.y + row * (layout.cardH + layout.gap);
                boolean hover = inside(mouseX, mouseY, x, y, layout.cardW, layout.cardH);
                int rarityColor = rarityDisplayColor(set.rarity(), x + y + i * 7);
                OrbitalDraw.roundedRect(g, x, y, layout.cardW, layout.cardH, 4, hover ? 0xFF353535 : 0xFF292929);
                OrbitalDraw.roundedBorder(g, x, y, layout.cardW, layout.cardH, 4, selectedSet != null && selectedSet.id().equals(set.id()) ? 0xFFD8B4FE : hover ? rarityColor : 0xFF3F3F3F);
                g.fill(x, y + layout.cardH - 3, x + layout.cardW, y + layout.cardH, rarityColor);
                g.text(font, Component.literal(set.rarity().label()), x + 5, y + 5, rarityColor);
                List<OrbitalVaultData.Cosmetic> setItems = new ArrayList<>();
                for (String id : set.cosmeticIds()) {
                    OrbitalVaultData.Cosmetic item = vault.find(id);
                    if (item != null) setItems.add(item);
                }
                // Sets with two pieces or fewer get wider spacing. Larger sets are packed tighter
                // so they fit the card width.
                int compact = setItems.size() <= 2 ? 20 : 16;
                // Centers the preview row on the card. Three items at 16 px spacing span 32 px, so
                // the first one starts 16 px left of center. With an empty list, (0 - 1) * compact
                // / 2 works out to 0 after integer division and nothing is drawn.
                int previewX = x + layout.cardW / 2 - ((setItems.size() - 1) * compact) / 2;
                for (int previewIndex = 0; previewIndex < setItems.size(); previewIndex++) {
                    drawCosmeticMiniPreview(g, setItems.get(previewIndex), previewX + previewIndex * compact, y + 29);
                }
                g.centeredText(font, Component.literal(trimText(set.name(), layout.cardW - 8)), x + layout.cardW / 2, y + 51, 0xFFFFFFFF);
                // Set cards show EQUIPPED or OWNED once the set is owned. The hero panel for a set
                // only ever shows OWNED.
                if (vault.isSetOwned(set)) g.centeredText(font, Component.literal(vault.isSetEquipped(set) ? "EQUIPPED" : "OWNED"), x + layout.cardW / 2, y + 68, 0xFF6FEA88);
                else drawPrice(g, vault.setPurchasePrice(set), x + layout.cardW / 2, y + 67);
            }
        } else {
            List<OrbitalVaultData.Cosmetic> cosmetics = storefrontCosmetics(featuredBucket);
            FeaturedGridLayout layout = featuredGridLayout(false);
            int limit = Math.min(cosmetics.size(), layout.columns * 2);
            for (int i = 0; i < limit; i++) {
                OrbitalVaultData.Cosmetic c = cosmetics.get(i);
                int col = i % layout.columns;
                int row = i / layout.columns;
                int x = layout.x + col * (layout.cardW + layout.gap);
                int y = layout.y + row * (layout.cardH + layout.gap);
                boolean hover = inside(mouseX, mouseY, x, y, layout.cardW, layout.cardH);
                int rarityColor = rarityDisplayColor(c.rarity(), x + y + i * 11);
                OrbitalDraw.roundedRect(g, x, y, layout.cardW, layout.cardH, 4, hover ? 0xFF353535 : 0xFF292929);
                OrbitalDraw.roundedBorder(g, x, y, layout.cardW, layout.cardH, 4, selectedCosmetic != null && selectedCosmetic.id().equals(c.id()) ? 0xFFD8B4FE : hover ? rarityColor : 0xFF3F3F3F);
                g.fill(x, y + layout.cardH - 3, x + layout.cardW, y + layout.cardH, rarityColor);
                if (c.animated()) {
                    g.fill(x + 4, y + 4, x + 29, y + 15, 0xFF234B61);
                    g.centeredText(font, Component.literal("ANIM"), x + 16, y + 6, 0xFF7BE9FF);
                }
                OrbitalSocialNetwork.StoreItem liveItem = OrbitalSocialNetwork.get().storeItem(c.id());
                if (liveItem != null && liveItem.onSale()) {
                    // When a card has both tags, SALE is moved to the right of the ANIM tag so
                    // they do not overlap.
                    int saleX = c.animated() ? x + 32 : x + 4;
                    g.fill(saleX, y + 4, saleX + 25, y + 15, 0xFF7A2F66);
                    g.centeredText(font, Component.literal("SALE"), saleX + 12, y + 6, 0xFFFFA8E6);
                }
                drawCosmeticMiniPreview(g, c, x + layout.cardW / 2, y + 24);
                g.centeredText(font, Component.literal(trimText(c.name(), layout.cardW - 8)), x + layout.cardW / 2, y + 44, 0xFFFFFFFF);
                g.centeredText(font, Component.literal(c.rarity().label()), x + layout.cardW / 2, y + 57, rarityColor);
                if (vault.isOwned(c.id())) g.centeredText(font, Component.literal(vault.isEquipped(c.id()) ? "EQUIPPED" : "OWNED"), x + layout.cardW / 2, y + 70, 0xFF6FEA88);
                else {
                    drawPrice(g, vault.storePrice(c), x + layout.cardW / 2, y + 69);
                    boolean wishlisted = preferences.isWishlisted(c.id());
                    // The wishlist star is drawn only on unowned cards, which matches the click
                    // test in handleFeaturedClick.
                    g.text(font, Component.literal(wishlisted ? "★" : "☆"), x + layout.cardW - 16, y + 6, wishlisted ? 0xFFFFC85A : 0xFFA8A8A8);
                }
            }
        }
    }

    /**
     * Returns true when the click was consumed, and false when there is no hero or the click
     * landed outside every target. The order of the checks decides which of the overlapping
     * regions wins.
     */
    private boolean handleFeaturedClick(double mx, double my) {
        FeaturedHero hero = currentFeaturedHero();
        if (hero == null) {
            return false;
        }
        int heroX = featuredHeroX();
        int heroY = featuredHeroY();
        int heroW = featuredHeroW();
        int heroH = featuredHeroH();
        // Ribbon arrows step through the featured heroes.
        if (inside(mx, my, heroX + heroW - 40, heroY + 9, 16, 16)) {
            stepFeaturedHero(-1);
            return true;
        }
        if (inside(mx, my, heroX + heroW - 20, heroY + 9, 16, 16)) {
            stepFeaturedHero(1);
            return true;
        }
        int buttonW = 82;
        int buttonX = heroX + heroW - buttonW - 12;
        if (inside(mx, my, buttonX, heroY + 38, buttonW, 18)) {
            openHeroDetails(hero);
            return true;
        }
        if (inside(mx, my, buttonX, heroY + 62, buttonW, 18)) {
            if (hero.isSet()) {
                handleSetAction(hero.set());
            } else if (hero.cosmetic() != null) {
                handleCosmeticAction(hero.cosmetic());
            }
            return true;
        }
        // The hero panel as a whole acts like the action button. It has to be checked after the
        // arrows and the two buttons, since they all lie inside the panel. Otherwise a click on
        // "<", ">" or "Open" would run the buy/equip action instead.
        if (inside(mx, my, heroX, heroY, heroW, heroH)) {
            if (hero.isSet()) {
                handleSetAction(hero.set());
            } else if (hero.cosmetic() != null) {
                handleCosmeticAction(hero.cosmetic());
            }
            return true;
        }

        // Category row.
        int tabsY = featuredTabsY();
        int tabX = mainX + 12;
        int tabGap = 6;
        // Tab widths and positions must match the drawing loop in drawFeaturedStorefront exactly
        // (48 px minimum, label + 16, 6 px gap). If the two drift apart, clicks land on a
        // different tab than the one drawn.
        for (FeaturedBucket bucket : FeaturedBucket.values()) {
            int tabW = Math.max(48, font.width(bucket.label) + 16);
            if (inside(mx, my, tabX, tabsY, tabW, 18)) {
                featuredBucket = bucket;
                // Resetting the reveal to 0 replays the content fade-in for the new bucket. A
                // click on the tab that is already selected also resets it.
                contentReveal = 0.0F;
                return true;
            }
            tabX += tabW + tabGap;
        }

        if (featuredBucket == FeaturedBucket.FEATURED_SET) {
            List<OrbitalVaultData.CosmeticSet> sets = storefrontSets();
            FeaturedGridLayout layout = featuredGridLayout(true);
            // The same row cap as when drawing: at most two rows of columns each. Cards beyond
            // that are neither drawn nor clickable.
            int limit = Math.min(sets.size(), layout.columns * 2);
            for (int i = 0; i < limit; i++) {
                int col = i % layout.columns;
                int row = i / layout.columns;
                int x = layout.x + col * (layout.cardW + layout.gap);
                int y = layout.y + row * (layout.cardH + layout.gap);
                if (inside(mx, my, x, y, layout.cardW, layout.cardH)) {
                    handleSetAction(sets.get(i));
                    return true;
                }
            }
        } else {
            List<OrbitalVaultData.Cosmetic> cosmetics = storefrontCosmetics(featuredBucket);
            FeaturedGridLayout layout = featuredGridLayout(false);
            int limit = Math.min(cosmetics.size(), layout.columns * 2);
            for (int i = 0; i < limit; i++) {
                int col = i % layout.columns;
                int row = i / layout.columns;
                int x = layout.x + col * (layout.cardW + layout.gap);
                int y = layout.y + row * (layout.cardH + layout.gap);
                if (inside(mx, my, x, y, layout.cardW, layout.cardH)) {
                    OrbitalVaultData.Cosmetic clicked = cosmetics.get(i);
                    // The star in the top-right corner of unowned cards toggles the wishlist.
                    if (!vault.isOwned(clicked.id()) && inside(mx, my, x + layout.cardW - 21, y + 2, 20, 18)) {
                        preferences.toggleWishlist(clicked.id());
                        // Setting this to -1 forces the catalog cache to rebuild, so any
                        // wishlist-based ordering or filtering picks up the toggle on the next
                        // frame.
                        cachedCatalogFrame = -1L;
                        status = preferences.isWishlisted(clicked.id())
                                ? "Added " + clicked.name() + " to your wishlist."
                                : "Removed " + clicked.name() + " from your wishlist.";
                    } else {
                        handleCosmeticAction(clicked);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private record FeaturedGridLayout(int x, int y, int cardW, int cardH, int gap, int columns) {}

}
