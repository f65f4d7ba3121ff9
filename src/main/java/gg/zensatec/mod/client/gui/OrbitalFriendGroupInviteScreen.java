/*
 * Shows a paged list of the user's group chats that a given friend is not in, and asks the server
 * to invite the friend when a row is left-clicked. init sizes the panel, works out how many rows
 * fit, registers the screen as a social-network listener and requests groups; removed unregisters
 * it. Clicks and rendering each rebuild the filtered list and clamp the page, and share one row
 * geometry so hit-testing matches what is drawn. The server's reply arrives through onActionResult
 * and replaces the status line.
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

public final class OrbitalFriendGroupInviteScreen extends Screen implements OrbitalSocialNetwork.Listener {
    private static final int ROW_H = 28;

    private final Screen parent;
    private final String username;
    private final OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
    private int x, y, w, h, page, pageSize;
    private String status = "";
    private Button backButton, previousButton, nextButton;

    public OrbitalFriendGroupInviteScreen(Screen parent, String username) {
        super(Component.literal("Invite Friend to Group"));
        this.parent = parent;
        this.username = username;
    }

    // Groups the friend is not already a member of, sorted by name
    private List<OrbitalSocialNetwork.GroupChat> groups() {
        List<OrbitalSocialNetwork.GroupChat> result = new ArrayList<>();
        for (OrbitalSocialNetwork.GroupChat g : network.groups()) {
            // A group with a null member list counts as not containing the friend, so it stays
            // offered.
            if (g.members() == null || g.members().stream().noneMatch(m -> m.username().equalsIgnoreCase(username)))
                result.add(g);
        }
        result.sort(Comparator.comparing(OrbitalSocialNetwork.GroupChat::name, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * pageSize must already be set by init. Integer division truncates toward zero, so 0 groups
     * give (0 − 1)/5 = 0 and page 0; 11 groups at 5 per page give 10/5 = 2.
     */
    private int lastPage(int count) { return Math.max(0, (count - 1) / pageSize); }

    @Override protected void init() {
        network.addListener(this);
        // Width is clamped to 180..350. Rows fill the height left after 91 px of chrome, capped at
        // 5 and never below 1: a 240-px screen gives (228 − 91)/28 = 4, while a 100-px screen uses
        // the 116 floor, gets 0 and is raised to 1.
        w = Math.min(350, Math.max(180, this.width - 16)); pageSize = Math.max(1, Math.min(5, (Math.max(116, this.height - 12) - 91) / ROW_H));
        // Height is what the rows need plus 85, capped at the screen height minus 8: 4 rows give
        // 197.
        h = Math.min(this.height - 8, 85 + pageSize * ROW_H); x = (this.width - w) / 2; y = (this.height - h) / 2;
        backButton = addRenderableWidget(OrbitalButtons.create(x + 9, y + h - 29, 52, 20, Component.literal("Back"), this::onClose));
        previousButton = addRenderableWidget(OrbitalButtons.create(x + w - 67, y + h - 29, 23, 20, Component.literal("<"), () -> page = Math.max(0, page - 1)));
        nextButton = addRenderableWidget(OrbitalButtons.create(x + w - 36, y + h - 29, 23, 20, Component.literal(">"), () -> page = Math.min(lastPage(groups().size()), page + 1)));
        if (network.isConnected()) network.requestGroups();
    }

    @Override public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only left clicks act, and only while connected and while the friend is still in the
        // friend list; anything else goes to the default handling, which covers the buttons.
        if (click.button() == 0 && network.isConnected() && network.friend(username) != null) {
            List<OrbitalSocialNetwork.GroupChat> groups = groups();
            // The list may have shrunk since the last frame, so the page is clamped before
            // indexing.
            page = Math.min(page, lastPage(groups.size()));
            for (int r = 0; r < pageSize; r++) {
                int idx = page * pageSize + r, rowY = y + 41 + r * ROW_H;
                // Stops at the list end or at a row whose bottom would reach the footer, the same
                // test the render loop uses.
                if (idx >= groups.size() || rowY + 25 >= y + h - 30) break;
                if (click.x() >= x + 10 && click.x() < x + w - 10 && click.y() >= rowY && click.y() < rowY + 25) {
                    network.inviteToGroup(groups.get(idx).id(), username);
                    status = "Invite requested; waiting for server confirmation.";
                    return true;
                }
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override public void onActionResult(String action, boolean success, String message) {
        if (!"group_invite".equals(action)) return;
        // The status change is queued onto the client's main thread through execute; with no
        // client instance the reply is ignored.
        if (minecraft != null) minecraft.execute(() -> status = success ? "Invitation accepted by server." : "Invite failed: " + message);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float dt) {
        ctx.fill(0, 0, this.width, this.height, -804649454);
        OrbitalDraw.roundedRect(ctx,x,y,w,h,5,-266856932); OrbitalDraw.roundedBorder(ctx,x,y,w,h,5,-12770201);
        ctx.text(this.font, Component.literal("INVITE " + username), x + 11, y + 9, -2575106);
        List<OrbitalSocialNetwork.GroupChat> groups = groups(); page = Math.min(page, lastPage(groups.size()));
        ctx.text(this.font, Component.literal(status.isBlank() ? "Choose a group:" : status), x + 11, y + 25, -8623468);
        if (groups.isEmpty()) ctx.centeredText(this.font, Component.literal(network.isConnected() ? "No groups available" : "Social is offline"), x+w/2,y+57,-8623468);
        ctx.enableScissor(x + 9, y + 39, x + w - 9, y + h - 31);
        for (int r = 0; r < pageSize; r++) { int idx=page*pageSize+r, rowY=y+41+r*ROW_H; if(idx>=groups.size()||rowY+25>=y+h-30)break;
            var g=groups.get(idx); boolean hover=mx>=x+10&&mx<x+w-10&&my>=rowY&&my<rowY+25;
            // Trim the group name until it fits next to the invite label
            OrbitalDraw.roundedRect(ctx,x+10,rowY,w-20,25,3,hover?-13096375:-14278609); String n=g.name(); while(!n.isEmpty()&&this.font.width(n)>w-112)n=n.substring(0,n.length()-1);
            ctx.text(this.font,Component.literal(n),x+17,rowY+8,-792321); ctx.text(this.font,Component.literal("Invite >"),x+w-66,rowY+8,-2575106); }
        // Arrow enablement is refreshed every frame from the clamped page, so it follows the list
        // as it changes.
        ctx.disableScissor(); previousButton.active=page>0; nextButton.active=page<lastPage(groups.size());
        super.extractRenderState(ctx, mx, my, dt); OrbitalButtons.paintButton(ctx, backButton, null); OrbitalButtons.paintButton(ctx, previousButton, null); OrbitalButtons.paintButton(ctx, nextButton, null); OrbitalNotifications.get().render(ctx);
    }

    /**
     * Pairs with the addListener call in init.
     */
    @Override public void removed(){ network.removeListener(this); super.removed(); }
    @Override public void onClose(){ if(minecraft!=null) minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen(){ return false; }
}
