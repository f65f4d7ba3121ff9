/*
 * Runs a crystal-pack shop: the player picks a currency tab and a pack card, and clicking the
 * card's bottom price strip asks the shared network object for a checkout, after an optional
 * confirmation modal. init computes every layout field that mouseClicked, extractRenderState and
 * drawPack read, so those must use the same numbers for hit areas to match what is drawn. Each
 * frame eases hover and currency-underline values toward targets and collects tooltip text that is
 * drawn near the end. The network later reports through onActionResult, which updates the status
 * line shown under the cards.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Shop screen for crystal packs. It registers itself as a network listener in init and unregisters
 * in onClose or when another screen replaces it, so checkout results arrive only while the screen
 * is open.
 */
public final class OrbitalCrystalShopScreen extends Screen implements OrbitalSocialNetwork.Listener {
    /**
     * Reset in init and passed to the intro helpers so the open animation is timed from the latest
     * init.
     */
    private long openedAtNanos = System.nanoTime();
    private enum Currency { EUR("EUR", "€"), GBP("GBP", "£"), USD("USD", "$"); final String label; final String symbol; Currency(String label,String symbol){this.label=label;this.symbol=symbol;} }
    /**
     * The price is stored as text and shown after the currency symbol unchanged, so the same
     * number appears for every currency; total() is base plus bonus, e.g. 2200 + 400 = 2600.
     */
    private record Pack(int base,int bonus,String price){ int total(){return base+bonus;} }
    private static final Pack[] PACKS = {
            new Pack(1000,0,"4.99"), new Pack(2200,400,"10.99"), new Pack(3500,1000,"24.99"), new Pack(9000,4000,"59.99")
    };
    /**
     * Index-aligned with PACKS; the number in each id equals that pack's total, and the id at the
     * clicked index is what goes to the backend.
     */
    private static final String[] PACK_IDS = {"pack_1000","pack_2600","pack_4500","pack_13000"};
    private static final Identifier CRYSTAL = Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/crystal.png");
    /**
     * Indexed by pack position; drawPack clamps the index into this array's range.
     */
    private static final Identifier[] SHOP_PACK_ICONS = {
            Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/shop_pack_1.png"),
            Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/shop_pack_2.png"),
            Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/shop_pack_3.png"),
            Identifier.fromNamespaceAndPath("orbital", "textures/gui/vault/shop_pack_4.png")
    };
    private static final int PANEL=0xF0171717, PANEL_ALT=0xFF202020, CARD=0xFF292929, CARD_HOVER=0xFF353535;
    private static final int CARD_SELECTED=0xFF332A3D, CARD_BOTTOM=0xFF242424, CARD_BOTTOM_HOVER=0xFF30283A, BORDER=0xFF3F3F3F, DIVIDER=0xFF333333;
    private static final int TEXT=0xFFFFFFFF, MUTED=0xFFA8A8A8, BONUS=0xFFFFD42A;
    /**
     * listening records whether this screen is registered with the network, so registration and
     * removal each happen once even though init can run again and both onClose and removed
     * unregister.
     */
    private final Screen parent; private final OrbitalSocialNetwork network=OrbitalSocialNetwork.get(); private boolean listening;
    private Currency currency=Currency.EUR; private Button backButton; private int selectedPack=-1;
    /**
     * Per-card hover blend from 0 to 1; only the first PACKS.length slots are used each frame.
     */
    private static final int PACK_HOVER_COUNT=16; private final float[] packHover=new float[PACK_HOVER_COUNT]; private long packAnimNanos=System.nanoTime();
    private long currencyAnimNanos=System.nanoTime(); private float currencyIndicatorX; private float currencyIndicatorW=30f;
    private String status="Crystal purchases are paused while PayNow is being configured.";
    /**
     * Layout computed in init and read by input handling and drawing alike.
     */
    private int panelX,panelY,panelW,panelH,cardsX,cardsY,cardW,cardH,gap,currencyY,currencyStartX;
    private final OrbitalModal modal=new OrbitalModal(); private final OrbitalCrystalAnimator crystalAnimator=new OrbitalCrystalAnimator();
    private String hoverTooltipTitle=""; private String hoverTooltipDetail="";

    public OrbitalCrystalShopScreen(Screen parent){super(Component.literal("Crystal Shop"));this.parent=parent;}

    @Override protected void init(){
        // Width is width-18 clamped to 430..820 and height is height-24 clamped to 270..410, then
        // centred; a 640-wide window gives a 622-wide panel.
        openedAtNanos=System.nanoTime(); this.panelW=Math.min(820,Math.max(430,this.width-18)); this.panelH=Math.min(410,Math.max(270,this.height-24)); this.panelX=(this.width-panelW)/2; this.panelY=(this.height-panelH)/2;
        backButton=OrbitalButtons.create(panelX+7,panelY+5,22,20,Component.literal("<"),this::onClose); addRenderableWidget(backButton);
        // Four cards share the panel width minus 36 px of margin and three gaps, but never go
        // under 82 px: 622 gives (622-36-30)/4 = 139. Currency tabs sit 160 px in from the panel's
        // right edge.
        gap=10; cardW=Math.max(82,(panelW-36-gap*3)/4); cardH=Math.min(205,panelH-118); cardsX=panelX+18; cardsY=panelY+72; currencyY=panelY+42; currencyStartX=panelX+panelW-160;
        // Snaps the underline under the first tab before easing starts from there.
        currencyIndicatorX=currencyStartX + 6; currencyIndicatorW=30f; currencyAnimNanos=System.nanoTime();
        if(!listening){network.addListener(this); listening=true;}
    }

    @Override public boolean mouseClicked(MouseButtonEvent click,boolean doubled){
        // An open modal takes every click, so tabs and cards cannot change until it is closed.
        if(modal.isOpen()) return modal.mouseClicked(click,width,height);
        // Left button only. Tabs are 42 px wide on a 44 px step starting at currencyStartX,
        // matching the label centres drawn at curX+21.
        if(click.button()==0){double mx=click.x(), my=click.y(); int curX=currencyStartX; for(Currency c:Currency.values()){ if(inside(mx,my,curX,currencyY-3,42,18)){currency=c;return true;} curX+=44; }
            // Any click inside a card selects it; only the bottom 30 px strip, where the price is
            // drawn, starts a checkout.
            for(int i=0;i<PACKS.length;i++){ int x=cardsX+i*(cardW+gap); if(inside(mx,my,x,cardsY,cardW,cardH)){ selectedPack=i; int priceY=cardsY+cardH-30;
                if(inside(mx,my,x,priceY,cardW,30)){ Pack p=PACKS[i]; int packIndex=i;
                    // Stops before any confirmation when payments are off, so the modal never
                    // offers a checkout that cannot proceed.
                    if(!network.paymentsEnabled()){status="Crystal purchases are not available yet — PayNow setup is still pending."; OrbitalSounds.error(); return true;}
                    // The connection check is made when the runnable runs, i.e. after the player
                    // confirms, not when the price is clicked; the currency label is also read at
                    // that moment.
                    Runnable checkout=()->{
                        if(!network.isConnected()){status="Orbital backend is offline — checkout cannot be created."; OrbitalSounds.error(); return;}
                        network.createCrystalCheckout(PACK_IDS[packIndex],currency.label); status="Creating secure checkout intent for "+format(p.total())+" crystals...";};
                    // With confirmations on, the modal holds the checkout until the player
                    // confirms; otherwise it runs at once.
                    if(OrbitalSettings.get().confirmations()) modal.open("Create checkout?",format(p.total())+" crystals • "+currency.symbol+p.price,"Continue",false,checkout); else checkout.run();
                }else status=network.paymentsEnabled()?("Selected "+format(PACKS[i].total())+" crystals — click the price to create checkout."):("Selected "+format(PACKS[i].total())+" crystals — purchases are coming later."); return true; }}
        } return super.mouseClicked(click,doubled);
    }

    /**
     * Order matters: animation state is updated first, then the panel and cards, then widgets,
     * then tooltip, modal and notifications so those stay on top.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor context,int mouseX,int mouseY,float delta){
        OrbitalUiMotion.beginScreenIntro(context, openedAtNanos, this.width, this.height);
        // Tooltip text is cleared each frame so it shows only while drawPack finds a hovered card.
        // The frame step is clamped to 0..0.05 s so a long pause does not make the easing jump.
        hoverTooltipTitle = ""; hoverTooltipDetail = ""; long now = System.nanoTime(); float packDt = Math.min(0.05f, Math.max(0f, (now - packAnimNanos) / 1_000_000_000.0f)); packAnimNanos = now;
        for(int i=0;i<PACKS.length && i<packHover.length;i++){ int x=cardsX+i*(cardW+gap); boolean h=inside(mouseX,mouseY,x,cardsY,cardW,cardH); packHover[i]=OrbitalUiMotion.damp(packHover[i], h?1f:0f, 15f, packDt); }
        float currencyDt = Math.min(0.05f, Math.max(0f, (now - currencyAnimNanos) / 1_000_000_000.0f)); currencyAnimNanos = now;
        // The underline starts 6 px into each 44 px slot; choosing GBP (ordinal 1) targets
        // currencyStartX + 50.
        int currencyIndex = currency.ordinal(); float targetIndicatorX = currencyStartX + currencyIndex * 44 + 6.0f;
        currencyIndicatorX = OrbitalUiMotion.damp(currencyIndicatorX, targetIndicatorX, 18f, currencyDt);
        // Width eases back to 30 px, so the 30 px bar is centred in the 42 px tab.
        currencyIndicatorW = OrbitalUiMotion.damp(currencyIndicatorW, 30f, 18f, currencyDt);
        context.fill(0,0,width,height,0xA9000000); OrbitalDraw.shadow(context, panelX,panelY,panelW,panelH,4); OrbitalDraw.roundedRect(context,panelX,panelY,panelW,panelH,5,PANEL); OrbitalDraw.roundedBorder(context,panelX,panelY,panelW,panelH,5,BORDER);
        context.fill(panelX,panelY+29,panelX+panelW,panelY+30,DIVIDER);
        context.text(font,Component.literal("Crystal Shop"),panelX+38,panelY+11,TEXT);
        drawCrystalBalanceBox(context);
        int curX=currencyStartX; for(Currency c:Currency.values()){ boolean selected=c==currency; int color=selected?OrbitalTheme.PRIMARY:MUTED; context.centeredText(font,Component.literal(c.label),curX+21,currencyY,color); curX+=44; }
        context.fill(panelX+18,currencyY+14,panelX+panelW-18,currencyY+15,DIVIDER);
        context.fill(Math.round(currencyIndicatorX),currencyY+11,Math.round(currencyIndicatorX+currencyIndicatorW),currencyY+13,OrbitalTheme.PRIMARY);
        context.fill(panelX+10,cardsY-8,panelX+panelW-10,cardsY+cardH+8,PANEL_ALT);
        for(int i=0;i<PACKS.length;i++) drawPack(context,i,PACKS[i],mouseX,mouseY);
        context.centeredText(font,Component.literal(status),panelX+panelW/2,panelY+panelH-17,MUTED); super.extractRenderState(context,mouseX,mouseY,delta); OrbitalButtons.paintButton(context,backButton,null);
        // The tooltip is suppressed while the modal is open.
        OrbitalUiMotion.endScreenIntro(context, openedAtNanos, this.width, this.height); if(!hoverTooltipTitle.isBlank() && !modal.isOpen()) OrbitalTooltip.render(context,width,height,mouseX,mouseY,hoverTooltipTitle,hoverTooltipDetail); modal.render(context,width,height,mouseX,mouseY); OrbitalNotifications.get().render(context);
    }
    private void drawPack(GuiGraphicsExtractor context,int index,Pack pack,int mouseX,int mouseY){
        int x=cardsX+index*(cardW+gap); int priceY=cardsY+cardH-30; boolean hovered=inside(mouseX,mouseY,x,cardsY,cardW,cardH); boolean priceHovered=inside(mouseX,mouseY,x,priceY,cardW,30); boolean paymentsReady=network.paymentsEnabled(); boolean selected=selectedPack==index;
        if(hovered){ hoverTooltipTitle=format(pack.total())+" Orbital Crystals"; hoverTooltipDetail=paymentsReady ? (pack.bonus>0?format(pack.base)+" base + "+format(pack.bonus)+" bonus":"Crystal pack") : "Purchases are temporarily unavailable while PayNow is being configured."; }
        // Cards grow about their centre by up to 1.8% with hover plus 0.6% when selected, so a
        // hovered, selected card is drawn at 1.024 times its size.
        float hoverAnim = index < packHover.length ? packHover[index] : (hovered?1f:0f); float scale = 1.0f + hoverAnim * 0.018f + (selected ? 0.006f : 0.0f); float cx = x + cardW / 2.0f, cy = cardsY + cardH / 2.0f;
        // The pose is pushed here and popped at the end of the method, so the scale touches only
        // this card.
        context.pose().pushMatrix(); context.pose().translate(cx, cy); context.pose().scale(scale, scale); context.pose().translate(-cx, -cy); int fill=selected?CARD_SELECTED:(hovered?CARD_HOVER:CARD); OrbitalDraw.roundedRect(context,x,cardsY,cardW,cardH,4,fill);
        if(selected||hovered){ int glow=selected?OrbitalTheme.PRIMARY:OrbitalTheme.PRIMARY_DARK; OrbitalDraw.roundedBorder(context,x-1,cardsY-1,cardW+2,cardH+2,4,0x704A275C); OrbitalDraw.roundedBorder(context,x,cardsY,cardW,cardH,4,glow); } else OrbitalDraw.roundedBorder(context,x,cardsY,cardW,cardH,4,BORDER);
        // The price strip highlights on hover only when payments are enabled, matching when a
        // click there can start a checkout.
        OrbitalDraw.roundedRect(context,x,priceY,cardW,30,3,paymentsReady&&priceHovered?CARD_BOTTOM_HOVER:CARD_BOTTOM); if(paymentsReady&&priceHovered)context.fill(x,priceY,x+cardW,priceY+2,OrbitalTheme.PRIMARY);
        // The 32x32 texture is scaled to min(62, cardW-30), e.g. 52 px on an 82 px card, and
        // centred horizontally.
        Identifier packIcon = SHOP_PACK_ICONS[Math.max(0, Math.min(index, SHOP_PACK_ICONS.length - 1))]; int iconSize=Math.min(62,cardW-30); int iconX=x+(cardW-iconSize)/2; int iconY=cardsY+15; context.blit(RenderPipelines.GUI_TEXTURED,packIcon,iconX,iconY,0,0,iconSize,iconSize,32,32,32,32);
        int amountY=cardsY+91; drawCrystalLine(context,format(pack.base),x+cardW/2,amountY,TEXT,10); if(pack.bonus>0)drawCrystalLine(context,"Bonus! +"+format(pack.bonus),x+cardW/2,amountY+15,BONUS,9);
        context.centeredText(font,Component.literal(paymentsReady?currency.symbol+pack.price:"Coming later"),x+cardW/2,priceY+10,paymentsReady?TEXT:MUTED); context.pose().popMatrix();
    }
    /**
     * Centres the text and a crystal icon as one group: total width is text width + 3 px + icon
     * size, and the group starts half of that left of centerX.
     */
    private void drawCrystalLine(GuiGraphicsExtractor context,String text,int centerX,int y,int color,int iconSize){ int textWidth=font.width(text); int gapPx=3; int totalWidth=textWidth+gapPx+iconSize; int startX=centerX-totalWidth/2; context.text(font,Component.literal(text),startX,y,color); context.blit(RenderPipelines.GUI_TEXTURED,CRYSTAL,startX+textWidth+gapPx,y-1,0,0,iconSize,iconSize,32,32,32,32); }
    private void drawCrystalBalanceBox(GuiGraphicsExtractor context){
        // The icon grows by the animator's pulse times two, rounded, and the number shown is what
        // the animator returns for the current vault balance; icon and text are centred together
        // in the 92 px box.
        int w=92,h=21,x=panelX+panelW-w-8,y=panelY+5; OrbitalDraw.roundedRect(context,x,y,w,h,3,OrbitalTheme.SURFACE); OrbitalDraw.roundedBorder(context,x,y,w,h,3,OrbitalTheme.BORDER); int size=10 + Math.round(crystalAnimator.pulse()*2.0f); String value=format(crystalAnimator.update(OrbitalVaultData.get().crystals())); int textW=font.width(value); int totalW=size+4+textW; int startX=x+(w-totalW)/2;
        context.blit(RenderPipelines.GUI_TEXTURED,CRYSTAL,startX,y+5,0,0,size,size,32,32,32,32); context.text(font,Component.literal(value),startX+size+4,y+6,TEXT);
    }
    /**
     * format adds the default locale's grouping separators, e.g. 2600 becomes "2,600" in English;
     * inside is inclusive at the left and top edges and exclusive at the right and bottom.
     */
    private static String format(int value){return String.format("%,d",value);} private static boolean inside(double mx,double my,int x,int y,int w,int h){return mx>=x&&mx<x+w&&my>=y&&my<y+h;}
    /**
     * Esc is handed to the modal while it is open instead of closing the screen.
     */
    @Override public boolean keyPressed(KeyEvent input){if(modal.isOpen())return modal.keyPressed(input);return super.keyPressed(input);} @Override public boolean shouldCloseOnEsc(){return !modal.isOpen();}
    /**
     * Only results for the crystal-pack action are used; a null or blank message is replaced by a
     * generic success or failure text.
     */
    @Override public void onClose(){if(listening){network.removeListener(this);listening=false;} if(minecraft!=null)minecraft.gui.setScreen(parent);} @Override public void removed(){if(listening){network.removeListener(this);listening=false;} super.removed();} @Override public void onActionResult(String action,boolean success,String message){if(!"crystal_pack_intent".equals(action))return;status=message==null||message.isBlank()?(success?"Checkout created.":"Unable to create checkout."):message;if(success)OrbitalSounds.success();else OrbitalSounds.error();}
    @Override public boolean isPauseScreen(){return false;}
}
