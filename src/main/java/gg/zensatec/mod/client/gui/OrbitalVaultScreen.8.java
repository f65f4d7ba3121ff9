package gg.zensatec.mod.client.gui;
import gg.zensatec.mod.client.cosmetic.OrbitalWingRenderer;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class OrbitalVaultScreen extends Screen {
    private enum Section { FEATURED("Store", 0xFF39A9FF), SETS("Bundles", 0xFFFFB14A), OUTFITS("Outfits", 0xFF42D5FF), OWNED("Wardrobe", 0xFFA855F7), SKINS("Skins", 0xFF59E86C), EMOTES("Emotes", 0xFFFFD32F), GIFTS("Gifts", 0xFFBC8BFF), CAPES("Cape", 0xFFB97AFF), WINGS("Wings", 0xFFE784FF), OUTERWEAR("Outerwear", 0xFF63C9FF), BACK("Back", 0xFFFF8B2C), VEHICLES("Vehicles", 0xFFFFA84D), ARMS("Arms", 0xFFFF6F91), HANDHELD("Handheld", 0xFFFFC45C), EARS("Ears", 0xFFFF9ECF), HAT("Hats", 0xFFB48CFF), BALLOONS("Balloons", 0xFFFF7FD1), PETS("Pets", 0xFFE46B45); final String label; final int color; Section(String label,int color){this.label=label;this.color=color;}}
    private record Emote(String name, String description, int color) {}
    private static final Identifier WING_COLOR_BUTTON_ICON = Identifier.fromNamespaceAndPath(
            "orbital", "textures/gui/vault/wing_color_button.png");
    private final OrbitalVaultData vault = OrbitalVaultData.get();
    private final OrbitalVaultPreferences preferences = OrbitalVaultPreferences.forCurrentAccount();
    private String searchQuery = "";
    private boolean favoritesOnly;
    private boolean wishlistOnly;
    private boolean viewedOnly;
    private boolean recentOnly;
    private boolean animatedOnly;
    private OrbitalVaultData.Rarity rarityFilter;

    // Filtered catalog cached per render frame, keyed by the active section and filters.
    private long vaultRenderFrame;
    /**
     * Starts at -1 so the first lookup never matches a frame.
     */
    private long cachedCatalogFrame = -1L;
    private String cachedCatalogKey = "";
    private List<OrbitalVaultData.Cosmetic> cachedCatalog;
    private Section section = Section.FEATURED;
    private OrbitalVaultData.Cosmetic selectedCosmetic;
    private OrbitalVaultData.CosmeticSet selectedSet;
    private Emote selectedEmote;
    private int cosmeticPage = 0;
    private int setPage = 0;
    private String status = "Click owned items to equip • click ON again to remove.";

    // Hover tooltip text collected while drawing the current frame.
    private String hoverTooltipTitle = "";
    private String hoverTooltipDetail = "";

    private boolean wingColorPopupOpen;
    private int wingColorPopupScroll;
    /**
     * Reset to 0 on page changes to replay the card reveal animation.
     */
    private float contentReveal = 1.0F;
    private int previewW = 256;
    private int mainX;
    private int mainY;
    private int mainW;
    private int mainH;
    private int previewX;
    private int previewY;
    /**
     * Hit-testing must use the same setCardLayout and visibleSets as drawing, or clicks land on
     * the wrong card. The index i is relative to the current page.
     */
    private boolean handleSetClick(double mx,double my){List<OrbitalVaultData.CosmeticSet>sets=visibleSets();SetCardLayout l=setCardLayout();for(int i=0;i<sets.size();i++){int col=i%l.columns,row=i/l.columns,x=l.x+col*(l.cardW+l.gap),y=l.y+row*(l.cardH+l.gap);if(inside(mx,my,x,y,l.cardW,l.cardH)){OrbitalVaultData.CosmeticSet clicked=sets.get(i);handleSetAction(clicked);return true;}}return false;}
    /**
     * Clamps setPage into range before slicing, so a page left over from a larger list or a resize
     * never slices past the end. With 9 sets and a page size of 8 there are 2 pages, and page 1
     * holds index 8 only. The returned subList is a view of the sorted list.
     */
    private List<OrbitalVaultData.CosmeticSet> visibleSets(){List<OrbitalVaultData.CosmeticSet>all=sortedSets();SetCardLayout l=setCardLayout();int pageSize=setPageSize(l);int pages=Math.max(1,(all.size()+pageSize-1)/pageSize);setPage=Math.max(0,Math.min(setPage,pages-1));int from=Math.min(all.size(),setPage*pageSize),to=Math.min(all.size(),from+pageSize);return all.subList(from,to);}    private SetCardLayout setCardLayout(){int gap=6,columns=mainW>=400?4:mainW>=285?3:mainW>=180?2:1;int available=mainW-24-gap*(columns-1);int cardW=Math.max(76,Math.min(120,available/columns));return new SetCardLayout(mainX+12,mainY+18,cardW,108,gap,columns);}    private int setPageSize(SetCardLayout l){int availableHeight=Math.max(l.cardH,mainH-58);int rows=Math.max(1,(availableHeight+l.gap)/(l.cardH+l.gap));return Math.max(1,l.columns*rows);}
    /**
     * Counts pages from the full set list, while visibleSets pages the sorted list. The two page
     * counts agree only when sortedSets holds every set. Arrow clicks wrap around with floorMod
     * and restart the reveal animation.
     */
    private int setPageCount(){SetCardLayout l=setCardLayout();int pageSize=setPageSize(l);return Math.max(1,(OrbitalVaultData.sets().size()+pageSize-1)/pageSize);}    private void drawSetPager(GuiGraphicsExtractor context,int mouseX,int mouseY){int pages=setPageCount();if(pages<=1)return;int y=mainY+mainH-34,center=mainX+mainW/2;drawTinyControl(context,center-54,y,22,18,"<",inside(mouseX,mouseY,center-54,y,22,18));drawTinyControl(context,center+32,y,22,18,">",inside(mouseX,mouseY,center+32,y,22,18));context.centeredText(font,Component.literal((setPage+1)+" / "+pages),center,y+5,0xFFA8A8A8);}    private boolean handleSetPagerClick(double mx,double my){int pages=setPageCount();if(pages<=1)return false;int y=mainY+mainH-34,center=mainX+mainW/2;if(inside(mx,my,center-54,y,22,18)){setPage=Math.floorMod(setPage-1,pages);contentReveal=0.0F;return true;}if(inside(mx,my,center+32,y,22,18)){setPage=Math.floorMod(setPage+1,pages);contentReveal=0.0F;return true;}return false;}
    private record SetCardLayout(int x,int y,int cardW,int cardH,int gap,int columns){}
    /**
     * Cards slide up by as much as 9 pixels while revealing and lift 2 pixels on hover. Position
     * is recomputed every frame from the index.
     */
    private void drawEmotes(GuiGraphicsExtractor context, int mouseX, int mouseY){int columns=mainW>=330?3:2;int gap=9;int cardW=Math.max(76,(mainW-24-gap*(columns-1))/columns);int cardH=68;int x0=mainX+12,y0=mainY+22;for(int i=0;i<EMOTES.size();i++){Emote e=EMOTES.get(i);int x=x0+(i%columns)*(cardW+gap),y=y0+(i/columns)*(cardH+gap);boolean hover=inside(mouseX,mouseY,x,y,cardW,cardH),selected=selectedEmote==e;float hoverAmount=animatedHover("emote:"+e.name(),hover);float reveal=staggeredReveal(i);int drawY=y+Math.round((1f-reveal)*9f)-Math.round(hoverAmount*2f);OrbitalDraw.roundedRect(context,x,drawY,cardW,cardH,4,blendColor(0xFF292929,0xFF353535,hoverAmount));OrbitalDraw.roundedBorder(context,x,drawY,cardW,cardH,4,selected?e.color:hover?e.color:0xFF3F3F3F);context.fill(x,drawY+cardH-3,x+cardW,drawY+cardH,e.color);context.centeredText(font,Component.literal(e.name),x+cardW/2,drawY+17,selected?e.color:0xFFFFFFFF);context.centeredText(font,Component.literal(trimText(e.description,cardW-8)),x+cardW/2,drawY+35,0xFFA8A8A8);context.centeredText(font,Component.literal(selected?"SELECTED":"PREVIEW"),x+cardW/2,drawY+50,selected?0xFFD8B4FE:0xFFA8A8A8);}}
    /**
     * Repeats the layout arithmetic of drawEmotes exactly. Change both together or the click areas
     * drift from the drawn cards. Hover lift and reveal offsets are ignored here, so the hit box
     * is the resting card position.
     */
    private boolean handleEmoteClick(double mx,double my){int columns=mainW>=330?3:2;int gap=9;int cardW=Math.max(76,(mainW-24-gap*(columns-1))/columns);int cardH=68;int x0=mainX+12,y0=mainY+22;for(int i=0;i<EMOTES.size();i++){int x=x0+(i%columns)*(cardW+gap),y=y0+(i/columns)*(cardH+gap);if(inside(mx,my,x,y,cardW,cardH)){selectedEmote=EMOTES.get(i);status=selectedEmote.name+" selected. Animation playback comes with the emote animation step.";return true;}}return false;}
    private void activateSelected(){if(section==Section.EMOTES&&selectedEmote!=null)status=selectedEmote.name+" selected. Animation playback comes next.";}
    /**
     * Keeps the current selection if it still appears in the section's list and otherwise falls
     * back to the first entry, or null when the list is empty. Sets are matched by id, so a
     * reloaded set with the same id stays selected. Choosing a set clears the cosmetic selection.
     */
    private void selectDefaultForSection(){if(section==Section.EMOTES){if(selectedEmote==null&&!EMOTES.isEmpty())selectedEmote=EMOTES.get(0);return;}if(section==Section.SETS){List<OrbitalVaultData.CosmeticSet>sets=sortedSets();if(sets.isEmpty())selectedSet=null;else if(selectedSet==null||sets.stream().noneMatch(s->s.id().equals(selectedSet.id())))selectedSet=sets.get(0);selectedCosmetic=null;return;}if(!isCosmeticSection(section))return;List<OrbitalVaultData.Cosmetic>list=filteredCosmetics();if(list.isEmpty()){selectedCosmetic=null;return;}if(selectedCosmetic!=null&&list.stream().anyMatch(c->c.id().equals(selectedCosmetic.id())))return;selectedCosmetic=list.get(0);}
    /**
     * Filtered catalog, reused only while both the render frame and the key built from section,
     * search text, every toggle and the rarity filter are unchanged. A new frame or any filter
     * change rebuilds the list. In FEATURED, the wishlist toggle starts from the whole catalog.
     * Search or the viewed toggle drops items the connected store marks unavailable unless owned.
     * Otherwise FEATURED shows only available store items, or priced items when offline or the
     * store list is empty. The result is capped at 16 entries only for plain FEATURED browsing.
     */
    private List<OrbitalVaultData.Cosmetic> filteredCosmetics(){String key=section.name()+"|"+searchQuery+"|"+favoritesOnly+"|"+wishlistOnly+"|"+viewedOnly+"|"+recentOnly+"|"+animatedOnly+"|"+rarityFilter;if(cachedCatalog!=null&&cachedCatalogFrame==vaultRenderFrame&&key.equals(cachedCatalogKey))return cachedCatalog;List<OrbitalVaultData.Cosmetic>all=OrbitalVaultData.catalog(),out=new ArrayList<>();if(section==Section.FEATURED&&wishlistOnly){out.addAll(all);}else if(section==Section.FEATURED&&(isSearchActive()||viewedOnly)){for(OrbitalVaultData.Cosmetic c:all){OrbitalSocialNetwork.StoreItem item=OrbitalSocialNetwork.get().storeItem(c.id());boolean unavailable=OrbitalSocialNetwork.get().isConnected()&&item!=null&&!item.available()&&!vault.isOwned(c.id());if(!unavailable)out.add(c);}}else if(section==Section.FEATURED){OrbitalSocialNetwork network=OrbitalSocialNetwork.get();if(network.isConnected()&&!network.storeItems().isEmpty()){for(OrbitalSocialNetwork.StoreItem item:network.storeItems()){if(!item.available())continue;OrbitalVaultData.Cosmetic c=vault.find(item.id());if(c!=null)out.add(c);}}else for(OrbitalVaultData.Cosmetic c:all)if(c.price()>0)out.add(c);}else if(section==Section.OWNED)for(OrbitalVaultData.Cosmetic c:all){if(vault.isOwned(c.id()))out.add(c);}else for(OrbitalVaultData.Cosmetic c:all){boolean match=switch(section){case CAPES->c.slot()==OrbitalVaultData.Slot.CAPE;case WINGS->c.slot()==OrbitalVaultData.Slot.WINGS;case BACK->c.slot()==OrbitalVaultData.Slot.BACK&&!isVehicleCosmetic(c);case VEHICLES->isVehicleCosmetic(c);case HANDHELD->c.slot()==OrbitalVaultData.Slot.HANDHELD;case EARS->c.slot()==OrbitalVaultData.Slot.EARS;case HAT->c.slot()==OrbitalVaultData.Slot.HEADWEAR&&c.id().startsWith("hat_");case BALLOONS->c.slot()==OrbitalVaultData.Slot.BALLOON;case PETS->c.slot()==OrbitalVaultData.Slot.PET;default->false;};if(match){OrbitalSocialNetwork.StoreItem storeItem=OrbitalSocialNetwork.get().storeItem(c.id());boolean unavailable=OrbitalSocialNetwork.get().isConnected()&&!OrbitalSocialNetwork.get().storeItems().isEmpty()&&storeItem!=null&&!storeItem.available()&&!vault.isOwned(c.id());if(!unavailable)out.add(c);}}if(isSearchActive()||wishlistOnly||viewedOnly||favoritesOnly||animatedOnly||rarityFilter!=null||(section==Section.OWNED&&recentOnly))out.removeIf(c->!OrbitalVaultSearch.matches(c,searchQuery,animatedOnly,rarityFilter,section==Section.OWNED&&favoritesOnly&&!preferences.isFavorite(c.id()))||(section==Section.FEATURED&&wishlistOnly&&(vault.isOwned(c.id())||!preferences.isWishlisted(c.id())))||(section==Section.FEATURED&&viewedOnly&&preferences.viewedIndex(c.id())<0)||(section==Section.OWNED&&recentOnly&&preferences.recentIndex(c.id())<0));if(section==Section.FEATURED&&viewedOnly)out.sort(Comparator.comparingInt(c->preferences.viewedIndex(c.id())));else if(section==Section.OWNED&&recentOnly)out.sort(Comparator.comparingInt(c->preferences.recentIndex(c.id())));else out.sort(COSMETIC_STORE_ORDER);if(section==Section.FEATURED&&!isSearchActive()&&!viewedOnly&&!wishlistOnly&&out.size()>16)out=new ArrayList<>(out.subList(0,16));cachedCatalog=out;cachedCatalogKey=key;cachedCatalogFrame=vaultRenderFrame;return out;}
    /**
     * Same clamp-then-slice paging as sets, with 88 pixels kept for the header, filters and pager
     * instead of 58. Rows fit as (height + gap) / (cardH + gap), so the last row needs no trailing
     * gap. With mainH 300 that gives (212 + 6) / 104 = 2 rows. Column count steps at widths 180,
     * 285 and 400. Card width stays between 72 and 120 whatever the panel width.
     */
    private List<OrbitalVaultData.Cosmetic> visibleCosmetics(){List<OrbitalVaultData.Cosmetic>all=filteredCosmetics();CardLayout l=cardLayout(all.size());int pageSize=cosmeticPageSize(l);int pageCount=Math.max(1,(all.size()+pageSize-1)/pageSize);cosmeticPage=Math.max(0,Math.min(cosmeticPage,pageCount-1));int from=Math.min(all.size(),cosmeticPage*pageSize),to=Math.min(all.size(),from+pageSize);return all.subList(from,to);}    private int cosmeticPageSize(CardLayout layout){int availableHeight=Math.max(layout.cardH,mainH-88);int rows=Math.max(1,(availableHeight+layout.gap)/(layout.cardH+layout.gap));return Math.max(1,layout.columns*rows);}    private int cosmeticPageCount(){List<OrbitalVaultData.Cosmetic>all=filteredCosmetics();CardLayout l=cardLayout(all.size());int pageSize=cosmeticPageSize(l);return Math.max(1,(all.size()+pageSize-1)/pageSize);}    private boolean handleCosmeticPagerClick(double mx,double my){int pages=cosmeticPageCount();if(pages<=1)return false;int y=mainY+mainH-34,center=mainX+mainW/2;if(inside(mx,my,center-54,y,22,18)){cosmeticPage=Math.floorMod(cosmeticPage-1,pages);contentReveal=0.0F;return true;}if(inside(mx,my,center+32,y,22,18)){cosmeticPage=Math.floorMod(cosmeticPage+1,pages);contentReveal=0.0F;return true;}return false;}    private CardLayout cardLayout(int count){int gap=6,columns=mainW>=400?4:mainW>=285?3:mainW>=180?2:1;int cardH=98;int available=mainW-24-gap*(columns-1);int cardW=Math.max(72,Math.min(120,available/columns));return new CardLayout(mainX+12,mainY+47,cardW,cardH,gap,columns);}    private record CardLayout(int x,int y,int cardW,int cardH,int gap,int columns){}
    /**
     * The picker targets the selected wing cosmetic if it has variants. In the WINGS section it
     * falls back to the equipped wing. The popup is shown only for two or more variants. It holds
     * at most 10 rows of 24 pixels within the space above the button and gains a 20-pixel scroll
     * footer when variants overflow. Opening it scrolls so the active variant is the first visible
     * row, clamped so the last page stays full. A click outside the popup, on its close corner, or
     * on a variant closes it. Footer clicks only move the scroll by one step. drawWingColorButton
     * also forces the popup closed once the picker target loses its variants.
     */
    private OrbitalVaultData.Cosmetic colorPickerWing(){if(selectedCosmetic!=null&&OrbitalWingRenderer.isWingCosmetic(selectedCosmetic)&&!vault.wingVariants(selectedCosmetic).isEmpty())return selectedCosmetic;if(section==Section.WINGS){OrbitalVaultData.Cosmetic equipped=vault.equipped(OrbitalVaultData.Slot.WINGS);if(OrbitalWingRenderer.isWingCosmetic(equipped)&&!vault.wingVariants(equipped).isEmpty())return equipped;}return null;}    private record WingColorPopup(int x,int y,int width,int height,int visibleRows,int footerY,boolean scrollable){}    private int wingColorButtonX(){return previewX+previewW-8-24;}    private int wingColorButtonY(){return cameraControlsY()+23;}    private WingColorPopup wingColorPopup(int variantCount){if(variantCount<2)return null;int width=Math.min(184,previewW-16),availableHeight=wingColorButtonY()-(previewY+81)-4;int rows=Math.min(10,Math.max(1,(availableHeight-43)/24));rows=Math.min(rows,variantCount);boolean scrollable=variantCount>rows;int footer=scrollable?20:4,height=24+rows*24+footer,x=previewX+previewW-8-width,y=wingColorButtonY()-height-4;return new WingColorPopup(x,y,width,height,rows,y+24+rows*24,scrollable);}    private boolean handleWingColorButtonClick(double mx,double my){OrbitalVaultData.Cosmetic wing=colorPickerWing();if(wing==null||vault.wingVariants(wing).size()<2)return false;if(!inside(mx,my,wingColorButtonX(),wingColorButtonY(),24,18))return false;wingColorPopupOpen=!wingColorPopupOpen;wingColorPopupScroll=0;if(wingColorPopupOpen){WingColorPopup popup=wingColorPopup(vault.wingVariants(wing).size());if(popup!=null){OrbitalVaultData.WingVariant active=vault.selectedWingVariant(wing);List<OrbitalVaultData.WingVariant>variants=vault.wingVariants(wing);for(int i=0;i<variants.size();i++)if(active!=null&&variants.get(i).id().equals(active.id())){wingColorPopupScroll=Math.max(0,Math.min(i,variants.size()-popup.visibleRows()));break;}}}return true;}    private void handleWingColorPopupClick(double mx,double my){OrbitalVaultData.Cosmetic wing=colorPickerWing();if(wing==null){wingColorPopupOpen=false;return;}List<OrbitalVaultData.WingVariant>variants=vault.wingVariants(wing);WingColorPopup popup=wingColorPopup(variants.size());if(popup==null||!inside(mx,my,popup.x(),popup.y(),popup.width(),popup.height())){wingColorPopupOpen=false;return;}int maxScroll=Math.max(0,variants.size()-popup.visibleRows());if(inside(mx,my,popup.x()+popup.width()-22,popup.y(),22,24)){wingColorPopupOpen=false;return;}if(popup.scrollable()&&inside(mx,my,popup.x(),popup.footerY(),popup.width(),20)){if(mx<popup.x()+26)wingColorPopupScroll=Math.max(0,wingColorPopupScroll-1);else if(mx>=popup.x()+popup.width()-26)wingColorPopupScroll=Math.min(maxScroll,wingColorPopupScroll+1);return;}int listY=popup.y()+24;if(inside(mx,my,popup.x()+3,listY,popup.width()-6,popup.visibleRows()*24)){int index=wingColorPopupScroll+(((int)my-listY)/24);if(index>=0&&index<variants.size()){OrbitalVaultData.WingVariant variant=variants.get(index);if(vault.selectWingVariant(wing,variant.id()))status=wing.name()+" color: "+variant.label()+".";wingColorPopupOpen=false;}return;}}    private void drawWingColorButton(GuiGraphicsExtractor context,int mouseX,int mouseY){OrbitalVaultData.Cosmetic wing=colorPickerWing();if(wing==null||vault.wingVariants(wing).size()<2){wingColorPopupOpen=false;return;}int x=wingColorButtonX(),y=wingColorButtonY();boolean hovered=inside(mouseX,mouseY,x,y,24,18);OrbitalDraw.roundedRect(context,x,y,24,18,3,hovered||wingColorPopupOpen?0xFF43304D:0xFF292929);OrbitalDraw.roundedBorder(context,x,y,24,18,3,hovered||wingColorPopupOpen?0xFFD8B4FE:0xFF3F3F3F);context.blit(RenderPipelines.GUI_TEXTURED,WING_COLOR_BUTTON_ICON,x+4,y+1,0.0F,0.0F,16,16,16,16,16,16);if(hovered&&!wingColorPopupOpen){hoverTooltipTitle="Wing colors";hoverTooltipDetail="Choose a color for "+wing.name();}}
}
