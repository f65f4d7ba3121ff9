/*
 * Shows a small dialog that sends one direct message to a fixed recipient through
 * OrbitalSocialNetwork and then returns to the parent screen. lastIncomingSender gives callers a
 * default recipient taken from notification history. The typed text is kept in draft through the
 * edit box responder, so rebuilding the widgets on a resize keeps it. The Send button's state is
 * worked out again on every frame from the text, the connection and the block list, and send()
 * checks the same conditions before sending.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Small dismissible reply dialog for a single direct-message recipient. */
public final class OrbitalQuickReplyScreen extends Screen {
    private final Screen parent;
    private final String recipient;
    private EditBox input;
    private Button send;
    private Button conversation;
    private Button back;
    private int x;
    private int y;
    private int w;
    /**
     * Holds the typed text across init calls; the responder updates it on every edit and init puts
     * it back into the new edit box.
     */
    private String draft = "";

    public OrbitalQuickReplyScreen(Screen parent, String recipient) {
        super(Component.literal("Orbital Quick Reply"));
        this.parent = parent;
        // A null recipient becomes empty so the heading and the network calls never receive null.
        this.recipient = recipient == null ? "" : recipient;
    }

    /**
     * Returns the target of the first history entry, in the order history() yields them, that is a
     * CHAT message with a non-blank sender who is not blocked; returns an empty string when none
     * matches.
     */
    public static String lastIncomingSender() {
        for (OrbitalNotifications.HistoryEntry entry : OrbitalNotifications.get().history()) {
            if ("MESSAGE".equals(entry.kind()) && "CHAT".equals(entry.action())
                && entry.target() != null && !entry.target().isBlank()
                && !OrbitalSocialNetwork.get().isBlocked(entry.target())) {
                return entry.target();
            }
        }
        return "";
    }

    @Override
    protected void init() {
        w = Math.max(178, Math.min(340, width - 16));
        x = (width - w) / 2;
        // The dialog is centred vertically but never placed closer than 4px to the top.
        y = Math.max(4, (height - 116) / 2);
        input = new EditBox(font, x + 12, y + 41, w - 24, 20, Component.literal("Reply"));
        input.setMaxLength(500);
        input.setValue(draft);
        input.setResponder(text -> draft = text);
        input.setHint(Component.literal("Write a message..."));
        addRenderableWidget(input);
        setInitialFocus(input);
        // The side buttons take a quarter of the inner width, clamped to 42..62: w 340 gives 300 /
        // 4 = 75, clamped to 62, and w 178 gives 138 / 4 = 34, raised to 42.
        int side = Math.max(42, Math.min(62, (w - 40) / 4));
        back = OrbitalButtons.create(x + 12, y + 73, side, 20, Component.literal("Back"), this::onClose);
        send = OrbitalButtons.create(x + w - side - 12, y + 73, side, 20, Component.literal("Send"), this::send);
        // The middle button fills the gap between the side buttons, so w 340 with side 62 gives a
        // width of 340 - 124 - 42 = 174.
        conversation = OrbitalButtons.create(x + 18 + side, y + 73, Math.max(42, w - side * 2 - 42), 20,
            Component.literal("Full chat"), () -> {
                if (minecraft != null) {
                    // The full chat screen is given this dialog's parent, so leaving it does not
                    // come back to the dialog.
                    minecraft.gui.setScreen(new OrbitalSocialScreen(parent, recipient));
                }
            });
        addRenderableWidget(back);
        addRenderableWidget(send);
        addRenderableWidget(conversation);
    }

    private void send() {
        // Button state is only refreshed while rendering, so the conditions are checked again here
        // before anything is sent.
        if (input == null || !OrbitalSocialNetwork.get().isConnected()
            || OrbitalSocialNetwork.get().isBlocked(recipient)) {
            return;
        }
        String message = input.getValue().trim();
        if (message.isBlank()) {
            return;
        }
        OrbitalSocialNetwork.get().sendMessage(recipient, message);
        // Clearing the field also clears draft through the responder.
        input.setValue("");
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.fill(0, 0, width, height, 0xD00A0612);
        int h = 108;
        OrbitalDraw.shadow(context, x, y, w, h, 4);
        OrbitalDraw.roundedRect(context, x, y, w, h, 5, 0xF018161C);
        OrbitalDraw.roundedBorder(context, x, y, w, h, 5, 0xFF3D2467);
        String heading = "Quick reply to " + recipient;
        // The heading loses one trailing character at a time until it fits the panel, which keeps
        // long usernames inside it.
        while (!heading.isEmpty() && font.width(heading) > w - 24) {
            heading = heading.substring(0, heading.length() - 1);
        }
        context.text(font, Component.literal(heading), x + 12, y + 13, 0xFFF3E8FF);
        // Send is enabled only while there is non-blank text, the network is connected and the
        // recipient is not blocked.
        send.active = input != null && !input.getValue().isBlank()
            && OrbitalSocialNetwork.get().isConnected()
            && !OrbitalSocialNetwork.get().isBlocked(recipient);
        if (!OrbitalSocialNetwork.get().isConnected()) {
            context.text(font, Component.literal("Offline - reply unavailable"), x + 12, y + 28, 0xFF7C6A94);
        }
        super.extractRenderState(context, mouseX, mouseY, delta);
        OrbitalButtons.paintButton(context, back, null);
        OrbitalButtons.paintButton(context, send, null);
        OrbitalButtons.paintButton(context, conversation, null);
        OrbitalNotifications.get().render(context);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
