/*
 * Collects and submits a report about a player, a direct message or a group message, and the kind
 * string chosen by the factory method decides both the network call and the label shown. Submit
 * opens a confirmation modal, and confirming it runs sendReport, which sends the report, shows a
 * status line and disables Submit. The server's answer reaches onActionResult as a "report_submit"
 * action, which shows its message and enables Submit again only after a failure. The network
 * listener is added once in init and removed in either onClose or removed(). While the modal is
 * open it receives clicks and keys, and Esc does not close the screen.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Report form for a player, a direct message or a group message. */
public final class OrbitalReportScreen extends Screen implements OrbitalSocialNetwork.Listener {
    /**
     * Parallel arrays: an index selects both the id sent to the server and the label shown, so
     * both must keep the same order and length.
     */
    private static final String[] CATEGORY_IDS = {"spam", "harassment", "scam", "inappropriate", "other"};
    private static final String[] CATEGORY_LABELS = {
        "Spam", "Harassment", "Scam", "Inappropriate", "Other"
    };

    private final Screen parent;
    private final OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
    private final String target;
    private final String kind;
    /**
     * Message id for "dm" and "group_message" reports; the player factory passes 0.
     */
    private final long targetId;
    private final long groupId;
    /**
     * The selected reason survives re-init because it is a field and init builds the button label
     * from it.
     */
    private int categoryIndex;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private Button backButton;
    private Button categoryButton;
    private Button submitButton;
    private EditBox detailsField;
    private boolean listening;
    private final OrbitalModal confirmation = new OrbitalModal();
    private String status = "";
    private long statusUntil;

    public static OrbitalReportScreen player(Screen parent, String username) {
        return new OrbitalReportScreen(parent, username, "player", 0L, 0L);
    }

    public static OrbitalReportScreen directMessage(Screen parent, String username, long messageId) {
        return new OrbitalReportScreen(parent, username, "dm", messageId, 0L);
    }

    public static OrbitalReportScreen groupMessage(Screen parent, String username, long groupId, long messageId) {
        return new OrbitalReportScreen(parent, username, "group_message", messageId, groupId);
    }

    private OrbitalReportScreen(Screen parent, String target, String kind, long targetId, long groupId) {
        super(Component.literal("Report"));
        this.parent = parent;
        this.target = target == null ? "" : target;
        this.kind = kind;
        this.targetId = targetId;
        this.groupId = groupId;
    }

    @Override
    protected void init() {
        // Example: window width 220 gives max(235, 186) = 235 from the first clamp, then min(235,
        // max(190, 212)) = 212, so the panel keeps 4px margins on narrow windows.
        panelW = Math.min(430, Math.max(235, width - 34));
        panelW = Math.min(panelW, Math.max(190, width - 8));
        // Height works the same way: normally 200..245 with a 23px margin, falling to 185 or the
        // window height less 8 on short windows.
        panelH = Math.min(245, Math.max(200, height - 46));
        panelH = Math.min(panelH, Math.max(185, height - 8));
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;

        backButton = OrbitalButtons.create(panelX + 10, panelY + 10, 24, 20,
            Component.literal("<"), this::onClose);
        categoryButton = OrbitalButtons.create(panelX + 118, panelY + 82, panelW - 142, 20,
            Component.literal("Reason: " + CATEGORY_LABELS[categoryIndex]), () -> {
                // Pressing the button cycles through the reasons and wraps: (4 + 1) % 5 = 0 goes
                // from Other back to Spam.
                categoryIndex = (categoryIndex + 1) % CATEGORY_IDS.length;
                categoryButton.setMessage(Component.literal("Reason: " + CATEGORY_LABELS[categoryIndex]));
            });
        // A rebuilt Submit keeps the old one's state, so a resize cannot re-enable it while a report
        // is in flight or after it succeeded.
        boolean submitActive = submitButton == null || submitButton.active;
        submitButton = OrbitalButtons.create(panelX + panelW - 86, panelY + panelH - 35, 72, 22,
            Component.literal("Submit"), this::submit);
        submitButton.active = submitActive;
        addRenderableWidget(backButton);
        addRenderableWidget(categoryButton);
        addRenderableWidget(submitButton);

        detailsField = new EditBox(font, panelX + 118, panelY + 116, panelW - 142, 20,
            Component.literal("Details"));
        detailsField.setMaxLength(240);
        detailsField.setHint(Component.literal("Optional details..."));
        addRenderableWidget(detailsField);

        // init runs on every resize, so the flag keeps the listener from being added twice.
        if (!listening) {
            network.addListener(this);
            listening = true;
        }
    }

    private void submit() {
        // Does nothing while Submit is disabled or a confirmation is already showing, so repeated
        // clicks cannot stack modals or resend.
        if (!submitButton.active || confirmation.isOpen()) return;
        // sendReport runs only as the modal's confirm callback; nothing is sent from here.
        confirmation.open("Submit report?", "Send this report to Orbital moderation?",
            "Submit", false, this::sendReport);
    }

    private void sendReport() {
        String category = CATEGORY_IDS[categoryIndex];
        String details = detailsField.getValue().trim();
        // Any kind other than "dm" and "group_message", including "player", is sent as a player
        // report, and groupId is only used for group messages.
        if ("dm".equals(kind)) {
            network.reportDirectMessage(target, targetId, category, details);
        } else if ("group_message".equals(kind)) {
            network.reportGroupMessage(target, groupId, targetId, category, details);
        } else {
            network.reportPlayer(target, category, details);
        }
        status = "Sending report to Orbital moderation...";
        statusUntil = System.currentTimeMillis() + 3500L;
        // Submit stays disabled until onActionResult reports the outcome.
        submitButton.active = false;
    }

    @Override
    public void onActionResult(String action, boolean success, String message) {
        if (!"report_submit".equals(action)) return;
        // A non-blank server message takes priority; otherwise the text depends on whether the
        // action succeeded.
        status = message != null && !message.isBlank() ? message
            : success ? "Report submitted" : "Unable to submit report";
        statusUntil = System.currentTimeMillis() + 4000L;
        // After a success Submit stays disabled so the same report cannot be sent again; a failure
        // enables it for a retry.
        submitButton.active = !success;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.fill(0, 0, width, height, 0xB0000000);
        OrbitalDraw.shadow(context, panelX, panelY, panelW, panelH, 4);
        OrbitalDraw.roundedRect(context, panelX, panelY, panelW, panelH, 5, 0xF0171717);
        OrbitalDraw.roundedBorder(context, panelX, panelY, panelW, panelH, 5, 0xFF3D2467);
        context.text(font, Component.literal("Report to Orbital"), panelX + 44, panelY + 16, 0xFFFFFFFF);

        String what = "player".equals(kind) ? "Player" : "dm".equals(kind) ? "Direct message"
            : "Group message";
        context.text(font, Component.literal(what), panelX + 22, panelY + 50, 0xFFA8A8A8);
        context.text(font, Component.literal(target), panelX + 118, panelY + 50, 0xFFD8B4FE);
        context.text(font, Component.literal("Reason"), panelX + 22, panelY + 88, 0xFFA8A8A8);
        context.text(font, Component.literal("Details"), panelX + 22, panelY + 122, 0xFFA8A8A8);
        // The storage note is drawn only on panels at least 220px tall, where it fits above the
        // status line and the Submit button.
        if (panelH >= 220) {
            context.text(font, Component.literal("Reports are stored server-side with an audit trail."),
                panelX + 22, panelY + 154, 0xFF777777);
        }
        super.extractRenderState(context, mouseX, mouseY, delta);
        OrbitalButtons.paintButton(context, backButton, null);
        OrbitalButtons.paintButton(context, categoryButton, null);
        OrbitalButtons.paintButton(context, submitButton, null);
        // The status is drawn after the buttons, 52px above the panel bottom, and only until
        // statusUntil passes.
        if (!status.isBlank() && System.currentTimeMillis() < statusUntil) {
            context.centeredText(font, Component.literal(status), panelX + panelW / 2, panelY + panelH - 52, 0xFFC7A8FF);
        }
        OrbitalNotifications.get().render(context);
        // The modal is drawn last so it covers the panel, the widgets and the notifications.
        confirmation.render(context, width, height, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // While the modal is open it handles every click, so the widgets behind it cannot be used.
        if (confirmation.isOpen()) return confirmation.mouseClicked(click, width, height);
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        if (confirmation.isOpen()) return confirmation.keyPressed(input);
        return super.keyPressed(input);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc is left to the modal while it is open instead of closing the whole screen.
        return !confirmation.isOpen();
    }

    @Override
    public void onClose() {
        if (listening) {
            network.removeListener(this);
            // The flag is reset so a later removed() call does not try to remove the listener
            // again.
            listening = false;
        }
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * Another screen replaced this one without onClose, e.g. on a disconnect.
     */
    @Override
    public void removed() { if (listening) { network.removeListener(this); listening = false; } super.removed(); }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
