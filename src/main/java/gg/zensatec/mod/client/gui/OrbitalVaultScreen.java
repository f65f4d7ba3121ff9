/*
 * Builds the client GUI where the player browses, tries on, buys, equips and organizes cosmetics
 * stored in OrbitalVaultData. The panel has three columns: a navigation rail, a main content area
 * and a character preview. Their geometry is computed once in init and reused by both the draw
 * methods and the click handlers, so each pair must keep the same rectangles. The preview widget
 * is wired to suppliers that read the screen's selection fields (section, selectedCosmetic,
 * selectedSet, previewOnly, armedPurchaseId) every frame, so changing those fields changes what
 * the model wears without rebuilding widgets. Buying follows an arm-then-confirm flow, with
 * optional modal confirmation, per-outfit undo snapshots and a separate outfit editor state.
 */
package gg.zensatec.mod.client.gui;
import gg.zensatec.mod.client.cosmetic.OrbitalBackItemRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalCosmeticItems;
import gg.zensatec.mod.client.cosmetic.OrbitalHandheldRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalTailRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalTitleItemModelRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalWingRenderer;
import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.gui.widget.OrbitalPlayerSkinWidget;
import gg.zensatec.mod.client.mixin.GuiGraphicsExtractorAccessor;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;

import org.joml.Matrix3x2f;

/**
 * Orbital vault: store, bundles, outfits and wardrobe for cosmetics.
 */
public final class OrbitalVaultScreen extends Screen {
    /**
     * Reset again in init, which runs on every rebuild. It drives the screen intro animation and
     * the automatic hero rotation in currentFeaturedHeroIndex.
     */
    private long openedAtNanos = System.nanoTime();

    /**
     * Each section carries the label shown in the rail and tabs, and the ARGB color used for its
     * indicator bar and selected text. SKINS and GIFTS never become the active section, because
     * openSection opens another screen for them instead.
     */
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
    /**
     * Drawn first in the rail, one 20 px row every 22 px. The length of this array shifts
     * cosmeticsHeaderY, so adding an entry moves the whole Cosmetics group down.
     */
    private static final Section[] PRIMARY_NAVIGATION = {
            Section.SKINS, Section.EMOTES, Section.GIFTS
    };
    /**
     * Shown as equal-width tabs above the main area. Sections in this array get an underline
     * instead of the rail's sliding indicator; see the early return in drawNavigation.
     */
    private static final Section[] VAULT_TABS = {Section.FEATURED, Section.OWNED, Section.OUTFITS, Section.SETS};
    /**
     * Rows of the collapsible Cosmetics group, in scroll order. navigationHit, drawNavigation,
     * navRowY and ensureCategoryVisible all index this array with cosmeticNavScroll, so its order
     * is the on-screen order.
     */
    private static final Section[] COSMETIC_NAVIGATION = {
            Section.CAPES, Section.WINGS, Section.OUTERWEAR, Section.BACK, Section.VEHICLES, Section.ARMS, Section.HANDHELD,
            Section.BALLOONS, Section.PETS, Section.EARS, Section.HAT
    };
    /**
     * Display-only data. Picking an emote changes selectedEmote and the status text, and nothing
     * else.
     */
    private record Emote(String name, String description, int color) {}
    /**
     * Tabs of the storefront. name() doubles as the category key sent to StoreItem.category in
     * storefrontCosmetics, so renaming a constant changes which server items it matches.
     */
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
    /**
     * featuredHeroes fills exactly one of cosmetic and set for each hero. isSet picks between the
     * set and the cosmetic path for drawing, the Open button and the action button.
     */
    private record FeaturedHero(String ribbon, String title, String subtitle, int accent,
                                FeaturedBucket bucket, OrbitalVaultData.Cosmetic cosmetic,
                                OrbitalVaultData.CosmeticSet set) {
        boolean isSet() { return set != null; }
    }
    /**
     * A fixed list of six. drawEmotes and handleEmoteClick compute the same grid from it, and the
     * index in this list is the card position.
     */
    private static final List<Emote> EMOTES = List.of(
            new Emote("Wave", "Friendly greeting", 0xFF43A7FF), new Emote("Cheer", "Celebrate a win", 0xFFFFD12F),
            new Emote("Sit", "Relax in place", 0xFF66D48A), new Emote("Dance", "Looping dance", 0xFFA855F7),
            new Emote("Heart", "Share some love", 0xFFFF6FAF), new Emote("Spin", "Quick spin", 0xFF65E7E2));
    /**
     * The crystal icon is sampled as a full 32x32 source and scaled into whatever icon size the
     * caller passes to blit.
     */
    private static final Identifier CRYSTAL = Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/crystal.png");
    private static final Identifier GIFT_HEADER_ICON = Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/gift_header.png");
    private static final Identifier WISHLIST_HEADER_ICON = Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/wishlist_header.png");
    private static final Identifier WING_COLOR_BUTTON_ICON = Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/wing_color_button.png");
    /**
     * Shared ARGB palette for panels, cards, borders and text. The top byte is alpha, which
     * blendColor and withAlpha read and rewrite.
     */
    private static final int PANEL = 0xF0171717;
    private static final int PANEL_ALT = 0xFF202020;
    private static final int CARD = 0xFF292929;
    private static final int CARD_HOVER = 0xFF353535;
    private static final int BORDER = 0xFF3F3F3F;
    private static final int DIVIDER = 0xFF333333;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int MUTED = 0xFFA8A8A8;
    /**
     * Sorts the highest rarity ordinal first, then the higher price, then by name. Example: two
     * cosmetics of equal rarity priced 500 and 300 come out 500 first; at equal price, "Aqua"
     * sorts before "Blaze".
     */
    private static final Comparator<OrbitalVaultData.Cosmetic> COSMETIC_STORE_ORDER =
            Comparator.comparingInt((OrbitalVaultData.Cosmetic c) -> c.rarity().ordinal()).reversed()
                    .thenComparing(Comparator.comparingInt(OrbitalVaultData.Cosmetic::price).reversed())
                    .thenComparing(OrbitalVaultData.Cosmetic::name);
    /**
     * The same three-key order as COSMETIC_STORE_ORDER, applied to bundles in sortedSets and
     * storefrontSets.
     */
    private static final Comparator<OrbitalVaultData.CosmeticSet> SET_STORE_ORDER =
            Comparator.comparingInt((OrbitalVaultData.CosmeticSet s) -> s.rarity().ordinal()).reversed()
                    .thenComparing(Comparator.comparingInt(OrbitalVaultData.CosmeticSet::price).reversed())
                    .thenComparing(OrbitalVaultData.CosmeticSet::name);

    /**
     * isRecentDrop treats these IDs as recent drops, together with every PET-slot cosmetic.
     * storefrontCosmetics puts only such items in the NEW bucket.
     */
    private static final List<String> RECENT_NON_PET_IDS = List.of(
            "cape_hylian_crest_2", "cape_hylian", "cape_hylian_crest", "cape_ganondorf", "cape_hunter_2",
            "cape_magma_2_animated", "cape_magical_stone_2_animated", "cape_vanilla_extract_2_animated",
            "handheld_popsicle", "handheld_ice_cream", "hat_ice_cream", "back_soda_backpack",
            "hat_dandelion", "wing_dandelion", "handheld_dandelion_staff", "balloon_dandelion",
            "hat_bus_driver", "hat_drinking_helmet", "hat_pink_helmet", "hat_umbrella",
            "back_bus", "back_car", "back_motorcycle", "back_van",
            "balloon_bus_stop", "balloon_can", "balloon_cloud", "balloon_sunflower");
    // Animated pets spotlighted in the Featured hero carousel.
    private static final List<String> PET_SPOTLIGHT_IDS = List.of(
            "pet_arctic_fox", "pet_red_panda", "pet_griffin");
    /**
     * storefrontSets places these bundles first, in this order. featuredHeroes spotlights one of
     * them per minute by taking the current minute modulo the list size.
     */
    private static final List<String> VEHICLE_SET_IDS = List.of(
            "set_vehicle_bus", "set_vehicle_car", "set_vehicle_motorcycle", "set_vehicle_van");

    /**
     * Restored by onClose. Sub-screens opened from here receive this screen as their parent
     * instead, so closing them returns to the vault.
     */
    private final Screen parent;
    /**
     * Taken from OrbitalVaultData.get() once per screen instance. Every ownership, equip and
     * outfit query on this screen goes through it.
     */
    private final OrbitalVaultData vault = OrbitalVaultData.get();
    private OrbitalPlayerSkinWidget skinWidget;
    /**
     * Built in init and also passed to every outfit thumbnail. ensureOutfitThumbnailWidgets
     * therefore does nothing until init has run.
     */
    private Supplier<PlayerSkin> skinSupplier;
    /** Preview-cape supplier handed on to the inspect screen; may be {@code null}. */
    private Supplier<Identifier> vaultPreviewCape;
    /**
     * Created anew on each init. The draw code repaints these buttons itself, so their positions
     * must match the header math in init.
     */
    private Button backButton;
    private Button crystalButton;
    private Button giftButton;
    private Button wishlistButton;
    private EditBox outfitNameField;
    private EditBox searchField;
    /**
     * Per-account local state: favorites, wishlist, viewed history, recent equips and the
     * preview-motion toggle.
     */
    private final OrbitalVaultPreferences preferences = OrbitalVaultPreferences.forCurrentAccount();
    /**
     * Kept in step with searchField by its responder. A blank value means no search (see
     * isSearchActive), which also switches FEATURED from the storefront back to the catalog grid.
     */
    private String searchQuery = "";
    /**
     * Catalog filters. favoritesOnly and recentOnly only take effect in OWNED, and wishlistOnly
     * and viewedOnly only in FEATURED. All of them are part of the filteredCosmetics cache key.
     */
    private boolean favoritesOnly;
    private boolean wishlistOnly;
    private boolean viewedOnly;
    private boolean recentOnly;
    /** When true, the preview shows a cosmetic the user is only trying on;
     *  nothing is saved. Cleared by the "Exit try-on" button. */
    private boolean previewOnly;
    /**
     * True only while the pet preview screen's callback runs handleCosmeticAction. This stops that
     * call from opening the pet preview again; it is cleared in a finally block.
     */
    private boolean petActionFromPreview;
    private boolean animatedOnly;
    /**
     * null means every rarity. handleFilterClick cycles it through each Rarity value in
     * declaration order and then back to null.
     */
    private OrbitalVaultData.Rarity rarityFilter;
    /**
     * Index of the first Cosmetics row shown in the rail, kept within
     * 0..COSMETIC_NAVIGATION.length − visibleCategoryRows().
     */
    private int cosmeticNavScroll;
    /**
     * Once the user zooms by scroll or by the +/− buttons, updatePreviewFraming stops
     * auto-fitting. Reset, a selection change, a section change or leaving try-on sets it back to
     * false.
     */
    private boolean previewZoomManuallyChanged;
    /**
     * Zoom factor sent to the preview widget, kept in 0.35..1.65 by the zoom handlers.
     * Auto-framing overwrites it on each frame while the flag above is false.
     */
    private float previewZoom = 1.0F;
    /**
     * Rotation of the preview, in degrees. Yaw wraps with % 360 while dragging; pitch is clamped
     * to ±32.
     */
    private float previewYaw;
    private float previewPitch;
    private boolean previewDragging;
    // Filtered catalog cached per render frame, keyed by the active section and filters.
    private long vaultRenderFrame;
    private long cachedCatalogFrame = -1L;
    private String cachedCatalogKey = "";
    private List<OrbitalVaultData.Cosmetic> cachedCatalog;
    // === Wardrobe editor state ===
    // Thumbnail widgets for the outfit cards; widgets beyond the outfit count are hidden.
    private final List<OrbitalPlayerSkinWidget> outfitThumbnailWidgets = new ArrayList<>();
    /**
     * While this is not NONE, every left click goes to handleOutfitConfirmationClick, thumbnails
     * are hidden and Escape cancels instead of closing the screen.
     */
    private enum OutfitConfirmAction { NONE, RENAME, DELETE }
    private OutfitConfirmAction outfitConfirmAction = OutfitConfirmAction.NONE;
    /**
     * Index and name captured when the dialog opens, so the confirm acts on that outfit even if
     * outfitEditorIndex changes meanwhile. The rename text is stored already cut to 32 characters.
     */
    private int outfitConfirmIndex = -1;
    private String outfitConfirmName = "";
    /**
     * The outfit shown and edited in the OUTFITS section. It can differ from the vault's active
     * (worn) outfit, and -1 or an out-of-range value is repaired by init, drawOutfits and
     * syncOutfitEditor.
     */
    private int outfitEditorIndex = -1;
    /**
     * Index of the card pressed in OUTFITS, or -1 when no drag is in progress. mouseReleased
     * always resets it.
     */
    private int dragOutfitIndex = -1;
    private double dragStartX;
    private double dragStartY;
    private double dragCurrentX;
    private double dragCurrentY;
    /**
     * Becomes true once the pointer has moved more than 4 px from the press point (squared
     * distance above 16). Only then does a release count as a reorder.
     */
    private boolean dragOutfitMoved;
    /**
     * Start time of the switch glow. A value of 0 means no glow, and drawOutfitSwitchGlow sets it
     * back to 0 after 0.42 s.
     */
    private long outfitSwitchAnimationNanos;
    private Section section = Section.FEATURED;
    private OrbitalVaultData.Cosmetic selectedCosmetic;
    private OrbitalVaultData.CosmeticSet selectedSet;
    private Emote selectedEmote;
    private int cosmeticPage = 0;
    private int setPage = 0;
    /**
     * ID of the unowned cosmetic clicked once. A second click on the same ID buys it. While armed
     * and unowned it is also shown on the preview model; see previewCosmetic and the cape
     * supplier.
     */
    private String armedPurchaseId;
    private String armedSetPurchaseId;
    /**
     * Card that last received an equip, remove, buy or arm action, and when. drawCosmeticGrid uses
     * these to draw a short pulse ring around that card.
     */
    private String lastCosmeticActionId;
    private long lastCosmeticActionNanos;
    /**
     * A single line drawn at the bottom of the main area, cut to fit the width. Most actions
     * overwrite it to report their result.
     */
    private String status = "Click owned items to equip • click ON again to remove.";
    /**
     * Slot-to-ID snapshot of the active outfit taken by rememberUndo, or null when there is
     * nothing to undo. It applies only while the active outfit still equals undoOutfitIndex.
     */
    private Map<OrbitalVaultData.Slot, String> undoLoadout;
    private int undoOutfitIndex = -1;
    /**
     * While open, it takes every click and key press, and the hover tooltip and wing popup are not
     * drawn.
     */
    private final OrbitalModal modal = new OrbitalModal();
    /**
     * Eases the displayed crystal count toward the vault balance, and exposes a pulse value used
     * by the header button.
     */
    private final OrbitalCrystalAnimator crystalAnimator = new OrbitalCrystalAnimator();
    // Hover tooltip text collected while drawing the current frame.
    private String hoverTooltipTitle = "";
    private String hoverTooltipDetail = "";
    /**
     * While true, mouseClicked sends every click to the popup (a right click closes it) and
     * mouseScrolled scrolls it.
     */
    private boolean wingColorPopupOpen;
    private int wingColorPopupScroll;
    /**
     * Item stacks built once per cosmetic ID for the lifetime of this screen, so the card grids do
     * not rebuild stacks on each frame.
     */
    private final Map<String, ItemStack> previewItemCache = new HashMap<>();
    /**
     * Eased hover amounts and the last hover flag, keyed by strings such as "cosmetic:<id>" or
     * "outfit:3". The flag map lets animatedHover play its sound only when hovering begins.
     */
    private final Map<String, Float> hoverAnimations = new HashMap<>();
    private final Map<String, Boolean> hoverSoundStates = new HashMap<>();
    /**
     * Eased highlight amount for each rail row, kept separately from hoverAnimations.
     */
    private final EnumMap<Section, Float> navAnimations = new EnumMap<>(Section.class);
    /**
     * Timestamp of the previous frame. updateAnimationClock turns the gap into frameSeconds, which
     * every damp call uses.
     */
    private long lastRenderNanos = System.nanoTime();
    private float frameSeconds = 1.0F / 60.0F;
    /**
     * Runs from 0 to 1 after a content change and drives staggeredReveal. Setting it to 0 (or
     * 0.2–0.45 for a softer replay) makes the cards slide in again.
     */
    private float contentReveal = 1.0F;
    /**
     * NaN until drawNavigation first places the indicator, so the first frame snaps into position;
     * later frames glide toward the target row.
     */
    private float navIndicatorY = Float.NaN;
    private boolean cosmeticsExpanded = true;
    /**
     * Eased toward 1 or 0 depending on cosmeticsExpanded. It is used to fade and slide the
     * category rows in and out.
     */
    private float cosmeticsExpand = 1.0F;
    private FeaturedBucket featuredBucket = FeaturedBucket.NEW;
    /**
     * Hero chosen with the ribbon arrows, or -1. It overrides the automatic rotation until
     * featuredHeroOverrideExpiresAtMs, 25 s after the last arrow click.
     */
    private int featuredHeroOverrideIndex = -1;
    private long featuredHeroOverrideExpiresAtMs;
    /**
     * Layout values set by init. topH is fixed; the initial navW and previewW are always replaced
     * by one of init's three width breakpoints.
     */
    private int panelX, panelY, panelW, panelH, topH = 53, navW = 130, previewW = 256;
    private int mainX, mainY, mainW, mainH;
    private int previewX, previewY, previewH;
    private int skinX, skinY, skinW, skinH;
    /**
     * Row pitch and button size for the wing color picker. wingColorPopup, the popup click handler
     * and the popup drawing all use them.
     */
    private static final int WING_COLOR_ROW_HEIGHT = 24;
    private static final int WING_COLOR_BUTTON_W = 24;
    private static final int WING_COLOR_BUTTON_H = 18;
    /**
     * The two ends of the color cycle for the CELESTIAL rarity, shared by rarityDisplayColor and
     * drawCelestialGradient.
     */
    private static final int CELESTIAL_CYAN = 0xFF62E8FF;
    private static final int CELESTIAL_PURPLE = 0xFFC56CFF;

    /**
     * The parent screen is stored so that onClose can return to it.
     */
    public OrbitalVaultScreen(Screen parent) {
        super(Component.literal("Vault"));
        this.parent = parent;
    }

    /**
     * Runs on first open and again whenever the screen is rebuilt (for example on resize). All
     * geometry, suppliers and widgets are rebuilt here from the current window size, while
     * selection, filters and page state in fields carry over.
     */
    @Override
    protected void init() {
        openedAtNanos = System.nanoTime();
        // A popup anchored to the old geometry would be misplaced after a rebuild, so it is
        // closed.
        wingColorPopupOpen = false;
        wingColorPopupScroll = 0;
        // Fits the panel into the window with an 11 px margin on each side, clamped to 430..1050
        // by 270..570. Example: a 1280x720 window gives panelW = min(1050, max(430, 1258)) = 1050
        // and panelH = min(570, 698) = 570, centered at panelX = 115.
        panelW = Math.min(1050, Math.max(430, width - 22));
        panelH = Math.min(570, Math.max(270, height - 22));
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        // Three width breakpoints set the rail and preview column widths. Whatever is left becomes
        // mainW.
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
        // Example at panelW 1050: navW 139 and previewW 268 leave mainW = 643. mainH is panelH
        // minus the 53 px header.
        mainX = panelX + navW;
        mainY = panelY + topH;
        mainW = panelW - navW - previewW;
        mainH = panelH - topH;
        previewX = panelX + panelW - previewW;
        previewY = mainY;
        previewH = mainH;
        Minecraft mc = Minecraft.getInstance();
        // A resolved profile for the local account, used to look up the skin when no player entity
        // exists, as on the title screen.
        ResolvableProfile profile = ResolvableProfile.createResolved(mc.getGameProfile());
        OrbitalSkinLibrary skinLibrary = null;
        // If opening the skin library fails, the library stays null and the supplier falls back to
        // the plain skin.
        try {
            skinLibrary = OrbitalSkinLibrary.open(mc);
        } catch (IOException e) {
            // Without a skin library the preview shows the unmodified skin.
        }
        OrbitalSkinLibrary localSkinLibrary = skinLibrary;
        // Evaluated every time the preview draws. It prefers the live player's skin, otherwise the
        // cached skin for the profile, then applies any library preview textures on top.
        skinSupplier = () -> {
            PlayerSkin original = mc.player != null ? mc.player.getSkin()
                    : mc.playerSkinRenderCache().getOrDefault(profile).playerSkin();
            return localSkinLibrary == null ? original : localSkinLibrary.appliedPreviewTextures(mc, original);
        };
        // Keeps the editor index valid across rebuilds. An index lost to a deleted outfit falls
        // back to the worn outfit.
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
        // Model box sizes. Example with previewW 268 and previewH 517: skinW = min(126, max(54,
        // 194)) = 126 and skinH = min(230, max(75, 352)) = 230, and skinY sits 82 px down because
        // previewH is at least 290.
        skinW = Math.min(126, Math.max(54, previewW - 74));
        skinH = Math.min(230, Math.max(75, previewH - 165));
        skinX = previewX + (previewW - skinW) / 2;
        skinY = previewY + (previewH < 290 ? 61 : 82);
        // OUTFITS always shows the edited outfit's cape. Elsewhere the selected cape is shown only
        // while trying on, or while it is unowned and armed for purchase (the && binds before the
        // ||). Otherwise the vault's equipped cape is shown.
        Supplier<Identifier> previewCape = () -> {
            if (section == Section.OUTFITS && outfitEditorIndex >= 0) {
                return vault.outfitCapeTexture(outfitEditorIndex);
            }
            OrbitalVaultData.Cosmetic cape = selectedCosmetic;
            if (cape != null && cape.slot() == OrbitalVaultData.Slot.CAPE
                    && (previewOnly || !vault.isOwned(cape.id()) && cape.id().equals(armedPurchaseId))) {
                Identifier id = vault.cosmeticTexture(cape);
                if (id != null) {
                    return id;
                }
            }
            return vault.equippedCapeTexture();
        };
        vaultPreviewCape = previewCape;
        // One supplier per slot, all sending the same precedence rules through previewCosmetic.
        // The widget asks them every frame, so no widget rebuild is needed when the selection
        // changes.
        Supplier<OrbitalVaultData.Cosmetic> previewHeadwear = () -> previewCosmetic(OrbitalVaultData.Slot.HEADWEAR);
        Supplier<OrbitalVaultData.Cosmetic> previewEars = () -> previewCosmetic(OrbitalVaultData.Slot.EARS);
        Supplier<OrbitalVaultData.Cosmetic> previewBack = () -> previewCosmetic(OrbitalVaultData.Slot.BACK);
        Supplier<OrbitalVaultData.Cosmetic> previewWings = () -> previewCosmetic(OrbitalVaultData.Slot.WINGS);
        Supplier<OrbitalVaultData.Cosmetic> previewHandheld = () -> previewCosmetic(OrbitalVaultData.Slot.HANDHELD);
        Supplier<OrbitalVaultData.Cosmetic> previewBalloon = () -> previewCosmetic(OrbitalVaultData.Slot.BALLOON);
        Supplier<OrbitalVaultData.Cosmetic> previewPet = () -> null;
        // The main preview model. Its suppliers read live screen fields, so it reflects the
        // current section and selection each frame.
        skinWidget = new OrbitalPlayerSkinWidget(skinW, skinH, mc.getEntityModels(), skinSupplier, previewCape,
                previewHeadwear, previewEars, previewBack, previewWings, previewHandheld, previewBalloon, previewPet);
        skinWidget.setPosition(skinX, skinY);
        // Must run after skinWidget exists, because updatePreviewFraming does nothing while
        // skinWidget is null.
        updatePreviewFraming();
        skinWidget.setPreviewMotion(previewMotionEnabled());
        skinWidget.setSmoothPreviewZoom(previewMotionEnabled());
        // Lets the model draw past its own box into the free side and top space. Example: previewW
        // 268 and skinW 126 give (142/2) − 4 = 67, capped at 46; topRoom = 82 − 30 = 52.
        int sideRoom = Math.max(0, Math.min(46, (previewW - skinW) / 2 - 4));
        int topRoom = Math.max(0, Math.min(52, skinY - (previewY + 30)));
        skinWidget.setRenderViewportPadding(sideRoom, topRoom, sideRoom, 10);
        // Clips the model to the same rectangle that drawPreviewStage paints, so wings or balloons
        // cannot spill over the header or the camera controls.
        skinWidget.setHardClipRect(previewX + 8, previewY + 61, previewX + previewW - 8, cameraControlsY() - 13);
        skinWidget.setPreviewYaw(previewYaw);
        skinWidget.setPreviewPitch(previewPitch);
        addRenderableWidget(skinWidget);
        // init adds every widget again, so the old thumbnail references are dropped here and only
        // rebuilt when OUTFITS is the active section.
        outfitThumbnailWidgets.clear();
        if (section == Section.OUTFITS) {
            ensureOutfitThumbnailWidgets();
        }
        // Header buttons. Only the back button keeps its label; the others are repainted with
        // icons in extractRenderState.
        backButton = OrbitalButtons.create(panelX + 7, panelY + 5, 22, 20, Component.literal("<"), this::onClose);
        // Splits the preview column's header among the three buttons. Example at previewW 268:
        // crystal 88, gift 62, wishlist 268 − 16 − 88 − 62 − 8 = 94.
        int headerCrystalW = previewW < 205 ? 55 : 88;
        int headerGiftW = previewW < 205 ? 40 : 62;
        int headerWishlistW = previewW - 16 - headerCrystalW - headerGiftW - 8;
        // Opens the crystal shop with this screen as its parent, so closing the shop returns here.
        crystalButton = OrbitalButtons.create(previewX + 8, panelY + 5, headerCrystalW, 21, Component.empty(), () -> {
            if (minecraft != null) {
                minecraft.gui.setScreen(new OrbitalCrystalShopScreen(this));
            }
        });
        addRenderableWidget(backButton);
        addRenderableWidget(crystalButton);
        // Placed 4 px right of the crystal button. The leading spaces in the label leave room for
        // the icon that drawHeaderButtonIcon draws on top.
        giftButton = OrbitalButtons.create(crystalButton.getX() + crystalButton.getWidth() + 4, panelY + 5, headerGiftW,
                21, Component.literal("    Gift"), () -> {
            if (minecraft != null) {
                minecraft.gui.setScreen(new OrbitalCosmeticGiftScreen(this, null));
            }
        });
        addRenderableWidget(giftButton);
        // Below 65 px wide, the label is only spaces and the icon is centered;
        // updateWishlistButtonLabel applies the same rule.
        wishlistButton = OrbitalButtons.create(giftButton.getX() + giftButton.getWidth() + 4, panelY + 5,
                headerWishlistW, 21, Component.literal(headerWishlistW < 65 ? "    " : "    Wishlist"),
                this::toggleWishlistView);
        addRenderableWidget(wishlistButton);
        updateWishlistButtonLabel();
        // Outfit name input, limited to 32 characters. It is only visible in OUTFITS, and
        // drawOutfits repositions it each frame.
        int outfitFieldW = Math.max(54, mainW - 24);
        outfitNameField = new EditBox(font, mainX + 12, mainY + 27, outfitFieldW, 18, Component.literal("Outfit name"));
        outfitNameField.setMaxLength(32);
        outfitNameField.setValue(vault.outfitName(outfitEditorIndex));
        outfitNameField.visible = section == Section.OUTFITS;
        addRenderableWidget(outfitNameField);
        // The search field lives in the top bar. Its hint names both name and ID, which
        // OrbitalVaultSearch.matches receives as searchQuery.
        searchField = new EditBox(font, mainX + 75, panelY + 7, Math.max(48, mainW - 85), 18,
                Component.literal("Search cosmetics"));
        searchField.setMaxLength(48);
        searchField.setHint(Component.literal("Search cosmetics by name or ID..."));
        searchField.setValue(searchQuery);
        // Each keystroke resets paging to the first page and replays the card reveal. The filtered
        // list itself is rebuilt on demand through the cache key.
        searchField.setResponder(value -> {
            searchQuery = value;
            cosmeticPage = 0;
            contentReveal = 0.0F;
        });
        // Shown only for sections whose content is a cosmetic catalog; extractRenderState resyncs
        // this on every frame.
        searchField.visible = isCosmeticSection(section);
        addRenderableWidget(searchField);
        // Forces the next filteredCosmetics call to rebuild after the rebuilt layout.
        cachedCatalogFrame = -1L;
    }

    /**
     * Dispatches in strict priority: modal, wing popup, right-click try-on, then the left-click
     * targets from top controls down to section content. The first match returns true, so
     * overlapping controls must be tested before the areas that contain them.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (modal.isOpen()) return modal.mouseClicked(click, width, height);
        // While the wing color popup is open it takes every click: a left click is handled by the
        // popup, any other button closes it.
        if (wingColorPopupOpen) {
            if (click.button() == 0) {
                handleWingColorPopupClick(click.x(), click.y());
            } else {
                wingColorPopupOpen = false;
            }
            return true;
        }
        // A right click on a catalog card tries the item on without arming a purchase or saving
        // anything. Pets go to their own preview screen instead.
        if (click.button() == 1 && isCatalogGridActive()) {
            List<OrbitalVaultData.Cosmetic> candidates = visibleCosmetics();
            CardLayout layout = cardLayout(candidates.size());
            // Hit-tests each card at its base grid position, not at the lifted or sliding position
            // used for drawing.
            for (int i = 0; i < candidates.size(); i++) {
                int x = layout.x + (i % layout.columns) * (layout.cardW + layout.gap);
                int y = layout.y + (i / layout.columns) * (layout.cardH + layout.gap);
                if (inside(click.x(), click.y(), x, y, layout.cardW, layout.cardH)) {
                    selectedCosmetic = candidates.get(i);
                    if (selectedCosmetic.slot() == OrbitalVaultData.Slot.PET) {
                        openPetPreview(selectedCosmetic);
                        return true;
                    }
                    preferences.recordViewed(selectedCosmetic.id());
                    selectedSet = null;
                    armedPurchaseId = null;
                    previewOnly = true;
                    // Clearing the manual-zoom flag lets the preview re-fit to the tried-on item.
                    previewZoomManuallyChanged = false;
                    updatePreviewFraming();
                    status = "Trying on " + selectedCosmetic.name()
                            + " — no changes saved. Left-click to equip or buy.";
                    if (skinWidget != null) skinWidget.playSwapAnimation();
                    return true;
                }
            }
        }
        if (click.button() == 0) {
            double mx = click.x(), my = click.y();
            // An open rename or delete dialog takes every left click, even clicks outside it.
            if (outfitConfirmAction != OutfitConfirmAction.NONE) {
                handleOutfitConfirmationClick(mx, my);
                return true;
            }
            // The wing color button sits inside the preview canvas, so it is checked before the
            // canvas starts a drag.
            if (handleWingColorButtonClick(mx, my)) return true;
            // The Viewed toggle shows only on the Store front page (not in wishlist view). Turning
            // it on also leaves the wishlist view and resets paging.
            if (section == Section.FEATURED && !wishlistOnly
                    && inside(mx, my, viewedButtonX(), mainY + 4, 70, 18)) {
                viewedOnly = !viewedOnly;
                wishlistOnly = false;
                cosmeticPage = 0;
                status = viewedOnly
                        ? "Recently viewed cosmetics (local history)."
                        : "Browsing the Store.";
                return true;
            }
            // The Clear button exists only while the viewed list is shown, 75 px to the right of
            // the Viewed toggle.
            if (section == Section.FEATURED && !wishlistOnly && viewedOnly
                    && inside(mx, my, viewedClearButtonX(), mainY + 4, 45, 18)) {
                preferences.clearViewed();
                cosmeticPage = 0;
                status = "Recently viewed history cleared.";
                return true;
            }
            // Filter chips sit above the grid, so they are tested before any card.
            if (isCatalogGridActive() && handleFilterClick(mx, my)) return true;
            // Clicking the Cosmetics header toggles the group; drawNavigation eases the rows in or
            // out.
            if (inside(mx, my, panelX + 5, cosmeticsHeaderY(), navW - 10, 20)) {
                cosmeticsExpanded = !cosmeticsExpanded;
                return true;
            }
            // Tabs are tested before the rail. Clicking the active Store tab while the wishlist
            // view is on returns to the Store instead of doing nothing.
            Section hit = tabHit(mx, my);
            if (hit == null) hit = navigationHit(mx, my);
            if (hit != null) {
                if (hit == Section.FEATURED && section == Section.FEATURED
                        && wishlistOnly) {
                    toggleWishlistView();
                } else {
                    openSection(hit);
                }
                return true;
            }
            // Previous-outfit arrow. In OUTFITS it only moves the editor, wrapping with floorMod
            // (index 0 of 3 becomes 2). Elsewhere it asks the vault to select the outfit before
            // the active one, then reads the resulting active index back.
            if (inside(mx, my, previewX + 15, previewY + 9, 18, 18)) {
                if (section == Section.OUTFITS) {
                    outfitEditorIndex = Math.floorMod(
                            outfitEditorIndex - 1, vault.outfitCount());
                } else {
                    vault.selectOutfit(vault.activeOutfitIndex() - 1);
                    outfitEditorIndex = vault.activeOutfitIndex();
                    playOutfitSwitchAnimation();
                }
                syncOutfitEditor();
                return true;
            }
            // Next-outfit arrow, the mirror of the previous one: floorMod(index + 1, count) in
            // OUTFITS, otherwise a vault selection followed by the switch glow.
            if (inside(mx, my, previewX + previewW - 39, previewY + 9, 18, 18)) {
                if (section == Section.OUTFITS) {
                    outfitEditorIndex = Math.floorMod(
                            outfitEditorIndex + 1, vault.outfitCount());
                } else {
                    vault.selectOutfit(vault.activeOutfitIndex() + 1);
                    outfitEditorIndex = vault.activeOutfitIndex();
                    playOutfitSwitchAnimation();
                }
                syncOutfitEditor();
                return true;
            }
            // The "+" button. In OUTFITS it creates an outfit for editing without wearing it;
            // elsewhere addOutfit creates and equips one. A failure in either case means the
            // outfit limit was reached.
            if (inside(mx, my, previewX + previewW - 17, previewY + 9, 14, 18)) {
                if (section == Section.OUTFITS) {
                    int created = vault.createOutfit();
                    if (created >= 0) {
                        outfitEditorIndex = created;
                        status = "Created " + vault.outfitName(created)
                                + " \u2022 click Equip when ready.";
                        syncOutfitEditor();
                    } else {
                        status = "Maximum of " + vault.maxOutfits()
                                + " outfits reached.";
                    }
                } else if (vault.addOutfit()) {
                    outfitEditorIndex = vault.activeOutfitIndex();
                    status = "Created and equipped " + vault.activeOutfitName() + ".";
                    syncOutfitEditor();
                    playOutfitSwitchAnimation();
                } else {
                    status = "Maximum of " + vault.maxOutfits() + " outfits reached.";
                }
                return true;
            }
            // The inspect screen receives the same cape supplier and this::previewCosmetic, so it
            // shows exactly what this preview shows, starting from the current rotation.
            if (inside(mx, my, expandPreviewX(), expandPreviewY(), 54, 16)) {
                if (minecraft != null && vaultPreviewCape != null) {
                    // Hand the shared supplier to the inspect screen.
                    minecraft.gui.setScreen(new OrbitalVaultInspectScreen(this, vaultPreviewCape,
                            this::previewCosmetic, previewYaw, previewPitch, preferences));
                }
                return true;
            }
            // The camera/zoom buttons sit on the canvas's edges, so they are checked
            // before the canvas claims the click.
            if (handlePreviewCameraClick(mx, my)) return true;
            // This hit box lines up with the "TRY-ON • EXIT" label drawn in drawPreviewStage. It
            // lies inside the canvas, so it is tested before the canvas drag.
            if (previewOnly
                    && inside(mx, my, previewX + 12, previewY + 65, 98, 16)) {
                previewOnly = false;
                previewZoomManuallyChanged = false;
                updatePreviewFraming();
                status = "Returned to your equipped cosmetics. No changes were saved.";
                if (skinWidget != null) skinWidget.playSwapAnimation();
                return true;
            }
            // Any other press inside the canvas starts a rotation drag, which mouseDragged applies
            // and mouseReleased ends.
            if (insidePreviewCanvas(mx, my)) {
                previewDragging = true;
                return true;
            }
            // Undo sits just left of Clear All; see undoX.
            if (inside(mx, my, undoX(), clearAllY(), 44, 18)) {
                undoCosmeticChange();
                return true;
            }
            // Clears the edited outfit in OUTFITS, otherwise the worn one. An undo snapshot is
            // taken only when the cleared outfit is the worn one and has items, because
            // rememberUndo only captures the active outfit.
            if (inside(mx, my, clearAllX(), clearAllY(), clearAllW(), 18)) {
                int targetOutfit = section == Section.OUTFITS
                        ? outfitEditorIndex : vault.activeOutfitIndex();
                String outfitName = vault.outfitName(targetOutfit);
                Runnable clearAction = () -> {
                    if (targetOutfit == vault.activeOutfitIndex()
                            && vault.outfitEquippedCount(targetOutfit) > 0) {
                        rememberUndo();
                    }
                    int removed = vault.clearOutfit(targetOutfit);
                    armedPurchaseId = null;
                    armedSetPurchaseId = null;
                    status = removed == 0 ? outfitName + " is already clear."
                            : "Removed all " + removed + " equipped cosmetics from "
                                    + outfitName + ".";
                    if (skinWidget != null) skinWidget.playSwapAnimation();
                };
                // With confirmations enabled and something to remove, the clear runs only when the
                // modal's confirm button is pressed; otherwise it runs at once.
                if (OrbitalSettings.get().confirmations()
                        && vault.outfitEquippedCount(targetOutfit) > 0) {
                    modal.open("Clear outfit?",
                            "Remove every cosmetic from " + outfitName + "?",
                            "Clear All", true, clearAction);
                } else clearAction.run();
                return true;
            }
            if (section == Section.OUTFITS) {
                // The Share control sits at the top right of the outfit area and opens the share
                // screen for the edited outfit.
                int shareX = mainX + mainW - 68;
                if (inside(mx, my, shareX, mainY + 1, 60, 15)) {
                    if (minecraft != null) {
                        minecraft.gui.setScreen(
                                new OrbitalOutfitShareScreen(this, outfitEditorIndex));
                    }
                    return true;
                }
                // The first click of a double click has already run handleOutfitClick (select and
                // start a drag). The second one equips the card's outfit unless it is already
                // worn.
                if (doubled && outfitConfirmAction == OutfitConfirmAction.NONE) {
                    int slot = outfitIndexAt(mx, my);
                    if (slot >= 0) {
                        outfitEditorIndex = slot;
                        if (slot != vault.activeOutfitIndex()) {
                            vault.selectOutfit(slot);
                            playOutfitSwitchAnimation();
                        }
                        syncOutfitEditor();
                        status = "Equipped " + vault.activeOutfitName() + ".";
                        return true;
                    }
                }
                // Toolbar buttons are tested before the cards, since both live in the outfit area.
                if (handleOutfitToolbarClick(mx, my)) return true;
                if (handleOutfitClick(mx, my)) return true;
            } else if (section == Section.FEATURED && !isSearchActive()
                    && !wishlistOnly && !viewedOnly) {
                if (handleFeaturedClick(mx, my)) return true;
            } else if (section == Section.SETS) {
                if (handleSetPagerClick(mx, my)) return true;
                if (handleSetClick(mx, my)) return true;
            } else if (section == Section.EMOTES) {
                if (handleEmoteClick(mx, my)) return true;
            } else if (isCatalogGridActive()) {
                // The pager buttons lie below the cards and are tested first.
                if (handleCosmeticPagerClick(mx, my)) return true;
                var list = visibleCosmetics(); CardLayout layout = cardLayout(list.size());
                for (int i = 0; i < list.size(); i++) {
                    int col = i % layout.columns, row = i / layout.columns;
                    int x = layout.x + col * (layout.cardW + layout.gap);
                    int y = layout.y + row * (layout.cardH + layout.gap);
                    if (inside(mx, my, x, y, layout.cardW, layout.cardH)) {
                        OrbitalVaultData.Cosmetic clicked = list.get(i);
                        // Any left click on a card records it in the viewed history, including
                        // clicks on the star.
                        preferences.recordViewed(clicked.id());
                        // Per-card favorite/wishlist toggle.
                        if (inside(mx, my,
                                x + layout.cardW - 20, y + layout.cardH - 29,
                                18, 18)) {
                            // The bottom-right star means "favorite" on owned cards and "wishlist"
                            // on unowned ones, matching the star drawn by drawCosmeticGrid.
                            if (vault.isOwned(clicked.id())) {
                                preferences.toggleFavorite(clicked.id());
                                status = preferences.isFavorite(clicked.id())
                                    ? "Favorited " + clicked.name() + "."
                                    : "Removed " + clicked.name()
                                        + " from favorites.";
                            } else {
                                preferences.toggleWishlist(clicked.id());
                                status = preferences.isWishlisted(clicked.id())
                                    ? "Wishlisted " + clicked.name() + "."
                                    : "Removed " + clicked.name()
                                        + " from wishlist.";
                            }
                            // Redraw so the heart reflects the new state.
                            cachedCatalogFrame = -1L;
                            // A star click never equips, arms or buys.
                            return true;
                        }
                        handleCosmeticAction(clicked);
                        return true;
                    }
                }
            }
        }
        // Unhandled clicks go to the widgets, such as the edit boxes and header buttons.
        return super.mouseClicked(click, doubled);
    }

    /**
     * Scroll targets in priority order: the wing color popup, the preview canvas (zoom) and the
     * category rail (scroll). Anything else goes to the superclass.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY,
            double horizontalAmount, double verticalAmount) {
        if (wingColorPopupOpen) {
            // If the wing no longer qualifies, the popup is closed and the scroll falls through to
            // the other targets.
            OrbitalVaultData.Cosmetic wing = colorPickerWing();
            var variantList = wing == null ? List.<OrbitalVaultData.WingVariant>of()
                    : vault.wingVariants(wing);
            WingColorPopup popup = wingColorPopup(variantList.size());
            if (popup == null) {
                wingColorPopupOpen = false;
            } else if (inside(mouseX, mouseY, popup.x(), popup.y(),
                    popup.width(), popup.height())) {
                // One row per scroll event whatever the amount; scrolling up (positive) moves
                // toward the first variant. Example: 12 variants with 10 visible rows give a
                // scroll range of 0..2.
                if (verticalAmount != 0) {
                    int maxScroll = Math.max(0, variantList.size()
                            - popup.visibleRows());
                    wingColorPopupScroll = Math.max(0, Math.min(maxScroll,
                            wingColorPopupScroll
                                    - (int) Math.signum(verticalAmount)));
                }
                return true;
            }
        }
        // Each notch changes zoom by 0.12 times the scroll amount, clamped to 0.35..1.65; 1.0
        // scrolled up once becomes 1.12. Marking the zoom as manual stops the per-frame auto-fit
        // from undoing it.
        if (insidePreviewCanvas(mouseX, mouseY) && verticalAmount != 0) {
            previewZoomManuallyChanged = true;
            previewZoom = Math.max(0.35f, Math.min(1.65f, previewZoom + (float) verticalAmount * 0.12f));
            if (skinWidget != null) skinWidget.setPreviewZoom(previewZoom);
            return true;
        }
        // The area below the Cosmetics header. One step per event, clamped so the last row stays
        // at the bottom.
        if (inside(mouseX, mouseY, panelX, cosmeticsHeaderY() + 21,
                navW, Math.max(0, panelY + panelH - cosmeticsHeaderY() - 26))) {
            int max = Math.max(0, COSMETIC_NAVIGATION.length - visibleCategoryRows());
            cosmeticNavScroll = Math.max(0, Math.min(max,
                    cosmeticNavScroll - (int) Math.signum(verticalAmount)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Rotates the preview while a canvas drag is active; otherwise tracks a pressed outfit card in
     * OUTFITS.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent click, double offsetX, double offsetY) {
        if (click.button() == 0 && previewDragging) {
            // 1.1° of yaw per pixel, kept within (−360, 360) by %; 0.6° of pitch per pixel,
            // clamped to ±32°. Example: dragging 100 px right from yaw 300 gives (300 + 110) % 360
            // = 50.
            previewYaw = (previewYaw + (float) offsetX * 1.1F) % 360F;
            previewPitch = Math.max(-32F, Math.min(32F,
                    previewPitch + (float) offsetY * 0.6F));
            if (skinWidget != null) {
                skinWidget.setPreviewYaw(previewYaw);
                skinWidget.setPreviewPitch(previewPitch);
            }
            return true;
        }
        // Records the pointer for the dragged card. The reorder itself happens on release.
        if (click.button() == 0 && section == Section.OUTFITS
                && dragOutfitIndex >= 0
                && outfitConfirmAction == OutfitConfirmAction.NONE) {
            dragCurrentX = click.x();
            dragCurrentY = click.y();
            double dx = dragCurrentX - dragStartX;
            double dy = dragCurrentY - dragStartY;
            // The 16.0 is a squared distance, so the drag starts after more than 4 px of movement;
            // a plain click therefore never reorders.
            if (!dragOutfitMoved && dx * dx + dy * dy > 16.0) {
                dragOutfitMoved = true;
            }
            return true;
        }
        return super.mouseDragged(click, offsetX, offsetY);
    }

    /**
     * Ends a preview rotation, or finishes an outfit card press. A press that never moved past the
     * threshold gives target −1, so the click only selects.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (click.button() == 0 && previewDragging) {
            previewDragging = false;
            return true;
        }
        if (click.button() == 0 && dragOutfitIndex >= 0) {
            int from = dragOutfitIndex;
            int target = dragOutfitMoved
                    ? outfitIndexAt(click.x(), click.y()) : -1;
            // The drag state is reset before the move, so it is cleared even when no move happens.
            dragOutfitIndex = -1;
            dragOutfitMoved = false;
            if (target >= 0 && target != from) {
                String movedName = vault.outfitName(from);
                // On success the editor follows the moved outfit to its new slot, and the status
                // reports the slot number counted from 1.
                if (vault.moveOutfit(from, target)) {
                    outfitEditorIndex = target;
                    syncOutfitEditor();
                    contentReveal = 0.45F;
                    status = "Moved " + movedName + " to slot " + (target + 1) + ".";
                }
            }
            return true;
        }
        return super.mouseReleased(click);
    }

    /**
     * Draws the whole screen on each frame. Fields are reset first, then the backgrounds, the
     * section content and the widgets (via super), then overlays that must sit above the widgets,
     * then the tooltip, the modal and notifications last.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        OrbitalUiMotion.beginScreenIntro(context, openedAtNanos, this.width, this.height);
        // Per-frame reset: tooltips are cleared so only this frame's hover shows, and the catalog
        // cache is invalidated so the frame's first filteredCosmetics call rebuilds the list.
        hoverTooltipTitle = ""; hoverTooltipDetail = ""; vaultRenderFrame++; cachedCatalogFrame = -1L;
        // Must run before the damp calls below, which use the frame time it measures.
        updateAnimationClock();
        contentReveal = damp(contentReveal, 1f, 8.5f);
        cosmeticsExpand = damp(cosmeticsExpand, cosmeticsExpanded ? 1f : 0f, 12f);
        // Dims the world or menu behind the panel.
        context.fill(0, 0, width, height, 0xA9000000);
        OrbitalDraw.shadow(context, panelX, panelY, panelW, panelH, 4);
        OrbitalDraw.roundedRect(context, panelX, panelY, panelW, panelH, 5, 0xFF131018);
        OrbitalDraw.roundedBorder(context, panelX, panelY, panelW, panelH, 5, BORDER);
        // Column backgrounds, then 1 px dividers between rail, main area and preview, and under
        // the header.
        context.fill(panelX, mainY, panelX + navW, panelY + panelH, 0xFF1A1720);
        context.fill(previewX, mainY, panelX + panelW, panelY + panelH, 0xFF17121D);
        context.fill(mainX, mainY, previewX, panelY + panelH, 0xFF1F1B25);
        context.fill(mainX - 1, mainY, mainX, panelY + panelH, DIVIDER);
        context.fill(previewX - 1, mainY, previewX, panelY + panelH, DIVIDER);
        context.fill(panelX, panelY + topH - 1, panelX + panelW, panelY + topH, DIVIDER);
        context.text(font, Component.literal("ORBITAL"), panelX + 38, panelY + 10, 0xFFD8B4FE);
        context.text(font, Component.literal("VAULT"), panelX + 38, panelY + 23, TEXT);
        context.text(font, Component.literal("FIND"), mainX + 12, panelY + 13, MUTED);
        drawVaultTabs(context, mouseX, mouseY);
        if (section == Section.FEATURED && !wishlistOnly) {
            // The Viewed/Clear controls show only on the Store tab outside wishlist view, at the
            // same positions mouseClicked tests.
            drawTinyControl(context, viewedButtonX(), mainY + 4, 70, 18, viewedOnly ? "Recent ON" : "Viewed", inside(mouseX, mouseY, viewedButtonX(), mainY + 4, 70, 18));
            if (viewedOnly) drawTinyControl(context, viewedClearButtonX(), mainY + 4, 45, 18, "Clear", inside(mouseX, mouseY, viewedClearButtonX(), mainY + 4, 45, 18));
        }
        drawNavigation(context, mouseX, mouseY);
        // Stage and back layers are drawn before super, so the preview widget's model appears on
        // top of them.
        drawPreviewStage(context);
        drawPreviewBackLayers(context);

        // Thumbnails are real widgets that super would draw, so they are hidden outside OUTFITS.
        if (section != Section.OUTFITS) hideOutfitThumbnails();
        // Content dispatch. Its order of tests matches mouseClicked's, so what is drawn is also
        // what gets clicked.
        if (section == Section.OUTFITS) {
            drawOutfits(context, mouseX, mouseY);
        } else if (section == Section.FEATURED && !isSearchActive() && !wishlistOnly && !viewedOnly) {
            drawFeaturedStorefront(context, mouseX, mouseY);
        } else if (section == Section.SETS) {
            drawSets(context, mouseX, mouseY);
        } else if (section == Section.EMOTES) {
            drawEmotes(context, mouseX, mouseY);
        } else if (section == Section.SKINS) {
            drawEmptyState(context, "Skin library will live here.");
        } else if (isCatalogGridActive()) {
            drawCosmeticGrid(context, mouseX, mouseY);
        } else {
            drawEmptyState(context, "Nothing here yet.");
        }
        // Visibility is resynced on every frame because some paths change section without going
        // through openSection.
        if (outfitNameField != null) outfitNameField.visible = section == Section.OUTFITS;
        if (searchField != null) searchField.visible = isCosmeticSection(section);
        // Re-fits the zoom on each frame to the currently previewed items unless the user has
        // zoomed by hand.
        if (!previewZoomManuallyChanged) updatePreviewFraming();
        // Draws every registered widget: the preview model, thumbnails, edit boxes and header
        // buttons.
        super.extractRenderState(context, mouseX, mouseY, delta);
        // Drawn after super so the switch glow, confirmation dialog, crystal button and preview
        // controls appear above the widgets.
        drawOutfitSwitchGlow(context);
        if (section == Section.OUTFITS && outfitConfirmAction != OutfitConfirmAction.NONE) drawOutfitConfirmation(context, mouseX, mouseY);
        drawCrystalButton(context);
        drawPreviewFrontLayers(context);
        drawPreviewHeader(context, mouseX, mouseY);
        drawTinyControl(context, expandPreviewX(), expandPreviewY(), 54, 16, "Expand", inside(mouseX, mouseY, expandPreviewX(), expandPreviewY(), 54, 16));
        drawPreviewCameraControls(context, mouseX, mouseY);
        drawWingColorButton(context, mouseX, mouseY);
        // The status line is cut to the main area's width, with a minimum of 80 px.
        if (!status.isBlank()) context.centeredText(font, Component.literal(trimText(status, Math.max(80, mainW - 20))), mainX + mainW / 2, panelY + panelH - 13, MUTED);
        OrbitalButtons.paintButton(context, backButton, null);
        // The header buttons are repainted over their default look: a panel-colored backing, the
        // themed button, then the icon.
        if (giftButton != null && giftButton.visible) {
            context.fill(giftButton.getX(), giftButton.getY(), giftButton.getX() + giftButton.getWidth(), giftButton.getY() + giftButton.getHeight(), 0xFF131018);
            OrbitalButtons.paintButton(context, giftButton, null);
            drawHeaderButtonIcon(context, giftButton, GIFT_HEADER_ICON);
        }
        if (wishlistButton != null && wishlistButton.visible) {
            context.fill(wishlistButton.getX(), wishlistButton.getY(), wishlistButton.getX() + wishlistButton.getWidth(), wishlistButton.getY() + wishlistButton.getHeight(), 0xFF131018);
            OrbitalButtons.paintButton(context, wishlistButton, null);
            drawHeaderButtonIcon(context, wishlistButton, WISHLIST_HEADER_ICON);
            // An accent underline marks the wishlist button while the Store is in wishlist view.
            if (wishlistOnly && section == Section.FEATURED) context.fill(wishlistButton.getX() + 4, wishlistButton.getY() + wishlistButton.getHeight() - 2, wishlistButton.getX() + wishlistButton.getWidth() - 4, wishlistButton.getY() + wishlistButton.getHeight() - 1, 0xFFD8B4FE);
        }
        // The popup is drawn late so it covers the preview controls; it is skipped while a modal
        // is open.
        if (wingColorPopupOpen && !modal.isOpen()) drawWingColorPopup(context, mouseX, mouseY);
        OrbitalUiMotion.endScreenIntro(context, openedAtNanos, this.width, this.height);
        // The tooltip is suppressed under the modal and the wing popup, which have their own
        // content.
        if (!hoverTooltipTitle.isBlank() && !modal.isOpen() && !wingColorPopupOpen) OrbitalTooltip.render(context, width, height, mouseX, mouseY, hoverTooltipTitle, hoverTooltipDetail);
        modal.render(context, width, height, mouseX, mouseY); OrbitalNotifications.get().render(context);
    }

    /**
     * Splits the main width (less 24 px of padding) among the four tabs, at least 30 px each.
     * Example: mainW 643 gives 619 / 4 = 154.
     */
    private int tabWidth() { return Math.max(30, (mainW - 24) / VAULT_TABS.length); }
    /**
     * Uses the same row and widths as drawVaultTabs. The hit box is 19 px high to include the
     * underline.
     */
    private Section tabHit(double mx, double my) {
        int y = panelY + 30, tabW = tabWidth();
        for (int i = 0; i < VAULT_TABS.length; i++) if (inside(mx, my, mainX + 12 + i * tabW, y, tabW, 19)) return VAULT_TABS[i];
        return null;
    }
    private void drawVaultTabs(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        int y = panelY + 30, tabW = tabWidth();
        for (int i = 0; i < VAULT_TABS.length; i++) {
            Section s = VAULT_TABS[i]; int x = mainX + 12 + i * tabW; boolean active = section == s; boolean hover = inside(mouseX, mouseY, x, y, tabW, 19);
            context.fill(x, y, x + tabW - 3, y + 18, active ? 0xFF493064 : hover ? 0xFF30283B : 0xFF231E2A);
            // Below 55 px per tab, short labels replace the full ones so the text fits.
            String label = tabW < 55 ? switch (s) { case FEATURED -> "Shop"; case OUTFITS -> "Looks"; case SETS -> "Sets"; case OWNED -> "Mine"; default -> s.label; } : s.label;
            context.centeredText(font, Component.literal(label), x + (tabW - 3) / 2, y + 5, active ? TEXT : 0xFFBEB3CA);
            if (active) context.fill(x, y + 17, x + tabW - 3, y + 19, 0xFFD8B4FE);
        }
    }
    /**
     * SKINS and GIFTS open their own screens and leave the current section unchanged. Selecting
     * the current section does nothing. Otherwise paging, arming, try-on and the cache are reset,
     * the rail scrolls to show the section and a default selection is made.
     */
    private void openSection(Section target) {
        if (target == Section.SKINS) { if (minecraft != null) minecraft.gui.setScreen(new OrbitalSkinStudioScreen(this)); return; }
        if (target == Section.GIFTS) { if (minecraft != null) minecraft.gui.setScreen(new OrbitalCosmeticGiftScreen(this, null)); return; }
        if (target == section) return;
        section = target;
        wingColorPopupOpen = false;
        if (target != Section.FEATURED) wishlistOnly = false;
        updateWishlistButtonLabel();
        previewOnly = false;
        ensureCategoryVisible(section);
        if (searchField != null) searchField.visible = isCosmeticSection(section);
        if (section == Section.OUTFITS) ensureOutfitThumbnailWidgets();
        // selectDefaultForSection runs after the reset so it sees the new section's filtered list.
        // syncOutfitEditor then refreshes the name field.
        cosmeticPage = 0; setPage = 0; cachedCatalogFrame = -1L; contentReveal = 0f; armedPurchaseId = null; armedSetPurchaseId = null; selectDefaultForSection(); syncOutfitEditor();
        previewZoomManuallyChanged = false;
        updatePreviewFraming();
        status = section == Section.EMOTES ? "Select an emote to preview." : section == Section.SETS ? "Explore bundles and complete cosmetic sets." : section == Section.OUTFITS ? "Select, preview, save and equip your outfits." : section == Section.OWNED ? "Your collection: favorite and equip owned cosmetics." : "Select a cosmetic to preview or equip it.";
    }
    /**
     * The canvas starts 3 px below the stage top and ends 16 px above the camera controls. The
     * Expand and exit-try-on buttons lie inside it, which is why mouseClicked tests them first.
     */
    private boolean insidePreviewCanvas(double x, double y) {
        return inside(x, y, previewX + 8, previewY + 64, Math.max(0, previewW - 16), Math.max(0, cameraControlsY() - previewY - 80));
    }

    /**
     * Skips drawing when the preview column is too short or narrow for a positive stage size.
     */
    private void drawPreviewStage(GuiGraphicsExtractor context) {
        int left = previewX + 8;
        int top = previewY + 61;
        int right = previewX + previewW - 8;
        int bottom = cameraControlsY() - 13;
        if (right <= left || bottom <= top) return;
        OrbitalDraw.roundedRect(context, left, top, right - left, bottom - top, 4, 0xFF21182C);
        OrbitalDraw.roundedBorder(context, left, top, right - left, bottom - top, 4, 0xFF5B3A74);
        context.text(font, Component.literal(previewOnly ? (previewW < 210 ? "TRY-ON" : "TRY-ON • EXIT") : (previewW < 210 ? "LIVE" : "LIVE CHARACTER")), left + 8, top + 7, previewOnly ? 0xFFB3F0CD : 0xFFC8A3F7);
        context.text(font, Component.literal("Drag to rotate"), left + 8, bottom - 13, 0xFF82718E);
    }

    /**
     * Expand sits at the stage's top right, level with the try-on exit control.
     */
    private int expandPreviewX() { return previewX + previewW - 67; }

    private int expandPreviewY() { return previewY + 65; }

    /**
     * Mirrors drawNavigation's geometry: primary rows 22 px apart, then only the scrolled window
     * of Cosmetics rows 17 px apart. While the group is collapsed, its rows cannot be hit.
     */
    private Section navigationHit(double mx, double my) {
        int y = mainY + 12;
        for (Section s : PRIMARY_NAVIGATION) { if (inside(mx, my, panelX + 5, y, navW - 10, 20)) return s; y += 22; }
        if (!cosmeticsExpanded) return null;
        y = cosmeticsHeaderY() + 22;
        int visible = visibleCategoryRows();
        for (int i = cosmeticNavScroll; i < Math.min(COSMETIC_NAVIGATION.length, cosmeticNavScroll + visible); i++) { if (inside(mx, my, panelX + 9, y, navW - 14, 17)) return COSMETIC_NAVIGATION[i]; y += 17; }
        return null;
    }

    /**
     * Draws the rail: primary rows, the Cosmetics header with its expand arrow and scroll hint,
     * the visible category rows, then a sliding indicator for the active section.
     */
    private void drawNavigation(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        int y = mainY + 12;
        for (Section s : PRIMARY_NAVIGATION) { drawNavRow(context, s, panelX + 5, y, navW - 10, 20, mouseX, mouseY, false, 1f); y += 22; }

        int headerY = cosmeticsHeaderY();
        boolean headerHover = inside(mouseX, mouseY, panelX + 5, headerY, navW - 10, 20);
        boolean groupActive = isCosmeticsNavigation(section);
        // The header stays highlighted while any of its categories is active, not just on hover.
        float headerAmount = animatedHover("nav-group:cosmetics", headerHover || groupActive);
        if (headerAmount > 0.01f) context.fill(panelX + 5, headerY, panelX + navW - 5, headerY + 20, blendColor(0xFF1B1B1B, 0xFF292929, headerAmount * 0.82f));
        int cosmeticsColor = groupActive ? 0xFFFFA23F : headerHover ? TEXT : 0xFFFF9D36;
        context.text(font, Component.literal("Cosmetics"), panelX + 13 + Math.round(headerAmount * 2f), headerY + 6, cosmeticsColor);
        context.text(font, Component.literal(cosmeticsExpanded ? "v" : ">"), panelX + navW - 18, headerY + 6, cosmeticsColor);
        // The ↕ hint appears only when the rows do not all fit.
        if (cosmeticsExpanded && COSMETIC_NAVIGATION.length > visibleCategoryRows()) context.text(font, Component.literal("↕"), panelX + navW - 28, headerY + 6, MUTED);

        int childY = headerY + 22;
        int visibleRows = visibleCategoryRows();
        for (int i = cosmeticNavScroll; i < Math.min(COSMETIC_NAVIGATION.length, cosmeticNavScroll + visibleRows); i++) {
            Section s = COSMETIC_NAVIGATION[i];
            // Rows appear one after another as the expand amount grows. Example: at
            // cosmeticsExpand 0.5, row 0 has visibility 0.59 and row 10 has 0.41; at 1.0 every row
            // is fully visible.
            float visibility = clamp01(cosmeticsExpand * 1.18f - i * 0.018f);
            if (visibility > 0.01f) {
                // A row slides in from up to 7 px to the left while it fades in.
                int slideX = -Math.round((1f - easeOutCubic(visibility)) * 7f);
                drawNavRow(context, s, panelX + 9 + slideX, childY, navW - 14, 17, mouseX, mouseY, true, visibility);
            }
            childY += 17;
        }

        // Tab sections use an underline instead, so no rail indicator is drawn for them.
        for (Section primary : VAULT_TABS) if (section == primary) return;
        boolean grouped = isCosmeticsNavigation(section);
        // With the group collapsed, the indicator rests on the Cosmetics header and takes the
        // header's orange; otherwise it follows the active row.
        int targetY = grouped && !cosmeticsExpanded ? headerY : navRowY(section);
        if (Float.isNaN(navIndicatorY)) navIndicatorY = targetY;
        navIndicatorY = damp(navIndicatorY, targetY, 18f);
        boolean sub = grouped && cosmeticsExpanded;
        // Child rows are 17 px high and indented 9 px; primary rows are 20 px high and indented 5
        // px.
        int x = panelX + (sub ? 9 : 5), h = sub ? 17 : 20;
        context.fill(x, Math.round(navIndicatorY), x + 2, Math.round(navIndicatorY) + h, (grouped && !cosmeticsExpanded ? 0xFFFFA23F : section.color));
    }

    /**
     * Draws one rail row. A row that is less than 1 % visible is skipped, and hover only counts
     * once the row is more than 75 % shown.
     */
    private void drawNavRow(GuiGraphicsExtractor context, Section s, int x, int y, int w, int h, int mouseX, int mouseY, boolean sub, float visibility) {
        if (visibility <= .01f) return;
        boolean selected = section == s, hovered = inside(mouseX, mouseY, x, y, w, h) && visibility > .75f;
        // The selected row eases toward 1 and a hovered row toward 0.72. Each row's value is kept
        // in navAnimations between frames.
        float target = selected ? 1f : hovered ? 0.72f : 0f, animation = damp(navAnimations.getOrDefault(s, 0f), target, 16f); navAnimations.put(s, animation);
        // Visibility in 0..1 becomes an alpha in 0..255 for both the row background and the text.
        int alpha = Math.max(0, Math.min(255, Math.round(255f * visibility)));
        if (animation > .01f) context.fill(x, y, x + w, y + h, withAlpha(blendColor(0xFF1B1B1B, selected ? 0xFF292929 : 0xFF252525, animation), Math.round(alpha * .92f)));
        int textX = x + (sub ? 10 : 8) + Math.round(animation * 2f), idleText = selected ? s.color : MUTED, activeText = selected ? s.color : TEXT, textColor = withAlpha(blendColor(idleText, activeText, animation), alpha);
        context.text(font, Component.literal(s.label), textX, y + (h - 8) / 2, textColor);
    }

    /**
     * Draws the crystal balance button on top of the widget. crystalAnimator eases the shown
     * number toward the real balance and pulses the button when it changes.
     */
    private void drawCrystalButton(GuiGraphicsExtractor context) {
        int x = crystalButton.getX(), y = crystalButton.getY(), w = crystalButton.getWidth(), h = crystalButton.getHeight();
        int shown = crystalAnimator.update(vault.crystals());
        float pulse = crystalAnimator.pulse();
        int fill = OrbitalUiMotion.mix(crystalButton.isHovered() ? 0xFF2C1A4C : 0xFF1B1030, 0xFF4A2C63, pulse * 0.70f);
        OrbitalDraw.roundedRect(context, x, y, w, h, 3, fill);
        OrbitalDraw.roundedBorder(context, x, y, w, h, 3, crystalButton.isHovered() || pulse > 0.08f ? 0xFFA855F7 : 0xFF3D2467);
        // The icon grows by up to 2 px with the pulse. Narrow buttons (under 65 px) use a 9 px
        // icon and move the number closer.
        int icon = (w < 65 ? 9 : 12) + Math.round(pulse * 2.0f), iconY = y + (h - icon) / 2;
        context.blit(RenderPipelines.GUI_TEXTURED, CRYSTAL, x + (w < 65 ? 4 : 8), iconY, 0.0f, 0.0f, icon, icon, 32, 32, 32, 32);
        context.centeredText(font, Component.literal(format(shown)), x + (w < 65 ? 33 : 52), y + 7, TEXT);
        if (crystalButton.isHovered()) { hoverTooltipTitle = "Orbital Crystals"; hoverTooltipDetail = "Your cosmetic currency • click to open the Crystal Shop"; }
    }
    /**
     * null is never recent. Every PET-slot cosmetic counts as recent, as does any ID in
     * RECENT_NON_PET_IDS.
     */
    private boolean isRecentDrop(OrbitalVaultData.Cosmetic cosmetic) { return cosmetic != null && (cosmetic.slot() == OrbitalVaultData.Slot.PET || RECENT_NON_PET_IDS.contains(cosmetic.id())); }
    // With a connected server that lists store items, only items it marks available are allowed.
    private boolean serverAllowsCosmetic(OrbitalVaultData.Cosmetic cosmetic) {
        // While offline, or while the server lists no store items, every cosmetic is allowed. Once
        // it lists items, an unlisted cosmetic is refused.
        if (cosmetic == null) return false;
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        if (network.isConnected() && !network.storeItems().isEmpty()) { OrbitalSocialNetwork.StoreItem item = network.storeItem(cosmetic.id()); return item != null && item.available(); }
        return true;
    }
    /**
     * Ignores null (vault.find can return it) and any ID already in the list. The linear scan is
     * acceptable at store list sizes.
     */
    private void addUniqueCosmetic(List<OrbitalVaultData.Cosmetic> out, OrbitalVaultData.Cosmetic cosmetic) { if (cosmetic == null) return; for (OrbitalVaultData.Cosmetic existing : out) if (existing.id().equals(cosmetic.id())) return; out.add(cosmetic); }

    /**
     * Builds one bucket's list: the server's available items tagged with the bucket name first,
     * then local additions. NEW always adds the local recent drops; POPULAR and LIMITED use local
     * rules only while no live store list exists.
     */
    private List<OrbitalVaultData.Cosmetic> storefrontCosmetics(FeaturedBucket bucket) {
        List<OrbitalVaultData.Cosmetic> out = new ArrayList<>();
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        if (network.isConnected() && !network.storeItems().isEmpty()) {
            String category = bucket.name();
            for (OrbitalSocialNetwork.StoreItem item : network.storeItems()) {
                if (item.available() && item.category(category)) addUniqueCosmetic(out, vault.find(item.id()));
            }
        }
        if (bucket == FeaturedBucket.NEW) {
            // Recent drops go through serverAllowsCosmetic, so a live store can still hide them.
            for (OrbitalVaultData.Cosmetic cosmetic : OrbitalVaultData.catalog()) if (isRecentDrop(cosmetic) && serverAllowsCosmetic(cosmetic)) addUniqueCosmetic(out, cosmetic);
        } else if (network.isConnected() && !network.storeItems().isEmpty()) {
            // Live store: only the server's categories are used.
        } else if (bucket == FeaturedBucket.POPULAR) {
            // Offline fallback: every priced cosmetic counts as popular.
            for (OrbitalVaultData.Cosmetic cosmetic : OrbitalVaultData.catalog()) if (cosmetic.price() > 0) addUniqueCosmetic(out, cosmetic);
        } else if (bucket == FeaturedBucket.LIMITED) {
            for (OrbitalVaultData.Cosmetic cosmetic : OrbitalVaultData.catalog()) {
                // Counts as limited if its rarity is MYTHIC or higher in declaration order, or if
                // it is animated.
                if (cosmetic.rarity().ordinal() >= OrbitalVaultData.Rarity.MYTHIC.ordinal() || cosmetic.animated()) addUniqueCosmetic(out, cosmetic);
            }
        }
        out.sort(COSMETIC_STORE_ORDER);
        // Rotate the New list by one page of eight items every minute.
        if (bucket == FeaturedBucket.NEW && out.size() > 8) {
            int pageSize = 8;
            // Rotates the start of the list, not its contents. Example: 20 items give pageCount 3;
            // in minute 7 of the epoch, 7 % 3 = 1 gives offset 8, so items 8–19 come first and
            // items 0–7 wrap to the end.
            int pageCount = (out.size() + pageSize - 1) / pageSize;
            int page = (int) ((System.currentTimeMillis() / 60000L) % pageCount);
            int offset = page * pageSize;
            List<OrbitalVaultData.Cosmetic> rotated = new ArrayList<>(out.size());
            for (int i = 0; i < out.size(); i++) rotated.add(out.get((offset + i) % out.size()));
            return rotated;
        }
        return out;
    }

    /** ORBITAL store FEATURED category filtered to available server-owned cosmetics. */
    private List<OrbitalVaultData.Cosmetic> serverFeaturedCosmetics() {
        // Empty while offline or without a store list. The heroes then fall back to local buckets.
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

    /**
     * A linear search of the static set list by ID. A null ID, or one that is not found, returns
     * null.
     */
    private OrbitalVaultData.CosmeticSet findSet(String id) {
        if (id == null) return null;
        for (OrbitalVaultData.CosmeticSet set : OrbitalVaultData.sets()) if (set.id().equals(id)) return set;
        return null;
    }

    /**
     * Allowed while offline or when the server lists no bundles. A listed bundle follows its
     * available flag; a set missing from a non-empty list is refused.
     */
    private boolean serverAllowsSet(OrbitalVaultData.CosmeticSet set) {
        if (set == null) return false;
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        if (!network.isConnected() || network.storeBundles().isEmpty()) return true;
        for (OrbitalSocialNetwork.StoreBundle bundle : network.storeBundles()) {
            if (bundle.id().equals(set.id())) return bundle.available();
        }
        return false;
    }

    /**
     * While a live bundle list exists, only available bundles tagged FEATURED (in any letter case)
     * are taken. Otherwise the local sortedSets list is used.
     */
    private List<OrbitalVaultData.CosmeticSet> storefrontSets() {
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        List<OrbitalVaultData.CosmeticSet> out = new ArrayList<>();
        if (network.isConnected() && !network.storeBundles().isEmpty()) {
            for (OrbitalSocialNetwork.StoreBundle bundle : network.storeBundles()) {
                if (!bundle.available()) continue;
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
        // A vehicle set is listed first only if it passed the source filter above and
        // serverAllowsSet. Otherwise it is left out completely, since the loop below skips vehicle
        // IDs.
        for (String id : VEHICLE_SET_IDS) {
            OrbitalVaultData.CosmeticSet set = findSet(id);
            if (set != null && serverAllowsSet(set) && out.stream().anyMatch(s -> s.id().equals(id))) ordered.add(set);
        }
        List<OrbitalVaultData.CosmeticSet> rest = new ArrayList<>();
        for (OrbitalVaultData.CosmeticSet set : out) {
            boolean vehicle = VEHICLE_SET_IDS.contains(set.id());
            if (!vehicle) rest.add(set);
        }
        rest.sort(SET_STORE_ORDER);
        ordered.addAll(rest);
        // The copy detaches the result from ordered rather than returning a subList view.
        if (ordered.size() > 8) return new ArrayList<>(ordered.subList(0, 8));
        return ordered;
    }

    /**
     * Rebuilt on every call, so the number and order of heroes can change with the minute, the
     * connection and the store lists. Order: pet spotlights, the rotating vehicle bundle, the
     * server's featured pick, the first storefront set, then the top of the NEW, POPULAR and
     * LIMITED buckets.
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
            // Picks one vehicle set by the minute of the epoch. With four IDs, minute 9 selects
            // index 1.
            int index = (int) ((System.currentTimeMillis() / 60000L) % VEHICLE_SET_IDS.size());
            OrbitalVaultData.CosmeticSet vehicleSet = findSet(VEHICLE_SET_IDS.get(index));
            if (vehicleSet != null && serverAllowsSet(vehicleSet)) {
                heroes.add(new FeaturedHero("NEW BUNDLE", vehicleSet.name(), "Matching Summer Vehicle hat, ride and balloon bundled together at a discount.", vehicleSet.accent(), FeaturedBucket.FEATURED_SET, null, vehicleSet));
            }
        }
        List<OrbitalVaultData.Cosmetic> featured = serverFeaturedCosmetics();
        if (!featured.isEmpty()) {
            OrbitalVaultData.Cosmetic c = featured.get(0);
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
     * An arrow-chosen hero stays for 25 s; after that the hero advances every 6.5 s counted from
     * when the screen opened. Example: 20 s after opening, 20000 / 6500 = 3, so hero 3 (wrapped by
     * the list size).
     */
    private int currentFeaturedHeroIndex() {
        List<FeaturedHero> heroes = featuredHeroes();
        if (heroes.isEmpty()) return 0;
        long now = System.currentTimeMillis();
        if (featuredHeroOverrideIndex >= 0 && now < featuredHeroOverrideExpiresAtMs) {
            return Math.floorMod(featuredHeroOverrideIndex, heroes.size());
        }
        long elapsedMs = Math.max(0L, (System.nanoTime() - openedAtNanos) / 1_000_000L);
        return (int) ((elapsedMs / 6500L) % heroes.size());
    }

    private FeaturedHero currentFeaturedHero() {
        // This computes featuredHeroes a second time inside currentFeaturedHeroIndex. If the
        // minute rolls over between the two calls, the index was taken in a list of a different
        // size, so it is wrapped into this one.
        List<FeaturedHero> heroes = featuredHeroes();
        if (heroes.isEmpty()) return null;
        // heroes.size() is non-zero here because of the empty check above.
        return heroes.get(currentFeaturedHeroIndex() % heroes.size());
    }

    /**
     * Steps from the hero currently shown and wraps around; with 5 heroes, stepping back from 0
     * gives 4. The override then holds for 25 s and the content reveal replays.
     */
    private void stepFeaturedHero(int delta) {
        List<FeaturedHero> heroes = featuredHeroes();
        if (heroes.isEmpty()) return;
        featuredHeroOverrideIndex = Math.floorMod(currentFeaturedHeroIndex() + delta, heroes.size());
        featuredHeroOverrideExpiresAtMs = System.currentTimeMillis() + 25000L;
        contentReveal = 0.0F;
    }

    /**
     * Hero geometry shared by drawFeaturedStorefront and handleFeaturedClick. Windows shorter than
     * 400 px move the hero 7 px up; the bucket tabs sit 20 px below the hero.
     */
    private int featuredHeroX() { return mainX + 12; }
    private int featuredHeroY() { return mainY + (mainH < 400 ? 27 : 34); }
    private int featuredHeroW() { return Math.max(150, mainW - 24); }
    private int featuredHeroH() { return 126; }
    private int featuredTabsY() { return featuredHeroY() + featuredHeroH() + 20; }

    private record FeaturedGridLayout(int x, int y, int cardW, int cardH, int gap, int columns) {}

    /**
     * Uses four columns from 420 px of main width, otherwise three, with card width clamped to
     * 86..112. Example: mainW 643 gives (643 − 24 − 18) / 4 = 150, clamped to 112. Set cards are 2
     * px taller.
     */
    private FeaturedGridLayout featuredGridLayout(boolean sets) {
        int gap = 6;
        int columns = mainW >= 420 ? 4 : 3;
        int available = mainW - 24 - (gap * (columns - 1));
        int cardW = Math.max(86, Math.min(112, available / columns));
        int cardH = sets ? 84 : 82;
        return new FeaturedGridLayout(mainX + 12, featuredTabsY() + 24, cardW, cardH, gap, columns);
    }

    /**
     * Owned items toggle between EQUIP and REMOVE; unowned ones show PREVIEW until armed and BUY
     * NOW after that, matching the steps of handleCosmeticAction.
     */
    private String cosmeticActionLabel(OrbitalVaultData.Cosmetic cosmetic) {
        if (vault.isOwned(cosmetic.id())) return vault.isEquipped(cosmetic.id()) ? "REMOVE" : "EQUIP";
        return cosmetic.id().equals(armedPurchaseId) ? "BUY NOW" : "PREVIEW";
    }

    /**
     * The set counterpart of cosmeticActionLabel, following the steps of handleSetAction.
     */
    private String setActionLabel(OrbitalVaultData.CosmeticSet set) {
        if (vault.isSetOwned(set)) return vault.isSetEquipped(set) ? "REMOVE" : "EQUIP";
        return set.id().equals(armedSetPurchaseId) ? "BUY NOW" : "PREVIEW";
    }

    /**
     * Vehicle IDs are checked before the slot, because vehicles share the BACK slot but have their
     * own section. Slots without a section map to OWNED.
     */
    private Section sectionFor(OrbitalVaultData.Cosmetic cosmetic) {
        if (isVehicleCosmetic(cosmetic)) return Section.VEHICLES;
        return switch (cosmetic.slot()) {
            case CAPE -> Section.CAPES; case HEADWEAR -> Section.HAT; case EARS -> Section.EARS; case BACK -> Section.BACK; case WINGS -> Section.WINGS; case HANDHELD -> Section.HANDHELD; case BALLOON -> Section.BALLOONS; case PET -> Section.PETS; default -> Section.OWNED;
        };
    }

    /**
     * Vehicles are recognized by four fixed IDs, the same back pieces listed in
     * RECENT_NON_PET_IDS.
     */
    private static boolean isVehicleCosmetic(OrbitalVaultData.Cosmetic cosmetic) {
        if (cosmetic == null) return false;
        return cosmetic.id().equals("back_bus") || cosmetic.id().equals("back_car") || cosmetic.id().equals("back_motorcycle") || cosmetic.id().equals("back_van");
    }

    /**
     * Jumps to the hero's set or category and selects it. section is assigned directly, so
     * openSection's resets (arming, try-on, search field visibility) do not run here;
     * extractRenderState resyncs the search field on the next frame.
     */
    private void openHeroDetails(FeaturedHero hero) {
        if (hero == null) return;
        if (hero.isSet()) {
            section = Section.SETS; selectedSet = hero.set(); setPage = 0; contentReveal = 0.0F; status = "Opened " + hero.set().name() + " in Sets.";
        } else if (hero.cosmetic() != null) {
            section = sectionFor(hero.cosmetic()); selectedCosmetic = hero.cosmetic(); cosmeticPage = 0; contentReveal = 0.0F; status = "Opened " + hero.cosmetic().name() + " in " + section.label + ".";
        }
    }

    // Featured storefront: the hero panel, the bucket tabs and the cosmetic or set card grids.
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
        int accent = hero.accent();
        OrbitalDraw.roundedRect(g, heroX, heroY, heroW, heroH, 4, blendColor(CARD, CARD_HOVER, heroHoverAmount * 0.65F));
        OrbitalDraw.roundedBorder(g, heroX, heroY, heroW, heroH, 4, heroHover ? accent : BORDER);
        g.fill(heroX, heroY + heroH - 3, heroX + heroW, heroY + heroH, accent);
        // Ribbon + controls.
        int ribbonW = Math.max(50, font.width(hero.ribbon()) + 12);
        // The ribbon is at least 50 px wide, or the text width plus 12 px of padding.
        g.fill(heroX + 12, heroY + 10, heroX + 12 + ribbonW, heroY + 22, 0xFF252525);
        OrbitalDraw.border(g, heroX + 12, heroY + 10, ribbonW, 12, accent);
        g.centeredText(font, Component.literal(hero.ribbon()), heroX + 12 + ribbonW / 2, heroY + 12, accent);
        // These arrow boxes match the first two hit tests in handleFeaturedClick.
        drawTinyControl(g, heroX + heroW - 40, heroY + 9, 16, 16, "<", inside(mouseX, mouseY, heroX + heroW - 40, heroY + 9, 16, 16));
        drawTinyControl(g, heroX + heroW - 20, heroY + 9, 16, 16, ">", inside(mouseX, mouseY, heroX + heroW - 20, heroY + 9, 16, 16));

        g.text(font, Component.literal(hero.title()), heroX + 14, heroY + 34, TEXT);
        g.text(font, Component.literal(trimText(hero.subtitle(), heroW - 140)), heroX + 14, heroY + 48, MUTED);
        if (hero.isSet()) {
            List<OrbitalVaultData.Cosmetic> setItems = new ArrayList<>();
            for (String id : hero.set().cosmeticIds()) {
                OrbitalVaultData.Cosmetic item = vault.find(id);
                if (item != null) setItems.add(item);
            }
            // Up to two pieces are spaced 30 px apart, more than two 24 px apart.
            int spacing = setItems.size() <= 2 ? 30 : 24;
            int previewX = heroX + 34;
            int previewY = heroY + 101;
            // The saving is the full price minus the store bundle price, never below zero, and is
            // only mentioned when positive.
            int saving = Math.max(0, vault.setFullPrice(hero.set()) - vault.storeSetPrice(hero.set()));
            String setMeta = hero.set().rarity().label() + " • " + setItems.size() + " pieces" + (saving > 0 ? " • Save " + format(saving) : "");
            g.text(font, Component.literal(trimText(setMeta, heroW - 135)), heroX + 14, heroY + 73, hero.set().rarity().color());
            for (int i = 0; i < setItems.size(); i++) {
                drawCosmeticMiniPreview(g, setItems.get(i), previewX + i * spacing, previewY);
            }
        } else {
            OrbitalVaultData.Cosmetic heroCosmetic = hero.cosmetic();
            if (heroCosmetic != null) {
                // The position is used as the phase offset, so CELESTIAL text shimmers out of step
                // with other cards.
                int rarityColor = rarityDisplayColor(heroCosmetic.rarity(), heroX + heroY);
                String meta = heroCosmetic.rarity().label() + " • " + (heroCosmetic.animated() ? "Animated" : heroCosmetic.slot().name());
                g.text(font, Component.literal(trimText(meta, heroW - 135)), heroX + 14, heroY + 73, rarityColor);
                drawCosmeticMiniPreview(g, heroCosmetic, heroX + 38, heroY + 101);
            }
        }
        // The Open and action buttons: 82 px wide at hero-relative y 38 and 62, the same boxes
        // handleFeaturedClick tests.
        int buttonW = 82;
        int buttonX = heroX + heroW - buttonW - 12;
        int primaryY = heroY + 38;
        int actionY = heroY + 62;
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
        // NEW explains the minute rotation. Other buckets show the active store event when there
        // is one, otherwise the sort order.
        String hint = featuredBucket == FeaturedBucket.NEW
                ? "Latest drops + pets • rotates every 1 min"
                : activeEvent == null
                ? "Server-curated storefront • rarity ↓ • price ↓"
                : "Event • " + activeEvent.name() + (activeEvent.description().isBlank() ? "" : " — " + activeEvent.description());
        g.text(font, Component.literal(trimText(hint, Math.max(120, mainW - 170))), mainX + 12, sortHintY, activeEvent == null ? 0xFF7D7D7D : 0xFFD8B4FE);
        long rotationNow = System.currentTimeMillis();
        if (featuredBucket == FeaturedBucket.NEW) {
            // Counts down to the next whole minute, when storefrontCosmetics rotates. Example: 45
            // 000 ms into the minute gives 15 000 ms, shown as 00:00:15.
            long untilDrop = 60_000L - (rotationNow % 60_000L);
            String refresh = "Refresh " + formatRemaining(untilDrop);
            int refreshWidth = font.width(refresh);
            g.text(font, Component.literal(refresh), mainX + mainW - refreshWidth - 12, sortHintY, 0xFFD8B4FE);
        } else {
            // Shown only while the server's restock time is still in the future.
            long storeRestock = OrbitalSocialNetwork.get().storeRefreshAt();
            if (storeRestock > rotationNow) {
                String refresh = "Refresh " + formatRemaining(storeRestock - rotationNow);
                int refreshWidth = font.width(refresh);
                g.text(font, Component.literal(refresh), mainX + mainW - refreshWidth - 12, sortHintY, 0xFFD8B4FE);
            }
        }

        // Category row.
        int tabsY = featuredTabsY();
        // Each tab is as wide as its label plus 16 px, at least 48 px. handleFeaturedClick repeats
        // this loop to find the clicked tab.
        int tabX = mainX + 12;
        int tabGap = 6;
        for (FeaturedBucket bucket : FeaturedBucket.values()) {
            int tabW = Math.max(48, font.width(bucket.label) + 16);
            boolean selected = featuredBucket == bucket;
            boolean hover = inside(mouseX, mouseY, tabX, tabsY, tabW, 18);
            g.fill(tabX, tabsY, tabX + tabW, tabsY + 18, selected ? 0xFF31233D : hover ? 0xFF2E2E2E : 0xFF252525);
            OrbitalDraw.border(g, tabX, tabsY, tabW, 18, selected ? bucket.color : hover ? 0xFFA855F7 : BORDER);
            g.centeredText(font, Component.literal(bucket.label), tabX + tabW / 2, tabsY + 5, selected ? bucket.color : TEXT);
            tabX += tabW + tabGap;
        }

        if (featuredBucket == FeaturedBucket.FEATURED_SET) {
            List<OrbitalVaultData.CosmeticSet> sets = storefrontSets();
            FeaturedGridLayout layout = featuredGridLayout(true);
            // At most two rows are shown; the storefront has no pager.
            int limit = Math.min(sets.size(), layout.columns * 2);
            for (int i = 0; i < limit; i++) {
                OrbitalVaultData.CosmeticSet set = sets.get(i);
                int col = i % layout.columns;
                int row = i / layout.columns;
                int x = layout.x + col * (layout.cardW + layout.gap);
                int y = layout.y + row * (layout.cardH + layout.gap);
                boolean hover = inside(mouseX, mouseY, x, y, layout.cardW, layout.cardH);
                int rarityColor = rarityDisplayColor(set.rarity(), x + y + i * 7);
                OrbitalDraw.roundedRect(g, x, y, layout.cardW, layout.cardH, 4, hover ? CARD_HOVER : CARD);
                OrbitalDraw.roundedBorder(g, x, y, layout.cardW, layout.cardH, 4, selectedSet != null && selectedSet.id().equals(set.id()) ? 0xFFD8B4FE : hover ? rarityColor : BORDER);
                g.fill(x, y + layout.cardH - 3, x + layout.cardW, y + layout.cardH, rarityColor);
                g.text(font, Component.literal(set.rarity().label()), x + 5, y + 5, rarityColor);
                List<OrbitalVaultData.Cosmetic> setItems = new ArrayList<>();
                for (String id : set.cosmeticIds()) {
                    OrbitalVaultData.Cosmetic item = vault.find(id);
                    if (item != null) setItems.add(item);
                }
                int spacing = setItems.size() <= 2 ? 20 : 16;
                // Centers the preview row on the card. Three items at 16 px spacing span 32 px, so
                // the first one starts 16 px left of center. With an empty list, (0 - 1) * spacing
                // / 2 works out to 0 after integer division and nothing is drawn.
                int previewX = x + layout.cardW / 2 - ((setItems.size() - 1) * spacing) / 2;
                for (int previewIndex = 0; previewIndex < setItems.size(); previewIndex++) {
                    drawCosmeticMiniPreview(g, setItems.get(previewIndex), previewX + previewIndex * spacing, y + 29);
                }
                g.centeredText(font, Component.literal(trimText(set.name(), layout.cardW - 8)), x + layout.cardW / 2, y + 51, TEXT);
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
                OrbitalDraw.roundedRect(g, x, y, layout.cardW, layout.cardH, 4, hover ? CARD_HOVER : CARD);
                OrbitalDraw.roundedBorder(g, x, y, layout.cardW, layout.cardH, 4, selectedCosmetic != null && selectedCosmetic.id().equals(c.id()) ? 0xFFD8B4FE : hover ? rarityColor : BORDER);
                g.fill(x, y + layout.cardH - 3, x + layout.cardW, y + layout.cardH, rarityColor);
                if (c.animated()) {
                    g.fill(x + 4, y + 4, x + 29, y + 15, 0xFF234B61);
                    g.centeredText(font, Component.literal("ANIM"), x + 16, y + 6, 0xFF7BE9FF);
                }
                OrbitalSocialNetwork.StoreItem liveItem = OrbitalSocialNetwork.get().storeItem(c.id());
                if (liveItem != null && liveItem.onSale()) {
                    // The SALE badge moves right when the ANIM badge takes the corner.
                    int saleX = c.animated() ? x + 32 : x + 4;
                    g.fill(saleX, y + 4, saleX + 25, y + 15, 0xFF7A2F66);
                    g.centeredText(font, Component.literal("SALE"), saleX + 12, y + 6, 0xFFFFA8E6);
                }
                drawCosmeticMiniPreview(g, c, x + layout.cardW / 2, y + 24);
                g.centeredText(font, Component.literal(trimText(c.name(), layout.cardW - 8)), x + layout.cardW / 2, y + 44, TEXT);
                g.centeredText(font, Component.literal(c.rarity().label()), x + layout.cardW / 2, y + 57, rarityColor);
                if (vault.isOwned(c.id())) g.centeredText(font, Component.literal(vault.isEquipped(c.id()) ? "EQUIPPED" : "OWNED"), x + layout.cardW / 2, y + 70, 0xFF6FEA88);
                else {
                    drawPrice(g, vault.storePrice(c), x + layout.cardW / 2, y + 69);
                    boolean wishlisted = preferences.isWishlisted(c.id());
                    // Only unowned cards get a star; handleFeaturedClick tests a 20x18 box at the
                    // same corner.
                    g.text(font, Component.literal(wishlisted ? "★" : "☆"), x + layout.cardW - 16, y + 6, wishlisted ? 0xFFFFC85A : MUTED);
                }
            }
        }
    }

    /**
     * Hit-tests the storefront in the order drawFeaturedStorefront lays it out: hero arrows, the
     * hero's buttons, the rest of the hero body, the bucket tabs, then the card grid. The arrows
     * and buttons sit inside the hero rectangle, so they must come before the body test.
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
            // Each arrow only moves the hero carousel; it never changes the selection.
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
        // A click anywhere else on the hero acts like the action button.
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
        // Must repeat the tab width math of drawFeaturedStorefront exactly, or clicks land on the
        // wrong tab.
        int tabX = mainX + 12;
        int tabGap = 6;
        for (FeaturedBucket bucket : FeaturedBucket.values()) {
            int tabW = Math.max(48, font.width(bucket.label) + 16);
            if (inside(mx, my, tabX, tabsY, tabW, 18)) {
                featuredBucket = bucket;
                contentReveal = 0.0F;
                return true;
            }
            tabX += tabW + tabGap;
        }

        if (featuredBucket == FeaturedBucket.FEATURED_SET) {
            List<OrbitalVaultData.CosmeticSet> sets = storefrontSets();
            FeaturedGridLayout layout = featuredGridLayout(true);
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
                        // Toggling the wishlist here does not arm or equip the item.
                        preferences.toggleWishlist(clicked.id());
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

    /**
     * Grid geometry for catalog cards, produced by cardLayout and shared by drawing, clicking and
     * paging.
     */
    private record CardLayout(int x, int y, int cardW, int cardH, int gap, int columns) {}

    /**
     * Draws one page of the filtered catalog: a wishlist or collection header, the filter chips,
     * then each card with badges, preview, name, rarity, price and star, and finally the pager.
     */
    private void drawCosmeticGrid(GuiGraphicsExtractor g, int mx, int my) {
        List<OrbitalVaultData.Cosmetic> list = visibleCosmetics();
        CardLayout l = cardLayout(list.size());

        if (section == Section.FEATURED && wishlistOnly) {
            // The wishlist count covers the whole catalog, not just the current page: unowned
            // items that are wishlisted.
            int wished = 0;
            for (OrbitalVaultData.Cosmetic entry : OrbitalVaultData.catalog()) {
                if (!vault.isOwned(entry.id()) && preferences.isWishlisted(entry.id())) {
                    wished++;
                }
            }
            g.text(font, Component.literal("MY WISHLIST  •  " + wished + " cosmetics"), mainX + 12, mainY + 6, 0xFFD8B4FE);
        }
        if (section == Section.OWNED) {
            int owned = 0;
            for (OrbitalVaultData.Cosmetic item : OrbitalVaultData.catalog()) {
                if (vault.isOwned(item.id())) owned++;
            }
            // The collection counter divides owned items by the full catalog size.
            g.text(font, Component.literal("My collection  " + owned + " / " + OrbitalVaultData.catalog().size()), mainX + 12, mainY + 6, 0xFFD5C2EF);
        }
        drawCatalogFilters(g, mx, my);
        // The empty message is chosen by the active mode, search first.
        if (list.isEmpty()) {
            drawEmptyState(g, isSearchActive()
                    ? "No matching cosmetics."
                    : wishlistOnly ? "Wishlist empty. Star an unowned cosmetic in the Store."
                    : viewedOnly ? "No recently viewed cosmetics yet." : "No items in this category yet.");
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            OrbitalVaultData.Cosmetic c = list.get(i);
            int col = i % l.columns;
            int row = i / l.columns;
            int x = l.x + col * (l.cardW + l.gap);
            int y = l.y + row * (l.cardH + l.gap);
            boolean hot = inside(mx, my, x, y, l.cardW, l.cardH);
            if (hot) {
                hoverTooltipTitle = c.name();
                // Builds the hover tooltip from rarity, ownership or price, plus a sale note with
                // the original store price, a remaining-time countdown and the seasonal tag when
                // present.
                OrbitalSocialNetwork.StoreItem store = OrbitalSocialNetwork.get().storeItem(c.id());
                StringBuilder tooltip = new StringBuilder(c.rarity().label())
                        .append(" • ")
                        .append(vault.isOwned(c.id())
                                ? (vault.isEquipped(c.id()) ? "Equipped" : "Owned")
                                : format(vault.storePrice(c)) + " crystals");
                if (store != null && store.onSale()) {
                    tooltip.append(" • SALE (was ").append(format(store.price())).append(")");
                }
                if (store != null && store.availableUntil() > System.currentTimeMillis()) {
                    tooltip.append(" • Ends ").append(formatRemaining(store.availableUntil() - System.currentTimeMillis()));
                }
                if (store != null && store.seasonal() != null && !store.seasonal().isBlank()) {
                    tooltip.append(" • ").append(store.seasonal());
                }
                hoverTooltipDetail = tooltip.toString();
            }
            boolean owned = vault.isOwned(c.id());
            boolean equipped = vault.isEquipped(c.id());
            boolean selected = selectedCosmetic != null && selectedCosmetic.id().equals(c.id());
            float hover = animatedHover("cosmetic:" + c.id(), hot);
            float reveal = staggeredReveal(i);
            // Cards slide up by up to 11 px during the reveal and lift 3 px on hover. Clicks still
            // use the base position.
            int drawY = y + Math.round((1f - reveal) * 11f) - Math.round(hover * 3f);
            // Only the card last acted on pulses, for the duration that actionPulse uses.
            float pulse = c.id().equals(lastCosmeticActionId) ? OrbitalUiMotion.actionPulse(lastCosmeticActionNanos, 0.34f) : 0f;

            int seed = i * 37 + x + drawY;
            int border = rarityDisplayColor(c.rarity(), seed);
            // CELESTIAL cards get two faint outer halos, 2 px and 1 px outside the card.
            if (c.rarity() == OrbitalVaultData.Rarity.CELESTIAL) {
                OrbitalDraw.border(g, x - 2, drawY - 2, l.cardW + 4, l.cardH + 4, withAlpha(border, 0x35));
                OrbitalDraw.border(g, x - 1, drawY - 1, l.cardW + 2, l.cardH + 2, withAlpha(border, 0x72));
            }
            int fill = blendColor(CARD, CARD_HOVER, hover);
            OrbitalDraw.roundedRect(g, x, drawY, l.cardW, l.cardH, 4, fill);
            // A CELESTIAL card always keeps its shimmering border. For the rest, selected beats
            // equipped, which beats hover.
            int outer = c.rarity() == OrbitalVaultData.Rarity.CELESTIAL
                    ? border : selected ? 0xFFD8B4FE : equipped ? 0xFFA855F7 : hot ? border : BORDER;
            OrbitalDraw.roundedBorder(g, x, drawY, l.cardW, l.cardH, 4, outer);
            if (pulse > 0.01f) {
                // The pulse ring grows from 1 to 4 px out with alpha up to 150; (alpha << 24) |
                // rgb puts the alpha into the top byte.
                int grow = 1 + Math.round(pulse * 3f);
                int alpha = Math.round(150f * pulse);
                OrbitalDraw.border(g, x - grow, drawY - grow, l.cardW + grow * 2, l.cardH + grow * 2, (alpha << 24) | 0xA855F7);
            }
            if (c.rarity() == OrbitalVaultData.Rarity.CELESTIAL) {
                drawCelestialGradient(g, x, drawY + l.cardH - 3, l.cardW, 3, i * 23);
            } else {
                g.fill(x, drawY + l.cardH - 3, x + l.cardW, drawY + l.cardH, border);
            }

            if (c.animated()) {
                g.fill(x + 4, drawY + 4, x + 31, drawY + 15, 0xFF234B61);
                g.centeredText(font, Component.literal("ANIM"), x + 17, drawY + 6, 0xFF7BE9FF);
            }
            OrbitalSocialNetwork.StoreItem storeItem = OrbitalSocialNetwork.get().storeItem(c.id());
            if (storeItem != null && storeItem.onSale()) {
                int saleX = c.animated() ? x + 34 : x + 4;
                g.fill(saleX, drawY + 4, saleX + 25, drawY + 15, 0xFF7A2F66);
                g.centeredText(font, Component.literal("SALE"), saleX + 12, drawY + 6, 0xFFFFA8E6);
            }
            // The top-right corner shows ON for equipped, ✓ for owned, or BUY for an armed,
            // unowned item.
            if (owned) {
                int badgeW = equipped ? 22 : 13;
                g.fill(x + l.cardW - badgeW - 4, drawY + 4, x + l.cardW - 4, drawY + 15, equipped ? 0xFF2D7441 : 0xFF333333);
                g.centeredText(font, Component.literal(equipped ? "ON" : "✓"), x + l.cardW - 4 - badgeW / 2, drawY + 6, equipped ? 0xFF7CFF9A : 0xFF6FEA88);
            } else if (c.id().equals(armedPurchaseId)) {
                g.fill(x + l.cardW - 27, drawY + 4, x + l.cardW - 4, drawY + 15, 0xFF6D3A76);
                g.centeredText(font, Component.literal("BUY"), x + l.cardW - 15, drawY + 6, 0xFFFFA7FF);
            }

            int previewCenterY = drawY + 27;
            drawCosmeticMiniPreview(g, c, x + l.cardW / 2, previewCenterY);
            String name = trimText(c.name(), l.cardW - 10);
            g.centeredText(font, Component.literal(name), x + l.cardW / 2, drawY + 53, TEXT);
            g.centeredText(font, Component.literal(c.rarity().label()), x + l.cardW / 2, drawY + 65, border);
            drawPrice(g, vault.storePrice(c), x + l.cardW / 2, drawY + l.cardH - 18);
            // The star shows favorite state on owned cards and wishlist state otherwise, matching
            // the click handling in mouseClicked.
            boolean starred = owned ? preferences.isFavorite(c.id()) : preferences.isWishlisted(c.id());
            String star = starred ? "★" : "☆";
            int starColor = starred ? 0xFFFFC85A : MUTED;
            g.text(font, Component.literal(star), x + l.cardW - 16, drawY + l.cardH - 26, starColor);
        }
        drawCosmeticPager(g, mx, my);
    }

    /**
     * Zero or negative prices read FREE. Otherwise the number and the 9 px crystal are centered
     * together: for text 20 px wide, x = center − (20 + 9 + 3) / 2 = center − 16.
     */
    private void drawPrice(GuiGraphicsExtractor g, int price, int centerX, int y) {
        String text = price <= 0 ? "FREE" : format(price);
        if (price <= 0) {
            g.centeredText(font, Component.literal(text), centerX, y, 0xFF6FEA88);
            return;
        }
        int icon = 9;
        int tw = font.width(text);
        int x = centerX - (tw + icon + 3) / 2;
        g.text(font, Component.literal(text), x, y, TEXT);
        g.blit(RenderPipelines.GUI_TEXTURED, CRYSTAL, x + tw + 3, y - 1, 0.0F, 0.0F, icon, icon, 32, 32, 32, 32);
    }

    /**
     * Hidden when everything fits on one page. The button boxes match handleCosmeticPagerClick.
     */
    private void drawCosmeticPager(GuiGraphicsExtractor g, int mx, int my) {
        int pages = cosmeticPageCount();
        if (pages <= 1) return;
        int y = mainY + mainH - 34;
        int center = mainX + mainW / 2;
        drawTinyControl(g, center - 54, y, 22, 18, "<", inside(mx, my, center - 54, y, 22, 18));
        drawTinyControl(g, center + 32, y, 22, 18, ">", inside(mx, my, center + 32, y, 22, 18));
        g.centeredText(font, Component.literal((cosmeticPage + 1) + " / " + pages), center, y + 5, MUTED);
    }

    /**
     * Geometry for outfit cards, from outfitLayout.
     */
    private record OutfitLayout(int x, int y, int cardW, int cardH, int gap, int columns) {}

    /**
     * Uses 2–5 columns by width. Card height fits two rows into the space left, within 76..132.
     * Example: mainW 643 gives 5 columns of (643 − 20 − 24) / 5 = 119 px; with mainH 517 the free
     * height is 406, so cardH = min(132, 200) = 132.
     */
    private OutfitLayout outfitLayout() {
        int columns = mainW < 245 ? 2 : mainW < 360 ? 3 : mainW < 450 ? 4 : 5;
        int gap = 6;
        int x = mainX + 10;
        int y = mainY + (mainW < 245 ? 115 : 89);
        int cardW = Math.max(62, (mainW - 20 - gap * (columns - 1)) / columns);
        int available = Math.max(156, (mainY + mainH - 22) - y);
        int cardH = Math.max(76, Math.min(132, (available - gap) / 2));
        return new OutfitLayout(x, y, cardW, cardH, gap, columns);
    }

    /**
     * Matches the name field width set in init, at least 54 px.
     */
    private int outfitToolbarFieldW() {
        return Math.max(54, mainW - 24);
    }

    private int outfitToolbarY() {
        return mainY + 52;
    }

    private int outfitToolbarRenameX() {
        return mainX + 12;
    }

    /**
     * Under 245 px of main width, Duplicate and Delete move to a second toolbar row that starts at
     * the left edge.
     */
    private int outfitToolbarEquipX() {
        return outfitToolbarRenameX() + 54;
    }

    private int outfitToolbarDuplicateX() {
        return mainW < 245 ? mainX + 12 : outfitToolbarEquipX() + 50;
    }

    private int outfitToolbarDeleteX() {
        return outfitToolbarDuplicateX() + 62;
    }

    /**
     * The second row is 22 px below the first on narrow layouts; otherwise both rows are the same.
     */
    private int outfitToolbarSecondY() {
        return mainW < 245 ? outfitToolbarY() + 22 : outfitToolbarY();
    }

    /**
     * Draws the outfit editor: the Share control, the toolbar for the edited outfit, one card per
     * outfit (the dragged card following the pointer), a New Outfit placeholder while below the
     * limit, and then the thumbnail placement.
     */
    private void drawOutfits(GuiGraphicsExtractor g, int mx, int my) {
        // Makes sure a thumbnail widget exists for every card, including outfits created since the
        // last frame.
        ensureOutfitThumbnailWidgets();
        int shareX = mainX + mainW - 68;
        drawTinyControl(g, shareX, mainY + 1, 60, 15, "Share", inside(mx, my, shareX, mainY + 1, 60, 15));
        int count = vault.outfitCount();
        // Repairs the editor index after outfits were removed elsewhere, taking the worn outfit
        // within range.
        if (outfitEditorIndex < 0 || outfitEditorIndex >= count) {
            outfitEditorIndex = Math.min(vault.activeOutfitIndex(), Math.max(0, count - 1));
            syncOutfitEditor();
        }

        int fieldW = outfitToolbarFieldW();
        int toolbarY = outfitToolbarY();
        if (outfitNameField != null) {
            // The name field is moved on each frame so it follows the current layout.
            outfitNameField.setX(mainX + 12);
            outfitNameField.setY(mainY + 27);
            outfitNameField.setWidth(fieldW);
        }
        int renameX = outfitToolbarRenameX();
        int equipX = outfitToolbarEquipX();
        int duplicateX = outfitToolbarDuplicateX();
        int deleteX = outfitToolbarDeleteX();
        boolean isActive = outfitEditorIndex == vault.activeOutfitIndex();
        // The duplicate and delete buttons are greyed out at the outfit limit and when only one
        // outfit is left, matching the refusals in handleOutfitToolbarClick.
        boolean canDuplicate = count < vault.maxOutfits();
        boolean canDelete = count > 1;
        OrbitalDraw.roundedRect(g, mainX + 8, mainY + 20, mainW - 16, mainW < 245 ? 91 : 66, 4, 0xFF292331);
        g.text(font, Component.literal("EDITING  •  " + trimText(vault.outfitName(outfitEditorIndex), Math.max(40, mainW - 105))), mainX + 12, mainY + 6, isActive ? 0xFF6FEA88 : 0xFFD8B4FE);
        drawTinyControl(g, renameX, toolbarY, 50, 18, "Rename", inside(mx, my, renameX, toolbarY, 50, 18));
        int equipFill = isActive ? 0xFF20352A : inside(mx, my, equipX, toolbarY, 46, 18) ? 0xFF47305A : 0xFF30233B;
        g.fill(equipX, toolbarY, equipX + 46, toolbarY + 18, equipFill);
        OrbitalDraw.border(g, equipX, toolbarY, 46, 18, isActive ? 0xFF6FEA88 : 0xFFA855F7);
        g.centeredText(font, Component.literal(isActive ? "ON" : "Equip"), equipX + 23, toolbarY + 5, isActive ? 0xFF8DFF9F : 0xFFD8B4FE);
        
        g.fill(duplicateX, outfitToolbarSecondY(), duplicateX + 58, outfitToolbarSecondY() + 18, canDuplicate ? inside(mx, my, duplicateX, outfitToolbarSecondY(), 58, 18) ? 0xFF343434 : 0xFF282828 : 0xFF222222);
        OrbitalDraw.border(g, duplicateX, outfitToolbarSecondY(), 58, 18, canDuplicate ? inside(mx, my, duplicateX, outfitToolbarSecondY(), 58, 18) ? 0xFFA855F7 : BORDER : BORDER);
        g.centeredText(font, Component.literal("Duplicate"), duplicateX + 29, outfitToolbarSecondY() + 5, canDuplicate ? TEXT : 0xFF666666);
        
        g.fill(deleteX, outfitToolbarSecondY(), deleteX + 48, outfitToolbarSecondY() + 18, canDelete ? inside(mx, my, deleteX, outfitToolbarSecondY(), 48, 18) ? 0xFF4B3030 : 0xFF332727 : 0xFF252525);
        OrbitalDraw.border(g, deleteX, outfitToolbarSecondY(), 48, 18, canDelete ? inside(mx, my, deleteX, outfitToolbarSecondY(), 48, 18) ? 0xFFFF6B6B : BORDER : BORDER);
        g.centeredText(font, Component.literal("Delete"), deleteX + 24, outfitToolbarSecondY() + 5, canDelete ? 0xFFFFB1B1 : 0xFF666666);

        OutfitLayout l = outfitLayout();
        // The card under the pointer during a real drag; it gets a highlighted border as the drop
        // target.
        int dragTarget = dragOutfitMoved ? outfitIndexAt(dragCurrentX, dragCurrentY) : -1;
        for (int i = 0; i < count; i++) {
            int col = i % l.columns;
            int row = i / l.columns;
            int baseX = l.x + col * (l.cardW + l.gap);
            int baseY = l.y + row * (l.cardH + l.gap);
            // Only the dragged card is offset, by the pointer's movement since the press.
            int offsetX = i == dragOutfitIndex && dragOutfitMoved ? (int) Math.round(dragCurrentX - dragStartX) : 0;
            int offsetY = i == dragOutfitIndex && dragOutfitMoved ? (int) Math.round(dragCurrentY - dragStartY) : 0;
            int x = baseX + offsetX;
            int y = baseY + offsetY;
            boolean active = i == vault.activeOutfitIndex();
            boolean selected = i == outfitEditorIndex;
            boolean hot = inside(mx, my, baseX, baseY, l.cardW, l.cardH);
            // Hover is ignored while any drag is in progress, so cards do not lift under the
            // pointer.
            float hover = animatedHover("outfit:" + i, hot && dragOutfitIndex < 0);
            float reveal = staggeredReveal(i);
            int drawY = y + Math.round((1f - reveal) * 9f) - Math.round(hover * 2f);
            int fill = blendColor(CARD, CARD_HOVER, hover);
            if (i == dragOutfitIndex && dragOutfitMoved) fill = 0xFF343038;
            OrbitalDraw.roundedRect(g, x, drawY, l.cardW, l.cardH, 4, fill);
            int border = selected ? 0xFFD8B4FE : active ? 0xFF6FEA88 : BORDER;
            if (dragTarget == i && dragOutfitIndex >= 0 && dragTarget != dragOutfitIndex) border = 0xFFFFC85A;
            OrbitalDraw.roundedBorder(g, x, drawY, l.cardW, l.cardH, 4, border);
            g.text(font, Component.literal("#" + (i + 1)), x + 4, drawY + 4, MUTED);
            if (active) {
                g.fill(x + l.cardW - 20, drawY + 4, x + l.cardW - 4, drawY + 12, 0xFF24462E);
                g.centeredText(font, Component.literal("ON"), x + l.cardW - 12, drawY + 4, 0xFF7DFF95);
            }
            String name = trimText(vault.outfitName(i), l.cardW - 8);
            g.centeredText(font, Component.literal(name), x + l.cardW / 2, drawY + l.cardH - 35, selected ? 0xFFD8B4FE : TEXT);
            int equipped = vault.outfitEquippedCount(i);
            g.centeredText(font, Component.literal(equipped + " items"), x + l.cardW / 2, drawY + l.cardH - 20, MUTED);
            if (selected) {
                g.fill(x + 2, drawY + l.cardH - 3, x + l.cardW - 2, drawY + l.cardH - 1, 0xFFA855F7);
            }
        }
        // The placeholder occupies the next free grid cell (index count), the same cell that
        // handleOutfitClick tests for creation.
        if (count < vault.maxOutfits()) {
            int i = count;
            int x = l.x + (i % l.columns) * (l.cardW + l.gap);
            int y = l.y + (i / l.columns) * (l.cardH + l.gap);
            boolean hot = inside(mx, my, x, y, l.cardW, l.cardH);
            float hover = animatedHover("outfit:new", hot);
            OrbitalDraw.roundedRect(g, x, y, l.cardW, l.cardH, 4, blendColor(0xFF232323, 0xFF303030, hover));
            OrbitalDraw.roundedBorder(g, x, y, l.cardW, l.cardH, 4, hot ? 0xFFA855F7 : BORDER);
            g.centeredText(font, Component.literal("+"), x + l.cardW / 2, y + l.cardH / 2 - 12, hot ? 0xFFD8B4FE : MUTED);
            g.centeredText(font, Component.literal("New Outfit"), x + l.cardW / 2, y + l.cardH / 2 + 3, hot ? TEXT : MUTED);
        }
        // Thumbnails are positioned after the cards so they line up with this frame's card
        // rectangles.
        layoutOutfitThumbnails(l, count);
        g.text(font, Component.literal("Click to preview • double-click to equip • drag to reorder"), mainX + 12, mainY + mainH - 24, MUTED);
    }

    /**
     * Widgets are only ever added, never removed; each is bound to a fixed outfit index captured
     * in its lambdas. Example: 3 outfits with a limit of 6 gives wanted = 4, so widgets 0–3 exist.
     */
    private void ensureOutfitThumbnailWidgets() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || skinSupplier == null) return;
        // Only create thumbnail widgets for outfits that actually exist (plus 1 "new" slot).
        int wanted = Math.min(vault.maxOutfits(), Math.max(1, vault.outfitCount() + 1));
        for (int i = outfitThumbnailWidgets.size(); i < wanted; i++) {
            int outfitIndex = i;
            OrbitalPlayerSkinWidget thumb = new OrbitalPlayerSkinWidget(
                    42,
                    78,
                    mc.getEntityModels(),
                    skinSupplier,
                    () -> vault.outfitCapeTexture(outfitIndex),
                    () -> vault.outfitPreviewCosmetic(outfitIndex, OrbitalVaultData.Slot.HEADWEAR),
                    () -> vault.outfitPreviewCosmetic(outfitIndex, OrbitalVaultData.Slot.EARS),
                    () -> vault.outfitPreviewCosmetic(outfitIndex, OrbitalVaultData.Slot.BACK),
                    () -> vault.outfitPreviewCosmetic(outfitIndex, OrbitalVaultData.Slot.WINGS),
                    () -> vault.outfitPreviewCosmetic(outfitIndex, OrbitalVaultData.Slot.HANDHELD),
                    () -> vault.outfitPreviewCosmetic(outfitIndex, OrbitalVaultData.Slot.BALLOON),
                    () -> vault.outfitPreviewCosmetic(outfitIndex, OrbitalVaultData.Slot.PET)
            );
            // Temporary padding; layoutOutfitThumbnails replaces it with values sized to the card.
            thumb.setRenderViewportPadding(13, 20, 13, 5);
            // New widgets start hidden until layoutOutfitThumbnails places them on a real card.
            thumb.visible = false;
            outfitThumbnailWidgets.add(thumb);
            addRenderableWidget(thumb);
        }
    }

    /**
     * Places each thumbnail centered near the top of its card. Height is cardH − 44 within 38..78,
     * width about 0.54 of height within 24..42. Example: cardH 132 gives height 78 and width
     * round(42.12) = 42.
     */
    private void layoutOutfitThumbnails(OutfitLayout l, int count) {
        for (int i = 0; i < outfitThumbnailWidgets.size(); i++) {
            OrbitalPlayerSkinWidget thumb = outfitThumbnailWidgets.get(i);
            // Shown only for existing outfits in OUTFITS and hidden while a rename or delete
            // dialog is open.
            boolean show = section == Section.OUTFITS && i < count && outfitConfirmAction == OutfitConfirmAction.NONE;
            thumb.visible = show;
            if (!show) continue;
            int baseX = l.x + (i % l.columns) * (l.cardW + l.gap);
            int baseY = l.y + (i / l.columns) * (l.cardH + l.gap);
            // The dragged card's thumbnail follows the cursor.
            int offsetX = i == dragOutfitIndex && dragOutfitMoved ? (int) Math.round(dragCurrentX - dragStartX) : 0;
            int offsetY = i == dragOutfitIndex && dragOutfitMoved ? (int) Math.round(dragCurrentY - dragStartY) : 0;
            int thumbH = Math.max(38, Math.min(78, l.cardH - 44));
            int thumbW = Math.max(24, Math.min(42, Math.round(thumbH * 0.54F)));
            thumb.setSize(thumbW, thumbH);
            thumb.setRenderViewportPadding(Math.max(6, thumbW / 3), Math.max(8, thumbH / 4),
                    Math.max(6, thumbW / 3), 4);
            thumb.setPosition(baseX + (l.cardW - thumbW) / 2 + offsetX, baseY + 7 + offsetY);
        }
    }

    /**
     * Used when leaving OUTFITS and when a confirmation dialog opens.
     */
    private void hideOutfitThumbnails() {
        for (OrbitalPlayerSkinWidget thumb : outfitThumbnailWidgets) thumb.visible = false;
    }

    /**
     * Tests base card positions only (no drag offset or hover lift). The placeholder is not
     * counted; −1 means no outfit card.
     */
    private int outfitIndexAt(double mx, double my) {
        OutfitLayout l = outfitLayout();
        int count = vault.outfitCount();
        for (int i = 0; i < count; i++) {
            int x = l.x + (i % l.columns) * (l.cardW + l.gap);
            int y = l.y + (i / l.columns) * (l.cardH + l.gap);
            if (inside(mx, my, x, y, l.cardW, l.cardH)) return i;
        }
        return -1;
    }

    /**
     * Toolbar actions on the edited outfit. Rename and Delete only open the confirmation dialog;
     * Equip and Duplicate act at once.
     */
    private boolean handleOutfitToolbarClick(double mx, double my) {
        int y = outfitToolbarY();
        int renameX = outfitToolbarRenameX();
        int equipX = outfitToolbarEquipX();
        int duplicateX = outfitToolbarDuplicateX();
        int deleteX = outfitToolbarDeleteX();

        if (inside(mx, my, renameX, y, 50, 18)) {
            // Rejects an empty name or an unchanged name. Longer text is cut to 32 characters
            // before it goes into the dialog.
            String name = outfitNameField == null ? "" : outfitNameField.getValue().trim();
            if (name.isEmpty()) status = "Outfit name cannot be empty.";
            else if (name.equals(vault.outfitName(outfitEditorIndex))) status = "That outfit already has this name.";
            else { outfitConfirmAction = OutfitConfirmAction.RENAME; outfitConfirmIndex = outfitEditorIndex; outfitConfirmName = name.length() > 32 ? name.substring(0, 32) : name; hideOutfitThumbnails(); }
            return true;
        }
        if (inside(mx, my, equipX, y, 46, 18)) {
            if (outfitEditorIndex == vault.activeOutfitIndex()) status = vault.outfitName(outfitEditorIndex) + " is already equipped.";
            else { vault.selectOutfit(outfitEditorIndex); status = "Equipped " + vault.activeOutfitName() + "."; playOutfitSwitchAnimation(); }
            return true;
        }
        if (inside(mx, my, duplicateX, outfitToolbarSecondY(), 58, 18)) {
            // A negative return means the limit was reached. On success the editor moves to the
            // copy.
            int copy = vault.duplicateOutfit(outfitEditorIndex);
            if (copy >= 0) { outfitEditorIndex = copy; syncOutfitEditor(); contentReveal = 0.25F; status = "Duplicated outfit as " + vault.outfitName(copy) + "."; }
            else status = "Maximum of " + vault.maxOutfits() + " outfits reached.";
            return true;
        }
        if (inside(mx, my, deleteX, outfitToolbarSecondY(), 48, 18)) {
            // At least one outfit must remain, so deleting the last one is refused before any
            // dialog opens.
            if (vault.outfitCount() <= 1) status = "You need to keep at least one outfit.";
            else { outfitConfirmAction = OutfitConfirmAction.DELETE; outfitConfirmIndex = outfitEditorIndex; outfitConfirmName = vault.outfitName(outfitEditorIndex); hideOutfitThumbnails(); }
            return true;
        }
        return false;
    }

    /**
     * A press on a card selects it for editing and arms a possible drag; a press on the
     * placeholder creates an outfit without equipping it.
     */
    private boolean handleOutfitClick(double mx, double my) {
        int count = vault.outfitCount();
        OutfitLayout l = outfitLayout();
        int hit = outfitIndexAt(mx, my);
        if (hit >= 0) {
            outfitEditorIndex = hit;
            syncOutfitEditor();
            dragOutfitIndex = hit;
            dragCurrentX = dragStartX = mx;
            dragCurrentY = dragStartY = my;
            dragOutfitMoved = false;
            status = hit == vault.activeOutfitIndex()
                    ? "Editing equipped outfit " + vault.outfitName(hit) + "."
                    : "Selected " + vault.outfitName(hit) + " • click Equip to wear it.";
            return true;
        }
        if (count < vault.maxOutfits()) {
            int x = l.x + (count % l.columns) * (l.cardW + l.gap);
            int y = l.y + (count / l.columns) * (l.cardH + l.gap);
            if (inside(mx, my, x, y, l.cardW, l.cardH)) {
                int created = vault.createOutfit();
                if (created >= 0) {
                    outfitEditorIndex = created;
                    syncOutfitEditor();
                    contentReveal = 0.2F;
                    status = "Created " + vault.outfitName(created) + " • add cosmetics, then Equip when ready.";
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Dims the main area and draws a centered dialog at most 282 px wide.
     * handleOutfitConfirmationClick repeats these coordinates exactly.
     */
    private void drawOutfitConfirmation(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        context.fill(mainX, mainY, previewX, mainY + mainH, 0xB5000000);
        int w = Math.min(282, mainW - 36); int h = 92; int x = mainX + (mainW - w) / 2; int y = mainY + (mainH - h) / 2;
        context.fill(x, y, x + w, y + h, PANEL_ALT);
        OrbitalDraw.border(context, x, y, w, h, 0xFFA855F7);
        boolean deleting = outfitConfirmAction == OutfitConfirmAction.DELETE;
        String title = deleting ? "Delete outfit?" : "Rename outfit?";
        // Uses the name captured when the dialog opened, not the current name field.
        String detail = deleting ? "Delete " + outfitConfirmName + "? This cannot be undone." : "Rename to " + outfitConfirmName + "?";
        context.text(font, Component.literal(title), x + 12, y + 12, deleting ? 0xFFFF9999 : TEXT);
        context.text(font, Component.literal(trimText(detail, w - 24)), x + 12, y + 34, MUTED);
        int cancelX = x + w - 116; int confirmX = x + w - 60; int buttonY = y + h - 28;
        drawTinyControl(context, cancelX, buttonY, 52, 18, "Cancel", inside(mouseX, mouseY, cancelX, buttonY, 52, 18));
        if (deleting) {
            context.fill(confirmX, buttonY, confirmX + 48, buttonY + 18, inside(mouseX, mouseY, confirmX, buttonY, 48, 18) ? 0xFF5A3030 : 0xFF3B2727);
            OrbitalDraw.border(context, confirmX, buttonY, 48, 18, 0xFFFF6B6B);
            context.centeredText(font, Component.literal("Delete"), confirmX + 24, buttonY + 5, 0xFFFFB1B1);
        } else drawTinyControl(context, confirmX, buttonY, 48, 18, "Confirm", inside(mouseX, mouseY, confirmX, buttonY, 48, 18));
    }

    /**
     * Cancel closes the dialog; a click that hits neither button leaves it open. Confirm applies
     * the stored rename or delete, then the dialog is cleared and the editor resynced whether or
     * not the vault accepted the change.
     */
    private void handleOutfitConfirmationClick(double mx, double my) {
        int w = Math.min(282, mainW - 36); int h = 92; int x = mainX + (mainW - w) / 2; int y = mainY + (mainH - h) / 2;
        int cancelX = x + w - 116; int confirmX = x + w - 60; int buttonY = y + h - 28;
        if (inside(mx, my, cancelX, buttonY, 52, 18)) { clearOutfitConfirmation(); return; }
        if (!inside(mx, my, confirmX, buttonY, 48, 18)) return;
        if (outfitConfirmAction == OutfitConfirmAction.RENAME) {
            if (vault.renameOutfit(outfitConfirmIndex, outfitConfirmName)) {
                outfitEditorIndex = outfitConfirmIndex;
                status = "Renamed outfit to " + vault.outfitName(outfitEditorIndex) + ".";
            }
        } else if (outfitConfirmAction == OutfitConfirmAction.DELETE) {
            boolean deletedActive = outfitConfirmIndex == vault.activeOutfitIndex();
            String deleted = outfitConfirmName;
            if (vault.deleteOutfit(outfitConfirmIndex)) {
                // After a delete, the editor moves to the same slot or the new last one: deleting
                // index 3 of 4 leaves 3 outfits, so min(3, 2) = 2.
                outfitEditorIndex = Math.min(outfitConfirmIndex, vault.outfitCount() - 1);
                status = "Deleted " + deleted + ".";
                // The switch glow plays only if the worn outfit was deleted, since the vault then
                // wears a different one.
                if (deletedActive) playOutfitSwitchAnimation();
            }
        }
        clearOutfitConfirmation(); syncOutfitEditor(); contentReveal = 0.35F;
    }

    /**
     * Restores the idle state that every dialog check tests for.
     */
    private void clearOutfitConfirmation() { outfitConfirmAction = OutfitConfirmAction.NONE; outfitConfirmIndex = -1; outfitConfirmName = ""; }

    /**
     * Records the glow start for drawOutfitSwitchGlow and plays the model's swap animation.
     */
    private void playOutfitSwitchAnimation() {
        outfitSwitchAnimationNanos = System.nanoTime();
        if (skinWidget != null) skinWidget.playSwapAnimation();
    }

    /**
     * The glow lasts 0.42 s; its alpha follows sin(πt), peaking at 150 when t = 0.5 (about 106 at
     * t = 0.25). It then turns itself off by zeroing the timestamp.
     */
    private void drawOutfitSwitchGlow(GuiGraphicsExtractor context) {
        if (outfitSwitchAnimationNanos == 0L) return;
        float t = (System.nanoTime() - outfitSwitchAnimationNanos) / 420_000_000.0F;
        if (t >= 1.0F) { outfitSwitchAnimationNanos = 0L; return; }
        float pulse = (float) Math.sin(Math.PI * Math.max(0.0F, t));
        int alpha = Math.max(0, Math.min(150, Math.round(150.0F * pulse)));
        // A hollow ring keeps the preview model legible while signalling the swap.
        int color = (alpha << 24) | 0x00A855F7;
        OrbitalDraw.border(context, skinX - 4, skinY - 5, skinW + 8, skinH + 10, color);
    }

    /**
     * Opens the dedicated pet preview; its action button equips, removes or buys the pet.
     */
    private void openPetPreview(OrbitalVaultData.Cosmetic pet) {
        // Records the view and selects the pet, then opens its preview. The button label is worked
        // out here from ownership and equip state at the time of opening.
        if (pet == null || minecraft == null) return;
        preferences.recordViewed(pet.id());
        selectedCosmetic = pet; selectedSet = null; previewOnly = false; cachedCatalogFrame = -1L;
        boolean owned = vault.isOwned(pet.id());
        String label = owned ? (vault.isEquipped(pet.id()) ? "REMOVE" : "EQUIP") : "BUY • " + format(vault.storePrice(pet));
        minecraft.gui.setScreen(new OrbitalPetPreviewScreen(this, pet, label, () -> {
            // Arming an unowned pet first makes handleCosmeticAction buy it rather than only arm
            // it. The flag is cleared in finally so an exception cannot leave it set.
            if (!vault.isOwned(pet.id())) armedPurchaseId = pet.id();
            petActionFromPreview = true;
            try { handleCosmeticAction(pet); } finally { petActionFromPreview = false; }
        }));
    }

    /**
     * Three outcomes in order: an owned item toggles between equipped and removed; the armed
     * unowned item is bought (after a modal when confirmations are on); any other unowned item
     * becomes armed and is previewed.
     */
    private void handleCosmeticAction(OrbitalVaultData.Cosmetic clicked) {
        if (clicked == null) return;
        // Pets open their own preview first; that preview calls back here with petActionFromPreview set.
        if (clicked.slot() == OrbitalVaultData.Slot.PET && !petActionFromPreview) {
            openPetPreview(clicked);
            return;
        }
        preferences.recordViewed(clicked.id());
        // Any action ends try-on mode, re-fits the zoom and invalidates the catalog cache so
        // badges and borders update.
        previewOnly = false; selectedCosmetic = clicked; selectedSet = null; previewZoomManuallyChanged = false; updatePreviewFraming(); cachedCatalogFrame = -1L;
        // Remember the last clicked card and when it was clicked.
        lastCosmeticActionId = clicked.id();
        // This pair drives the pulse ring drawn around this card in drawCosmeticGrid.
        lastCosmeticActionNanos = System.nanoTime();
        if (vault.isOwned(clicked.id())) {
            armedPurchaseId = null;
            if (vault.isEquipped(clicked.id())) {
                // The snapshot is taken before the change, so Undo restores the state before this
                // click.
                rememberUndo();
                vault.unequip(clicked.slot());
                status = "Removed " + clicked.name() + " from " + vault.activeOutfitName() + ".";
                OrbitalSounds.click();
            }
            else {
                rememberUndo();
                vault.equip(clicked);
                preferences.recordEquipped(clicked.id());
                status = "Equipped " + clicked.name() + " on " + vault.activeOutfitName() + ".";
                OrbitalSounds.success();
            }
            if (skinWidget != null) skinWidget.playSwapAnimation();
        } else if (clicked.id().equals(armedPurchaseId)) {
            // Runs at once or from the modal's confirm button. A failed purchase leaves the item
            // armed, so the next click retries.
            Runnable purchase = () -> {
                if (vault.purchaseAndEquip(clicked)) {
                    // While connected, the purchase is only requested until Orbital verifies it.
                    armedPurchaseId = null;
                    preferences.recordEquipped(clicked.id());
                    status = OrbitalSocialNetwork.get().isConnected()
                            ? "Purchase requested for " + clicked.name() + " — Orbital is verifying it..."
                            : "Purchased and equipped " + clicked.name() + ".";
                    OrbitalSounds.crystal();
                    if (skinWidget != null) skinWidget.playSwapAnimation();
                } else {
                    status = "Not enough crystals. Click the crystal balance to open the shop.";
                    OrbitalSounds.error();
                }
            };
            if (OrbitalSettings.get().confirmations())
                modal.open("Confirm purchase", clicked.name() + " • " + format(vault.storePrice(clicked)) + " crystals", "Buy", false, purchase);
            else
                purchase.run();
        } else {
            armedPurchaseId = clicked.id();
            status = "Previewing " + clicked.name() + " — click it again to buy for "
                    + format(vault.storePrice(clicked)) + " crystals.";
            if (skinWidget != null) skinWidget.playSwapAnimation();
        }
    }

    /**
     * The same three steps as handleCosmeticAction, for whole sets: toggle equipped if owned, buy
     * if armed, otherwise arm. The set becomes the selection and clears any selected cosmetic.
     */
    private void handleSetAction(OrbitalVaultData.CosmeticSet clicked) {
        previewOnly = false; selectedSet = clicked; selectedCosmetic = null;
        if (vault.isSetOwned(clicked)) {
            armedSetPurchaseId = null;
            if (vault.isSetEquipped(clicked)) { rememberUndo(); vault.unequipSet(clicked); status = "Removed " + clicked.name() + " from " + vault.activeOutfitName() + "."; OrbitalSounds.click(); }
            else { rememberUndo(); vault.equipSet(clicked); status = "Equipped " + clicked.name() + " on " + vault.activeOutfitName() + "."; OrbitalSounds.success(); }
            if (skinWidget != null) skinWidget.playSwapAnimation();
        } else if (clicked.id().equals(armedSetPurchaseId)) {
            // The price is read before buying so the success message shows the amount charged for
            // the missing pieces.
            int price = vault.setPurchasePrice(clicked);
            Runnable purchase = () -> {
                if (vault.purchaseSetAndEquip(clicked)) {
                    armedSetPurchaseId = null;
                    status = OrbitalSocialNetwork.get().isConnected()
                            ? "Purchase requested for " + clicked.name() + " — Orbital is verifying it..."
                            : "Purchased " + clicked.name() + " for " + format(price) + " crystals and equipped the set.";
                    OrbitalSounds.crystal();
                    if (skinWidget != null) skinWidget.playSwapAnimation();
                } else { status = "Not enough crystals. Click the crystal balance to open the shop."; OrbitalSounds.error(); }
            };
            if (OrbitalSettings.get().confirmations()) modal.open("Confirm set purchase", clicked.name() + " • " + format(price) + " crystals", "Buy Set", false, purchase);
            else purchase.run();
        } else {
            armedSetPurchaseId = clicked.id();
            int price = vault.setPurchasePrice(clicked);
            status = "Previewing " + clicked.name() + " — click again to buy the missing pieces for " + format(price) + " crystals.";
            if (skinWidget != null) skinWidget.playSwapAnimation();
        }
    }

    /**
     * Draws one page of sets with badges, up to n piece previews, name, rarity, checkout price and
     * savings, then the pager.
     */
    private void drawSets(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        List<OrbitalVaultData.CosmeticSet> sets = visibleSets();
        if (sets.isEmpty()) { drawEmptyState(context, "No cosmetic sets available yet."); return; }
        drawStoreSortHint(context);
        SetCardLayout l = setCardLayout();
        for (int i = 0; i < sets.size(); i++) {
            OrbitalVaultData.CosmeticSet set = sets.get(i);
            int col = i % l.columns, row = i / l.columns, x = l.x + col * (l.cardW + l.gap), y = l.y + row * (l.cardH + l.gap);
            boolean hovered = inside(mouseX, mouseY, x, y, l.cardW, l.cardH);
            if (hovered) { hoverTooltipTitle = set.name(); hoverTooltipDetail = set.rarity().label() + " set • " + (vault.isSetOwned(set) ? "Owned" : format(vault.setPurchasePrice(set)) + " crystals"); }
            boolean owned = vault.isSetOwned(set), equipped = vault.isSetEquipped(set), selected = selectedSet != null && selectedSet.id().equals(set.id()), armed = set.id().equals(armedSetPurchaseId);
            float hoverAmount = animatedHover("set:" + set.id(), hovered); float reveal = staggeredReveal(i); int drawY = y + Math.round((1F - reveal) * 11F) - Math.round(hoverAmount * 3F); int rarityColor = rarityDisplayColor(set.rarity(), i * 41 + x + drawY);
            OrbitalDraw.roundedRect(context, x, drawY, l.cardW, l.cardH, 4, blendColor(CARD, CARD_HOVER, hoverAmount));
            OrbitalDraw.roundedBorder(context, x, drawY, l.cardW, l.cardH, 4, selected ? 0xFFD8B4FE : equipped ? 0xFFA855F7 : hovered ? rarityColor : BORDER);
            context.fill(x, drawY + l.cardH - 3, x + l.cardW, drawY + l.cardH, rarityColor);
            if (owned) { // owned sets show a check badge, or ON while worn
                int badgeW = equipped ? 22 : 13;
                context.fill(x + l.cardW - badgeW - 4, drawY + 4, x + l.cardW - 4, drawY + 15, equipped ? 0xFF2D7441 : 0xFF333333);
                context.centeredText(font, Component.literal(equipped ? "ON" : "✓"), x + l.cardW - 4 - badgeW / 2, drawY + 6, equipped ? 0xFF7CFF9A : 0xFF6FEA88);
            } else if (armed) {
                context.fill(x + l.cardW - 27, drawY + 4, x + l.cardW - 4, drawY + 15, 0xFF6D3A76);
                context.centeredText(font, Component.literal("BUY"), x + l.cardW - 15, drawY + 6, 0xFFFFA7FF);
            }
            List<OrbitalVaultData.Cosmetic> pieces = new ArrayList<>();
            for (String id : set.cosmeticIds()) { OrbitalVaultData.Cosmetic piece = vault.find(id); if (piece != null) pieces.add(piece); }
            // Centers the piece row; n is at least 1 so an empty set does not shift it. Example: 3
            // pieces at 24 px spacing start 24 px left of center.
            int n = Math.max(1, pieces.size()); int spacing = n <= 2 ? 30 : 24; int startX = x + l.cardW / 2 - ((n - 1) * spacing / 2);
            for (int j = 0; j < pieces.size(); j++) drawCosmeticMiniPreview(context, pieces.get(j), startX + j * spacing, drawY + 31);
            context.centeredText(font, Component.literal(trimText(set.name(), l.cardW - 10)), x + l.cardW / 2, drawY + 56, TEXT);
            context.centeredText(font, Component.literal(set.rarity().label()), x + l.cardW / 2, drawY + 68, rarityColor);
            int full = vault.setFullPrice(set), checkout = vault.setPurchasePrice(set);
            if (owned) context.centeredText(font, Component.literal("OWNED"), x + l.cardW / 2, drawY + l.cardH - 18, 0xFF6FEA88);
            else {
                drawPrice(context, checkout, x + l.cardW / 2, drawY + l.cardH - 18);
                // The saving compares the full price with the store bundle price, while the price
                // line shows what the player would pay now.
                int saving = Math.max(0, full - vault.storeSetPrice(set));
                if (saving > 0) context.centeredText(font, Component.literal("Save " + format(saving)), x + l.cardW / 2, drawY + l.cardH - 30, 0xFF7CFF9A);
            }
        }
        drawSetPager(context, mouseX, mouseY);
    }

    /**
     * Hit-tests set cards with the same layout and paging as drawSets, then runs the set action.
     */
    private boolean handleSetClick(double mx,double my){List<OrbitalVaultData.CosmeticSet>sets=visibleSets();SetCardLayout l=setCardLayout();for(int i=0;i<sets.size();i++){int col=i%l.columns,row=i/l.columns,x=l.x+col*(l.cardW+l.gap),y=l.y+row*(l.cardH+l.gap);if(inside(mx,my,x,y,l.cardW,l.cardH)){handleSetAction(sets.get(i));return true;}}return false;}
    /**
     * visibleSets clamps setPage into range and returns a view of one page of sortedSets.
     * setCardLayout uses 1–4 columns and 108 px cards. setPageSize fits rows into mainH − 58:
     * mainH 517 gives (459 + 6) / 114 = 4 rows, 16 sets with 4 columns.
     */
    private List<OrbitalVaultData.CosmeticSet> visibleSets(){List<OrbitalVaultData.CosmeticSet>all=sortedSets();SetCardLayout l=setCardLayout();int pageSize=setPageSize(l);int pages=Math.max(1,(all.size()+pageSize-1)/pageSize);setPage=Math.max(0,Math.min(setPage,pages-1));int from=Math.min(all.size(),setPage*pageSize),to=Math.min(all.size(),from+pageSize);return all.subList(from,to);}    private SetCardLayout setCardLayout(){int gap=6,columns=mainW>=400?4:mainW>=285?3:mainW>=180?2:1;int available=mainW-24-gap*(columns-1);int cardW=Math.max(76,Math.min(120,available/columns));return new SetCardLayout(mainX+12,mainY+18,cardW,108,gap,columns);}    private int setPageSize(SetCardLayout l){int availableHeight=Math.max(l.cardH,mainH-58);int rows=Math.max(1,(availableHeight+l.gap)/(l.cardH+l.gap));return Math.max(1,l.columns*rows);}
    /**
     * The pager arrows wrap around with floorMod, so stepping back from page 1 goes to the last
     * page, and they replay the reveal. Both the pager and its click handler hide themselves at a
     * single page.
     */
    private int setPageCount(){SetCardLayout l=setCardLayout();int pageSize=setPageSize(l);return Math.max(1,(OrbitalVaultData.sets().size()+pageSize-1)/pageSize);}    private void drawSetPager(GuiGraphicsExtractor context,int mouseX,int mouseY){int pages=setPageCount();if(pages<=1)return;int y=mainY+mainH-34,center=mainX+mainW/2;drawTinyControl(context,center-54,y,22,18,"<",inside(mouseX,mouseY,center-54,y,22,18));drawTinyControl(context,center+32,y,22,18,">",inside(mouseX,mouseY,center+32,y,22,18));context.centeredText(font,Component.literal((setPage+1)+" / "+pages),center,y+5,MUTED);}    private boolean handleSetPagerClick(double mx,double my){int pages=setPageCount();if(pages<=1)return false;int y=mainY+mainH-34,center=mainX+mainW/2;if(inside(mx,my,center-54,y,22,18)){setPage=Math.floorMod(setPage-1,pages);contentReveal=0.0F;return true;}if(inside(mx,my,center+32,y,22,18)){setPage=Math.floorMod(setPage+1,pages);contentReveal=0.0F;return true;}return false;}
    /**
     * Grid geometry for set cards, from setCardLayout.
     */
    private record SetCardLayout(int x,int y,int cardW,int cardH,int gap,int columns){}
    /**
     * Emote cards use 3 columns from 330 px of width, otherwise 2, each at least 76 px wide and 68
     * px high. handleEmoteClick repeats this grid.
     */
    private void drawEmotes(GuiGraphicsExtractor context, int mouseX, int mouseY){int columns=mainW>=330?3:2;int gap=9;int cardW=Math.max(76,(mainW-24-gap*(columns-1))/columns);int cardH=68;int x0=mainX+12,y0=mainY+22;for(int i=0;i<EMOTES.size();i++){Emote e=EMOTES.get(i);int x=x0+(i%columns)*(cardW+gap),y=y0+(i/columns)*(cardH+gap);boolean hover=inside(mouseX,mouseY,x,y,cardW,cardH),selected=selectedEmote==e;float hoverAmount=animatedHover("emote:"+e.name(),hover);float reveal=staggeredReveal(i);int drawY=y+Math.round((1f-reveal)*9f)-Math.round(hoverAmount*2f);OrbitalDraw.roundedRect(context,x,drawY,cardW,cardH,4,blendColor(CARD,CARD_HOVER,hoverAmount));OrbitalDraw.roundedBorder(context,x,drawY,cardW,cardH,4,selected?e.color:hover?e.color:BORDER);context.fill(x,drawY+cardH-3,x+cardW,drawY+cardH,e.color);context.centeredText(font,Component.literal(e.name),x+cardW/2,drawY+17,selected?e.color:TEXT);context.centeredText(font,Component.literal(trimText(e.description,cardW-8)),x+cardW/2,drawY+35,MUTED);context.centeredText(font,Component.literal(selected?"SELECTED":"PREVIEW"),x+cardW/2,drawY+50,selected?0xFFD8B4FE:MUTED);}}
    /**
     * Selecting an emote only records it and updates the status text.
     */
    private boolean handleEmoteClick(double mx,double my){int columns=mainW>=330?3:2;int gap=9;int cardW=Math.max(76,(mainW-24-gap*(columns-1))/columns);int cardH=68;int x0=mainX+12,y0=mainY+22;for(int i=0;i<EMOTES.size();i++){int x=x0+(i%columns)*(cardW+gap),y=y0+(i/columns)*(cardH+gap);if(inside(mx,my,x,y,cardW,cardH)){selectedEmote=EMOTES.get(i);status=selectedEmote.name+" selected. Animation playback comes with the emote animation step.";return true;}}return false;}
    private void activateSelected(){if(section==Section.EMOTES&&selectedEmote!=null)status=selectedEmote.name+" selected. Animation playback comes next.";}
    /**
     * Keeps the current selection when it is still in the section's list, otherwise picks the
     * first entry. Emotes keep an existing choice, SETS clears the cosmetic, and sections that are
     * not catalogs leave the selection alone.
     */
    private void selectDefaultForSection(){if(section==Section.EMOTES){if(selectedEmote==null&&!EMOTES.isEmpty())selectedEmote=EMOTES.get(0);return;}if(section==Section.SETS){List<OrbitalVaultData.CosmeticSet>sets=sortedSets();if(sets.isEmpty())selectedSet=null;else if(selectedSet==null||sets.stream().noneMatch(s->s.id().equals(selectedSet.id())))selectedSet=sets.get(0);selectedCosmetic=null;return;}if(!isCosmeticSection(section))return;List<OrbitalVaultData.Cosmetic>list=filteredCosmetics();if(list.isEmpty()){selectedCosmetic=null;return;}if(selectedCosmetic!=null&&list.stream().anyMatch(c->c.id().equals(selectedCosmetic.id())))return;selectedCosmetic=list.get(0);}
    /**
     * Builds the section's list once per frame: the source depends on the section, then search and
     * mode filters are applied, then sorting. OrbitalVaultSearch.matches receives, as its last
     * argument, a flag that is true for an OWNED item failing favorites-only. Viewed and recent
     * modes sort by history index, everything else by store order, and the plain Store list is cut
     * to 16.
     */
    private List<OrbitalVaultData.Cosmetic> filteredCosmetics(){String key=section.name()+"|"+searchQuery+"|"+favoritesOnly+"|"+wishlistOnly+"|"+viewedOnly+"|"+recentOnly+"|"+animatedOnly+"|"+rarityFilter;if(cachedCatalog!=null&&cachedCatalogFrame==vaultRenderFrame&&key.equals(cachedCatalogKey))return cachedCatalog;List<OrbitalVaultData.Cosmetic>all=OrbitalVaultData.catalog(),out=new ArrayList<>();if(section==Section.FEATURED&&wishlistOnly){out.addAll(all);}else if(section==Section.FEATURED&&(isSearchActive()||viewedOnly)){for(OrbitalVaultData.Cosmetic c:all){OrbitalSocialNetwork.StoreItem item=OrbitalSocialNetwork.get().storeItem(c.id());boolean unavailable=OrbitalSocialNetwork.get().isConnected()&&item!=null&&!item.available()&&!vault.isOwned(c.id());if(!unavailable)out.add(c);}}else if(section==Section.FEATURED){OrbitalSocialNetwork network=OrbitalSocialNetwork.get();if(network.isConnected()&&!network.storeItems().isEmpty()){for(OrbitalSocialNetwork.StoreItem item:network.storeItems()){if(!item.available())continue;OrbitalVaultData.Cosmetic c=vault.find(item.id());if(c!=null)out.add(c);}}else for(OrbitalVaultData.Cosmetic c:all)if(c.price()>0)out.add(c);}else if(section==Section.OWNED)for(OrbitalVaultData.Cosmetic c:all){if(vault.isOwned(c.id()))out.add(c);}else for(OrbitalVaultData.Cosmetic c:all){boolean match=switch(section){case CAPES->c.slot()==OrbitalVaultData.Slot.CAPE;case WINGS->c.slot()==OrbitalVaultData.Slot.WINGS;case BACK->c.slot()==OrbitalVaultData.Slot.BACK&&!isVehicleCosmetic(c);case VEHICLES->isVehicleCosmetic(c);case HANDHELD->c.slot()==OrbitalVaultData.Slot.HANDHELD;case EARS->c.slot()==OrbitalVaultData.Slot.EARS;case HAT->c.slot()==OrbitalVaultData.Slot.HEADWEAR&&c.id().startsWith("hat_");case BALLOONS->c.slot()==OrbitalVaultData.Slot.BALLOON;case PETS->c.slot()==OrbitalVaultData.Slot.PET;default->false;};if(match){OrbitalSocialNetwork.StoreItem storeItem=OrbitalSocialNetwork.get().storeItem(c.id());boolean unavailable=OrbitalSocialNetwork.get().isConnected()&&!OrbitalSocialNetwork.get().storeItems().isEmpty()&&storeItem!=null&&!storeItem.available()&&!vault.isOwned(c.id());if(!unavailable)out.add(c);}}if(isSearchActive()||wishlistOnly||viewedOnly||favoritesOnly||animatedOnly||rarityFilter!=null||(section==Section.OWNED&&recentOnly))out.removeIf(c->!OrbitalVaultSearch.matches(c,searchQuery,animatedOnly,rarityFilter,section==Section.OWNED&&favoritesOnly&&!preferences.isFavorite(c.id()))||(section==Section.FEATURED&&wishlistOnly&&(vault.isOwned(c.id())||!preferences.isWishlisted(c.id())))||(section==Section.FEATURED&&viewedOnly&&preferences.viewedIndex(c.id())<0)||(section==Section.OWNED&&recentOnly&&preferences.recentIndex(c.id())<0));if(section==Section.FEATURED&&viewedOnly)out.sort(Comparator.comparingInt(c->preferences.viewedIndex(c.id())));else if(section==Section.OWNED&&recentOnly)out.sort(Comparator.comparingInt(c->preferences.recentIndex(c.id())));else out.sort(COSMETIC_STORE_ORDER);if(section==Section.FEATURED&&!isSearchActive()&&!viewedOnly&&!wishlistOnly&&out.size()>16)out=new ArrayList<>(out.subList(0,16));cachedCatalog=out;cachedCatalogKey=key;cachedCatalogFrame=vaultRenderFrame;return out;}
    /**
     * visibleCosmetics clamps cosmeticPage and returns a view of one page. cardLayout uses 1–4
     * columns of 98 px cards. Example: mainH 517 gives (429 + 6) / 104 = 4 rows, so 16 per page
     * with 4 columns; 40 items make 3 pages. The pager wraps with floorMod.
     */
    private List<OrbitalVaultData.Cosmetic> visibleCosmetics(){List<OrbitalVaultData.Cosmetic>all=filteredCosmetics();CardLayout l=cardLayout(all.size());int pageSize=cosmeticPageSize(l);int pageCount=Math.max(1,(all.size()+pageSize-1)/pageSize);cosmeticPage=Math.max(0,Math.min(cosmeticPage,pageCount-1));int from=Math.min(all.size(),cosmeticPage*pageSize),to=Math.min(all.size(),from+pageSize);return all.subList(from,to);}    private int cosmeticPageSize(CardLayout layout){int availableHeight=Math.max(layout.cardH,mainH-88);int rows=Math.max(1,(availableHeight+layout.gap)/(layout.cardH+layout.gap));return Math.max(1,layout.columns*rows);}    private int cosmeticPageCount(){List<OrbitalVaultData.Cosmetic>all=filteredCosmetics();CardLayout l=cardLayout(all.size());int pageSize=cosmeticPageSize(l);return Math.max(1,(all.size()+pageSize-1)/pageSize);}    private boolean handleCosmeticPagerClick(double mx,double my){int pages=cosmeticPageCount();if(pages<=1)return false;int y=mainY+mainH-34,center=mainX+mainW/2;if(inside(mx,my,center-54,y,22,18)){cosmeticPage=Math.floorMod(cosmeticPage-1,pages);contentReveal=0.0F;return true;}if(inside(mx,my,center+32,y,22,18)){cosmeticPage=Math.floorMod(cosmeticPage+1,pages);contentReveal=0.0F;return true;}return false;}    private CardLayout cardLayout(int count){int gap=6,columns=mainW>=400?4:mainW>=285?3:mainW>=180?2:1;int cardH=98;int available=mainW-24-gap*(columns-1);int cardW=Math.max(72,Math.min(120,available/columns));return new CardLayout(mainX+12,mainY+47,cardW,cardH,gap,columns);}
    /**
     * colorPickerWing prefers the selected wing, else (in WINGS) the equipped one, provided it has
     * variants. wingColorPopup returns null under 2 variants and fits up to 10 rows above the
     * button. Example: 395 px free gives (395 − 43) / 24 = 14, capped at 10; 12 variants then
     * scroll, making the popup 24 + 240 + 20 = 284 px. Opening it scrolls to the active variant.
     */
    private OrbitalVaultData.Cosmetic colorPickerWing(){if(selectedCosmetic!=null&&OrbitalWingRenderer.isWingCosmetic(selectedCosmetic)&&!vault.wingVariants(selectedCosmetic).isEmpty())return selectedCosmetic;if(section==Section.WINGS){OrbitalVaultData.Cosmetic equipped=vault.equipped(OrbitalVaultData.Slot.WINGS);if(OrbitalWingRenderer.isWingCosmetic(equipped)&&!vault.wingVariants(equipped).isEmpty())return equipped;}return null;}    private int wingColorButtonX(){return previewX+previewW-8-WING_COLOR_BUTTON_W;}    private int wingColorButtonY(){return cameraControlsY()+23;}    private WingColorPopup wingColorPopup(int variantCount){if(variantCount<2)return null;int width=Math.min(184,previewW-16),availableHeight=wingColorButtonY()-(previewY+81)-4;int rows=Math.min(10,Math.max(1,(availableHeight-43)/WING_COLOR_ROW_HEIGHT));rows=Math.min(rows,variantCount);boolean scrollable=variantCount>rows;int footer=scrollable?20:4,height=24+rows*WING_COLOR_ROW_HEIGHT+footer,x=previewX+previewW-8-width,y=wingColorButtonY()-height-4;return new WingColorPopup(x,y,width,height,rows,y+24+rows*WING_COLOR_ROW_HEIGHT,scrollable);}    private boolean handleWingColorButtonClick(double mx,double my){OrbitalVaultData.Cosmetic wing=colorPickerWing();if(wing==null||vault.wingVariants(wing).size()<2)return false;if(!inside(mx,my,wingColorButtonX(),wingColorButtonY(),WING_COLOR_BUTTON_W,WING_COLOR_BUTTON_H))return false;wingColorPopupOpen=!wingColorPopupOpen;wingColorPopupScroll=0;if(wingColorPopupOpen){WingColorPopup popup=wingColorPopup(vault.wingVariants(wing).size());if(popup!=null){OrbitalVaultData.WingVariant active=vault.selectedWingVariant(wing);List<OrbitalVaultData.WingVariant>variants=vault.wingVariants(wing);for(int i=0;i<variants.size();i++)if(active!=null&&variants.get(i).id().equals(active.id())){wingColorPopupScroll=Math.max(0,Math.min(i,variants.size()-popup.visibleRows()));break;}}}return true;}    private void handleWingColorPopupClick(double mx,double my){OrbitalVaultData.Cosmetic wing=colorPickerWing();if(wing==null){wingColorPopupOpen=false;return;}List<OrbitalVaultData.WingVariant>variants=vault.wingVariants(wing);WingColorPopup popup=wingColorPopup(variants.size());if(popup==null||!inside(mx,my,popup.x(),popup.y(),popup.width(),popup.height())){wingColorPopupOpen=false;return;}int maxScroll=Math.max(0,variants.size()-popup.visibleRows());if(inside(mx,my,popup.x()+popup.width()-22,popup.y(),22,24)){wingColorPopupOpen=false;return;}if(popup.scrollable()&&inside(mx,my,popup.x(),popup.footerY(),popup.width(),20)){if(mx<popup.x()+26)wingColorPopupScroll=Math.max(0,wingColorPopupScroll-1);else if(mx>=popup.x()+popup.width()-26)wingColorPopupScroll=Math.min(maxScroll,wingColorPopupScroll+1);return;}int listY=popup.y()+24;if(inside(mx,my,popup.x()+3,listY,popup.width()-6,popup.visibleRows()*WING_COLOR_ROW_HEIGHT)){int index=wingColorPopupScroll+(((int)my-listY)/WING_COLOR_ROW_HEIGHT);if(index>=0&&index<variants.size()){OrbitalVaultData.WingVariant variant=variants.get(index);if(vault.selectWingVariant(wing,variant.id()))status=wing.name()+" color: "+variant.label()+".";wingColorPopupOpen=false;}return;}}    private void drawWingColorButton(GuiGraphicsExtractor context,int mouseX,int mouseY){OrbitalVaultData.Cosmetic wing=colorPickerWing();if(wing==null||vault.wingVariants(wing).size()<2){wingColorPopupOpen=false;return;}int x=wingColorButtonX(),y=wingColorButtonY();boolean hovered=inside(mouseX,mouseY,x,y,WING_COLOR_BUTTON_W,WING_COLOR_BUTTON_H);OrbitalDraw.roundedRect(context,x,y,WING_COLOR_BUTTON_W,WING_COLOR_BUTTON_H,3,hovered||wingColorPopupOpen?0xFF43304D:CARD);OrbitalDraw.roundedBorder(context,x,y,WING_COLOR_BUTTON_W,WING_COLOR_BUTTON_H,3,hovered||wingColorPopupOpen?0xFFD8B4FE:BORDER);context.blit(RenderPipelines.GUI_TEXTURED,WING_COLOR_BUTTON_ICON,x+4,y+1,0.0F,0.0F,16,16,16,16,16,16);if(hovered&&!wingColorPopupOpen){hoverTooltipTitle="Wing colors";hoverTooltipDetail="Choose a color for "+wing.name();}}

    /**
     * Redraws the open popup and closes it when the wing or its variants no longer qualify. The
     * scroll is clamped on each frame because the variant count can change.
     */
    private void drawWingColorPopup(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        OrbitalVaultData.Cosmetic wing = colorPickerWing();
        if (wing == null) { wingColorPopupOpen = false; return; }
        List<OrbitalVaultData.WingVariant> variants = vault.wingVariants(wing);
        WingColorPopup popup = wingColorPopup(variants.size());
        if (popup == null) { wingColorPopupOpen = false; return; }
        int maxScroll = Math.max(0, variants.size() - popup.visibleRows());
        wingColorPopupScroll = Math.max(0, Math.min(wingColorPopupScroll, maxScroll));
        OrbitalDraw.shadow(context, popup.x(), popup.y(), popup.width(), popup.height(), 3);
        OrbitalDraw.roundedRect(context, popup.x(), popup.y(), popup.width(), popup.height(), 4, 0xFF201A29);
        OrbitalDraw.roundedBorder(context, popup.x(), popup.y(), popup.width(), popup.height(), 4, 0xFFD8B4FE);
        context.text(font, Component.literal("WING COLORS"), popup.x() + 8, popup.y() + 8, 0xFFE2C9FF);
        context.text(font, Component.literal("x"), popup.x() + popup.width() - 13, popup.y() + 8, MUTED);
        OrbitalVaultData.WingVariant active = vault.selectedWingVariant(wing);
        for (int row = 0; row < popup.visibleRows(); row++) {
            int index = wingColorPopupScroll + row; if (index >= variants.size()) break;
            OrbitalVaultData.WingVariant variant = variants.get(index);
            int x = popup.x() + 4; int y = popup.y() + 24 + row * WING_COLOR_ROW_HEIGHT; int w = popup.width() - 8;
            boolean selected = active != null && active.id().equals(variant.id());
            boolean hovered = inside(mouseX, mouseY, x, y, w, WING_COLOR_ROW_HEIGHT);
            // Rows are 24 px high with 1 px left as a gap; the selected row gets a light border
            // and a check mark.
            context.fill(x, y, x + w, y + WING_COLOR_ROW_HEIGHT - 1, selected ? 0xFF433050 : hovered ? 0xFF352A3F : 0xFF292331);
            if (selected) OrbitalDraw.border(context, x, y, w, 23, 0xFFD8B4FE);
            Identifier texture = Identifier.fromNamespaceAndPath("orbital", variant.texturePath());
            // Draws the 64x40 region at the top of each variant's 64x64 texture scaled into a
            // 23x18 swatch, the same region the wing mini-preview uses.
            context.blit(RenderPipelines.GUI_TEXTURED, texture, x + 4, y + 3, 0f, 0f, 23, 18, 64, 40, 64, 64);
            context.text(font, Component.literal(trimText(variant.label(), Math.max(16, w - 53))), x + 32, y + 8, selected ? TEXT : 0xFFD6CADA);
            if (selected) context.text(font, Component.literal("✓"), x + w - 13, y + 8, 0xFFAAEEB7);
        }
        if (popup.scrollable()) {
            context.fill(popup.x() + 4, popup.footerY(), popup.x() + popup.width() - 4, popup.footerY() + 1, BORDER);
            int fy = popup.footerY() + 6;
            context.centeredText(font, Component.literal("^"), popup.x() + 14, fy, wingColorPopupScroll > 0 ? TEXT : MUTED);
            // Shows the visible range, counted from 1, and the total, for example "3-12 / 12".
            context.centeredText(font, Component.literal((wingColorPopupScroll + 1) + "-" + Math.min(variants.size(), wingColorPopupScroll + popup.visibleRows()) + " / " + variants.size()), popup.x() + popup.width() / 2, fy, MUTED);
            context.centeredText(font, Component.literal("v"), popup.x() + popup.width() - 14, fy, wingColorPopupScroll < maxScroll ? TEXT : MUTED);
        }
    }

    /**
     * footerY is the first pixel below the variant rows, where the scroll arrows sit when
     * scrollable is true.
     */
    private record WingColorPopup(int x, int y, int width, int height, int visibleRows, int footerY,
            boolean scrollable) { }

    /**
     * Draws the outfit arrows, the "+" button, the name of the shown outfit, and Undo with Clear
     * All, at the coordinates mouseClicked tests. OUTFITS shows the edited outfit, other sections
     * the worn one.
     */
    private void drawPreviewHeader(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        int y = previewY + 9;
        drawTinyControl(context, previewX + 15, y, 18, 18, "<", inside(mouseX, mouseY, previewX + 15, y, 18, 18));
        drawTinyControl(context, previewX + previewW - 39, y, 18, 18, ">",
                inside(mouseX, mouseY, previewX + previewW - 39, y, 18, 18));
        drawTinyControl(context, previewX + previewW - 17, y, 14, 18, "+",
                inside(mouseX, mouseY, previewX + previewW - 17, y, 14, 18));

        int shownOutfit = section == Section.OUTFITS ? outfitEditorIndex : vault.activeOutfitIndex();
        String shownName = vault.outfitName(shownOutfit);
        boolean equipped = section == Section.OUTFITS && shownOutfit == vault.activeOutfitIndex();
        int titleY = y + 4;
        int stateY = y + 18;
        context.centeredText(font, Component.literal(trimText(shownName, previewW - 82)), previewX + previewW / 2,
                titleY, TEXT);
        if (equipped) {
            context.centeredText(font, Component.literal("EQUIPPED"), previewX + previewW / 2, stateY, 0xFF6FEA88);
        }

        int clearX = clearAllX();
        int clearY = clearAllY();
        drawTinyControl(context, undoX(), clearY, 44, 18,
                undoLoadout == null ? "Undo" : "Undo ↶",
                inside(mouseX, mouseY, undoX(), clearY, 44, 18));
        drawTinyControl(context, clearX, clearY, clearAllW(), 18, "Clear All",
                inside(mouseX, mouseY, clearX, clearY, clearAllW(), 18));
    }

    // Simple flat shapes for back cosmetics that have no dedicated renderer.
    private void drawPreviewBackLayers(GuiGraphicsExtractor context) {
        // Flat fallback shapes for a back item with none of the three dedicated renderers. Pieces
        // that those renderers recognize are drawn by the model and skipped here.
        OrbitalVaultData.Cosmetic back = previewCosmetic(OrbitalVaultData.Slot.BACK);
        if (back == null || OrbitalWingRenderer.isWingCosmetic(back)
                || OrbitalTailRenderer.isTailCosmetic(back)
                || OrbitalBackItemRenderer.isBackItemCosmetic(back)) return;
        // Clipped to the stage. The finally block makes sure the scissor is removed even if
        // drawing throws.
        context.enableScissor(previewX + 8, previewY + 61, previewX + previewW - 8, cameraControlsY() - 13);
        try {
            int cx = skinX + skinW / 2;
            int cy = skinY + skinH / 2 - 8;
            int c = back.accent();
            context.fill(cx - 31, cy - 10, cx - 13, cy - 4, c);
            context.fill(cx - 36, cy - 3, cx - 14, cy + 3, c);
            context.fill(cx + 13, cy - 10, cx + 31, cy - 4, c);
            context.fill(cx + 14, cy - 3, cx + 36, cy + 3, c);
        } finally {
            context.disableScissor();
        }
    }

    // Simple flat shape for headwear without an item model.
    private void drawPreviewFrontLayers(GuiGraphicsExtractor context) {
        // Headwear with an item model is drawn by the preview widget, so only model-less headwear
        // gets this flat shape.
        OrbitalVaultData.Cosmetic head = previewCosmetic(OrbitalVaultData.Slot.HEADWEAR);
        if (head == null || head.hasItemModel()) return;
        context.enableScissor(previewX + 8, previewY + 61, previewX + previewW - 8, cameraControlsY() - 13);
        try {
            int cx = skinX + skinW / 2;
            int y = skinY + 21;
            int c = head.accent();
            context.fill(cx - 17, y, cx + 17, y + 2, c);
            context.fill(cx - 12, y - 3, cx - 7, y, c);
            context.fill(cx + 7, y - 3, cx + 12, y, c);
        } finally {
            context.disableScissor();
        }
    }

    /**
     * Chooses what the preview wears in a slot, in priority order: the edited outfit in OUTFITS;
     * the selected set's piece in SETS; the selected pet for the pet slot; the selected item while
     * trying on, or while it is unowned and armed; otherwise the vault's equipped item. Example:
     * an armed, unowned cape replaces the equipped cape until it is bought or disarmed.
     */
    private OrbitalVaultData.Cosmetic previewCosmetic(OrbitalVaultData.Slot slot) {
        if (section == Section.OUTFITS && outfitEditorIndex >= 0) {
            return vault.outfitPreviewCosmetic(outfitEditorIndex, slot);
        }
        if (section == Section.SETS && selectedSet != null) {
            OrbitalVaultData.Cosmetic setPiece = vault.setCosmeticForSlot(selectedSet, slot);
            if (setPiece != null) return setPiece;
        }
        if (slot == OrbitalVaultData.Slot.PET
                && selectedCosmetic != null
                && selectedCosmetic.slot() == OrbitalVaultData.Slot.PET) {
            return selectedCosmetic;
        }
        if (selectedCosmetic != null && selectedCosmetic.slot() == slot) {
            if (previewOnly
                    || !vault.isOwned(selectedCosmetic.id())
                    && selectedCosmetic.id().equals(armedPurchaseId)) {
                return selectedCosmetic;
            }
        }
        return vault.equipped(slot);
    }

    /**
     * Builds each stack once per ID; pets use their special preview stack and everything else the
     * normal item stack.
     */
    private ItemStack cosmeticPreviewStack(OrbitalVaultData.Cosmetic cosmetic) {
        return previewItemCache.computeIfAbsent(cosmetic.id(), id ->
                cosmetic != null && cosmetic.slot() == OrbitalVaultData.Slot.PET
                        ? OrbitalCosmeticItems.previewStackFor(cosmetic)
                        : OrbitalCosmeticItems.stackFor(cosmetic));
    }

    /**
     * Used when a stack is empty. It tries the title-screen 3D model, then the flat model texture,
     * then a two-tone square in the item's accent color.
     */
    private void drawUnavailableItemPreviewFallback(GuiGraphicsExtractor context,
            OrbitalVaultData.Cosmetic c, int cx, int cy) {
        if (drawTitleScreen3DModelPreview(context, c, cx, cy)) return;
        Identifier texture = titleScreenModelTexture(c);
        if (texture != null) {
            context.blit(RenderPipelines.GUI_TEXTURED, texture, cx - 13, cy - 13, 0f, 0f, 26, 26, 32, 32, 32, 32);
            return;
        }
        int color = c.accent();
        int dark = darken(color);
        context.fill(cx - 7, cy - 7, cx + 7, cy + 7, dark);
        context.fill(cx - 5, cy - 5, cx + 5, cy + 5, color);
    }

    // Only used on the title screen (no level loaded), where item stacks cannot be rendered normally.
    private boolean drawTitleScreen3DModelPreview(GuiGraphicsExtractor context,
            OrbitalVaultData.Cosmetic c, int cx, int cy) {
        // Only used while no world is loaded and the cosmetic has an item model; otherwise it
        // returns false so the caller falls back.
        if (minecraft == null || minecraft.level != null || c == null || !c.hasItemModel()) return false;
        try {
            TrackingItemStackRenderState itemState = new TrackingItemStackRenderState();
            if (!OrbitalTitleItemModelRenderer.prepare(itemState, c, ItemDisplayContext.GUI)) {
                return false;
            }
            itemState.appendModelIdentityElement("orbital:title-card:" + c.itemModelId());
            context.pose().pushMatrix();
            try {
                context.pose().translate(cx - 8.0F, cy - 8.0F);
                context.pose().scale(1.45F, 1.45F);
                // Reaches the GUI render state through the accessor and queues the item with a
                // copy of the current pose. Any failure below returns false, which drops to the
                // texture fallback.
                GuiRenderState guiState = ((GuiGraphicsExtractorAccessor) context).orbital$getGuiRenderState();
                guiState.addItem(new GuiItemRenderState(new Matrix3x2f(context.pose()), itemState, 0, 0, null));
            } finally {
                context.pose().popMatrix();
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Maps an item model path to a texture under the orbital namespace. Feral ears, horns and
     * tails share one folder, so "cosmetics/feral/ears/sample" becomes
     * "textures/cosmetics/feral/sample.png"; other paths gain the "textures/" prefix and ".png".
     */
    private Identifier titleScreenModelTexture(OrbitalVaultData.Cosmetic c) {
        if (c == null || !c.hasItemModel()) return null;
        String model = c.itemModelId();
        if (model == null || model.isBlank()) return null;
        String texturePath;
        if (model.startsWith("cosmetics/pets/")) texturePath = "textures/" + model + ".png";
        else if (model.startsWith("cosmetics/feral/ears/")) texturePath = "textures/cosmetics/feral/"
                + model.substring("cosmetics/feral/ears/".length()) + ".png";
        else if (model.startsWith("cosmetics/feral/horns/")) texturePath = "textures/cosmetics/feral/"
                + model.substring("cosmetics/feral/horns/".length()) + ".png";
        else if (model.startsWith("cosmetics/feral/tails/")) texturePath = "textures/cosmetics/feral/"
                + model.substring("cosmetics/feral/tails/".length()) + ".png";
        else texturePath = "textures/" + model + ".png";
        return Identifier.fromNamespaceAndPath("orbital", texturePath);
    }

    /**
     * Draws a small icon centered on (cx, cy) for each slot: textures for capes and wings, item
     * stacks for model-backed pieces, and flat accent shapes when neither applies.
     */
    private void drawCosmeticMiniPreview(GuiGraphicsExtractor context, OrbitalVaultData.Cosmetic c, int cx,
            int cy) {
        int color = c.accent();
        switch (c.slot()) {
            case CAPE -> {
                Identifier texture = vault.cosmeticTexture(c);
                if (texture != null) {
                    // Samples the 10x16 area at (1, 1) of the 64x32 cape texture, the cape's front
                    // face in the standard layout, scaled to 20x32.
                    context.blit(RenderPipelines.GUI_TEXTURED, texture, cx - 10, cy - 16,
                            1f, 1f, 20, 32, 10, 16, 64, 32);
                } else {
                    context.fill(cx - 7, cy - 10, cx + 7, cy + 10, color);
                    context.fill(cx - 4, cy - 8, cx + 4, cy + 8, darken(color));
                }
            }
            case HEADWEAR -> {
                if (c.hasItemModel()) {
                    ItemStack stack = cosmeticPreviewStack(c);
                    if (!stack.isEmpty()) {
                        context.pose().pushMatrix();
                        context.pose().translate(cx - 10.0F, cy - 10.0F);
                        context.pose().scale(1.25F, 1.25F);
                        // The ID's hash is the seed passed to fakeItem, so each card's item
                        // renders the same way from frame to frame.
                        context.fakeItem(stack, 0, 0, c.id().hashCode());
                        context.pose().popMatrix();
                    } else {
                        drawUnavailableItemPreviewFallback(context, c, cx, cy);
                    }
                } else {
                    context.fill(cx - 10, cy - 1, cx + 10, cy + 1, color);
                    context.fill(cx - 7, cy - 6, cx - 3, cy - 1, color);
                    context.fill(cx + 3, cy - 6, cx + 7, cy - 1, color);
                }
            }
            case EARS -> {
                if (c.hasItemModel()) {
                    ItemStack stack = cosmeticPreviewStack(c);
                    if (!stack.isEmpty()) {
                        context.pose().pushMatrix();
                        context.pose().translate(cx - 10.0F, cy - 10.0F);
                        context.pose().scale(1.25F, 1.25F);
                        context.fakeItem(stack, 0, 0, c.id().hashCode());
                        context.pose().popMatrix();
                    } else {
                        drawUnavailableItemPreviewFallback(context, c, cx, cy);
                    }
                } else {
                    context.fill(cx - 10, cy - 1, cx + 10, cy + 1, color);
                }
            }
            case BACK -> {
                if (c.hasItemModel()) {
                    ItemStack stack = cosmeticPreviewStack(c);
                    if (!stack.isEmpty()) {
                        context.pose().pushMatrix();
                        context.pose().translate(cx - 10.0F, cy - 10.0F);
                        context.pose().scale(1.25F, 1.25F);
                        context.fakeItem(stack, 0, 0, c.id().hashCode());
                        context.pose().popMatrix();
                    } else {
                        drawUnavailableItemPreviewFallback(context, c, cx, cy);
                    }
                } else {
                    context.fill(cx - 14, cy - 5, cx - 3, cy, color);
                    context.fill(cx + 3, cy - 5, cx + 14, cy, color);
                    context.fill(cx - 11, cy + 1, cx - 3, cy + 5, color);
                    context.fill(cx + 3, cy + 1, cx + 11, cy + 5, color);
                }
            }
            case WINGS -> {
                if (OrbitalWingRenderer.isWingCosmetic(c)) {
                    Identifier texture = OrbitalWingRenderer.texture(c);
                    if (texture != null) {
                        context.blit(RenderPipelines.GUI_TEXTURED, texture, cx - 17, cy - 11, 0f, 0f,
                                34, 22, 64, 40, 64, 64);
                    }
                } else if (c.hasItemModel()) {
                    ItemStack stack = cosmeticPreviewStack(c);
                    if (!stack.isEmpty()) {
                        context.pose().pushMatrix();
                        context.pose().translate(cx - 10.0F, cy - 10.0F);
                        context.pose().scale(1.25F, 1.25F);
                        context.fakeItem(stack, 0, 0, c.id().hashCode());
                        context.pose().popMatrix();
                    } else {
                        drawUnavailableItemPreviewFallback(context, c, cx, cy);
                    }
                }
            }
            case HANDHELD -> {
                if (OrbitalHandheldRenderer.isHandheldCosmetic(c)) {
                    ItemStack stack = cosmeticPreviewStack(c);
                    if (!stack.isEmpty()) {
                        context.pose().pushMatrix();
                        context.pose().translate(cx - 10.0F, cy - 10.0F);
                        context.pose().scale(1.25F, 1.25F);
                        context.fakeItem(stack, 0, 0, c.id().hashCode());
                        context.pose().popMatrix();
                    } else {
                        drawUnavailableItemPreviewFallback(context, c, cx, cy);
                    }
                } else {
                    context.fill(cx - 2, cy - 12, cx + 2, cy + 12, color);
                    context.fill(cx - 6, cy - 10, cx + 6, cy - 6, color);
                }
            }
            case BALLOON -> {
                ItemStack stack = cosmeticPreviewStack(c);
                if (!stack.isEmpty()) {
                    context.pose().pushMatrix();
                    context.pose().translate(cx - 10.0F, cy - 10.0F);
                    context.pose().scale(1.15F, 1.15F);
                    context.fakeItem(stack, 0, 0, c.id().hashCode());
                    context.pose().popMatrix();
                } else {
                    drawUnavailableItemPreviewFallback(context, c, cx, cy);
                }
            }
            case PET -> {
                ItemStack stack = cosmeticPreviewStack(c);
                if (!stack.isEmpty()) {
                    context.pose().pushMatrix();
                    context.pose().translate(cx - 10.0F, cy - 10.0F);
                    // Pets are scaled up more (1.55) than the other item previews so they fill the
                    // card.
                    context.pose().scale(1.55F, 1.55F);
                    context.fakeItem(stack, 0, 0, c.id().hashCode());
                    context.pose().popMatrix();
                } else {
                    drawUnavailableItemPreviewFallback(context, c, cx, cy);
                }
            }
            case EFFECT -> {
                context.fill(cx - 9, cy - 4, cx - 6, cy - 1, color);
                context.fill(cx + 6, cy - 6, cx + 9, cy - 3, color);
                context.fill(cx - 1, cy + 3, cx + 2, cy + 6, color);
            }
            default -> {
            }
        }
    }

    /**
     * Repairs the editor index against the current outfit count, then loads that outfit's name
     * into the field. When the vault has no outfits it does nothing.
     */
    private void syncOutfitEditor() {
        if (vault.outfitCount() <= 0) return;
        if (outfitEditorIndex < 0 || outfitEditorIndex >= vault.outfitCount()) {
            outfitEditorIndex = Math.min(vault.activeOutfitIndex(), vault.outfitCount() - 1);
        }
        if (outfitNameField != null) {
            outfitNameField.setValue(vault.outfitName(outfitEditorIndex));
            outfitNameField.visible = section == Section.OUTFITS;
        }
    }

    /**
     * The target state is computed before openSection changes the section: from any other section
     * it always turns the wishlist view on, and inside Store it toggles. Search, rarity and
     * animated filters are also cleared so the wishlist is shown in full.
     */
    private void toggleWishlistView() {
        boolean showWishlist = section != Section.FEATURED || !wishlistOnly;

        if (section != Section.FEATURED) {
            openSection(Section.FEATURED);
        }

        wishlistOnly = showWishlist;
        viewedOnly = false;
        searchQuery = "";
        if (searchField != null) searchField.setValue("");

        rarityFilter = null;
        animatedOnly = false;
        cosmeticPage = 0;
        cachedCatalogFrame = -1L;

        contentReveal = 0.0F;
        status = wishlistOnly
                ? "Wishlist: click an item to preview, or its star to remove."
                : "Browsing the Store.";
        updateWishlistButtonLabel();
    }

    /**
     * Width decides the label: under 65 px only padding spaces remain, and the icon is centered.
     */
    private void updateWishlistButtonLabel() {
        if (wishlistButton == null) return;
        boolean compact = wishlistButton.getWidth() < 65;
        wishlistButton.setMessage(Component.literal(compact ? "    " : "    Wishlist"));
    }

    /**
     * With a blank label, the icon is centered in the button. Otherwise it sits where the centered
     * label text starts, over the leading spaces.
     */
    private void drawHeaderButtonIcon(GuiGraphicsExtractor context, Button button,
            Identifier icon) {
        int iconSize = 14;
        int x;
        if (button.getMessage().getString().isBlank()) {
            x = button.getX() + (button.getWidth() - iconSize) / 2;
        } else {
            int messageWidth = this.font.width(button.getMessage());
            x = button.getX() + (button.getWidth() - messageWidth) / 2 + 1;
        }
        int y = button.getY() + (button.getHeight() - iconSize) / 2;
        context.blit(RenderPipelines.GUI_TEXTURED, icon, x, y, 0.0F, 0.0F, iconSize, iconSize, 32, 32, 32, 32);
    }

    /**
     * The viewed toggle is 70 px wide; Clear follows after a 5 px gap.
     */
    private int viewedButtonX() {
        return mainX + 12;
    }

    private int viewedClearButtonX() {
        return viewedButtonX() + 70 + 5;
    }

    /**
     * Undo is 48 px left of Clear All, but never closer than 4 px to the preview's left edge.
     */
    private int undoX() { return Math.max(previewX + 4, clearAllX() - 48); }

    /**
     * Snapshots every slot of the active outfit as IDs; empty slots are left out of the map. Only
     * one level is kept, so each new change replaces the previous snapshot.
     */
    private void rememberUndo() { undoOutfitIndex = vault.activeOutfitIndex(); Map<OrbitalVaultData.Slot,String> before=new EnumMap<>(OrbitalVaultData.Slot.class); for(OrbitalVaultData.Slot slot:OrbitalVaultData.Slot.values()){ OrbitalVaultData.Cosmetic item=vault.equipped(slot); if(item!=null) before.put(slot,item.id()); } undoLoadout=before; }

    /**
     * One-shot restore, allowed only on the outfit that was snapshotted. Slots that were empty are
     * unequipped. Changed slots get their old item back if it can still be found and is still
     * owned; otherwise that slot keeps its current item.
     */
    private void undoCosmeticChange() {
        if (undoLoadout == null) { status = "No cosmetic change to undo."; return; }
        if (undoOutfitIndex != vault.activeOutfitIndex()) { status = "Switch back to the edited outfit before undoing."; return; }
        Map<OrbitalVaultData.Slot,String> previous = undoLoadout; undoLoadout = null;
        for (OrbitalVaultData.Slot slot : OrbitalVaultData.Slot.values()) {
            OrbitalVaultData.Cosmetic current = vault.equipped(slot); String oldId = previous.get(slot);
            if (oldId == null) { if (current != null) vault.unequip(slot); }
            else if (current == null || !oldId.equals(current.id())) { OrbitalVaultData.Cosmetic old = vault.find(oldId); if (old != null && vault.isOwned(oldId)) vault.equip(old); }
        }
        previewOnly = false; status = "Restored your previous cosmetic combination."; if (skinWidget != null) skinWidget.playSwapAnimation();
    }

    /**
     * Clear All is 58 px wide and centered in the preview column, 41 px below its top.
     */
    private int clearAllW() { return 58; }
    private int clearAllX() { return previewX + (previewW - clearAllW()) / 2; }
    private int clearAllY() { return previewY + 41; }
    /**
     * Counts how many 17 px rows fit between the first category row and 7 px above the panel
     * bottom, between 1 and the number of categories. Example: a 570 px panel leaves 406 px, that
     * is 23 rows, capped at 11.
     */
    private int visibleCategoryRows() { return Math.max(1, Math.min(COSMETIC_NAVIGATION.length, ((panelY+panelH)-(cosmeticsHeaderY()+22)-7)/17)); }
    /**
     * Scrolls just enough to bring the target row into view, from above or below. Sections outside
     * the group leave the scroll unchanged.
     */
    private void ensureCategoryVisible(Section target) { for(int i=0;i<COSMETIC_NAVIGATION.length;i++) if(COSMETIC_NAVIGATION[i]==target){ if(i<cosmeticNavScroll)cosmeticNavScroll=i; else if(i>=cosmeticNavScroll+visibleCategoryRows())cosmeticNavScroll=i-visibleCategoryRows()+1; return; } }

    private boolean isSearchActive() { return !searchQuery.isBlank(); }
    /**
     * FEATURED shows the card grid only in search, wishlist or viewed mode; its front page is the
     * storefront.
     */
    private boolean isCatalogGridActive() { return isCosmeticSection(section) && (section != Section.FEATURED || isSearchActive() || wishlistOnly || viewedOnly); }

    /**
     * Chip row above the grid: OWNED adds favorites and recent chips before Anim, and the rarity
     * chip appears only if at least 40 px remain. handleFilterClick walks the same x offsets (43,
     * 47, 47).
     */
    private void drawCatalogFilters(GuiGraphicsExtractor context,int mouseX,int mouseY){ int x=mainX+12,y=mainY+20; if(section==Section.OWNED){ drawTinyControl(context,x,y,38,18,favoritesOnly?"★ ON":"☆ All",inside(mouseX,mouseY,x,y,38,18)); x+=43; drawTinyControl(context,x,y,42,18,recentOnly?"Rec ✓":"Recent",inside(mouseX,mouseY,x,y,42,18)); x+=47; } drawTinyControl(context,x,y,42,18,animatedOnly?"Anim ✓":"Anim",inside(mouseX,mouseY,x,y,42,18)); x+=47; int width=Math.min(90,mainX+mainW-12-x); if(width>=40) drawTinyControl(context,x,y,width,18,rarityFilter==null?"Rarity: All":rarityFilter.label(),inside(mouseX,mouseY,x,y,width,18)); }
    // The rarity control cycles through every rarity and then back to "All".
    private boolean handleFilterClick(double mouseX,double mouseY){ int x=mainX+12,y=mainY+20; if(section==Section.OWNED){ if(inside(mouseX,mouseY,x,y,38,18)){favoritesOnly=!favoritesOnly;cosmeticPage=0;return true;} x+=43; if(inside(mouseX,mouseY,x,y,42,18)){recentOnly=!recentOnly;cosmeticPage=0;return true;} x+=47; } if(inside(mouseX,mouseY,x,y,42,18)){animatedOnly=!animatedOnly;cosmeticPage=0;return true;} x+=47; int width=Math.min(90,mainX+mainW-12-x); if(width>=40&&inside(mouseX,mouseY,x,y,width,18)){ OrbitalVaultData.Rarity[] rarities=OrbitalVaultData.Rarity.values(); rarityFilter=rarityFilter==null?rarities[0]:(rarityFilter.ordinal()+1<rarities.length?rarities[rarityFilter.ordinal()+1]:null); cosmeticPage=0; return true;} return false; }
    /**
     * Asks OrbitalVaultFraming for a zoom that fits the currently previewed items into the stage,
     * unless the user has zoomed by hand.
     */
    private void updatePreviewFraming(){ if(skinWidget!=null&&!previewZoomManuallyChanged){ previewZoom=OrbitalVaultFraming.fit(previewW-16,Math.max(1,cameraControlsY()-previewY-74),skinW,skinH,this::previewCosmetic); skinWidget.setPreviewZoom(previewZoom); } }
    /**
     * Motion is on only if the preference is on and reduced motion is off in the global settings.
     */
    private boolean previewMotionEnabled(){ return preferences.previewMotion() && !OrbitalSettings.get().reducedMotion(); }
    /**
     * Flips the stored preference and reapplies the effective state. With reduced motion on, the
     * status explains why nothing visibly changes.
     */
    private void togglePreviewMotion(){ preferences.setPreviewMotion(!preferences.previewMotion()); if(skinWidget!=null){skinWidget.setPreviewMotion(previewMotionEnabled());skinWidget.setSmoothPreviewZoom(previewMotionEnabled());} status=OrbitalSettings.get().reducedMotion()?"Preview motion is disabled in Orbital Settings.":"Preview motion "+(previewMotionEnabled()?"enabled.":"disabled.");}
    /**
     * cameraControlsY is 60 px above the preview bottom. The row holds Front (yaw 0), Back (yaw
     * 180), Reset (rotation plus auto-fit) and, when the column is at least 210 px wide, zoom −/+
     * in steps of 0.12 within 0.35..1.65. The Motion toggle sits 23 px lower.
     */
    private int cameraControlsY(){return previewY+previewH-60;} private boolean handlePreviewCameraClick(double mouseX,double mouseY){ int x=previewX+8,y=cameraControlsY(); if(inside(mouseX,mouseY,x,y+23,103,17)){togglePreviewMotion();return true;} if(inside(mouseX,mouseY,x,y,30,18)){previewYaw=0;previewPitch=0;if(skinWidget!=null){skinWidget.setPreviewYaw(previewYaw);skinWidget.setPreviewPitch(previewPitch);}return true;} if(inside(mouseX,mouseY,x+34,y,30,18)){previewYaw=180;previewPitch=0;if(skinWidget!=null){skinWidget.setPreviewYaw(previewYaw);skinWidget.setPreviewPitch(previewPitch);}return true;} if(inside(mouseX,mouseY,x+68,y,35,18)){previewYaw=0;previewPitch=0;previewZoomManuallyChanged=false;if(skinWidget!=null)skinWidget.resetPreviewRotation();updatePreviewFraming();return true;} if(previewW>=210&&inside(mouseX,mouseY,x+107,y,22,18)){previewZoomManuallyChanged=true;previewZoom=Math.max(.35f,previewZoom-.12f);if(skinWidget!=null)skinWidget.setPreviewZoom(previewZoom);return true;} if(previewW>=210&&inside(mouseX,mouseY,x+133,y,22,18)){previewZoomManuallyChanged=true;previewZoom=Math.min(1.65f,previewZoom+.12f);if(skinWidget!=null)skinWidget.setPreviewZoom(previewZoom);return true;} return false; }
    /**
     * Draws the controls at exactly the boxes handlePreviewCameraClick tests; the zoom buttons are
     * hidden below 210 px, as in the click handler.
     */
    private void drawPreviewCameraControls(GuiGraphicsExtractor context,int mouseX,int mouseY){ int x=previewX+8,y=cameraControlsY(); drawTinyControl(context,x,y,30,18,"Front",inside(mouseX,mouseY,x,y,30,18)); drawTinyControl(context,x+34,y,30,18,"Back",inside(mouseX,mouseY,x+34,y,30,18)); drawTinyControl(context,x+68,y,35,18,"Reset",inside(mouseX,mouseY,x+68,y,35,18)); if(previewW>=210){drawTinyControl(context,x+107,y,22,18,"-",inside(mouseX,mouseY,x+107,y,22,18));drawTinyControl(context,x+133,y,22,18,"+",inside(mouseX,mouseY,x+133,y,22,18));} String motionLabel="Motion: "+(previewMotionEnabled()?"ON":"OFF");drawTinyControl(context,x,y+23,103,17,motionLabel,inside(mouseX,mouseY,x,y+23,103,17)); context.text(font,Component.literal("Drag: rotate  /  Scroll: zoom"),x,y-12,MUTED);}
    /**
     * Shared small button: rounded card with an accent border on hover and centered text 5 px from
     * the top, so h should be about 18.
     */
    private void drawTinyControl(GuiGraphicsExtractor context,int x,int y,int w,int h,String text,boolean hover){ OrbitalDraw.roundedRect(context,x,y,w,h,3,hover?0xFF3B3B3B:CARD); OrbitalDraw.roundedBorder(context,x,y,w,h,3,hover?0xFFA855F7:BORDER); context.centeredText(font,Component.literal(text),x+w/2,y+5,TEXT); }
    private void drawEmptyState(GuiGraphicsExtractor context,String message){ context.centeredText(font,Component.literal(message),mainX+mainW/2,mainY+mainH/2,MUTED); }
    /**
     * Sections whose content comes from filteredCosmetics and which show the search field.
     */
    private boolean isCosmeticSection(Section s){ return s==Section.FEATURED||s==Section.OWNED||s==Section.CAPES||s==Section.WINGS||s==Section.OUTERWEAR||s==Section.BACK||s==Section.VEHICLES||s==Section.ARMS||s==Section.HANDHELD||s==Section.BALLOONS||s==Section.PETS||s==Section.EARS||s==Section.HAT; }

    /**
     * Local sets sorted in store order. While a live bundle list exists, sets the server marks
     * unavailable are hidden unless the player already owns them.
     */
    private List<OrbitalVaultData.CosmeticSet> sortedSets(){
        List<OrbitalVaultData.CosmeticSet> out=new ArrayList<>();
        OrbitalSocialNetwork network=OrbitalSocialNetwork.get();
        for(OrbitalVaultData.CosmeticSet set:OrbitalVaultData.sets()) {
            OrbitalSocialNetwork.StoreBundle bundle=network.storeBundle(set.id());
            if(network.isConnected()&&!network.storeBundles().isEmpty()&&bundle!=null&&!bundle.available()&&!vault.isSetOwned(set)) continue;
            out.add(set);
        }
        out.sort(SET_STORE_ORDER);
        return out;
    }

    private void drawStoreSortHint(GuiGraphicsExtractor context){
        // A settings flag can turn the hint off.
        if(!OrbitalSettings.get().showVaultSortHint()) return;
        context.text(font,Component.literal("Rarity ↓  •  Price ↓"),mainX+12,mainY+6,0xFF7D7D7D);
    }

    /**
     * Plays the hover sound only when hovering begins, then eases toward 1 (speed 18) or back to 0
     * (speed 13). The key identifies the element between frames.
     */
    private float animatedHover(String key, boolean hovered) { boolean wasHovered = hoverSoundStates.getOrDefault(key, false); if (hovered && !wasHovered) OrbitalSounds.hover(); hoverSoundStates.put(key, hovered); float current = hoverAnimations.getOrDefault(key, 0f); float next = damp(current, hovered ? 1f : 0f, hovered ? 18f : 13f); hoverAnimations.put(key, next); return next; }
    /**
     * Clamps the frame time to 1/240..1/20 s, so a one-second stall advances animations by only
     * 0.05 s.
     */
    private void updateAnimationClock() { long now = System.nanoTime(); long elapsed = now - lastRenderNanos; lastRenderNanos = now; frameSeconds = Math.max(1f / 240f, Math.min(1f / 20f, elapsed / 1_000_000_000f)); }
    /**
     * Frame-rate-independent exponential easing. Example: speed 8.5 at 60 fps gives t = 1 −
     * e^(−0.142) ≈ 0.132 of the remaining distance per frame.
     */
    private float damp(float current, float target, float speed) { float t = 1f - (float) Math.exp(-speed * frameSeconds); return current + (target - current) * t; }
    /**
     * Clamps to 0..1, then eases out: 0.5 becomes 1 − 0.5³ = 0.875.
     */
    private static float easeOutCubic(float value) { float t = Math.max(0f, Math.min(1f, value)); float inv = 1f - t; return 1f - inv * inv * inv; }
    /**
     * 12 px top padding, 22 px per primary row and a 4 px gap: mainY + 82 with three primary rows.
     */
    private int cosmeticsHeaderY(){return mainY+12+PRIMARY_NAVIGATION.length*22+4;}
    /**
     * Finds a section's rail row among the primary rows and the visible category rows. A category
     * scrolled out of view falls back to the header position.
     */
    private int navRowY(Section target){int y=mainY+12;for(Section s:PRIMARY_NAVIGATION){if(s==target)return y;y+=22;}y=cosmeticsHeaderY()+22;for(int i=cosmeticNavScroll;i<Math.min(COSMETIC_NAVIGATION.length,cosmeticNavScroll+visibleCategoryRows());i++){if(COSMETIC_NAVIGATION[i]==target)return y;y+=17;}return isCosmeticsNavigation(target)?cosmeticsHeaderY():mainY+12;}
    private static boolean isCosmeticsNavigation(Section s){for(Section candidate:COSMETIC_NAVIGATION)if(candidate==s)return true;return false;}
    /**
     * Starts each card about 0.027 of the reveal later than the one before. Example: at
     * contentReveal 0.5, card 0 is at eased 0.65 ≈ 0.957 and card 10 at eased 0.30 ≈ 0.657.
     */
    private float staggeredReveal(int index) { float delayed = contentReveal * 1.30f - index * 0.035f; return easeOutCubic(clamp01(delayed)); }
    private static float clamp01(float value) { return Math.max(0f, Math.min(1f, value)); }

    /**
     * Non-CELESTIAL rarities use their fixed color. CELESTIAL cycles between cyan and purple every
     * 3.2 s, shifted by the phase offset.
     */
    private static int rarityDisplayColor(OrbitalVaultData.Rarity rarity,int phaseOffset){
        if(rarity!=OrbitalVaultData.Rarity.CELESTIAL)return rarity.color();
        double time=(System.currentTimeMillis()%3200L)/3200.0*Math.PI*2.0;
        float mix=(float)((Math.sin(time+phaseOffset*0.035)+1.0)*0.5);
        return blendColor(CELESTIAL_CYAN,CELESTIAL_PURPLE,mix);
    }
    /**
     * Splits the strip into 8–32 segments, one wave cycle across the strip, moving every 2.6 s.
     */
    private static void drawCelestialGradient(GuiGraphicsExtractor context,int x,int y,int width,int height,int phaseOffset){
        int segments=Math.max(8,Math.min(32,width));
        double time=(System.currentTimeMillis()%2600L)/2600.0*Math.PI*2.0;
        for(int i=0;i<segments;i++){
            int x1=x+i*width/segments,x2=x+(i+1)*width/segments;
            double wave=time+phaseOffset*0.04+i*(Math.PI*2.0/segments);
            float mix=(float)((Math.sin(wave)+1.0)*0.5);
            context.fill(x1,y,x2,y+height,blendColor(CELESTIAL_CYAN,CELESTIAL_PURPLE,mix));
        }
    }
    /**
     * Interpolates each ARGB channel separately, with t clamped to 0..1; the results are truncated
     * toward zero.
     */
    private static int blendColor(int a,int b,float t){
        t=Math.max(0f,Math.min(1f,t));
        int aa=a>>>24&255,ar=a>>>16&255,ag=a>>>8&255,ab=a&255;
        int ba=b>>>24&255,br=b>>>16&255,bg=b>>>8&255,bb=b&255;
        int ca=(int)(aa+(ba-aa)*t),cr=(int)(ar+(br-ar)*t),cg=(int)(ag+(bg-ag)*t),cb=(int)(ab+(bb-ab)*t);
        return ca<<24|cr<<16|cg<<8|cb;
    }

    /**
     * Replaces only the top byte, keeping the RGB.
     */
    private static int withAlpha(int color,int alpha){ return (alpha&0xFF)<<24|color&0xFFFFFF; }
    private static String colorName(OrbitalVaultData.Rarity rarity){ return rarity.label(); }
    private static int colorForSlot(OrbitalVaultData.Slot slot){ return switch(slot){case CAPE->0xFFB97AFF;case HEADWEAR->0xFF44E66E;case EARS->0xFFFF9ECF;case BACK->0xFFFF8B2C;case WINGS->0xFFE784FF;case HANDHELD->0xFFFFC45C;case BALLOON->0xFFFF7FD1;case PET->0xFFE46B45;case EFFECT->0xFFFFD12F;}; }
    /**
     * Scales RGB to 55 % and keeps the alpha.
     */
    private static int darken(int color){ int a=(color>>>24)&255,r=(int)(((color>>>16)&255)*.55f),g=(int)(((color>>>8)&255)*.55f),b=(int)((color&255)*.55f); return a<<24|r<<16|g<<8|b; }
    /**
     * Drops one character at a time until the text plus "..." fits; text that already fits is
     * returned unchanged. A width too small for "..." returns just "...".
     */
    private String trimText(String text,int maxWidth){ if(font.width(text)<=maxWidth) return text; String suffix="..."; int suffixW=font.width(suffix); String value=text; while(!value.isEmpty()&&font.width(value)+suffixW>maxWidth) value=value.substring(0,value.length()-1); return value+suffix; }
    /**
     * Adds grouping separators from the default locale, so 12345 shows as 12,345 in an English
     * locale.
     */
    private static String format(int value){ return String.format("%,d",value); }

    /**
     * Formats milliseconds as hours:minutes:seconds, clamping negatives to zero. Example: 3 725
     * 000 ms becomes 3725 s, shown as 01:02:05; hours can pass 99.
     */
    private static String formatRemaining(long ms) { long total = Math.max(0L, ms / 1000L); long hours = total / 3600L; long minutes = (total % 3600L) / 60L; long seconds = total % 60L; return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds); }
    /**
     * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
     * not.
     */
    private static boolean inside(double mx,double my,int x,int y,int w,int h){ return mx>=x&&mx<x+w&&my>=y&&my<y+h; }
    /**
     * Returns to the screen this vault was opened from.
     */
    @Override public void onClose(){ if(minecraft!=null) minecraft.gui.setScreen(parent); }
    /**
     * The modal takes keys first. Escape then closes the wing popup or cancels an outfit dialog
     * before it can close the screen.
     */
    @Override public boolean keyPressed(KeyEvent input) { if (modal.isOpen()) return modal.keyPressed(input); if (wingColorPopupOpen && input.isEscape()) { wingColorPopupOpen = false; return true; } if(outfitConfirmAction!=OutfitConfirmAction.NONE&&input.isEscape()){clearOutfitConfirmation();syncOutfitEditor();OrbitalSounds.click();return true;} return super.keyPressed(input); }
    /**
     * Escape closes the screen only when no modal, popup or outfit dialog is open to absorb it.
     */
    @Override public boolean shouldCloseOnEsc() { return !modal.isOpen() && !wingColorPopupOpen && outfitConfirmAction==OutfitConfirmAction.NONE; }
    /**
     * Keeps the game running while the vault is open.
     */
    @Override public boolean isPauseScreen(){ return false; }
}
