package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * New group form: a name and the friends to add as first members, picked from paged toggle rows.
 * The server's answer to "group_create" replaces the pending notice.
 */
final class OrbitalCreateGroupScreen extends Screen implements OrbitalSocialNetwork.Listener {
    private static final int ROW_H = 28;

    private final Screen parent;
    private final OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
    /** Picked friends, kept by lowercased name so they survive a resize and presence changes. */
    private final Set<String> selected = new TreeSet<>();
    private int x, y, w, h, page, pageSize;
    private EditBox nameField;
    private Button backButton, createButton, previousButton, nextButton;
    private String name = "";
    private String status = "";
    private long statusUntil;
    private boolean listening;
    private boolean waitingForResult;
    private long openedAtNanos = System.nanoTime();

    public OrbitalCreateGroupScreen(Screen parent) {
        super(Component.literal("New Group"));
        this.parent = parent;
    }

    /** Friends sorted by name, so rows keep their place when someone comes online. */
    private List<OrbitalSocialNetwork.Friend> friends() {
        List<OrbitalSocialNetwork.Friend> result = new ArrayList<>(network.friends());
        result.sort(Comparator.comparing(OrbitalSocialNetwork.Friend::username, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    private static String key(String username) { return username == null ? "" : username.toLowerCase(Locale.ROOT); }

    private int lastPage(int count) { return Math.max(0, (count - 1) / pageSize); }

    private int rowY(int row) { return y + 94 + row * ROW_H; }

    /** Rows that would reach the status line above the footer are neither drawn nor clickable. */
    private boolean rowFits(int rowY) { return rowY + 25 < y + h - 46; }

    @Override
    protected void init() {
        openedAtNanos = System.nanoTime();
        // 1 to 6 rows fit below 94 px of header and above 50 px of status line and footer.
        w = Math.min(420, Math.max(240, width - 16));
        pageSize = Math.max(1, Math.min(6, (Math.max(172, height - 12) - 144) / ROW_H));
        h = Math.min(height - 8, 144 + pageSize * ROW_H);
        x = (width - w) / 2;
        y = (height - h) / 2;
        backButton = addRenderableWidget(OrbitalButtons.create(x + 10, y + 10, 24, 20, Component.literal("<"), this::onClose));
        previousButton = addRenderableWidget(OrbitalButtons.create(x + 10, y + h - 29, 23, 20, Component.literal("<"), () -> page = Math.max(0, page - 1)));
        nextButton = addRenderableWidget(OrbitalButtons.create(x + 37, y + h - 29, 23, 20, Component.literal(">"), () -> page = Math.min(lastPage(friends().size()), page + 1)));
        createButton = addRenderableWidget(OrbitalButtons.create(x + w - 84, y + h - 29, 72, 20, Component.literal("Create"), this::create));
        nameField = new EditBox(font, x + 14, y + 54, w - 28, 20, Component.literal("Group name"));
        // Same limit as renaming a group in OrbitalGroupManageScreen.
        nameField.setMaxLength(40);
        nameField.setHint(Component.literal("Group name"));
        // The typed name lives in a field so a resize, which rebuilds the box, keeps it.
        nameField.setValue(name);
        nameField.setResponder(value -> name = value);
        addRenderableWidget(nameField);
        if (!listening) { network.addListener(this); listening = true; }
        updateState();
    }

    private void create() {
        String value = nameField.getValue().trim();
        if (value.isEmpty()) { show("Enter a group name"); return; }
        if (!network.isConnected()) { show("Social is offline"); return; }
        // Only names still in the friend list are sent; a friend removed meanwhile is dropped.
        List<String> members = new ArrayList<>();
        for (OrbitalSocialNetwork.Friend friend : friends()) if (selected.contains(key(friend.username()))) members.add(friend.username());
        network.createGroup(value, members);
        waitingForResult = true;
        updateState();
        // This is only a pending notice. onActionResult replaces it with the server's message.
        show("Creating group...");
    }

    private void show(String value) { status = value; statusUntil = System.currentTimeMillis() + 3500L; }

    private void updateState() {
        if (createButton != null) createButton.active = !waitingForResult;
    }

    @Override
    public void onActionResult(String action, boolean success, String message) {
        if (!"group_create".equals(action)) return;
        waitingForResult = false;
        updateState();
        show(message != null && !message.isBlank() ? message : success ? "Group created" : "Unable to create group");
        // A created group clears the form, so a second click does not create it twice.
        if (success) {
            selected.clear();
            name = "";
            if (nameField != null) nameField.setValue("");
        }
    }

    @Override
    public void onConnectionChanged(boolean connected, String message) {
        // No answer arrives for a request lost with the connection, so the wait ends here.
        if (!connected && waitingForResult) {
            waitingForResult = false;
            show("Social is offline");
        }
        updateState();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (click.button() == 0) {
            List<OrbitalSocialNetwork.Friend> friends = friends();
            page = Math.min(page, lastPage(friends.size()));
            // Same row geometry and cut-off as extractRenderState.
            for (int r = 0; r < pageSize; r++) {
                int idx = page * pageSize + r, rowY = rowY(r);
                if (idx >= friends.size() || !rowFits(rowY)) break;
                if (click.x() >= x + 10 && click.x() < x + w - 10 && click.y() >= rowY && click.y() < rowY + 25) {
                    String k = key(friends.get(idx).username());
                    if (!selected.remove(k)) selected.add(k);
                    OrbitalSounds.click();
                    return true;
                }
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor c, int mouseX, int mouseY, float delta) {
        OrbitalUiMotion.beginScreenIntro(c, openedAtNanos, width, height);
        c.fill(0, 0, width, height, 0xB0000000);
        OrbitalDraw.shadow(c, x, y, w, h, 4);
        OrbitalDraw.roundedRect(c, x, y, w, h, 5, 0xF0171717);
        OrbitalDraw.roundedBorder(c, x, y, w, h, 5, 0xFF3D2467);
        c.text(font, Component.literal("New Group"), x + 44, y + 16, 0xFFFFFFFF);
        c.text(font, Component.literal("Group name"), x + 14, y + 41, 0xFFA8A8A8);
        List<OrbitalSocialNetwork.Friend> friends = friends();
        page = Math.min(page, lastPage(friends.size()));
        long picked = friends.stream().filter(f -> selected.contains(key(f.username()))).count();
        c.text(font, Component.literal("ADD FRIENDS  •  " + picked + " selected"), x + 14, y + 81, 0xFF777777);
        if (friends.isEmpty()) {
            c.centeredText(font, Component.literal(network.isConnected() ? "No friends to add yet" : "Social is offline"), x + w / 2, y + 108, 0xFF7C6A94);
        }
        c.enableScissor(x + 9, y + 92, x + w - 9, y + h - 46);
        for (int r = 0; r < pageSize; r++) {
            int idx = page * pageSize + r, rowY = rowY(r);
            if (idx >= friends.size() || !rowFits(rowY)) break;
            OrbitalSocialNetwork.Friend friend = friends.get(idx);
            boolean on = selected.contains(key(friend.username()));
            boolean hover = mouseX >= x + 10 && mouseX < x + w - 10 && mouseY >= rowY && mouseY < rowY + 25;
            OrbitalDraw.roundedRect(c, x + 10, rowY, w - 20, 25, 3, hover ? 0xFF343434 : 0xFF292929);
            if (on) OrbitalDraw.roundedBorder(c, x + 10, rowY, w - 20, 25, 3, 0xFFA855F7);
            OrbitalPlayerAvatar.draw(c, friend.username(), friend.uuid(), x + 15, rowY + 3, 19, friend.online(), on);
            String n = friend.username();
            while (!n.isEmpty() && font.width(n) > w - 120) n = n.substring(0, n.length() - 1);
            c.text(font, Component.literal(n), x + 42, rowY + 8, 0xFFF3E8FF);
            // Check box on the right: filled when the friend will be added.
            int boxX = x + w - 32, boxY = rowY + 6;
            OrbitalDraw.roundedRect(c, boxX, boxY, 13, 13, 3, on ? 0xFFA855F7 : 0xFF171419);
            OrbitalDraw.roundedBorder(c, boxX, boxY, 13, 13, 3, on ? 0xFFD8B4FE : 0xFF454047);
            if (on) c.centeredText(font, Component.literal("✓"), boxX + 7, boxY + 3, 0xFFFFFFFF);
        }
        c.disableScissor();
        previousButton.active = page > 0;
        nextButton.active = page < lastPage(friends.size());
        c.centeredText(font, Component.literal("Page " + (page + 1) + " / " + (lastPage(friends.size()) + 1)), x + (w - 24) / 2, y + h - 23, 0xFF7C6A94);
        if (!status.isBlank() && System.currentTimeMillis() < statusUntil) {
            c.centeredText(font, Component.literal(status), x + w / 2, y + h - 42, 0xFFD8B4FE);
        }
        super.extractRenderState(c, mouseX, mouseY, delta);
        OrbitalButtons.paintButton(c, backButton, null);
        OrbitalButtons.paintButton(c, previousButton, null);
        OrbitalButtons.paintButton(c, nextButton, null);
        OrbitalButtons.paintButton(c, createButton, null);
        OrbitalUiMotion.endScreenIntro(c, openedAtNanos, width, height);
        OrbitalNotifications.get().render(c);
    }

    @Override
    public void onClose() {
        if (listening) {
            network.removeListener(this);
            listening = false;
        }
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    @Override public void removed() { if (listening) { network.removeListener(this); listening = false; } super.removed(); }

    @Override public boolean isPauseScreen() { return false; }
}
