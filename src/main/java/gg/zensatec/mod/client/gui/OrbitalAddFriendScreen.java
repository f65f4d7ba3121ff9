/*
 * Lets the user type a username and send a friend request through the shared social network,
 * showing validation errors, a sending state and the result reported by the network. The screen
 * registers itself as a network listener while it is open. tryAdd runs local checks before
 * sending, and the onActionResult and onConnectionChanged callbacks clear the waiting flag and set
 * the status text. updateState keeps the add button and the text field enabled or disabled
 * according to the connection and the waiting flag.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Screen for sending a friend request by username. */
public final class OrbitalAddFriendScreen extends Screen
    implements OrbitalSocialNetwork.Listener {
  /**
   * These colours are ARGB ints with the alpha in the top byte.
   */
  private static final int PANEL = 0xF0181818;
  private static final int BORDER = 0xFF484848;
  private static final int TEXT = 0xFFFFFFFF;
  private static final int MUTED = 0xFF999999;
  private static final int ERROR = 0xFFFF7777;
  private static final int SUCCESS = 0xFF77FF99;

  private final OrbitalSocialScreen parent;
  private final OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
  private EditBox usernameField;
  private Button addButton;
  private Button cancelButton;
  private Component status = Component.empty();
  private int statusColor = MUTED;
  private int panelX;
  private int panelY;
  private int panelW;
  private int panelH;
  private boolean waitingForResult;
  private boolean listening;

  public OrbitalAddFriendScreen(OrbitalSocialScreen parent) {
    super(Component.translatable("orbital.social.add_friend"));
    this.parent = parent;
  }

  @Override
  protected void init() {
    openedAtNanos = System.nanoTime();
    // The panel is at most 320 pixels wide and keeps a 20 pixel margin on each side; for example,
    // a width of 300 gives panelW 260 and panelX 20.
    panelW = Math.min(320, this.width - 40);
    panelH = 150;
    panelX = (this.width - panelW) / 2;
    panelY = (this.height - panelH) / 2;

    usernameField =
        new EditBox(
            font,
            panelX + 18,
            panelY + 54,
            panelW - 36,
            20,
            Component.translatable("orbital.social.add_friend.username"));
    // Sixteen characters matches the upper bound checked by validName.
    usernameField.setMaxLength(16);
    usernameField.setHint(
        Component.translatable("orbital.social.add_friend.placeholder"));
    addRenderableWidget(usernameField);
    setInitialFocus(usernameField);

    // The add button sits 100 pixels in from the right edge, which is its width of 82 plus the
    // same 18 pixel inset used on the left.
    addButton =
        OrbitalButtons.create(
            panelX + panelW - 100,
            panelY + panelH - 32,
            82,
            20,
            Component.translatable("orbital.social.add_friend.confirm"),
            this::tryAdd);
    addRenderableWidget(addButton);

    cancelButton =
        OrbitalButtons.create(
            panelX + 18,
            panelY + panelH - 32,
            72,
            20,
            Component.translatable("orbital.button.back"),
            this::onClose);
    addRenderableWidget(cancelButton);

    // Guards against registering this screen twice when init reruns. The listener is removed in
    // onClose, or in removed when another screen replaces this one.
    if (!listening) {
      network.addListener(this);
      listening = true;
    }
    updateState();
  }

  private void tryAdd() {
    String username = usernameField.getValue().trim();
    Minecraft client = Minecraft.getInstance();
    // With no game profile, self is empty, and it can never equal a name that has already passed
    // validName.
    String self = client.getGameProfile() == null ? "" : client.getGameProfile().name();
    // The checks run in order and the first one that fails sets the error; the request is sent
    // only when every check passes.
    if (!validName(username)) {
      show(Component.translatable("orbital.social.add_friend.invalid"), ERROR);
    } else if (username.equalsIgnoreCase(self)) {
      show(Component.translatable("orbital.social.add_friend.self"), ERROR);
    } else if (network.isFriend(username)) {
      show(Component.translatable("orbital.social.add_friend.duplicate"), ERROR);
    } else if (network.hasPendingRequest(username)) {
      show(Component.translatable("orbital.social.add_friend.pending"), ERROR);
    } else if (!network.isConnected()) {
      show(Component.translatable("orbital.social.network.offline_add"), ERROR);
    } else {
      // Setting the flag before sending disables the add button, so repeated clicks cannot send
      // again until a result or a disconnect clears it.
      waitingForResult = true;
      updateState();
      status =
          Component.translatable("orbital.social.add_friend.sending", username);
      statusColor = MUTED;
      network.sendFriendRequest(username);
    }
  }

  @Override
  public void onActionResult(String action, boolean success, String message) {
    // Results for any other action are ignored, so they leave the waiting state untouched.
    if (!"friend_request".equals(action)) return;
    waitingForResult = false;
    updateState();
    // The network's message is shown as literal text, not as a translation key.
    show(Component.literal(message), success ? SUCCESS : ERROR);
    // The field is cleared only on success, so after a failure the user can correct the name.
    if (success) usernameField.setValue("");
  }

  @Override
  public void onConnectionChanged(boolean connected, String message) {
    // Dropping the connection while waiting clears the flag, which unlocks the field, and reports
    // the offline error.
    if (!connected && waitingForResult) {
      waitingForResult = false;
      show(Component.translatable("orbital.social.network.offline_add"), ERROR);
    }
    updateState();
  }

  private void updateState() {
    // The null checks cover callbacks that arrive before init has created the widgets; adding
    // needs a connection, but the field is locked only while waiting.
    if (addButton != null) addButton.active = network.isConnected() && !waitingForResult;
    if (usernameField != null) usernameField.active = !waitingForResult;
  }

  private void show(Component text, int color) {
    status = text;
    statusColor = color;
  }

  private static boolean validName(String value) {
    // Names must be 3 to 16 letters, digits or underscores; for example, "ab" is too short and
    // "a-b" fails at the '-'. Character.isLetterOrDigit also accepts non-ASCII letters.
    if (value.length() < 3 || value.length() > 16) return false;
    for (int i = 0; i < value.length(); i += 1) {
      char c = value.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_') return false;
    }
    return true;
  }

  @Override
  public void onClose() {
    // The screen is unregistered before switching back, so it stops receiving network callbacks.
    if (listening) {
      network.removeListener(this);
      listening = false;
    }
    if (minecraft != null) minecraft.gui.setScreen(parent);
  }

  @Override
  public void removed() { if (listening) { network.removeListener(this); listening = false; } super.removed(); }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  @Override
  public void extractRenderState(
      GuiGraphicsExtractor context, int mouseX, int mouseY, float deltaTicks) {
    OrbitalUiMotion.beginScreenIntro(context, openedAtNanos, this.width, this.height);
    context.fill(0, 0, this.width, this.height, 0xB0000000);
    OrbitalDraw.shadow(context, panelX, panelY, panelW, panelH, 4);
    OrbitalDraw.roundedRect(context, panelX, panelY, panelW, panelH, 5, PANEL);
    OrbitalDraw.roundedBorder(context, panelX, panelY, panelW, panelH, 5, BORDER);
    context.text(font, Component.translatable("orbital.social.add_friend"), panelX + 18, panelY + 18, TEXT);
    context.text(
        font,
        Component.translatable("orbital.social.add_friend.help.network"),
        panelX + 18,
        panelY + 34,
        MUTED);
    // While waiting, a skeleton bar and a fixed sending line replace the status text.
    if (waitingForResult) {
      OrbitalLoading.skeleton(context, panelX + 18, panelY + 82, panelW - 36, 10);
      context.text(font, Component.literal("Sending friend request..."), panelX + 18, panelY + 96, MUTED);
    } else if (!status.getString().isEmpty()) {
      context.text(font, status, panelX + 18, panelY + 82, statusColor);
    }
    super.extractRenderState(context, mouseX, mouseY, deltaTicks);
    OrbitalButtons.paintButton(context, addButton, null);
    OrbitalButtons.paintButton(context, cancelButton, null);
    OrbitalUiMotion.endScreenIntro(context, openedAtNanos, this.width, this.height);
    OrbitalNotifications.get().render(context);
  }

  /**
   * The field initializer gives the timestamp a value before init first runs.
   */
  private long openedAtNanos = System.nanoTime();
}
