package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalPlayerSkinWidget;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Orbital cosmetic vault screen. */
public final class OrbitalVaultScreen extends Screen {
    private enum Section {
        FEATURED("Store", -12998145), SETS("Bundles", -20150), OUTFITS("Outfits", -12397057), OWNED("Wardrobe", -5745161), SKINS("Skins", -10885012),
        EMOTES("Emotes", -11473), GIFTS("Gifts", -4420609),
        CAPES("Cape", -4621569), WINGS("Wings", -1604353), OUTERWEAR("Outerwear", -10237441), BACK("Back", -29908),
        VEHICLES("Vehicles", -22451), ARMS("Arms", -36975), HANDHELD("Handheld", -15268), EARS("Ears", -24881), HAT("Hats", -4944641),
        BALLOONS("Balloons", -32815), PETS("Pets", -1807547);
        final String label; final int color; Section(String label, int color) { this.label=label; this.color=color; }
    }
    private static final Section[] PRIMARY_NAVIGATION = {Section.SKINS, Section.EMOTES, Section.GIFTS};
    private static final Section[] COSMETIC_NAVIGATION = {Section.CAPES, Section.WINGS, Section.OUTERWEAR, Section.BACK, Section.VEHICLES, Section.ARMS, Section.HANDHELD, Section.BALLOONS, Section.PETS, Section.EARS, Section.HAT};

    private final Screen parent; private final OrbitalVaultData vault = OrbitalVaultData.get();
    private OrbitalPlayerSkinWidget skinWidget;
    private final OrbitalVaultPreferences preferences = OrbitalVaultPreferences.forCurrentAccount();
    private String searchQuery = ""; private boolean favoritesOnly; private boolean wishlistOnly; private boolean viewedOnly; private boolean recentOnly; private boolean previewOnly; private boolean animatedOnly; private OrbitalVaultData.Rarity rarityFilter; private int cosmeticNavScroll; private boolean previewZoomManuallyChanged; private float previewZoom = 1.0f; private float previewYaw; private float previewPitch;
    private enum OutfitConfirmAction { NONE, RENAME, DELETE }; private OutfitConfirmAction outfitConfirmAction = OutfitConfirmAction.NONE;
    private Section section = Section.FEATURED; private int cosmeticPage = 0; private String status = "Click owned items to equip • click ON again to remove.";
    private Map<OrbitalVaultData.Slot,String> undoLoadout; private int undoOutfitIndex = -1;
    private final OrbitalModal modal = new OrbitalModal(); private boolean wingColorPopupOpen;
    private final Map<String, Float> hoverAnimations = new HashMap<>(); private final Map<String, Boolean> hoverSoundStates = new HashMap<>();
    private long lastRenderNanos = System.nanoTime(); private float frameSeconds = 1f / 60f; private float contentReveal = 1.0f;

    private int panelY,panelH,previewW=256; private int mainX,mainY,mainW,mainH,previewX,previewY,previewH,skinW,skinH;

    /**
     * Places undo 48 px left of Clear All, but never closer than 4 px to the preview's left edge.
     */
    private int undoX() { return Math.max(previewX + 4, clearAllX() - 48); }

    /**
     * Snapshots the slot-to-id loadout together with the active outfit, so the undo can be refused
     * if the user has switched outfits since.
     */
    private void rememberUndo() { undoOutfitIndex = vault.activeOutfitIndex(); Map<OrbitalVaultData.Slot,String> before=new EnumMap<>(OrbitalVaultData.Slot.class); for(OrbitalVaultData.Slot slot:OrbitalVaultData.Slot.values()){ OrbitalVaultData.Cosmetic item=vault.equipped(slot); if(item!=null) before.put(slot,item.id()); } undoLoadout=before; }

    /**
     * One-step undo: the snapshot is cleared before restoring, so a second undo reports nothing to
     * undo.
     */
    private void undoCosmeticChange() {
        if (undoLoadout == null) { status = "No cosmetic change to undo."; return; }
        if (undoOutfitIndex != vault.activeOutfitIndex()) { status = "Switch back to the edited outfit before undoing."; return; }
        Map<OrbitalVaultData.Slot,String> previous = undoLoadout; undoLoadout = null;
        for (OrbitalVaultData.Slot slot : OrbitalVaultData.Slot.values()) {
            OrbitalVaultData.Cosmetic current = vault.equipped(slot); String oldId = previous.get(slot);
            // Slots empty in the snapshot are cleared; others are re-equipped only when the old id
            // still resolves and is still owned, otherwise the slot is left unchanged.
            if (oldId == null) { if (current != null) vault.unequip(slot); }
            else if (current == null || !oldId.equals(current.id())) { OrbitalVaultData.Cosmetic old = vault.find(oldId); if (old != null && vault.isOwned(oldId)) vault.equip(old); }
        }
        previewOnly = false; status = "Restored your previous cosmetic combination."; if (skinWidget != null) skinWidget.playSwapAnimation();
    }

    private int clearAllW() { return 58; }
    private int clearAllX() { return previewX + (previewW - clearAllW()) / 2; }
    private int clearAllY() { return previewY + 41; }
    /**
     * Rows of 17 px fit between the cosmetics header and the panel bottom, with at least one row
     * and at most one per category, so scrolling math never divides by or loops over zero rows.
     */
    private int visibleCategoryRows() { return Math.max(1, Math.min(COSMETIC_NAVIGATION.length, ((panelY+panelH)-(cosmeticsHeaderY()+22)-7)/17)); }
    /**
     * Scrolls the category list just far enough to show the target: up to it if it is above the
     * window, or so it becomes the last visible row if it is below.
     */
    private void ensureCategoryVisible(Section target) { for(int i=0;i<COSMETIC_NAVIGATION.length;i++) if(COSMETIC_NAVIGATION[i]==target){ if(i<cosmeticNavScroll)cosmeticNavScroll=i; else if(i>=cosmeticNavScroll+visibleCategoryRows())cosmeticNavScroll=i-visibleCategoryRows()+1; return; } }

    private boolean isSearchActive() { return !searchQuery.isBlank(); }
    /**
     * FEATURED shows its storefront layout unless a search, wishlist or viewed filter turns it
     * into a plain grid.
     */
    private boolean isCatalogGridActive() { return isCosmeticSection(section) && (section != Section.FEATURED || isSearchActive() || wishlistOnly || viewedOnly); }

    private void drawCatalogFilters(GuiGraphicsExtractor context,int mouseX,int mouseY){ int x=mainX+12,y=mainY+20; if(section==Section.OWNED){ drawTinyControl(context,x,y,38,18,favoritesOnly?"★ ON":"☆ All",inside(mouseX,mouseY,x,y,38,18)); x+=43; drawTinyControl(context,x,y,42,18,recentOnly?"Rec ✓":"Recent",inside(mouseX,mouseY,x,y,42,18)); x+=47; } drawTinyControl(context,x,y,42,18,animatedOnly?"Anim ✓":"Anim",inside(mouseX,mouseY,x,y,42,18)); x+=47; int width=Math.min(90,mainX+mainW-12-x); if(width>=40) drawTinyControl(context,x,y,width,18,rarityFilter==null?"Rarity: All":rarityFilter.label(),inside(mouseX,mouseY,x,y,width,18)); }
    // The rarity control cycles through every rarity and then back to "All".
    private boolean handleFilterClick(double mouseX,double mouseY){ int x=mainX+12,y=mainY+20; if(section==Section.OWNED){ if(inside(mouseX,mouseY,x,y,38,18)){favoritesOnly=!favoritesOnly;cosmeticPage=0;return true;} x+=43; if(inside(mouseX,mouseY,x,y,42,18)){recentOnly=!recentOnly;cosmeticPage=0;return true;} x+=47; } if(inside(mouseX,mouseY,x,y,42,18)){animatedOnly=!animatedOnly;cosmeticPage=0;return true;} x+=47; int width=Math.min(90,mainX+mainW-12-x); if(width>=40&&inside(mouseX,mouseY,x,y,width,18)){ OrbitalVaultData.Rarity[] rarities=OrbitalVaultData.Rarity.values(); rarityFilter=rarityFilter==null?rarities[0]:(rarityFilter.ordinal()+1<rarities.length?rarities[rarityFilter.ordinal()+1]:null); cosmeticPage=0; return true;} return false; }
    /**
     * Auto-fit zoom is recomputed only until the user zooms by hand; Reset clears that flag. The
     * height is kept at least 1 to avoid a zero or negative fit area.
     */
    private void updatePreviewFraming(){ if(skinWidget!=null&&!previewZoomManuallyChanged){ previewZoom=OrbitalVaultFraming.fit(previewW-16,Math.max(1,cameraControlsY()-previewY-74),skinW,skinH,this::previewCosmetic); skinWidget.setPreviewZoom(previewZoom); } }
    /**
     * The global reduced-motion setting overrides the per-account preference.
     */
    private boolean previewMotionEnabled(){ return preferences.previewMotion() && !OrbitalSettings.get().reducedMotion(); }
    private void togglePreviewMotion(){ preferences.setPreviewMotion(!preferences.previewMotion()); if(skinWidget!=null){skinWidget.setPreviewMotion(previewMotionEnabled());skinWidget.setSmoothPreviewZoom(previewMotionEnabled());} status=OrbitalSettings.get().reducedMotion()?"Preview motion is disabled in Orbital Settings.":"Preview motion "+(previewMotionEnabled()?"enabled.":"disabled.");}
    /**
     * Zoom steps by 0.12 and stays within 0.35..1.65; the +/- buttons exist only when the preview
     * is at least 210 px wide, matching the drawing code.
     */
    private int cameraControlsY(){return previewY+previewH-60;} private boolean handlePreviewCameraClick(double mouseX,double mouseY){ int x=previewX+8,y=cameraControlsY(); if(inside(mouseX,mouseY,x,y+23,103,17)){togglePreviewMotion();return true;} if(inside(mouseX,mouseY,x,y,30,18)){previewYaw=0;previewPitch=0;if(skinWidget!=null){skinWidget.setPreviewYaw(previewYaw);skinWidget.setPreviewPitch(previewPitch);}return true;} if(inside(mouseX,mouseY,x+34,y,30,18)){previewYaw=180;previewPitch=0;if(skinWidget!=null){skinWidget.setPreviewYaw(previewYaw);skinWidget.setPreviewPitch(previewPitch);}return true;} if(inside(mouseX,mouseY,x+68,y,35,18)){previewYaw=0;previewPitch=0;previewZoomManuallyChanged=false;if(skinWidget!=null)skinWidget.resetPreviewRotation();updatePreviewFraming();return true;} if(previewW>=210&&inside(mouseX,mouseY,x+107,y,22,18)){previewZoomManuallyChanged=true;previewZoom=Math.max(.35f,previewZoom-.12f);if(skinWidget!=null)skinWidget.setPreviewZoom(previewZoom);return true;} if(previewW>=210&&inside(mouseX,mouseY,x+133,y,22,18)){previewZoomManuallyChanged=true;previewZoom=Math.min(1.65f,previewZoom+.12f);if(skinWidget!=null)skinWidget.setPreviewZoom(previewZoom);return true;} return false; }
    private void drawPreviewCameraControls(GuiGraphicsExtractor context,int mouseX,int mouseY){ int x=previewX+8,y=cameraControlsY(); drawTinyControl(context,x,y,30,18,"Front",inside(mouseX,mouseY,x,y,30,18)); drawTinyControl(context,x+34,y,30,18,"Back",inside(mouseX,mouseY,x+34,y,30,18)); drawTinyControl(context,x+68,y,35,18,"Reset",inside(mouseX,mouseY,x+68,y,35,18)); if(previewW>=210){drawTinyControl(context,x+107,y,22,18,"-",inside(mouseX,mouseY,x+107,y,22,18));drawTinyControl(context,x+133,y,22,18,"+",inside(mouseX,mouseY,x+133,y,22,18));} String motionLabel="Motion: "+(previewMotionEnabled()?"ON":"OFF");drawTinyControl(context,x,y+23,103,17,motionLabel,inside(mouseX,mouseY,x,y+23,103,17)); context.text(font,Component.literal("Drag: rotate  /  Scroll: zoom"),x,y-12,-5723992);}
    private void drawTinyControl(GuiGraphicsExtractor context,int x,int y,int w,int h,String text,boolean hover){ OrbitalDraw.roundedRect(context,x,y,w,h,3,hover?-12895429:-14079703); OrbitalDraw.roundedBorder(context,x,y,w,h,3,hover?-5745161:-12632257); context.centeredText(font,Component.literal(text),x+w/2,y+5,-1); }
    private void drawEmptyState(GuiGraphicsExtractor context,String message){ context.centeredText(font,Component.literal(message),mainX+mainW/2,mainY+mainH/2,-5723992); }
    private boolean isCosmeticSection(Section s){ return s==Section.FEATURED||s==Section.OWNED||s==Section.CAPES||s==Section.WINGS||s==Section.OUTERWEAR||s==Section.BACK||s==Section.VEHICLES||s==Section.ARMS||s==Section.HANDHELD||s==Section.BALLOONS||s==Section.PETS||s==Section.EARS||s==Section.HAT; }

    private List<OrbitalVaultData.CosmeticSet> sortedSets(){
        List<OrbitalVaultData.CosmeticSet> out=new ArrayList<>();
        OrbitalSocialNetwork network=OrbitalSocialNetwork.get();
        for(OrbitalVaultData.CosmeticSet set:OrbitalVaultData.sets()) {
            OrbitalSocialNetwork.StoreBundle bundle=network.storeBundle(set.id());
            // A set is hidden only when connected to a non-empty bundle list that marks it
            // unavailable and the player does not own it; offline or unknown bundles stay visible.
            if(network.isConnected()&&!network.storeBundles().isEmpty()&&bundle!=null&&!bundle.available()&&!vault.isSetOwned(set)) continue;
            out.add(set);
        }
        out.sort(SET_STORE_ORDER);
        return out;
    }

    private void drawStoreSortHint(GuiGraphicsExtractor context){
        if(!OrbitalSettings.get().showVaultSortHint()) return;
        context.text(font,Component.literal("Rarity ↓  •  Price ↓"),mainX+12,mainY+6,-8553091);
    }

    /**
     * The hover sound plays only on the frame where a key goes from not hovered to hovered; the
     * animation rises faster (speed 18) than it falls (speed 13).
     */
    private float animatedHover(String key, boolean hovered) { boolean wasHovered = hoverSoundStates.getOrDefault(key, false); if (hovered && !wasHovered) OrbitalSounds.hover(); hoverSoundStates.put(key, hovered); float current = hoverAnimations.getOrDefault(key, 0f); float next = damp(current, hovered ? 1f : 0f, hovered ? 18f : 13f); hoverAnimations.put(key, next); return next; }
    /**
     * Elapsed time is clamped to between 1/240 s and 1/20 s, so a long stall (for example 2 s)
     * counts as only 0.05 s and cannot snap every hover and reveal animation to its end in one
     * frame.
     */
    private void updateAnimationClock() { long now = System.nanoTime(); long elapsed = now - lastRenderNanos; lastRenderNanos = now; frameSeconds = Math.max(1f / 240f, Math.min(1f / 20f, elapsed / 1_000_000_000f)); }
    /**
     * Frame-rate-independent exponential smoothing: at speed 18 and a 1/60 s frame, t = 1 - e^-0.3
     * ≈ 0.26, so about a quarter of the remaining gap closes each frame whatever the frame rate.
     */
    private float damp(float current, float target, float speed) { float t = 1f - (float) Math.exp(-speed * frameSeconds); return current + (target - current) * t; }
    private static float easeOutCubic(float value) { float t = Math.max(0f, Math.min(1f, value)); float inv = 1f - t; return 1f - inv * inv * inv; }
    private int cosmeticsHeaderY(){return mainY+12+PRIMARY_NAVIGATION.length*22+4;}
    /**
     * Returns the y of the target's nav row; a cosmetic category scrolled out of view falls back
     * to the cosmetics header, and anything else to the top of the list.
     */
    private int navRowY(Section target){int y=mainY+12;for(Section s:PRIMARY_NAVIGATION){if(s==target)return y;y+=22;}y=cosmeticsHeaderY()+22;for(int i=cosmeticNavScroll;i<Math.min(COSMETIC_NAVIGATION.length,cosmeticNavScroll+visibleCategoryRows());i++){if(COSMETIC_NAVIGATION[i]==target)return y;y+=17;}return isCosmeticsNavigation(target)?cosmeticsHeaderY():mainY+12;}
    private static boolean isCosmeticsNavigation(Section s){for(Section candidate:COSMETIC_NAVIGATION)if(candidate==s)return true;return false;}
    /**
     * Each later index starts 0.035 behind the previous one; the 1.30 factor lets index 8 still
     * finish (1.30 - 0.28 ≥ 1) once contentReveal reaches 1.
     */
    private float staggeredReveal(int index) { float delayed = contentReveal * 1.30f - index * 0.035f; return easeOutCubic(clamp01(delayed)); }
    private static float clamp01(float value) { return Math.max(0f, Math.min(1f, value)); }

    private static int rarityDisplayColor(OrbitalVaultData.Rarity rarity,int phaseOffset){
        if(rarity!=OrbitalVaultData.Rarity.CELESTIAL)return rarity.color();
        // The celestial color cycles once every 3.2 seconds of wall-clock time, independent of
        // frame rate.
        double time=(System.currentTimeMillis()%3200L)/3200.0*Math.PI*2.0;
        // phaseOffset shifts the sine so neighbouring elements pulse out of step; the mix always
        // lies in 0..1.
        float mix=(float)((Math.sin(time+phaseOffset*0.035)+1.0)*0.5);
        return blendColor(-10295041,-3838721,mix);
    }
    private static void drawCelestialGradient(GuiGraphicsExtractor context,int x,int y,int width,int height,int phaseOffset){
        // Between 8 and 32 vertical strips; widths under 8 still get 8 strips, some of them zero
        // pixels wide.
        int segments=Math.max(8,Math.min(32,width));
        double time=(System.currentTimeMillis()%2600L)/2600.0*Math.PI*2.0;
        for(int i=0;i<segments;i++){
            // Integer edges are derived from i*width/segments, so strips tile the width exactly
            // with no gaps, even when width does not divide evenly.
            int x1=x+i*width/segments,x2=x+(i+1)*width/segments;
            double wave=time+phaseOffset*0.04+i*(Math.PI*2.0/segments);
            float mix=(float)((Math.sin(wave)+1.0)*0.5);
            context.fill(x1,y,x2,y+height,blendColor(-10295041,-3838721,mix));
        }
    }
    private static int blendColor(int a,int b,float t){
        t=Math.max(0f,Math.min(1f,t));
        int aa=a>>>24&255,ar=a>>>16&255,ag=a>>>8&255,ab=a&255;
        int ba=b>>>24&255,br=b>>>16&255,bg=b>>>8&255,bb=b&255;
        // Channels are interpolated separately, alpha included; the cast truncates, so t = 0.5
        // between 0 and 255 gives 127.
        int ca=(int)(aa+(ba-aa)*t),cr=(int)(ar+(br-ar)*t),cg=(int)(ag+(bg-ag)*t),cb=(int)(ab+(bb-ab)*t);
        // Each channel result stays within 0..255 because t is clamped, so the shifted channels
        // never overlap.
        return ca<<24|cr<<16|cg<<8|cb;
    }

    private static int withAlpha(int color,int alpha){ return (alpha&0xFF)<<24|color&0xFFFFFF; }
    private static String colorName(OrbitalVaultData.Rarity rarity){ return rarity.label(); }
    private static int colorForSlot(OrbitalVaultData.Slot slot){ return switch(slot){case CAPE->-4621569;case HEADWEAR->-12261778;case EARS->-24881;case BACK->-29908;case WINGS->-1604353;case HANDHELD->-15268;case BALLOON->-32815;case PET->-1807547;case EFFECT->-11985;}; }
    /**
     * Alpha is kept and each color channel is scaled to 55%, so 200 becomes 110.
     */
    private static int darken(int color){ int a=(color>>>24)&255,r=(int)(((color>>>16)&255)*.55f),g=(int)(((color>>>8)&255)*.55f),b=(int)((color&255)*.55f); return a<<24|r<<16|g<<8|b; }
    /**
     * Removes characters from the end until text plus "..." fits; if even "..." is too wide, the
     * result is just "...".
     */
    private String trimText(String text,int maxWidth){ if(font.width(text)<=maxWidth) return text; String suffix="..."; int suffixW=font.width(suffix); String value=text; while(!value.isEmpty()&&font.width(value)+suffixW>maxWidth) value=value.substring(0,value.length()-1); return value+suffix; }
    private static String format(int value){ return String.format("%,d",value); }

    /**
     * Negative durations show as 00:00:00; hours are not wrapped at 24, and Locale.ROOT keeps
     * ASCII digits.
     */
    private static String formatRemaining(long ms) { long total = Math.max(0L, ms / 1000L); long hours = total / 3600L; long minutes = (total % 3600L) / 60L; long seconds = total % 60L; return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds); }
    /**
     * Half-open bounds: a point on the right or bottom edge is outside, so adjacent controls never
     * both match.
     */
    private static boolean inside(double mx,double my,int x,int y,int w,int h){ return mx>=x&&mx<x+w&&my>=y&&my<y+h; }
    @Override public void onClose(){ if(minecraft!=null) minecraft.gui.setScreen(parent); }
    /**
     * Escape closes the innermost overlay first: modal, then wing-color popup, then outfit
     * confirmation, before the screen itself.
     */
    @Override public boolean keyPressed(KeyEvent input) { if (modal.isOpen()) return modal.keyPressed(input); if (wingColorPopupOpen && input.isEscape()) { wingColorPopupOpen = false; return true; } if(outfitConfirmAction!=OutfitConfirmAction.NONE&&input.isEscape()){clearOutfitConfirmation();syncOutfitEditor();OrbitalSounds.click();return true;} return super.keyPressed(input); }
    /**
     * Must agree with keyPressed so Escape never closes the whole screen while an overlay is open.
     */
    @Override public boolean shouldCloseOnEsc() { return !modal.isOpen() && !wingColorPopupOpen && outfitConfirmAction==OutfitConfirmAction.NONE; }
    @Override public boolean isPauseScreen(){ return false; }
}
