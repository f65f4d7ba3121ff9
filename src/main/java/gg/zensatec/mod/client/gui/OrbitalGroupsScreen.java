/*
 * Shows a two-pane group chat: the left column lists the groups held by the shared social network,
 * and the right pane shows the selected group's messages above a compose row. The selection is a
 * group id, with -1 meaning none. `init` registers the screen as a network listener and `onClose`
 * removes it. The listener callbacks re-pick the selection and refresh which controls are visible.
 * Clicks go first to the emoji picker, then to hit-testing on the group list. `tick` sends read
 * acknowledgements for the open group, throttled by time and by changes in the unread count.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class OrbitalGroupsScreen extends Screen implements OrbitalSocialNetwork.Listener {
    /**
     * Formats message timestamps as 24-hour hour:minute in the system default time zone.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    private final Screen parent;
    private final OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
    /**
     * Kept apart from `selectedGroupId` so that `chooseDefault` can fall back to the requested
     * group after the current selection is lost.
     */
    private final long initialGroupId;
    private long selectedGroupId;
    /**
     * Panel rectangle (px, py, pw, ph) and left column width (lw), set in `init` and shared by
     * drawing and click hit-testing.
     */
    private int px, py, pw, ph, lw;
    private Button backButton;
    private Button createButton;
    private Button sendButton;
    private Button leaveButton;
    private Button manageButton;
    private Button emojiButton;
    private EditBox messageField;
    /**
     * `init` runs again whenever the screen is re-initialised, so this flag stops the screen
     * registering itself twice.
     */
    private boolean listening;
    private String status = "";
    /**
     * Together with `lastUnread`, this throttles the read acknowledgements in `tick`. `lastUnread`
     * starts at -1 so that the first positive count always differs from it.
     */
    private long lastReadAckMs;
    private int lastUnread = -1;
    private final OrbitalEmojiPicker emojiPicker = new OrbitalEmojiPicker();

    public OrbitalGroupsScreen(Screen parent) {
        this(parent, -1L);
    }

    public OrbitalGroupsScreen(Screen parent, long groupId) {
        super(Component.literal("Groups"));
        this.parent = parent;
        this.initialGroupId = groupId;
        this.selectedGroupId = groupId;
    }

    @Override
    protected void init() {
        // The panel is the screen size minus a margin, clamped to 500..820 wide and 290..410 tall.
        // For example, a 1000-wide screen gives pw 820, a 600-wide screen gives 582, and a
        // 400-wide screen gives 500 with px at -50.
        this.pw = Math.min(820, Math.max(500, width - 18));
        this.ph = Math.min(410, Math.max(290, height - 24));
        this.px = (width - pw) / 2;
        this.py = (height - ph) / 2;
        this.lw = 190;

        backButton = OrbitalButtons.create(px + 7, py + 5, 22, 20, Component.literal("<"), this::onClose);
        createButton = OrbitalButtons.create(px + pw - 90, py + 5, 78, 20, Component.literal("New Group"), () -> {
            if (minecraft != null) minecraft.gui.setScreen(new OrbitalCreateGroupScreen(this));
        });
        sendButton = OrbitalButtons.create(px + pw - 64, py + ph - 34, 52, 20, Component.literal("Send"), this::sendMessage);
        emojiButton = OrbitalButtons.create(px + pw - 90, py + ph - 34, 20, 20, Component.literal("☺"), emojiPicker::toggle);
        leaveButton = OrbitalButtons.create(px + lw + 16, py + 5, 54, 20, Component.literal("Leave"), this::leaveSelected);
        manageButton = OrbitalButtons.create(px + lw + 76, py + 5, 66, 20, Component.literal("Manage"), this::manageSelected);
        addRenderableWidget(backButton);
        addRenderableWidget(createButton);
        addRenderableWidget(sendButton);
        addRenderableWidget(emojiButton);
        addRenderableWidget(leaveButton);
        addRenderableWidget(manageButton);

        // The field starts at px+lw+12 and its width pw-lw-114 ends it at px+pw-102. This leaves
        // room for the emoji button at pw-90 and the send button at pw-64. Its 500-character limit
        // matches the check in `insertEmoji`.
        messageField = new EditBox(font, px + lw + 12, py + ph - 34, pw - lw - 114, 20, Component.literal("Message"));
        messageField.setMaxLength(500);
        messageField.setHint(Component.literal("Message group..."));
        addRenderableWidget(messageField);

        if (!listening) { network.addListener(this); listening = true; }
        // Asks for a fresh group list, while `chooseDefault` works on the groups the network holds
        // now. `onSocialChanged` re-runs it when the list changes.
        network.requestGroups();
        chooseDefault();
        updateButtons();
    }

    /**
     * Keeps the current selection if that group still exists. Otherwise it picks `initialGroupId`
     * if that group exists, else the first listed group, else -1. For example, after leaving a
     * group the selection is -1, so the next call picks the initial or the first group.
     */
    private void chooseDefault() {
        if (selectedGroupId > 0L && network.group(selectedGroupId) != null) return;
        List<OrbitalSocialNetwork.GroupChat> groups = network.groups();
        if (!groups.isEmpty()) selectedGroupId = initialGroupId > 0L && network.group(initialGroupId) != null
                ? initialGroupId
                : groups.get(0).id();
        else selectedGroupId = -1L;
    }

    /**
     * The compose and leave controls need both a valid selected group and a live connection.
     * Manage also needs the role OWNER or ADMIN, compared case-insensitively. `g.role()` is only
     * reached when `has` is true, so a null `g` is never dereferenced.
     */
    private void updateButtons() {
        OrbitalSocialNetwork.GroupChat g = network.group(selectedGroupId);
        boolean has = selectedGroupId > 0L && g != null;
        sendButton.visible = has && network.isConnected();
        emojiButton.visible = has && network.isConnected();
        messageField.visible = has && network.isConnected();
        // Hiding the emoji button would leave an open picker with no anchor, so the picker is
        // closed as well.
        if (!has || !network.isConnected()) emojiPicker.close();
        leaveButton.visible = has && network.isConnected();
        manageButton.visible = has && network.isConnected() && ("OWNER".equalsIgnoreCase(g.role()) || "ADMIN".equalsIgnoreCase(g.role()));
    }

    @Override public void onSocialChanged() { chooseDefault(); updateButtons(); }
    @Override public void onConnectionChanged(boolean connected, String message) { updateButtons(); }
    /**
     * Only results whose action name starts with "group_" replace the status line drawn at the
     * bottom of the panel.
     */
    @Override public void onActionResult(String action, boolean success, String message) { if (action.startsWith("group_")) status = message; }

    /**
     * Appends at the end of the text, not at the cursor. The emoji is dropped whole if the result
     * would pass 500 characters, so 499 characters plus a 2-character emoji inserts nothing.
     */
    private void insertEmoji(String emoji) {
        if (emoji == null || emoji.isEmpty()) return;
        String value = messageField.getValue();
        if (value.length() + emoji.length() > 500) return;
        messageField.setValue(value + emoji);
        messageField.setFocused(true);
    }

    /**
     * Whitespace-only text and the no-selection case are ignored. After sending, the field is
     * cleared and the group is marked read.
     */
    private void sendMessage() {
        String text = messageField.getValue().trim();
        if (selectedGroupId < 1L || text.isEmpty()) return;
        network.sendGroupMessage(selectedGroupId, text);
        messageField.setValue("");
        network.markGroupRead(selectedGroupId);
    }

    /**
     * Only clears the selection. A new group is picked on the next `onSocialChanged` or `init`.
     */
    private void leaveSelected() {
        if (selectedGroupId > 0L) { network.leaveGroup(selectedGroupId); selectedGroupId = -1L; }
    }

    private void manageSelected() {
        if (selectedGroupId > 0L && minecraft != null) minecraft.gui.setScreen(new OrbitalGroupManageScreen(this, selectedGroupId));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Clicks on the emoji button go to the button itself so it can toggle the open picker.
        if (emojiPicker.isOpen() && emojiButton != null && emojiButton.visible
                && click.x() >= emojiButton.getX() && click.x() < emojiButton.getX() + emojiButton.getWidth()
                && click.y() >= emojiButton.getY() && click.y() < emojiButton.getY() + emojiButton.getHeight()) {
            return super.mouseClicked(click, doubled);
        }
        // While the picker is open it sees the click before the group list. A picked emoji is
        // inserted, and a consumed click stops here.
        if (emojiPicker.isOpen()) {
            OrbitalEmojiPicker.ClickResult result = emojiPicker.mouseClicked(click.x(), click.y(), click.button());
            if (result.emoji() != null) insertEmoji(result.emoji());
            if (result.consumed()) return true;
        }
        if (click.button() == 0) {
            double mx = click.x(); double my = click.y();
            // Hit-testing uses the same geometry as the list drawing in drawPanel (start py+43,
            // 34-high cards, 38 stride); change both together.
            int y = py + 43;
            for (OrbitalSocialNetwork.GroupChat g : network.groups()) {
                // The card's hit area, px+10 to px+lw-6, matches the drawn card width lw-16 that
                // starts at px+10. The second card spans py+81 to py+115.
                if (mx >= px + 10 && mx < px + lw - 6 && my >= y && my < y + 34) {
                    selectedGroupId = g.id();
                    // Selecting a group also acknowledges its unread messages, and closes the
                    // picker because it belongs to the previous compose row.
                    network.markGroupRead(g.id());
                    emojiPicker.close();
                    updateButtons();
                    return true;
                }
                y += 38;
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public void tick() {
        super.tick();
        if (selectedGroupId > 0L && network.isConnected()) {
            OrbitalSocialNetwork.GroupChat g = network.group(selectedGroupId);
            int unread = g == null ? 0 : g.unread();
            long now = System.currentTimeMillis();
            // Once the server has cleared the count, the next message is new unread again.
            if (unread == 0) lastUnread = 0;
            // Acknowledges only when the count is positive, differs from the last acknowledged
            // count, and at least 850 ms have passed. For example, unread 3 at t=0 is
            // acknowledged, 3 again at t=500 is not, and 4 at t=600 waits until t≥850.
            if (unread > 0 && unread != lastUnread && now - lastReadAckMs >= 850L) {
                network.markGroupRead(selectedGroupId);
                lastUnread = unread;
                lastReadAckMs = now;
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor c, int mouseX, int mouseY, float delta) {
        // The panel is drawn first so the widgets land on top of it. Hidden buttons are skipped by
        // the custom painter. The picker is anchored to the right edge of the emoji button, and
        // notifications are drawn last so they sit above everything.
        drawPanel(c);
        super.extractRenderState(c, mouseX, mouseY, delta);
        OrbitalButtons.paintButton(c, backButton, null);
        OrbitalButtons.paintButton(c, createButton, null);
        if (leaveButton.visible) OrbitalButtons.paintButton(c, leaveButton, null);
        if (manageButton.visible) OrbitalButtons.paintButton(c, manageButton, null);
        if (emojiButton.visible) OrbitalButtons.paintButton(c, emojiButton, null);
        if (sendButton.visible) OrbitalButtons.paintButton(c, sendButton, null);
        if (emojiButton.visible && emojiPicker.isOpen()) {
            emojiPicker.render(c, font, emojiButton.getX() + emojiButton.getWidth(), emojiButton.getY(), width, height, mouseX, mouseY);
        }
        OrbitalNotifications.get().render(c);
    }

    private void drawPanel(GuiGraphicsExtractor c) {
        // Dims the whole screen behind the panel.
        c.fill(0, 0, width, height, 0xA9000000);
        OrbitalDraw.roundedRect(c, px, py, pw, ph, 5, 0xF0171717);
        OrbitalDraw.roundedBorder(c, px, py, pw, ph, 5, 0xFF3D2467);
        c.text(font, Component.literal("Group Chats"), px + 38, py + 11, 0xFFFFFFFF);

        c.fill(px + lw, py + 31, px + lw + 1, py + ph - 10, 0xFF333333);
        int y = py + 43;
        for (OrbitalSocialNetwork.GroupChat g : network.groups()) {
            boolean sel = g.id() == selectedGroupId;
            OrbitalDraw.roundedRect(c, px + 10, y, lw - 16, 34, 4, sel ? 0xFF332A3D : 0xFF292929);
            OrbitalDraw.roundedBorder(c, px + 10, y, lw - 16, 34, 4, sel ? 0xFFA855F7 : 0xFF3F3F3F);
            c.text(font, Component.literal(trim(g.name(), lw - 58)), px + 18, y + 6, 0xFFFFFFFF);
            // Reads like "4 members • 2 new", and the text is tinted when there are unread
            // messages.
            String meta = g.members().size() + " members" + (g.unread() > 0 ? " • " + g.unread() + " new" : "");
            c.text(font, Component.literal(meta), px + 18, y + 19, g.unread() > 0 ? 0xFFD8B4FE : 0xFFA8A8A8);
            y += 38;
        }

        OrbitalSocialNetwork.GroupChat g = network.group(selectedGroupId);
        int rx = px + lw + 12;
        // With no valid selection, a prompt is centred in the right pane and nothing else is drawn
        // there.
        if (g == null) {
            c.centeredText(font, Component.literal("Create or select a group"), rx + (pw - lw - 24) / 2, py + ph / 2, 0xFFA8A8A8);
            return;
        }
        c.text(font, Component.literal(g.name()), rx, py + 42, 0xFFFFFFFF);
        c.text(font, Component.literal(g.members().size() + " members • " + g.role()), rx, py + 56, 0xFFA8A8A8);
        // The message area ends 14 pixels above the compose row at py+ph-34. With ph 410, bottom
        // is py+362, and the loop fits 10 messages, since 362-26k ≥ 78 holds up to k=10.
        int bottom = py + ph - 48;
        int yy = bottom;
        List<OrbitalSocialNetwork.GroupMessage> msgs = g.messages();
        // Messages are laid out newest-first, upward from the bottom in 26-pixel steps, and stop
        // before one would reach above py+78 into the header area, so older messages are left out.
        for (int i = msgs.size() - 1; i >= 0 && yy - 26 >= py + 78; i--) {
            OrbitalSocialNetwork.GroupMessage m = msgs.get(i);
            yy -= 26;
            c.text(font, Component.literal(m.from() + "  " + TIME.format(Instant.ofEpochMilli(m.timestamp()))), rx, yy, 0xFFD8B4FE);
            c.text(font, Component.literal(trim(m.text(), pw - lw - 36)), rx, yy + 12, 0xFFE4E4E4);
        }
        // The last group action's result is centred under the right pane.
        if (!status.isBlank()) c.centeredText(font, Component.literal(status), rx + (pw - lw - 24) / 2, py + ph - 12, 0xFFA8A8A8);
    }

    /**
     * Removes one character at a time until the text plus "..." fits within max. Null gives an
     * empty string, and text too wide even for one character ends as just "...".
     */
    private String trim(String s, int max) {
        if (s == null) return "";
        if (font.width(s) <= max) return s;
        String x = s;
        while (!x.isEmpty() && font.width(x + "...") > max) x = x.substring(0, x.length() - 1);
        return x + "...";
    }

    @Override
    public void onClose() {
        // Opening the create or manage screens replaces this one without passing through here, so
        // the listener stays registered and the flag in `init` avoids adding it twice on return.
        if (listening) network.removeListener(this);
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    @Override public boolean isPauseScreen() { return false; }
}
