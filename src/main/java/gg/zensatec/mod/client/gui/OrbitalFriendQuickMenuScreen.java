/*
 * Lists the user's friends and group chats in one paged list as shortcuts into conversations.
 * Friends come first, visibly online ones ahead of the rest and then by name; groups follow, most
 * unread first and then most recently updated. Rendering and click handling both rebuild these
 * lists and index into the combined sequence, so an index below the friend count is a friend and
 * anything beyond is a group. Clicking a friend opens either their direct messages or a quick
 * profile depending on where the row was hit, while clicking a group marks it read and opens it.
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

public final class OrbitalFriendQuickMenuScreen extends Screen {
    private static final int ROW_HEIGHT = 32;

    private final Screen parent;
    private final OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
    private int x, y, w, h, page, pageSize;
    private Button backButton, socialButton, previousButton, nextButton;

    public OrbitalFriendQuickMenuScreen(Screen parent) {
        super(Component.literal("Quick Messages"));
        this.parent = parent;
    }

    private List<OrbitalSocialNetwork.Friend> visibleFriends() {
        var friends = new ArrayList<>(network.friends());
        // Boolean orders false before true, so reversing puts visibly online friends first;
        // reversed applies only to this first key, leaving names ascending without regard to case.
        friends.sort(Comparator.comparing(OrbitalFriendQuickMenuScreen::visibleOnline).reversed()
                .thenComparing(OrbitalSocialNetwork.Friend::username, String.CASE_INSENSITIVE_ORDER));
        return friends;
    }

    private List<OrbitalSocialNetwork.GroupChat> visibleGroups() {
        var groups = new ArrayList<>(network.groups());
        // Each key is reversed on its own: higher unread counts first, then larger updatedAt
        // values first among groups with equal unread counts.
        groups.sort(Comparator.comparingInt(OrbitalSocialNetwork.GroupChat::unread).reversed()
                .thenComparing(Comparator.comparingLong(
                        OrbitalSocialNetwork.GroupChat::updatedAt).reversed()));
        return groups;
    }

    // Online only if the friend's privacy settings allow showing it
    static boolean visibleOnline(OrbitalSocialNetwork.Friend friend) {
        // A friend with no profile, no privacy map or no show_online entry counts as showing their
        // status; an explicit false hides it even when online.
        return friend.online() && (friend.profile() == null || friend.profile().privacy() == null
                || friend.profile().privacy().getOrDefault("show_online", true));
    }

    /**
     * Used by the next button to find the last page of the combined list.
     */
    private int totalRows() { return visibleFriends().size() + visibleGroups().size(); }

    /**
     * Integer division truncates toward zero, so an empty list still yields page 0; 20 rows at 7
     * per page give 19/7 = 2, so pages 0..2.
     */
    private int lastPage(int count) { return Math.max(0, (count - 1) / pageSize); }

    @Override protected void init() {
        w = Math.min(410, Math.max(180, this.width - 16));
        // Rows fill the height left after 82 px of chrome, between 1 and 7: a 240-px screen gives
        // (222 − 82)/32 = 4 rows and a panel height of min(232, 75 + 128) = 203.
        pageSize = Math.max(1, Math.min(7, (Math.max(110, this.height - 18) - 82) / ROW_HEIGHT));
        h = Math.min(this.height - 8, 75 + pageSize * ROW_HEIGHT);
        x = (this.width - w) / 2; y = (this.height - h) / 2;
        int footerY = y + h - 29;
        backButton = addRenderableWidget(OrbitalButtons.create(x + 8, footerY, 44, 20,
                Component.literal("Back"), this::onClose));
        previousButton = addRenderableWidget(OrbitalButtons.create(x + 57, footerY, 23, 20,
                Component.literal("<"), () -> page = Math.max(0, page - 1)));
        nextButton = addRenderableWidget(OrbitalButtons.create(x + 83, footerY, 23, 20,
                Component.literal(">"), () -> page = Math.min(lastPage(totalRows()), page + 1)));
        socialButton = addRenderableWidget(OrbitalButtons.create(x + w - 101, footerY, 92, 20,
                Component.literal("Open Social"), () -> {
            if (minecraft != null) minecraft.gui.setScreen(new OrbitalSocialScreen(this));
        }));
        // Groups are requested on every init, whatever the connection state.
        network.requestGroups();
    }

    @Override public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (click.button() == 0) {
            List<OrbitalSocialNetwork.Friend> friends = visibleFriends();
            List<OrbitalSocialNetwork.GroupChat> groups = visibleGroups();
            int count = friends.size() + groups.size();
            // The lists may have changed since the last frame, so the page is clamped before rows
            // are mapped to indexes.
            page = Math.min(page, lastPage(count));
            for (int row = 0; row < pageSize; row++) {
                int idx = page * pageSize + row, rowY = y + 37 + row * ROW_HEIGHT;
                // Same stop condition as the render loop, so only drawn rows can be hit.
                if (idx >= count || rowY + 29 >= y + h - 30) break;
                // Clicks outside this row move on to the next one; a click that hits no row ends
                // in the default handler below.
                if (click.x() < x + 9 || click.x() >= x + w - 9 || click.y() < rowY || click.y() >= rowY + 29) continue;
                if (idx < friends.size()) {
                    var friend = friends.get(idx);
                    if (minecraft != null) {
                        // The right end of the row, starting 78 px before the panel edge where the
                        // Message label sits, opens direct messages, but only while connected;
                        // elsewhere or offline the quick profile opens.
                        if (click.x() >= x + w - 78 && network.isConnected()) {
                            minecraft.gui.setScreen(new OrbitalSocialScreen(this, friend.username()));
                        } else {
                            minecraft.gui.setScreen(new OrbitalFriendQuickProfileScreen(this, friend));
                        }
                    }
                } else {
                    var group = groups.get(idx - friends.size());
                    // The group is marked read before its conversation screen opens, even when no
                    // client instance is available.
                    network.markGroupRead(group.id());
                    if (minecraft != null) {
                        minecraft.gui.setScreen(OrbitalSocialScreen.group(this, group.id()));
                    }
                }
                // A hit on a row consumes the click even if no screen could be opened.
                return true;
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float dt) {
        ctx.fill(0, 0, this.width, this.height, -804649454);
        OrbitalDraw.shadow(ctx, x, y, w, h, 4);
        OrbitalDraw.roundedRect(ctx, x, y, w, h, 5, -266856932);
        OrbitalDraw.roundedBorder(ctx, x, y, w, h, 5, -12770201);
        ctx.text(this.font, Component.literal("QUICK MESSAGES"), x + 11, y + 9, -2575106);
        String status = network.isConnected() ? "Connected" : "Offline";
        ctx.text(this.font, Component.literal(status), x + w - 65, y + 10,
                network.isConnected() ? -9832280 : -8623468);

        List<OrbitalSocialNetwork.Friend> friends = visibleFriends();
        List<OrbitalSocialNetwork.GroupChat> groups = visibleGroups();
        int count = friends.size() + groups.size(); page = Math.min(page, lastPage(count));
        if (count == 0) {
            String emptyMessage = network.isConnected()
                    ? "No conversations yet - open Social" : "Connect in Social to view messages";
            ctx.centeredText(this.font, Component.literal(emptyMessage),
                    x + w / 2, y + 49, -8623468);
        }
        // Rows are clipped to the area between the header and the footer buttons.
        ctx.enableScissor(x + 8, y + 34, x + w - 8, y + h - 31);
        for (int row = 0; row < pageSize; row++) {
            int idx = page * pageSize + row, rowY = y + 37 + row * ROW_HEIGHT;
            if (idx >= count || rowY + 29 >= y + h - 30) break;
            boolean hover = mx >= x + 9 && mx < x + w - 9 && my >= rowY && my < rowY + 29;
            OrbitalDraw.roundedRect(ctx, x + 9, rowY, w - 18, 29, 4,
                    hover ? -13096375 : -14278609);
            // Rows after the friends list are group chats
            if (idx >= friends.size()) {
                var group = groups.get(idx - friends.size());
                // Up to three member faces are drawn, each shifted 8 px right so the 20-px avatars
                // overlap.
                int faceX = x + 13;
                int facesDrawn = 0;
                for (var member : group.members()) {
                    if (facesDrawn >= 3) {
                        break;
                    }
                    OrbitalPlayerAvatar.draw(ctx, member.username(), member.uuid(),
                            faceX + facesDrawn * 8, rowY + 4, 20, member.online(), false);
                    facesDrawn++;
                }
                int labelX = x + 48;
                String name = group.name();
                // Names are cut one character at a time until they fit, with a floor of 35 px; a
                // 410-px panel allows 250 px.
                int nameLimit = Math.max(35, w - 160);
                while (!name.isEmpty() && this.font.width(name) > nameLimit) name = name.substring(0, name.length() - 1);
                ctx.text(this.font, Component.literal(name), labelX, rowY + 3, -792321);
                long online = group.members().stream()
                        .filter(OrbitalSocialNetwork.GroupMember::online).count();
                String detail = "Group • " + group.members().size()
                        + " members • " + online + " online";
                ctx.text(this.font, Component.literal(detail), labelX, rowY + 16,
                        -8623468);
                ctx.text(this.font, Component.literal("Open >"), x + w - 62, rowY + 10,
                        network.isConnected() ? -2575106 : -8623468);
                if (group.unread() > 0) {
                    // Counts above 99 are shown as 99+ to fit the space left of the Open label.
                    String unread = group.unread() > 99 ? "99+" : Integer.toString(group.unread());
                    ctx.text(this.font, Component.literal(unread), x + w - 94, rowY + 10,
                            -2575106);
                }
                continue;
            }
            var friend = friends.get(idx);
            // Online status shows only when the friend's privacy allows it and the client is
            // connected, so offline every friend reads as offline or private.
            boolean mayShowOnline = visibleOnline(friend) && network.isConnected();
            OrbitalPlayerAvatar.draw(ctx, friend.username(), friend.uuid(), x + 13, rowY + 3,
                    23, mayShowOnline, false);
            int labelX = x + 43;
            String name = friend.username();
            int nameLimit = Math.max(35, w - 154);
            while (!name.isEmpty() && this.font.width(name) > nameLimit) name = name.substring(0, name.length() - 1);
            ctx.text(this.font, Component.literal(name), labelX, rowY + 3, -792321);
            String presence = mayShowOnline ? "Direct message • Online" : "Direct message • Offline / private";
            ctx.text(this.font, Component.literal(presence), labelX, rowY + 16,
                    mayShowOnline ? -9832280 : -8623468);
            ctx.text(this.font, Component.literal("Message >"), x + w - 75, rowY + 10,
                    network.isConnected() ? -2575106 : -8623468);
            int unread = network.unreadCount(friend.username());
            if (unread > 0) {
                ctx.text(this.font, Component.literal(
                                Integer.toString(Math.min(99, unread)) + (unread > 99 ? "+" : "")),
                        x + w - 102, rowY + 10, -2575106);
            }
        }
        ctx.disableScissor();
        previousButton.active = page > 0; nextButton.active = page < lastPage(count);
        // The page indicator is one-based: an empty list still reads 1/1.
        ctx.text(this.font, Component.literal((page + 1) + "/" + (lastPage(count) + 1)),
                x + 115, y + h - 24, -8623468);
        super.extractRenderState(ctx, mx, my, dt);
        OrbitalButtons.paintButton(ctx, backButton, null);
        OrbitalButtons.paintButton(ctx, previousButton, null);
        OrbitalButtons.paintButton(ctx, nextButton, null);
        OrbitalButtons.paintButton(ctx, socialButton, null);
        OrbitalNotifications.get().render(ctx);
    }

    @Override public void onClose() { if (minecraft != null) minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
