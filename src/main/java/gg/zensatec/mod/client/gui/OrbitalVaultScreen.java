package gg.zensatec.mod.client.gui;
import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.gui.widget.OrbitalPlayerSkinWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;

public final class OrbitalVaultScreen extends Screen {
    private long orbital$uiOpenedAtNanos = System.nanoTime();

    private enum Section {
        FEATURED("Store", 0xFF39A9FF), SETS("Bundles", 0xFFFFB14A),
        OUTFITS("Outfits", 0xFF42D5FF), OWNED("Wardrobe", 0xFFA855F7), SKINS("Skins", 0xFF59E86C),
        EMOTES("Emotes", 0xFFFFD32F), GIFTS("Gifts", 0xFFBC8BFF),
        CAPES("Cape", 0xFFB97AFF),
        WINGS("Wings", 0xFFE784FF),
        OUTERWEAR("Outerwear", 0xFF63C9FF),
        BACK("Back", 0xFFFF8B2C), VEHICLES("Vehicles", 0xFFFFA84D), ARMS("Arms", 0xFFFF6F91),
        HANDHELD("Handheld", 0xFFFFC45C),
        EARS("Ears", 0xFFFF9ECF),
        HAT("Hats", 0xFFB48CFF), BALLOONS("Balloons", 0xFFFF7FD1), PETS("Pets", 0xFFE46B45);
        final String label; final int color;
        Section(String label, int color) { this.label = label; this.color = color; }
    }
    private static final Section[] PRIMARY_NAVIGATION = {
            Section.SKINS, Section.EMOTES, Section.GIFTS
    };
    private static final Section[] VAULT_TABS = {Section.FEATURED, Section.OWNED, Section.OUTFITS, Section.SETS};
    private static final Section[] COSMETIC_NAVIGATION = {
            Section.CAPES, Section.WINGS, Section.OUTERWEAR, Section.BACK, Section.VEHICLES, Section.ARMS, Section.HANDHELD,
            Section.BALLOONS, Section.PETS, Section.EARS, Section.HAT
    };
    private record Emote(String name, String description, int color) {}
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
    private record FeaturedHero(String ribbon, String title, String subtitle, int accent,
                                FeaturedBucket bucket, OrbitalVaultData.Cosmetic cosmetic,
                                OrbitalVaultData.CosmeticSet set) {
        /**
         * A hero is a set only when set is non-null; otherwise cosmetic is the featured item.
         */
        boolean isSet() { return set != null; }
    }
    private static final List<Emote> EMOTES = List.of(
            new Emote("Wave", "Friendly greeting", 0xFF43A7FF), new Emote("Cheer", "Celebrate a win", 0xFFFFD12F),
            new Emote("Sit", "Relax in place", 0xFF66D48A), new Emote("Dance", "Looping dance", 0xFFA855F7),
            new Emote("Heart", "Share some love", 0xFFFF6FAF), new Emote("Spin", "Quick spin", 0xFF65E7E2));
    private static final Identifier CRYSTAL = Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/crystal.png");
    private static final Identifier GIFT_HEADER_ICON = Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/gift_header.png");
    private static final Identifier WISHLIST_HEADER_ICON = Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/wishlist_header.png");
    private static final Identifier WING_COLOR_BUTTON_ICON = Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/wing_color_button.png");
    private static final int PANEL = 0xF0171717;
    private static final int PANEL_ALT = 0xFF202020;
    private static final int CARD = 0xFF292929;
    private static final int CARD_HOVER = 0xFF353535;
    private static final int BORDER = 0xFF3F3F3F;
    private static final int DIVIDER = 0xFF333333;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int MUTED = 0xFFA8A8A8;
    /**
     * Store order puts the highest rarity ordinal first, then the higher price, then names
     * ascending. Equal rarity and price therefore sort alphabetically.
     */
    private static final Comparator<OrbitalVaultData.Cosmetic> COSMETIC_STORE_ORDER =
            Comparator.comparingInt((OrbitalVaultData.Cosmetic c) -> c.rarity().ordinal()).reversed()
                    .thenComparing(Comparator.comparingInt(OrbitalVaultData.Cosmetic::price).reversed())
                    .thenComparing(OrbitalVaultData.Cosmetic::name);
    /**
     * Sets use the same order as single cosmetics.
     */
    private static final Comparator<OrbitalVaultData.CosmeticSet> SET_STORE_ORDER =
            Comparator.comparingInt((OrbitalVaultData.CosmeticSet s) -> s.rarity().ordinal()).reversed()
                    .thenComparing(Comparator.comparingInt(OrbitalVaultData.CosmeticSet::price).reversed())
                    .thenComparing(OrbitalVaultData.CosmeticSet::name);

    private static final List<String> RECENT_NON_PET_IDS = List.of(
            "cape_hylian_crest_2", "cape_hylian", "cape_hylian_crest", "cape_ganondorf", "cape_hunter_2",
            "cape_magma_2_animated", "cape_magical_stone_2_animated", "cape_vanilla_extract_2_animated",
            "handheld_popsicle", "handheld_ice_cream", "hat_ice_cream", "back_soda_backpack",
            "hat_dandelion", "wing_dandelion", "handheld_dandelion_staff", "balloon_dandelion",
            "hat_bus_driver", "hat_drinking_helmet", "hat_pink_helmet", "hat_umbrella",
            "back_bus", "back_car", "back_motorcycle", "back_van",
            "balloon_bus_stop", "balloon_can", "balloon_cloud", "balloon_sunflower");
    private static final List<String> PET_SPOTLIGHT_IDS = List.of(
            "pet_arctic_fox", "pet_red_panda", "pet_griffin");
    private static final List<String> VEHICLE_SET_IDS = List.of(
            "set_vehicle_bus", "set_vehicle_car", "set_vehicle_motorcycle", "set_vehicle_van");

    private final Screen parent;
    private final OrbitalVaultData vault = OrbitalVaultData.get();
    private OrbitalPlayerSkinWidget skinWidget;
    private java.util.function.Supplier<PlayerSkin> skinSupplier;
    private java.util.function.Supplier<Identifier> vaultPreviewCape;
    private Button backButton;
    private Button crystalButton;
    private Button giftButton;
    private Button wishlistButton;
    private EditBox outfitNameField;
    private EditBox searchField;
    private final OrbitalVaultPreferences preferences = OrbitalVaultPreferences.forCurrentAccount();
    private String searchQuery = "";
    private boolean favoritesOnly;
    private boolean wishlistOnly;
    private boolean viewedOnly;
    private boolean recentOnly;
    private boolean previewOnly;
    private boolean petActionFromPreview;
    private boolean animatedOnly;
    private OrbitalVaultData.Rarity rarityFilter;
    private int cosmeticNavScroll;
    private boolean previewZoomManuallyChanged;
    private float previewZoom = 1.0F;
    private float previewYaw;
    private float previewPitch;
    private boolean previewDragging;
    private long vaultRenderFrame;
    /**
     * -1 marks no frame cached yet, because frame counts start at zero.
     */
    private long cachedCatalogFrame = -1L;
    private String cachedCatalogKey = "";
    private List<OrbitalVaultData.Cosmetic> cachedCatalog;
    private final List<OrbitalPlayerSkinWidget> outfitThumbnailWidgets = new ArrayList<>();
    private enum OutfitConfirmAction { NONE, RENAME, DELETE }
    private OutfitConfirmAction outfitConfirmAction = OutfitConfirmAction.NONE;
    /**
     * -1 means no outfit is waiting for a rename or delete confirmation.
     */
    private int outfitConfirmIndex = -1;
    private String outfitConfirmName = "";
    private int outfitEditorIndex = -1;
    /**
     * -1 means no outfit thumbnail is being dragged.
     */
    private int dragOutfitIndex = -1;
    private double dragStartX;
    private double dragStartY;
    private double dragCurrentX;
    private double dragCurrentY;
    private boolean dragOutfitMoved;
    private long outfitSwitchAnimationNanos;
    private Section section = Section.FEATURED;
    private OrbitalVaultData.Cosmetic selectedCosmetic;
    private OrbitalVaultData.CosmeticSet selectedSet;
    private Emote selectedEmote;
    private int cosmeticPage = 0;
    private int setPage = 0;
    private String armedPurchaseId;
    private String armedSetPurchaseId;
    private String lastCosmeticActionId;
    private long lastCosmeticActionNanos;
    private String status = "Click owned items to equip • click ON again to remove.";
    private Map<OrbitalVaultData.Slot, String> undoLoadout;
    private int undoOutfitIndex = -1;
    private final OrbitalModal modal = new OrbitalModal();
    private final OrbitalCrystalAnimator crystalAnimator = new OrbitalCrystalAnimator();
    private String hoverTooltipTitle = "";
    private String hoverTooltipDetail = "";
    private boolean wingColorPopupOpen;
    private int wingColorPopupScroll;
    private final Map<String, net.minecraft.world.item.ItemStack> previewItemCache = new HashMap<>();
    private final Map<String, Float> hoverAnimations = new HashMap<>();
    private final Map<String, Boolean> hoverSoundStates = new HashMap<>();
    private final EnumMap<Section, Float> navAnimations = new EnumMap<>(Section.class);
    private long lastRenderNanos = System.nanoTime();
    private float frameSeconds = 1.0F / 60.0F;
    private float contentReveal = 1.0F;
    private float navIndicatorY = Float.NaN;
    private boolean cosmeticsExpanded = true;
    private float cosmeticsExpand = 1.0F;
    private FeaturedBucket featuredBucket = FeaturedBucket.NEW;
    /**
     * -1 means no manual hero pick; the override is only meant to last until
     * featuredHeroOverrideExpiresAtMs.
     */
    private int featuredHeroOverrideIndex = -1;
    private long featuredHeroOverrideExpiresAtMs;
    private int panelX, panelY, panelW, panelH, topH = 53, navW = 130, previewW = 256;
    private int mainX, mainY, mainW, mainH;
    private int previewX, previewY, previewH;
    private int skinX, skinY, skinW, skinH;
    private static final int WING_COLOR_ROW_HEIGHT = 24;
    private static final int WING_COLOR_BUTTON_W = 24;
    private static final int WING_COLOR_BUTTON_H = 18;
    private static final int CELESTIAL_CYAN = 0xFF62E8FF;
    private static final int CELESTIAL_PURPLE = 0xFFC56CFF;

    public OrbitalVaultScreen(Screen parent) {
        super(Component.literal("Vault"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Reset on each init, so the opened time counts from the latest layout and not from
        // construction.
        orbital$uiOpenedAtNanos = System.nanoTime();
        // A resize closes the wing colour popup and resets its scroll, since its position depends
        // on the old layout.
        wingColorPopupOpen = false;
        wingColorPopupScroll = 0;
        // The panel keeps an 11-pixel margin on each side and is clamped to 430..1050 wide. At
        // width 854 this gives 832, so panelX = 11. Below width 452 the 430 minimum wins and
        // panelX goes negative, pushing the panel past the screen edge.
        panelW = Math.min(1050, Math.max(430, width - 22));
        panelH = Math.min(570, Math.max(270, height - 22));
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        // These width breakpoints size the nav and preview columns, and the main column gets the
        // rest. At the 430 minimum, mainW = 430 - 96 - 156 = 178. At 1050, mainW = 1050 - 139 -
        // 268 = 643.
        if (panelW < 650) {
            navW = 96;
            previewW = 156;
        } else if (panelW < 850) {
            navW = 115;
            previewW = 215;
        } else {
            navW = 139;
            previewW = 268;
        }
        mainX = panelX + navW;
        mainY = panelY + topH;
        mainW = panelW - navW - previewW;
        mainH = panelH - topH;
        previewX = panelX + panelW - previewW;
        previewY = mainY;
        previewH = mainH;
        Minecraft mc = Minecraft.getInstance();
        ResolvableProfile profile = ResolvableProfile.createResolved(mc.getGameProfile());
        OrbitalSkinLibrary skinLibrary = null;
        try {
            skinLibrary = OrbitalSkinLibrary.open(mc);
        } catch (IOException e) {
            // Without a skin library the preview shows the unmodified skin.
        }
        // The lambda below needs an effectively final copy; skinLibrary is reassigned inside the
        // try and cannot be captured.
        OrbitalSkinLibrary localSkinLibrary = skinLibrary;
        skinSupplier = () -> {
            // Outside a world mc.player is null, so the skin comes from the render cache for the
            // signed-in profile.
            PlayerSkin original = mc.player != null ? mc.player.getSkin()
                    : mc.playerSkinRenderCache().getOrDefault(profile).playerSkin();
            // A null library means open failed; the preview then shows the unmodified skin.
            return localSkinLibrary == null ? original : localSkinLibrary.appliedPreviewTextures(mc, original);
        };
        // init runs again on every resize, so a still-valid editor index is kept; only an
        // out-of-range one resets to the active outfit.
        if (outfitEditorIndex < 0 || outfitEditorIndex >= vault.outfitCount()) {
            outfitEditorIndex = vault.activeOutfitIndex();
        }
        // Default the selection to the equipped cape, else the first cape in the catalog.
        if (selectedCosmetic == null) {
            selectedCosmetic = vault.equipped(OrbitalVaultData.Slot.CAPE);
            if (selectedCosmetic == null) {
                for (OrbitalVaultData.Cosmetic c : OrbitalVaultData.catalog()) {
                    if (c.slot() == OrbitalVaultData.Slot.CAPE) {
                        selectedCosmetic = c;
                        break;
                    }
                }
            }
        }
        // The skin widget is clamped to 54..126 by 75..230 pixels. With previewW 268, 268 - 74 =
        // 194 is capped to 126, and skinX centres it at previewX + 71.
        skinW = Math.min(126, Math.max(54, previewW - 74));
        skinH = Math.min(230, Math.max(75, previewH - 165));
        skinX = previewX + (previewW - skinW) / 2;
        // Short preview columns (under 290 pixels) start the model 21 pixels higher to leave room
        // below it.
        skinY = previewY + (previewH < 290 ? 61 : 82);
        // Cape priority, first match wins: the outfit being edited, then the selected cape, then
        // the equipped cape. The selected cape is shown only in preview mode or when it is unowned
        // and armed for purchase; && binds tighter than ||, so previewOnly alone is enough.
        Supplier<Identifier> previewCape = () -> {
            if (section == Section.OUTFITS && outfitEditorIndex >= 0) {
                return vault.outfitCapeTexture(outfitEditorIndex);
            }
            OrbitalVaultData.Cosmetic cape = selectedCosmetic;
            if (cape != null && cape.slot() == OrbitalVaultData.Slot.CAPE
                    && (previewOnly || !vault.isOwned(cape.id()) && cape.id().equals(armedPurchaseId))) {
                Identifier id = vault.cosmeticTexture(cape);
                // A cosmetic with no texture also falls back to the equipped cape instead of
                // returning null.
                if (id != null) {
                    return id;
                }
            }
            return vault.equippedCapeTexture();
        };
        vaultPreviewCape = previewCape;
        Supplier<OrbitalVaultData.Cosmetic> previewHeadwear = () -> previewCosmetic(OrbitalVaultData.Slot.HEADWEAR);
        Supplier<OrbitalVaultData.Cosmetic> previewEars = () -> previewCosmetic(OrbitalVaultData.Slot.EARS);
        Supplier<OrbitalVaultData.Cosmetic> previewBack = () -> previewCosmetic(OrbitalVaultData.Slot.BACK);
        Supplier<OrbitalVaultData.Cosmetic> previewWings = () -> previewCosmetic(OrbitalVaultData.Slot.WINGS);
        Supplier<OrbitalVaultData.Cosmetic> previewHandheld = () -> previewCosmetic(OrbitalVaultData.Slot.HANDHELD);
        Supplier<OrbitalVaultData.Cosmetic> previewBalloon = () -> previewCosmetic(OrbitalVaultData.Slot.BALLOON);
        // The pet supplier always returns null, so no pet is ever drawn in this preview.
        Supplier<OrbitalVaultData.Cosmetic> previewPet = () -> null;
        skinWidget = new OrbitalPlayerSkinWidget(skinW, skinH, mc.getEntityModels(), skinSupplier, previewCape,
                previewHeadwear, previewEars, previewBack, previewWings, previewHandheld, previewBalloon, previewPet);
        skinWidget.setPosition(skinX, skinY);
        updatePreviewFraming();
        skinWidget.setPreviewMotion(previewMotionEnabled());
        skinWidget.setSmoothPreviewZoom(previewMotionEnabled());
        // The render padding lets the model draw past its widget bounds, capped at 46 pixels per
        // side. With previewW 268 and skinW 126, (268 - 126) / 2 - 4 = 67 is capped to 46. It
        // never goes negative.
        int sideRoom = Math.max(0, Math.min(46, (previewW - skinW) / 2 - 4));
        // Top padding is the gap between the model top and 30 pixels below the preview top, capped
        // at 52.
        int topRoom = Math.max(0, Math.min(52, skinY - (previewY + 30)));
        skinWidget.setRenderViewportPadding(sideRoom, topRoom, sideRoom, 10);
        // Whatever the padding, drawing stays inside the preview column: 8 pixels in from the
        // sides, below the header area, and 13 pixels above the camera controls.
        skinWidget.setHardClipRect(previewX + 8, previewY + 61, previewX + previewW - 8, cameraControlsY() - 13);
        skinWidget.setPreviewYaw(previewYaw);
        skinWidget.setPreviewPitch(previewPitch);
        addRenderableWidget(skinWidget);
        // Widgets are rebuilt on each init, so old thumbnails are dropped before any new ones are
        // made.
        outfitThumbnailWidgets.clear();
        if (section == Section.OUTFITS) {
            ensureOutfitThumbnailWidgets();
        }
        backButton = OrbitalButtons.create(panelX + 7, panelY + 5, 22, 20, Component.literal("<"), this::onClose);
        // The header buttons share previewW minus 16 pixels of outer margin and 8 of gaps. At 268
        // the widths are 88, 62 and 268 - 16 - 88 - 62 - 8 = 94. At 156 they are 55, 40 and 37.
        int headerCrystalW = previewW < 205 ? 55 : 88;
        int headerGiftW = previewW < 205 ? 40 : 62;
        int headerWishlistW = previewW - 16 - headerCrystalW - headerGiftW - 8;
        // Child screens receive this screen as parent so closing them returns here.
        crystalButton = OrbitalButtons.create(previewX + 8, panelY + 5, headerCrystalW, 21, Component.empty(), () -> {
            if (minecraft != null) {
                minecraft.gui.setScreen(new OrbitalCrystalShopScreen(this));
            }
        });
        addRenderableWidget(backButton);
        addRenderableWidget(crystalButton);
        giftButton = OrbitalButtons.create(crystalButton.getX() + crystalButton.getWidth() + 4, panelY + 5, headerGiftW,
                21, Component.literal("    Gift"), () -> {
            if (minecraft != null) {
                minecraft.gui.setScreen(new OrbitalCosmeticGiftScreen(this, null));
            }
        });
        addRenderableWidget(giftButton);
        wishlistButton = OrbitalButtons.create(giftButton.getX() + giftButton.getWidth() + 4, panelY + 5,
                headerWishlistW, 21, Component.literal(headerWishlistW < 65 ? "    " : "    Wishlist"),
                this::toggleWishlistView);
        addRenderableWidget(wishlistButton);
        updateWishlistButtonLabel();
        int outfitFieldW = Math.max(54, mainW - 24);
        outfitNameField = new EditBox(font, mainX + 12, mainY + 27, outfitFieldW, 18, Component.literal("Outfit name"));
        // Outfit names are capped at 32 characters and search text at 48 by the edit boxes
        // themselves.
        outfitNameField.setMaxLength(32);
        outfitNameField.setValue(vault.outfitName(outfitEditorIndex));
        // The name field exists in every section but is visible only in Outfits.
        outfitNameField.visible = section == Section.OUTFITS;
        addRenderableWidget(outfitNameField);
        searchField = new EditBox(font, mainX + 75, panelY + 7, Math.max(48, mainW - 85), 18,
                Component.literal("Search cosmetics"));
        searchField.setMaxLength(48);
        searchField.setHint(Component.literal("Search cosmetics by name or ID..."));
        searchField.setValue(searchQuery);
        // Any change to the search text jumps back to the first page and replays the content
        // reveal animation.
        searchField.setResponder(value -> {
            searchQuery = value;
            cosmeticPage = 0;
            contentReveal = 0.0F;
        });
        // The search box is shown only in sections where isCosmeticSection is true.
        searchField.visible = isCosmeticSection(section);
        addRenderableWidget(searchField);
        // Layout and widgets were just rebuilt, so the per-frame catalog cache is forced stale; -1
        // matches no frame number.
        cachedCatalogFrame = -1L;
    }
}
