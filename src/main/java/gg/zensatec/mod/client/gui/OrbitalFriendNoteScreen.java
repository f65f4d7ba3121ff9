/*
 * Edits a private note about one friend, kept in the current account's local note store: the text
 * box is prefilled from the store, Save writes the text and returns to the parent screen, Clear
 * empties both the box and the stored note, and Back returns without writing.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class OrbitalFriendNoteScreen extends Screen {
    private final Screen parent;
    private final String username;
    private final OrbitalFriendNotes notes = OrbitalFriendNotes.forCurrentAccount();
    private EditBox field;
    private Button save, clear, back;
    private int x, y, w, h;

    public OrbitalFriendNoteScreen(Screen parent, String username) {
        // A null username is shown and stored under the name Unknown.
        super(Component.literal("Friend note")); this.parent=parent; this.username=username==null?"Unknown":username;
    }

    @Override protected void init() {
        // Panel width is clamped to 280..420 with a fixed height of 170, centred on the screen.
        w=Math.min(420,Math.max(280,width-30)); h=170; x=(width-w)/2; y=(height-h)/2;
        // The 120-character limit matches the cap the note store applies when saving.
        field=new EditBox(font,x+16,y+68,w-32,22,Component.literal("Private note")); field.setMaxLength(120);
        field.setHint(Component.literal("Private note — only visible to you")); field.setValue(notes.get(username)); addRenderableWidget(field);
        save=addRenderableWidget(OrbitalButtons.create(x+16,y+106,82,21,Component.literal("Save"),()->{notes.set(username,field.getValue()); onClose();}));
        // Storing an empty note removes the entry instead of keeping a blank one, and the screen
        // stays open.
        clear=addRenderableWidget(OrbitalButtons.create(x+104,y+106,82,21,Component.literal("Clear"),()->{field.setValue(""); notes.set(username,"");}));
        back=addRenderableWidget(OrbitalButtons.create(x+w-70,y+h-31,54,20,Component.literal("Back"),this::onClose));
    }

    @Override public void extractRenderState(GuiGraphicsExtractor ctx,int mx,int my,float dt){
        ctx.fill(0,0,width,height,-1258291200); OrbitalProfileStyle.panel(ctx,x,y,w,h);
        ctx.text(font,Component.literal("PRIVATE FRIEND NOTE"),x+16,y+17,-2575106);
        ctx.text(font,Component.literal(username),x+16,y+36,-792321);
        ctx.text(font,Component.literal("Saved locally on this Minecraft account — never sent to Orbital."),x+16,y+51,-4872252);
        super.extractRenderState(ctx,mx,my,dt); OrbitalButtons.paintButton(ctx,save,null); OrbitalButtons.paintButton(ctx,clear,null); OrbitalButtons.paintButton(ctx,back,null); OrbitalNotifications.get().render(ctx);
    }
    /**
     * Any unsaved text in the field is dropped on close.
     */
    @Override public void onClose(){ if(minecraft!=null) minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen(){ return false; }
}
