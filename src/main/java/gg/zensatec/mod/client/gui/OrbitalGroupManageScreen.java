/*
 * A panel that manages one group by id, with fields to rename it and invite a friend, plus its
 * member list. It registers as a social network listener in init and unregisters in onClose.
 * Results of the rename and invite requests come back through onActionResult and show as a status
 * line for 3.5 seconds. The group is read again on every frame and click, so the member list
 * follows server updates. Clicking a member opens your own profile or theirs.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class OrbitalGroupManageScreen extends Screen implements OrbitalSocialNetwork.Listener {
    private final Screen parent;
    private final OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
    private final long groupId;
    private int panelX, panelY, panelW, panelH;
    private EditBox renameField, inviteField;
    private Button backButton, renameButton, inviteButton;
    /**
     * Stops a second registration when init runs again, as it does on each resize.
     */
    private boolean listening;
    private String status = "";
    private long statusUntil;

    public OrbitalGroupManageScreen(Screen parent, long groupId) {
        super(Component.literal("Manage Group"));
        this.parent = parent;
        this.groupId = groupId;
    }

    @Override
    protected void init() {
        // Width clamps width-30 into 350..500 and height clamps height-40 into 270..330, so on a
        // small window the panel can be larger than the screen.
        panelW = Math.min(500, Math.max(350, width - 30));
        panelH = Math.min(330, Math.max(270, height - 40));
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        OrbitalSocialNetwork.GroupChat group = network.group(groupId);
        backButton = OrbitalButtons.create(panelX + 12, panelY + 10, 54, 20, Component.literal("Back"), this::onClose);
        renameButton = OrbitalButtons.create(panelX + panelW - 88, panelY + 75, 64, 20, Component.literal("Rename"), this::rename);
        inviteButton = OrbitalButtons.create(panelX + panelW - 88, panelY + 125, 64, 20, Component.literal("Invite"), this::invite);
        addRenderableWidget(backButton);
        addRenderableWidget(renameButton);
        addRenderableWidget(inviteButton);
        renameField = new EditBox(font, panelX + 24, panelY + 75, panelW - 124, 20, Component.literal("Group name"));
        renameField.setMaxLength(40);
        // Filled with the current name, or left empty when the group lookup returns null.
        renameField.setValue(group == null ? "" : group.name());
        addRenderableWidget(renameField);
        inviteField = new EditBox(font, panelX + 24, panelY + 125, panelW - 124, 20, Component.literal("Friend username"));
        // The invite field allows 16 characters, the longest Minecraft username.
        inviteField.setMaxLength(16); inviteField.setHint(Component.literal("Friend username")); addRenderableWidget(inviteField);
        if (!listening) { network.addListener(this); listening = true; }
    }

    /**
     * Only non-blank names are sent; "Renaming..." stays until onActionResult replaces it with the
     * server's message.
     */
    private void rename() {
        String value = renameField.getValue().trim();
        if (value.isEmpty()) { show("Enter a group name"); return; }
        network.renameGroup(groupId, value);
        show("Renaming...");
    }

    private void invite() {
        String value = inviteField.getValue().trim();
        if (value.isEmpty()) { show("Enter a friend's username"); return; }
        network.inviteToGroup(groupId, value);
        show("Inviting...");
    }

    /**
     * Each call replaces the text and restarts the 3.5-second window.
     */
    private void show(String value) { status = value; statusUntil = System.currentTimeMillis() + 3500; }

    @Override
    public void onActionResult(String action, boolean success, String message) {
        if ("group_rename".equals(action) || "group_invite".equals(action)) {
            show(message);
            if (success && "group_invite".equals(action)) inviteField.setValue("");
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor c, int mouseX, int mouseY, float delta) {
        c.fill(0,0,width,height,0xB0000000);
        OrbitalDraw.shadow(c, panelX, panelY, panelW, panelH, 4);
        OrbitalDraw.roundedRect(c,panelX,panelY,panelW,panelH,5,0xF0171717);
        OrbitalDraw.roundedBorder(c,panelX,panelY,panelW,panelH,5,0xFF3D2467);
        c.text(font,Component.literal("Manage Group"),panelX+78,panelY+16,0xFFFFFFFF);
        c.text(font,Component.literal("Group name"),panelX+24,panelY+60,0xFFA8A8A8);
        c.text(font,Component.literal("Invite an existing friend"),panelX+24,panelY+110,0xFFA8A8A8);
        OrbitalSocialNetwork.GroupChat group = network.group(groupId);
        // The header sits 170 below the top and rows start at 186, 28 apart, stopping once a row
        // would start past panelH-50; mouseClicked repeats these numbers, so the two must change
        // together.
        int y = panelY + 170;
        c.text(font,Component.literal("MEMBERS"),panelX+24,y,0xFF777777); y += 16;
        if (group != null) for (OrbitalSocialNetwork.GroupMember member : group.members()) {
            if (y > panelY + panelH - 50) break;
            OrbitalPlayerAvatar.draw(c, member.username(), member.uuid(), panelX + 24, y - 2, 22, member.online(), false);
            c.text(font, Component.literal(member.username()), panelX + 54, y + 2, 0xFFFFFFFF);
            c.text(font, Component.literal(member.online() ? "Online" : "Offline"), panelX + 54, y + 13, member.online() ? 0xFF55FF77 : 0xFF777777);
            c.text(font, Component.literal(member.role()), panelX + panelW - 92, y + 7, 0xFFD8B4FE);
            y += 28;
        }
        if (!status.isBlank() && System.currentTimeMillis() < statusUntil) c.centeredText(font,Component.literal(status),panelX+panelW/2,panelY+panelH-24,0xFFD8B4FE);
        super.extractRenderState(c,mouseX,mouseY,delta);
        OrbitalButtons.paintButton(c,backButton,null); OrbitalButtons.paintButton(c,renameButton,null); OrbitalButtons.paintButton(c,inviteButton,null);
        OrbitalNotifications.get().render(c);
    }

    @Override public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (click.button() == 0) {
            OrbitalSocialNetwork.GroupChat group = network.group(groupId);
            if (group != null) {
                // Each hit box runs from 4 above to 24 below the row's y, covering the avatar
                // drawn at y-2 and both text lines.
                int y = panelY + 186;
                for (OrbitalSocialNetwork.GroupMember member : group.members()) {
                    if (y > panelY + panelH - 50) break;
                    if (click.x() >= panelX + 22 && click.x() < panelX + panelW - 20
                            && click.y() >= y - 4 && click.y() < y + 24) {
                        if (minecraft != null) {
                            // If the member's name matches the signed-in username, ignoring case,
                            // the self profile opens instead of the player profile.
                            if (member.username().equalsIgnoreCase(network.authenticatedUsername())) minecraft.gui.setScreen(OrbitalProfileScreen.self(this));
                            else minecraft.gui.setScreen(OrbitalProfileScreen.player(this, member.username(), member.uuid()));
                        }
                        return true;
                    }
                    y += 28;
                }
            }
        }
        return super.mouseClicked(click, doubled);
    }
    /**
     * Only onClose unregisters, so while a member profile is open on top, this screen still
     * receives action results.
     */
    @Override public void onClose() { if (listening) network.removeListener(this); if (minecraft != null) minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
