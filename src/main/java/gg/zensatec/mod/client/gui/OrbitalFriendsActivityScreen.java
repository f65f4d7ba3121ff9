/*
 * A paged list of every friend, online ones first and then by name ignoring case; clicking a row
 * opens that friend's profile. The panel geometry, at most 510 by 350 with an 8-pixel margin, is
 * worked out again from the window size in init, mouseClicked and render. The sorted list is
 * rebuilt from the network on each click and frame. Clicks and rendering both clamp the page, so
 * Next may push it past the end and the next frame pulls it back.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class OrbitalFriendsActivityScreen extends Screen {
    private final Screen parent;
    private final OrbitalSocialNetwork network=OrbitalSocialNetwork.get();
    private int page; private Button backButton, messagesButton, prevButton, nextButton;

    /**
     * After 85 pixels of header and footer, rows take 31 pixels each; a window 300 high gives a
     * 284 panel and (284-85)/31 = 6 rows, kept within 1..8.
     */
    private int pageSize(){return Math.min(8,Math.max(1,(Math.min(350,height-16)-85)/31));}

    public OrbitalFriendsActivityScreen(Screen parent){super(Component.literal("Friends activity"));this.parent=parent;}
    /**
     * The list is copied before sorting so the network's own list is left in its order. Sorting by
     * reversed boolean puts true (online, as the friend's privacy lets it show) first.
     */
    private List<OrbitalSocialNetwork.Friend> friends(){List<OrbitalSocialNetwork.Friend> list=new ArrayList<>(network.friends());list.sort(Comparator.comparing(OrbitalFriendQuickMenuScreen::visibleOnline).reversed().thenComparing(OrbitalSocialNetwork.Friend::username,String.CASE_INSENSITIVE_ORDER));return list;}
    /**
     * Prev stops at page 0, but Next increments without a limit and relies on the clamp in
     * mouseClicked and render.
     */
    @Override protected void init(){int x=Math.max(8,(width-Math.min(510,width-16))/2),w=Math.min(510,width-16),y=Math.max(8,(height-Math.min(350,height-16))/2);backButton=OrbitalButtons.create(x+10,y+10,48,20,Component.literal("Back"),this::onClose);addRenderableWidget(backButton);messagesButton=OrbitalButtons.create(x+w-113,y+10,100,20,Component.literal("Messages"),()->{if(minecraft!=null)minecraft.gui.setScreen(OrbitalSocialScreen.chats(this));});addRenderableWidget(messagesButton);prevButton=OrbitalButtons.create(x+10,y+Math.min(350,height-16)-30,52,18,Component.literal("< Prev"),()->page=Math.max(0,page-1));addRenderableWidget(prevButton);nextButton=OrbitalButtons.create(x+w-62,y+Math.min(350,height-16)-30,52,18,Component.literal("Next >"),()->page++);addRenderableWidget(nextButton);}
    @Override public void onClose(){if(minecraft!=null)minecraft.gui.setScreen(parent);}
    /**
     * Hit-testing mirrors render: pages is the ceiling of size over pageSize (13 friends at 6 per
     * page gives 3, and the last page holds index 12 only), and row i sits at y+48+(i mod
     * pageSize)*31, 28 high, between x+10 and x+w-10. A hit consumes the click.
     */
    @Override public boolean mouseClicked(MouseButtonEvent click,boolean doubled){if(click.button()==0){int w=Math.min(510,width-16),x=(width-w)/2,h=Math.min(350,height-16),y=(height-h)/2;List<OrbitalSocialNetwork.Friend>friends=friends();int pages=Math.max(1,(friends.size()+pageSize()-1)/pageSize());page=Math.min(page,pages-1);for(int i=page*pageSize();i<Math.min(friends.size(),(page+1)*pageSize());i++){int rowY=y+48+(i%pageSize())*31;if(click.x()>=x+10&&click.x()<x+w-10&&click.y()>=rowY&&click.y()<rowY+28){if(minecraft!=null)minecraft.gui.setScreen(OrbitalProfileScreen.friend(this,friends.get(i)));return true;}}}return super.mouseClicked(click,doubled);}
    /**
     * Rows use the same maths as clicks, but drawing stops at a row whose bottom would reach
     * within 32 pixels of the panel bottom, keeping the page label and buttons clear; hover and
     * high-contrast settings pick the row colour.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor ctx,int mx,int my,float delta){ctx.fill(0,0,width,height,0xA9000000);int w=Math.min(510,width-16),x=(width-w)/2,h=Math.min(350,height-16),y=(height-h)/2;OrbitalDraw.roundedRect(ctx,x,y,w,h,5,0xFF1B1030);OrbitalDraw.roundedBorder(ctx,x,y,w,h,5,0xFFA855F7);ctx.text(font,Component.literal("FRIENDS ACTIVITY"),x+66,y+16,0xFFD8B4FE);List<OrbitalSocialNetwork.Friend>friends=friends();int pages=Math.max(1,(friends.size()+pageSize()-1)/pageSize());page=Math.min(page,pages-1);if(friends.isEmpty())ctx.centeredText(font,Component.literal("No friends to display."),x+w/2,y+h/2,0xFF7C6A94);for(int i=page*pageSize();i<Math.min(friends.size(),(page+1)*pageSize());i++){OrbitalSocialNetwork.Friend friend=friends.get(i);boolean online=OrbitalFriendQuickMenuScreen.visibleOnline(friend);int rowY=y+48+(i%pageSize())*31;if(rowY+28>=y+h-32)break;boolean hover=mx>=x+10&&mx<x+w-10&&my>=rowY&&my<rowY+28;OrbitalDraw.roundedRect(ctx,x+10,rowY,w-20,28,4,hover?(OrbitalSettings.get().highContrast()?0xFF393142:0xFF2C1A4C):(OrbitalSettings.get().highContrast()?0xFF0B0B0F:0xFF1B1030));OrbitalPlayerAvatar.draw(ctx,friend.username(),friend.uuid(),x+14,rowY+3,22,online,false);ctx.text(font,Component.literal(friend.username()),x+42,rowY+5,0xFFF3E8FF);ctx.text(font,Component.literal(online?"Online":"Offline"),x+42,rowY+17,online?0xFF69F8A8:0xFF7C6A94);ctx.text(font,Component.literal("View profile >"),x+w-90,rowY+10,0xFFD8B4FE);}ctx.centeredText(font,Component.literal("Page "+(page+1)+" / "+pages),x+w/2,y+h-24,0xFF7C6A94);super.extractRenderState(ctx,mx,my,delta);OrbitalButtons.paintButton(ctx,backButton,null);OrbitalButtons.paintButton(ctx,messagesButton,null);OrbitalButtons.paintButton(ctx,prevButton,null);OrbitalButtons.paintButton(ctx,nextButton,null);}}
