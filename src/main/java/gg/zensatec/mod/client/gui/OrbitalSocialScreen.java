/*
 * Draws and drives a tabbed social screen: a friends list, direct messages, group chats, and
 * pending friend requests with blocked players. init computes one layout from the window size and
 * creates the widgets. Mouse, key and scroll handlers test hits against the same row geometry that
 * the render methods draw, so the two must change together. The screen registers itself as a
 * listener on the shared OrbitalSocialNetwork and reacts to social, connection and action-result
 * callbacks by refreshing which buttons are visible. tick throttles read receipts and sends typing
 * start and stop signals for the open direct chat.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork.Friend;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork.GroupChat;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork.GroupMember;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork.GroupMessage;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork.Message;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork.PublicProfile;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork.Request;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class OrbitalSocialScreen extends Screen implements OrbitalSocialNetwork.Listener {
    /**
     * Time base for the intro animation that OrbitalUiMotion applies around each frame. init
     * resets it, so a resize replays the intro.
     */
    private long openedAtNanos = System.nanoTime();

    /**
     * Packed ARGB colour values shared by the panel, row, text and status drawing below.
     */
    private static final int PANEL = -267120610;
    private static final int PANEL_INNER = -14673363;
    private static final int ROW = -14081226;
    private static final int ROW_HOVER = -13030066;
    private static final int ROW_SELECTED = -12374432;
    private static final int BORDER = -11782049;
    private static final int DIVIDER = -13030581;
    private static final int TEXT = -792321;
    private static final int TEXT_SECONDARY = -2700823;
    private static final int TEXT_MUTED = -5662017;
    private static final int ONLINE = -11141257;
    private static final int OFFLINE = -8947849;
    private static final int ERROR = -34953;

    /**
     * The four panes. activeTab decides which renderer runs and how clicks, scrolls and the Enter
     * key are handled.
     */
    private enum Tab { FRIENDS, CHAT, GROUPS, REQUESTS }

    /**
     * Formats a message's epoch-millisecond timestamp as a 24-hour hour:minute string in the
     * machine's default time zone.
     */
    private static final DateTimeFormatter CHAT_TIME =
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Screen restored by onClose. Child screens opened from here get this screen as their parent
     * instead, so they return here rather than to it.
     */
    private final Screen parent;
    /**
     * The three initial-selection options are read only on the first init; see the comment there
     * for their priority.
     */
    private final String initialChatUsername;
    private final boolean openRequestsInitially;
    private final long initialGroupId;
    /**
     * Single shared network instance. All friend, message and group data is read from it on every
     * frame rather than cached here.
     */
    private final OrbitalSocialNetwork network = OrbitalSocialNetwork.get();

    private Button addFriendButton;
    private Button backButton;
    private Button createGroupButton;
    private Button manageGroupButton;
    private Button leaveGroupButton;
    private Button reportMessageButton;
    private Button deleteMessageButton;
    private Button profileButton;
    private Button sendButton;
    private Button emojiButton;
    private Button reconnectButton;
    private EditBox messageField;
    private EditBox friendSearchField;
    private EditBox dmSearchField;
    private Button activityButton;
    /**
     * Typing-indicator state driven by tick: the last field text seen, when it last changed, and
     * whether a "typing" signal is currently outstanding and still needs a matching stop.
     */
    private String lastTypingText = "";
    private long lastTypingChangedMs;
    private boolean typingSent;

    /**
     * Layout values computed in init. mouseClicked, mouseScrolled and every render method derive
     * row and button positions from these.
     */
    private int panelX, panelY, panelWidth, panelHeight;
    private int tabsY, contentX, contentY, contentW, contentH;
    private int friendTabX, chatTabX, groupTabX, requestsTabX, friendTabW, chatTabW, groupTabW, requestsTabW;
    /**
     * Animated underline position and width. Each frame damps them toward the active tab's box, so
     * switching tabs slides the underline instead of jumping.
     */
    private float tabIndicatorX;
    private float tabIndicatorW;
    private long tabAnimNanos = System.nanoTime();
    /**
     * Restarted whenever a different chat or group is selected, which replays the short slide-in
     * of the conversation pane.
     */
    private long conversationTransitionNanos = System.nanoTime();
    private Tab activeTab = Tab.FRIENDS;
    /**
     * Username of the open direct chat; an empty string means none is open. Comparisons against it
     * ignore case.
     */
    private String selectedChat = "";
    /**
     * Id of the open group; -1 means none. Only positive ids are treated as real groups by the
     * manage and send paths.
     */
    private long selectedGroupId = -1L;
    /**
     * Read-receipt throttle state for the group and direct panes. An unread value of -1 means
     * nothing has been sent for the current selection yet, so any positive count differs from it.
     */
    private long lastGroupReadAtMs;
    private int lastGroupReadUnread = -1;
    private long lastDirectReadAtMs;
    private int lastDirectReadUnread = -1;

    /**
     * Transient status line shown at the bottom of the panel until statusUntilMs. It takes
     * precedence over the disconnected reason.
     */
    private String statusMessage = "";
    private int statusColor = -2575106;
    private long statusUntilMs;
    /**
     * listening guards against registering the listener twice when init runs again after a resize
     * or a return from a child screen. initialised marks that the first init has happened.
     */
    private boolean listening;
    private boolean initialised;
    /**
     * Both overlays take input before anything else: the modal in mouseClicked and keyPressed, the
     * emoji picker in mouseClicked.
     */
    private final OrbitalModal modal = new OrbitalModal();
    private final OrbitalEmojiPicker emojiPicker = new OrbitalEmojiPicker();
    /**
     * One scroll state per scrollable region. Bounds come from updateScrollBounds for lists and
     * from renderChat/renderGroups for message panes.
     */
    private final OrbitalScrollState friendsScroll = new OrbitalScrollState();
    private final OrbitalScrollState requestsScroll = new OrbitalScrollState();
    private final OrbitalScrollState chatFriendsScroll = new OrbitalScrollState();
    private final OrbitalScrollState chatMessagesScroll = new OrbitalScrollState();
    private final OrbitalScrollState groupListScroll = new OrbitalScrollState();
    private final OrbitalScrollState groupMessagesScroll = new OrbitalScrollState();
    /**
     * Cleared at the start of each frame and set by whichever hovered row or button is drawn last,
     * then rendered once after the widgets.
     */
    private String hoverTooltipTitle = "";
    private String hoverTooltipDetail = "";

    /**
     * Opens on the friends tab with no initial chat, group or requests flag.
     */
    public OrbitalSocialScreen(Screen parent) {
        this(parent, "", false, -1L);
    }

    /**
     * Opens the given user's direct chat on first init, unless a higher-priority initial option is
     * set.
     */
    public OrbitalSocialScreen(Screen parent, String initialChatUsername) {
        this(parent, initialChatUsername, false, -1L);
    }

    /**
     * activeTab is set before init runs, so init places the tab underline under the chat tab
     * straight away.
     */
    public static OrbitalSocialScreen chats(Screen parent) {
        OrbitalSocialScreen screen = new OrbitalSocialScreen(parent);
        screen.activeTab = Tab.CHAT;
        return screen;
    }

    /**
     * Opens on the requests tab on first init.
     */
    public static OrbitalSocialScreen requests(Screen parent) {
        return new OrbitalSocialScreen(parent, "", true, -1L);
    }

    /**
     * Opens on the groups tab with the given group selected if it exists on first init; otherwise
     * chooseDefaultGroup falls back.
     */
    public static OrbitalSocialScreen group(Screen parent, long groupId) {
        return new OrbitalSocialScreen(parent, "", false, groupId);
    }

    /**
     * A null username becomes "", so later isBlank checks are never null. selectedGroupId starts
     * at the requested group so chooseDefaultGroup keeps it when it is present.
     */
    private OrbitalSocialScreen(Screen parent, String initialChatUsername, boolean openRequestsInitially, long initialGroupId) {
        super(Component.translatable("orbital.social.title"));
        this.parent = parent;
        this.initialChatUsername = initialChatUsername == null ? "" : initialChatUsername;
        this.openRequestsInitially = openRequestsInitially;
        this.initialGroupId = initialGroupId;
        this.selectedGroupId = initialGroupId;
    }

    /**
     * Recomputes the whole layout from the current window size, recreates every widget and applies
     * first-open selections. Runs on open, on resize and on return from a child screen.
     */
    @Override
    protected void init() {
        openedAtNanos = System.nanoTime();
        // The panel is capped at 900 by 470 and centred. For a 640 by 360 window: width min(900,
        // 622) = 622 and height min(470, 338) = 338, giving panelX 9 and panelY 11.
        panelWidth = Math.min(900, Math.max(1, width - 18));
        panelHeight = Math.min(470, Math.max(1, height - 22));
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;

        tabsY = panelY + 46;
        int tabGap = 6;
        // Four equal tabs with three 6-pixel gaps across the panel less 14 pixels of margin on
        // each side, never narrower than 32. With panelWidth 622: (622 - 28 - 18) / 4 = 144, so
        // the tabs start at x 23, 173, 323 and 473.
        int tabW = Math.max(32, (panelWidth - 28 - tabGap * 3) / 4);
        friendTabX = panelX + 14;
        friendTabW = tabW;
        chatTabX = friendTabX + tabW + tabGap;
        chatTabW = tabW;
        groupTabX = chatTabX + tabW + tabGap;
        groupTabW = tabW;
        requestsTabX = groupTabX + tabW + tabGap;
        requestsTabW = tabW;
        // The underline snaps to the active tab on every init; the render loop only animates
        // changes made afterwards.
        tabIndicatorX = activeTab == Tab.CHAT ? chatTabX
                : activeTab == Tab.GROUPS ? groupTabX
                : activeTab == Tab.REQUESTS ? requestsTabX
                : friendTabX;
        tabIndicatorW = tabW;
        tabAnimNanos = System.nanoTime();

        contentX = panelX + 12;
        contentY = tabsY + 30;
        contentW = panelWidth - 24;
        // contentH leaves 31 pixels under the content box for the status line. For the 338-high
        // panel: contentY - panelY = 76, so contentH = 338 - 76 - 31 = 231.
        contentH = panelHeight - (contentY - panelY) - 31;

        // Add Friend and Reconnect share the top-right slot; updateButtonVisibility shows exactly
        // one of them depending on connection state and tab.
        addFriendButton = OrbitalButtons.create(panelX + panelWidth - 104, panelY + 5, 92, 20, Component.translatable("orbital.social.add_friend"), () -> {
                    if (minecraft != null) {
                        minecraft.gui.setScreen(new OrbitalAddFriendScreen(this));
                    }
                });
        addRenderableWidget(addFriendButton);

        reconnectButton = OrbitalButtons.create(panelX + panelWidth - 102, panelY + 5, 90, 20, Component.translatable("orbital.social.reconnect"), network::reconnectNow);
        addRenderableWidget(reconnectButton);

        backButton = OrbitalButtons.create(panelX + 7, panelY + 5, 22, 20, Component.literal("<"), this::onClose);
        addRenderableWidget(backButton);

        // The message field runs from just right of the conversation list to 4 pixels before the
        // emoji button. With contentW 598 the list is 199 wide, so x = 21 + 199 + 24 = 244 and
        // width = 537 - 4 - 244 = 289.
        int messageX = contentX + socialListWidth() + 24;
        int emojiX = contentX + contentW - 82;
        messageField = new EditBox(font, messageX, contentY + contentH - 26,
                Math.max(40, emojiX - 4 - messageX), 18, Component.translatable("orbital.social.chat.message"));
        // insertEmoji checks against the same 500-character limit before appending.
        messageField.setMaxLength(500);
        messageField.setHint(Component.translatable("orbital.social.chat.placeholder"));
        addRenderableWidget(messageField);
        emojiButton = OrbitalButtons.create(emojiX, contentY + contentH - 27, 20, 20,
                Component.literal("☺"), emojiPicker::toggle);
        addRenderableWidget(emojiButton);
        sendButton = OrbitalButtons.create(contentX + contentW - 56, contentY + contentH - 27, 48, 20, Component.translatable("orbital.social.chat.send"), this::sendCurrentMessage);
        addRenderableWidget(sendButton);
        // Group and moderation buttons are placed right to left from this edge with 6-pixel gaps,
        // so each button's x depends on the widths of the ones to its right.
        int conversationRight = contentX + contentW - 12;
        profileButton = OrbitalButtons.create(conversationRight - 58, contentY + 7, 58, 18,
                Component.literal("Profile"), this::openSelectedProfile);
        addRenderableWidget(profileButton);

        createGroupButton = OrbitalButtons.create(conversationRight - 76, contentY + 7, 76, 20, Component.literal("New Group"), () -> {
            if (minecraft != null) minecraft.gui.setScreen(new OrbitalCreateGroupScreen(this));
        });
        manageGroupButton = OrbitalButtons.create(conversationRight - 76 - 6 - 74, contentY + 7, 74, 20, Component.literal("Manage"), () -> {
            if (minecraft != null && selectedGroupId > 0) minecraft.gui.setScreen(new OrbitalGroupManageScreen(this, selectedGroupId));
        });
        leaveGroupButton = OrbitalButtons.create(conversationRight - 76 - 6 - 74 - 6 - 58, contentY + 7, 58, 20, Component.literal("Leave"), this::leaveSelectedGroup);
        addRenderableWidget(createGroupButton);
        addRenderableWidget(manageGroupButton);
        addRenderableWidget(leaveGroupButton);

        reportMessageButton = OrbitalButtons.create(conversationRight - 70, contentY + 32, 70, 18,
                Component.literal("Report Msg"), this::reportLatestMessage);
        deleteMessageButton = OrbitalButtons.create(conversationRight - 70 - 6 - 70, contentY + 32, 70, 18,
                Component.literal("Delete Msg"), this::deleteLatestMessage);
        addRenderableWidget(reportMessageButton);
        addRenderableWidget(deleteMessageButton);

        // Narrow layouts: shrink the action buttons and use shorter labels
        int availableActionsW = conversationRight - messageX;
        // The default widths need 236 pixels of room. Example with contentW 300: the list is 112,
        // room is 300 - 112 - 36 = 152, so the group buttons become (152 - 12) / 3 = 46 wide and
        // take "Edit"/"New", while the message buttons get (152 - 6) / 2 = 73 and keep their long
        // labels.
        if (availableActionsW < 236) {
            int compactGroupW = Math.max(23, (availableActionsW - 12) / 3);
            leaveGroupButton.setWidth(compactGroupW);
            manageGroupButton.setWidth(compactGroupW);
            createGroupButton.setWidth(compactGroupW);
            createGroupButton.setX(conversationRight - compactGroupW);
            manageGroupButton.setX(createGroupButton.getX() - 6 - compactGroupW);
            leaveGroupButton.setX(manageGroupButton.getX() - 6 - compactGroupW);
            if (compactGroupW < 58) {
                manageGroupButton.setMessage(Component.literal("Edit"));
                createGroupButton.setMessage(Component.literal("New"));
            }
            int moderateW = Math.max(23, (availableActionsW - 6) / 2);
            reportMessageButton.setWidth(moderateW);
            deleteMessageButton.setWidth(moderateW);
            reportMessageButton.setX(conversationRight - moderateW);
            deleteMessageButton.setX(reportMessageButton.getX() - 6 - moderateW);
            if (moderateW < 70) {
                reportMessageButton.setMessage(Component.literal("Report"));
                deleteMessageButton.setMessage(Component.literal("Delete"));
            }
        }

        // Filters the friends list by substring as the user types; filteredFriends reads its value
        // directly.
        friendSearchField = new EditBox(font, contentX + contentW - 154, contentY + 7, 142, 18,
                Component.translatable("orbital.social.friends.search"));
        friendSearchField.setMaxLength(32);
        friendSearchField.setHint(Component.translatable("orbital.social.friends.search.placeholder"));
        addRenderableWidget(friendSearchField);

        // Search box for the open direct conversation; renderChat filters messages by its text.
        dmSearchField = new EditBox(font, contentX + socialListWidth() + 24, contentY + 57,
                Math.max(50, contentW - socialListWidth() - 54), 18, Component.literal("Search conversation"));
        dmSearchField.setMaxLength(80);
        dmSearchField.setHint(Component.literal("Search messages..."));
        // Resetting the message scroll on each edit brings the newest matching messages back to
        // the bottom of the viewport.
        dmSearchField.setResponder(value -> chatMessagesScroll.reset());
        addRenderableWidget(dmSearchField);

        activityButton = OrbitalButtons.create(contentX + Math.max(8, contentW - 260), contentY + 7, 92, 18,
                Component.literal("Activity"), () -> {
                    if (minecraft != null) minecraft.gui.setScreen(new OrbitalFriendsActivityScreen(this));
                });
        addRenderableWidget(activityButton);

        // Registered only once across repeated inits; onClose removes it.
        if (!listening) {
            network.addListener(this);
            listening = true;
        }
        // network.start runs on every init when auto-connect is enabled.
        if (OrbitalSettings.get().socialAutoConnect()) {
            network.start();
        }
        // The requests flag takes priority over an initial group, which takes priority over an
        // initial chat username. They apply on the first init only, so a resize or a return from
        // a child screen keeps the tab and chat the user picked since.
        boolean firstInit = !initialised;
        initialised = true;
        if (firstInit && openRequestsInitially) {
            activeTab = Tab.REQUESTS;
            tabIndicatorX = requestsTabX;
            tabIndicatorW = requestsTabW;
        } else if (firstInit && initialGroupId > 0) {
            activeTab = Tab.GROUPS;
            tabIndicatorX = groupTabX;
            tabIndicatorW = groupTabW;
            chooseDefaultGroup();
        } else if (firstInit && !initialChatUsername.isBlank()) {
            openChat(initialChatUsername);
        }
        // Group data is requested again on every init, including returns from the group create and
        // manage screens.
        network.requestGroups();
        // Runs last so visibility reflects the tab and selection just chosen.
        updateButtonVisibility();
    }

    /**
     * Network callback for friend or request changes. If the open chat's user is no longer a
     * friend, the chat is closed and the network is told no conversation is active, so the pane
     * falls back to "Choose a conversation".
     */
    @Override
    public void onSocialChanged() {
        if (!selectedChat.isEmpty()) {
            boolean stillFriend = network.friends().stream().anyMatch(friend -> friend.username().equalsIgnoreCase(selectedChat));
            if (!stillFriend) {
                selectedChat = "";
                typingSent = false;
                network.setActiveConversation("");
            }
        }
        updateButtonVisibility();
    }

    /**
     * A disconnect drops the outstanding typing flag, so no stale stop signal is sent after
     * reconnecting.
     */
    @Override
    public void onConnectionChanged(boolean connected, String message) {
        if (!connected) typingSent = false;
        updateButtonVisibility();
    }

    /**
     * Friend-request results are skipped here; every other result with a non-blank message shows
     * in the status line for three seconds, in the error colour on failure.
     */
    @Override
    public void onActionResult(String action, boolean success, String message) {
        if ("friend_request".equals(action)) return;
        showStatus(message, success ? -2575106 : ERROR);
    }

    /**
     * Derives every widget's visibility from the tab, the selection and the connection. Returns
     * before init has created the widgets, because listener callbacks can call it.
     */
    private void updateButtonVisibility() {
        if (addFriendButton == null) {
            return;
        }
        addFriendButton.visible = activeTab == Tab.FRIENDS && network.isConnected();
        reconnectButton.visible = !network.isConnected();
        GroupChat group = network.group(selectedGroupId);
        // Compose controls appear only when a conversation is open on its own tab and the network
        // is connected. groupReady implies the group is non-null, which the manage check below
        // relies on.
        boolean directReady = activeTab == Tab.CHAT && !selectedChat.isEmpty() && network.isConnected();
        boolean groupReady = activeTab == Tab.GROUPS && group != null && network.isConnected();
        messageField.visible = directReady || groupReady;
        messageField.active = directReady || groupReady;
        messageField.setHint(Component.literal(groupReady ? "Message group..." : "Message..."));
        sendButton.visible = directReady || groupReady;
        sendButton.active = directReady || groupReady;
        emojiButton.visible = directReady || groupReady;
        emojiButton.active = directReady || groupReady;
        if (!directReady && !groupReady) emojiPicker.close();
        profileButton.visible = directReady;
        profileButton.active = directReady;
        createGroupButton.visible = activeTab == Tab.GROUPS && network.isConnected();
        leaveGroupButton.visible = groupReady;
        // Manage needs the user's role in this group to be OWNER or ADMIN, compared without case.
        manageGroupButton.visible = groupReady && ("OWNER".equalsIgnoreCase(group.role()) || "ADMIN".equalsIgnoreCase(group.role()));
        boolean hasReportable = latestReportableMessage() != null;
        reportMessageButton.visible = (activeTab == Tab.CHAT || activeTab == Tab.GROUPS) && hasReportable;
        // Delete shows only alongside Report, and only for users whose account ranks include
        // OWNER, ADMIN or MODERATOR.
        deleteMessageButton.visible = reportMessageButton.visible && isModerator();
        if (dmSearchField != null) {
            dmSearchField.visible = activeTab == Tab.CHAT && !selectedChat.isEmpty();
            dmSearchField.active = dmSearchField.visible;
        }
        if (activityButton != null) {
            activityButton.visible = activeTab == Tab.FRIENDS;
        }
        if (friendSearchField != null) {
            friendSearchField.visible = activeTab == Tab.FRIENDS;
            friendSearchField.active = activeTab == Tab.FRIENDS;
        }
    }

    /**
     * Switches panes. Leaving the chat tab with a typing signal outstanding sends a stop first, so
     * the other user's indicator does not stay on.
     */
    private void setTab(Tab tab) {
        if (activeTab == Tab.CHAT && tab != Tab.CHAT && typingSent && !selectedChat.isEmpty()) {
            network.sendTyping(selectedChat, false);
            typingSent = false;
        }
        activeTab = tab;
        emojiPicker.close();
        statusMessage = "";
        if (tab == Tab.FRIENDS) friendsScroll.reset();
        if (tab == Tab.REQUESTS) requestsScroll.reset();
        if (tab == Tab.CHAT) chatFriendsScroll.reset();
        if (tab == Tab.GROUPS) {
            groupListScroll.reset();
            chooseDefaultGroup();
        }
        // Only the chat tab reports an active conversation to the network; every other tab reports
        // "".
        network.setActiveConversation(tab == Tab.CHAT ? selectedChat : "");
        updateButtonVisibility();
    }

    /**
     * Order matters: the typing stop and the cleared conversation use selectedChat and the network
     * before the listener is removed and the parent screen replaces this one.
     */
    @Override
    public void onClose() {
        if (typingSent && !selectedChat.isEmpty()) network.sendTyping(selectedChat, false);
        typingSent = false;
        network.setActiveConversation("");
        if (listening) {
            network.removeListener(this);
            listening = false;
        }
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    /**
     * Input priority: the open modal takes every click; then the emoji button toggles the picker;
     * then the picker itself; then the tabs and the active pane's rows. Anything unhandled falls
     * through to the standard widgets.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (modal.isOpen()) return modal.mouseClicked(click, width, height);
        // While the picker is open, a click on its own button goes straight to the widget so the
        // button can close it, rather than being treated as a picker click.
        if (emojiPicker.isOpen() && emojiButton != null && emojiButton.visible
                && inside(click.x(), click.y(), emojiButton.getX(), emojiButton.getY(), emojiButton.getWidth(), emojiButton.getHeight())) {
            return super.mouseClicked(click, doubled);
        }
        // A picker click may insert an emoji and still fall through if the picker did not consume
        // it.
        if (emojiPicker.isOpen()) {
            OrbitalEmojiPicker.ClickResult result = emojiPicker.mouseClicked(click.x(), click.y(), click.button());
            if (result.emoji() != null) insertEmoji(result.emoji());
            if (result.consumed()) return true;
        }
        if (click.button() == 0) {
            double mx = click.x(), my = click.y();
            // Tab hit boxes match drawTab: 23 pixels tall starting 2 pixels above tabsY.
            if (inside(mx, my, friendTabX, tabsY - 2, friendTabW, 23)) { setTab(Tab.FRIENDS); return true; }
            if (inside(mx, my, chatTabX, tabsY - 2, chatTabW, 23)) { setTab(Tab.CHAT); return true; }
            if (inside(mx, my, groupTabX, tabsY - 2, groupTabW, 23)) { setTab(Tab.GROUPS); return true; }
            if (inside(mx, my, requestsTabX, tabsY - 2, requestsTabW, 23)) { setTab(Tab.REQUESTS); return true; }

            // Mirrors renderFriends: rows 38 pixels tall with 5-pixel gaps, shifted by the scroll
            // offset.
            if (activeTab == Tab.FRIENDS) {
                List<Friend> friends = filteredFriends();
                int rowY = contentY + 44;
                int rowH = 38;
                int offset = friendsScroll.rounded();
                for (int i = 0; i < friends.size(); i++) {
                    Friend friend = friends.get(i);
                    int y = rowY + i * (rowH + 5) - offset;
                    // Rows scrolled fully out of the list viewport are skipped, and clicks outside
                    // the viewport are ignored, so rows hidden behind the header can't be hit.
                    if (y + rowH < rowY || y > contentY + contentH - 6 || my < rowY || my >= contentY + contentH - 6) continue;
                    int removeW = 45, blockW = 40, chatW = 42;
                    int removeX = contentX + contentW - removeW - 8;
                    int blockX = removeX - blockW - 5;
                    int chatX = blockX - chatW - 5;
                    // Action buttons are tested before the row body, and the body stops 4 pixels
                    // before the Chat button, so a button click never also opens the profile.
                    if (inside(mx, my, removeX, y + 10, removeW, 18)) { confirmRemoveFriend(friend.username()); return true; }
                    if (inside(mx, my, blockX, y + 10, blockW, 18)) { confirmBlockUser(friend.username()); return true; }
                    if (inside(mx, my, chatX, y + 10, chatW, 18)) { openChat(friend.username()); return true; }
                    if (inside(mx, my, contentX + 7, y, Math.max(0, chatX - (contentX + 7) - 4), rowH)) {
                        if (minecraft != null) minecraft.gui.setScreen(new OrbitalFriendQuickProfileScreen(this, friend));
                        return true;
                    }
                }
            } else if (activeTab == Tab.CHAT) {
                // Mirrors the chat list in renderChat: 42-pixel rows with a 3-pixel gap at the
                // bottom of each, ending 30 pixels above the content bottom.
                List<Friend> friends = sortedFriends();
                int listX = contentX + 7;
                int listW = socialListWidth();
                int y0 = contentY + 36;
                int rowH = 42;
                int offset = chatFriendsScroll.rounded();
                for (int i = 0; i < friends.size(); i++) {
                    int y = y0 + i * rowH - offset;
                    if (y + rowH < y0 || y > contentY + contentH - 30 || my < y0 || my >= contentY + contentH - 30) continue;
                    if (inside(mx, my, listX, y, listW, rowH - 3)) { openChat(friends.get(i).username()); return true; }
                }
            } else if (activeTab == Tab.GROUPS) {
                // Selecting a group restarts the slide-in, scrolls its messages to the newest and
                // forces a read receipt.
                List<GroupChat> groups = network.groups();
                int listX = contentX + 7;
                int listW = socialListWidth();
                int y0 = contentY + 38;
                int rowH = 46;
                int offset = groupListScroll.rounded();
                for (int i = 0; i < groups.size(); i++) {
                    int y = y0 + i * rowH - offset;
                    if (y + rowH < y0 || y > contentY + contentH - 32 || my < y0 || my >= contentY + contentH - 32) continue;
                    if (inside(mx, my, listX, y, listW, rowH - 3)) {
                        selectedGroupId = groups.get(i).id();
                        conversationTransitionNanos = System.nanoTime();
                        groupMessagesScroll.reset();
                        markSelectedGroupReadIfNeeded(true);
                        updateButtonVisibility();
                        return true;
                    }
                }
                // Recomputes the same bottom-anchored message layout as renderGroups so a click on
                // a sender's avatar opens that sender's profile.
                GroupChat selected = network.group(selectedGroupId);
                if (selected != null) {
                    int dividerX = contentX + socialListWidth() + 12;
                    int msgX = dividerX + 12;
                    int msgW = (contentX + contentW - 8) - msgX;
                    int top = contentY + 65;
                    int bottom = contentY + contentH - 35;
                    int bubbleTextW = Math.max(12, Math.min(230, msgW - 70));
                    int totalH = 0;
                    for (GroupMessage message : selected.messages()) totalH += groupMessageHeight(message, bubbleTextW) + 5;
                    // Starts the first message totalH above the bottom edge, shifted down by the
                    // scroll value, exactly as renderGroups does.
                    int cursorY = bottom - totalH + groupMessagesScroll.rounded();
                    for (GroupMessage message : selected.messages()) {
                        int h = groupMessageHeight(message, bubbleTextW);
                        int y = cursorY;
                        cursorY += h + 5;
                        if (y + h < top || y > bottom) continue;
                        boolean mine = message.from().equalsIgnoreCase(network.authenticatedUsername());
                        int avatarX = mine ? msgX + msgW - 20 : msgX;
                        if (inside(mx, my, avatarX - 2, y, 24, 24)) {
                            openProfileForUsername(message.from());
                            return true;
                        }
                    }
                }
            } else if (activeTab == Tab.REQUESTS) {
                // Mirrors renderRequests: request rows every 43 pixels, then the blocked list.
                List<Request> requests = sortedRequests();
                List<String> blocked = sortedBlockedUsers();
                int y0 = contentY + 40;
                int rowH = 38;
                int offset = requestsScroll.rounded();
                for (int i = 0; i < requests.size(); i++) {
                    Request request = requests.get(i);
                    int y = y0 + i * 43 - offset;
                    if (y + rowH < y0 || y > contentY + contentH - 6 || my < y0 || my >= contentY + contentH - 6) continue;
                    if (request.incoming()) {
                        int declineW = 48, acceptW = 48;
                        int declineX = contentX + contentW - declineW - 18;
                        int acceptX = declineX - acceptW - 5;
                        if (inside(mx, my, acceptX, y + 10, acceptW, 18)) {
                            network.acceptFriendRequest(request.username());
                            return true;
                        }
                        if (inside(mx, my, declineX, y + 10, declineW, 18)) {
                            network.declineFriendRequest(request.username());
                            return true;
                        }
                    } else {
                        int cancelW = 52;
                        int cancelX = contentX + contentW - cancelW - 18;
                        if (inside(mx, my, cancelX, y + 10, cancelW, 18)) {
                            network.cancelFriendRequest(request.username());
                            return true;
                        }
                    }
                    // The profile hit area ends 116 pixels before the content's right edge,
                    // leaving room for the Accept/Decline or Cancel buttons.
                    int actionStartX = contentX + contentW - 116;
                    if (inside(mx, my, contentX + 7, y, Math.max(0, actionStartX - (contentX + 7)), rowH)) {
                        openProfileForUsername(request.username());
                        return true;
                    }
                }
                // Blocked rows start 32 pixels below the last request slot, matching the 10-pixel
                // divider offset plus the 22-pixel header in renderRequests, and repeat every 36
                // pixels.
                int blockedBase = y0 + requests.size() * 43 + 32 - offset;
                for (int i = 0; i < blocked.size(); i++) {
                    int y = blockedBase + i * 36;
                    if (y + 32 < y0 || y > contentY + contentH - 6 || my < y0 || my >= contentY + contentH - 6) continue;
                    int unblockW = 54;
                    int unblockX = contentX + contentW - unblockW - 8;
                    if (inside(mx, my, unblockX, y + 7, unblockW, 18)) {
                        network.unblockUser(blocked.get(i));
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(click, doubled);
    }

    /**
     * Scrolling only acts inside the content box. Each tab scrolls by its own row pitch, and the
     * split panes choose the list or the messages by which side of the divider the pointer is on.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!inside(mouseX, mouseY, contentX, contentY, contentW, contentH)) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (activeTab == Tab.FRIENDS) {
            friendsScroll.scroll(verticalAmount, 43f);
            return true;
        }
        if (activeTab == Tab.REQUESTS) {
            requestsScroll.scroll(verticalAmount, 43f);
            return true;
        }
        if (activeTab == Tab.CHAT) {
            // Message panes are bottom-anchored, so a larger offset reveals older messages. The
            // amount is negated so the wheel moves the same way as in the lists.
            if (mouseX < contentX + socialListWidth() + 12) chatFriendsScroll.scroll(verticalAmount, 42f);
            else chatMessagesScroll.scroll(-verticalAmount, 26f);
            return true;
        }
        if (activeTab == Tab.GROUPS) {
            if (mouseX < contentX + socialListWidth() + 12) groupListScroll.scroll(verticalAmount, 46f);
            else groupMessagesScroll.scroll(-verticalAmount, 26f);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * The conversation list takes a third of the content width, clamped between 112 and 210. For
     * contentW 598 that is 598 / 3 = 199.
     */
    private int socialListWidth() {
        return Math.min(210, Math.max(112, contentW / 3));
    }

    private void openSelectedProfile() {
        if (selectedChat.isBlank()) return;
        openProfileForUsername(selectedChat);
    }

    /**
     * Opens the right profile variant: the user's own, a friend's with full friend data, or a
     * plain player profile. The player profile gets the UUID found in any group's member list, or
     * "" if none.
     */
    private void openProfileForUsername(String username) {
        if (username == null || username.isBlank() || minecraft == null) return;
        if (username.equalsIgnoreCase(network.authenticatedUsername())) {
            minecraft.gui.setScreen(OrbitalProfileScreen.self(this));
            return;
        }
        Friend friend = network.friend(username);
        if (friend != null) {
            minecraft.gui.setScreen(OrbitalProfileScreen.friend(this, friend));
            return;
        }
        GroupMember member = groupMember(username);
        String uuid = member == null ? "" : member.uuid();
        minecraft.gui.setScreen(OrbitalProfileScreen.player(this, username, uuid));
    }

    /**
     * Returns the first member with this username across all groups, in the network's group order,
     * ignoring case.
     */
    private GroupMember groupMember(String username) {
        if (username == null || username.isBlank()) return null;
        for (GroupChat group : network.groups()) {
            for (GroupMember member : group.members()) {
                if (member.username().equalsIgnoreCase(username)) return member;
            }
        }
        return null;
    }

    /**
     * Looks up a UUID for avatar drawing, trying friends, then group members, then a public
     * profile the network has, and returns "" when all of them miss.
     */
    private String uuidForUsername(String username) {
        if (username == null || username.isBlank()) return "";
        Friend friend = network.friend(username);
        if (friend != null) return friend.uuid();
        GroupMember member = groupMember(username);
        if (member != null) return member.uuid();
        PublicProfile publicProfile = network.publicProfile(username);
        return publicProfile == null || publicProfile.profile() == null ? "" : publicProfile.profile().uuid();
    }

    /**
     * Greedy word wrap by pixel width: words are added to the line until the next one would
     * overflow it. A blank or null message yields one empty line, so every bubble has at least one
     * text row.
     */
    private List<String> wrapMessage(String value, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (value == null || value.isBlank()) {
            lines.add("");
            return lines;
        }
        StringBuilder line = new StringBuilder();
        for (String word : value.split("\\s+")) {
            if (word.isEmpty()) continue;
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.width(candidate) > maxWidth) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (font.width(word) > maxWidth) {
                // Hard-split words that are wider than a full line
                String remaining = word;
                while (!remaining.isEmpty()) {
                    // n stops at 1 so every pass consumes at least one character. Each piece
                    // becomes its own line, and the text after the long word starts on a fresh
                    // line.
                    int n = remaining.length();
                    while (n > 1 && font.width(remaining.substring(0, n)) > maxWidth) n--;
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(remaining.substring(0, n));
                    remaining = remaining.substring(n);
                }
            } else {
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /**
     * Bubble height is 23 pixels of header and padding plus 10 per wrapped line, plus 10 more for
     * the user's own messages. Example: a two-line message from the user is 23 + 20 + 10 = 53.
     */
    private int directMessageHeight(Message message, int maxTextWidth) {
        return 23 + wrapMessage(message.text(), maxTextWidth).size() * 10
                + (message.from().equalsIgnoreCase(network.authenticatedUsername()) ? 10 : 0);
    }

    /**
     * The same as the direct-message height but without the extra 10-pixel row, since group
     * bubbles draw no read receipt.
     */
    private int groupMessageHeight(GroupMessage message, int maxTextWidth) {
        return 23 + wrapMessage(message.text(), maxTextWidth).size() * 10;
    }

    /**
     * Finds the newest message in the open conversation that was not sent by the current user.
     * Returns a Message, a GroupMessage or null, and callers tell them apart with instanceof.
     */
    private Object latestReportableMessage() {
        String self = network.authenticatedUsername();
        if (activeTab == Tab.CHAT && !selectedChat.isEmpty()) {
            List<Message> messages = network.conversation(selectedChat);
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message message = messages.get(i);
                if (!message.from().equalsIgnoreCase(self)) return message;
            }
        } else if (activeTab == Tab.GROUPS) {
            GroupChat group = network.group(selectedGroupId);
            if (group != null) {
                List<GroupMessage> messages = group.messages();
                for (int i = messages.size() - 1; i >= 0; i--) {
                    GroupMessage message = messages.get(i);
                    if (!message.from().equalsIgnoreCase(self)) return message;
                }
            }
        }
        return null;
    }

    /**
     * True when any of the user's account ranks is OWNER, ADMIN or MODERATOR, ignoring case.
     */
    private boolean isModerator() {
        return network.selfRanks().stream().anyMatch(rank -> "OWNER".equalsIgnoreCase(rank)
                || "ADMIN".equalsIgnoreCase(rank) || "MODERATOR".equalsIgnoreCase(rank));
    }

    /**
     * A direct-message report carries the sender and message id; a group report also carries the
     * selected group id.
     */
    private void reportLatestMessage() {
        Object raw = latestReportableMessage();
        if (raw == null || minecraft == null) return;
        if (raw instanceof Message message) {
            minecraft.gui.setScreen(OrbitalReportScreen.directMessage(this, message.from(), message.id()));
        } else if (raw instanceof GroupMessage groupMessage) {
            minecraft.gui.setScreen(OrbitalReportScreen.groupMessage(this, groupMessage.from(), selectedGroupId, groupMessage.id()));
        }
    }

    /**
     * Recomputed as a guard because the button may be clicked after the rank or messages change.
     */
    private void deleteLatestMessage() {
        Object raw = latestReportableMessage();
        if (raw == null || !isModerator()) return;
        // The lambda captures the message found at click time, so confirming later deletes that
        // message even if newer ones have arrived.
        Runnable action = () -> {
            if (raw instanceof Message message) {
                network.deleteDirectMessage(message.id(), "Removed from Social moderation UI");
            } else if (raw instanceof GroupMessage groupMessage) {
                network.deleteGroupMessage(groupMessage.id(), "Removed from Social moderation UI");
            }
        };
        if (OrbitalSettings.get().confirmations()) {
            modal.open("Delete message?", "Remove this message for all Orbital clients?", "Delete", true, action);
        } else {
            action.run();
        }
    }

    /**
     * With confirmations enabled the action waits in the modal; otherwise it runs immediately.
     */
    private void confirmRemoveFriend(String username) {
        Runnable action = () -> network.removeFriend(username);
        if (OrbitalSettings.get().confirmations()) {
            modal.open("Remove friend?", "Remove " + username + " from your Orbital friends?", "Remove", true, action);
        } else {
            action.run();
        }
    }

    /**
     * Blocking the user whose chat is open also closes that chat, so the pane no longer shows a
     * conversation with a blocked user.
     */
    private void confirmBlockUser(String username) {
        Runnable action = () -> {
            network.blockUser(username);
            if (username.equalsIgnoreCase(selectedChat)) {
                selectedChat = "";
                network.setActiveConversation("");
            }
        };
        if (OrbitalSettings.get().confirmations()) {
            modal.open("Block player?", "Block " + username + " and remove social access?", "Block", true, action);
        } else {
            action.run();
        }
    }

    /**
     * A typing stop goes to the previous chat only when switching to a different user. Reselecting
     * the same user keeps the signal.
     */
    private void openChat(String username) {
        if (username == null || username.isBlank()) return;
        if (typingSent && !selectedChat.isEmpty() && !selectedChat.equalsIgnoreCase(username)) {
            network.sendTyping(selectedChat, false);
            typingSent = false;
        }
        selectedChat = username;
        conversationTransitionNanos = System.nanoTime();
        // Resetting to -1 before the forced mark makes the new chat start its throttle fresh.
        lastDirectReadUnread = -1;
        markSelectedDirectReadIfNeeded(true);
        network.setActiveConversation(username);
        chatMessagesScroll.reset();
        // setTab also resets the friend list scroll and reports the conversation as active again.
        setTab(Tab.CHAT);
    }

    /**
     * Keeps a still-valid selection. Otherwise it prefers the group this screen was opened for,
     * then the first group in the list. With no groups the selection becomes -1.
     */
    private void chooseDefaultGroup() {
        if (selectedGroupId > 0 && network.group(selectedGroupId) != null) return;
        List<GroupChat> groups = network.groups();
        if (groups.isEmpty()) {
            selectedGroupId = -1L;
            return;
        }
        selectedGroupId = initialGroupId > 0 && network.group(initialGroupId) != null ? initialGroupId : groups.get(0).id();
        groupMessagesScroll.reset();
        lastGroupReadUnread = -1;
        markSelectedGroupReadIfNeeded(true);
    }

    /**
     * The group is captured before any modal, so the confirmed action leaves the group that was
     * selected when Leave was pressed.
     */
    private void leaveSelectedGroup() {
        GroupChat group = network.group(selectedGroupId);
        if (group == null) return;
        Runnable action = () -> {
            network.leaveGroup(group.id());
            selectedGroupId = -1;
            lastGroupReadUnread = -1;
            groupMessagesScroll.reset();
        };
        if (OrbitalSettings.get().confirmations()) {
            modal.open("Leave group?", "Leave " + group.name() + "?", "Leave", true, action);
        } else {
            action.run();
        }
    }

    /**
     * Sends a group read mark either when forced or when the unread count has changed since the
     * last mark and at least 850 ms have passed. Example: a forced mark at t=0 with 3 unread
     * records 3; a fourth message at t=500 is marked at the first tick after t=850.
     */
    private void markSelectedGroupReadIfNeeded(boolean force) {
        GroupChat group = network.group(selectedGroupId);
        if (group == null || !network.isConnected()) return;
        int unread = group.unread();
        // Once the server has cleared the count, the next message is new unread again.
        if (unread == 0) lastGroupReadUnread = 0;
        long now = System.currentTimeMillis();
        // && binds tighter than ||, so force alone is enough; otherwise all three conditions must
        // hold.
        if (force || unread > 0 && unread != lastGroupReadUnread && (now - lastGroupReadAtMs) >= 850L) {
            network.markGroupRead(group.id());
            lastGroupReadAtMs = now;
            lastGroupReadUnread = unread;
        }
    }

    /**
     * Same throttle as the group version. The unread count here is recomputed from the
     * conversation on every call, with the user's own messages left out.
     */
    private void markSelectedDirectReadIfNeeded(boolean force) {
        if (selectedChat.isEmpty() || !network.isConnected()) return;
        // The network keeps no unread count for the open chat, so its incoming messages not yet
        // read are counted; once the server has marked them read, the next one is new unread again.
        int unread = (int) network.conversation(selectedChat).stream().filter(m -> !m.read() && !m.from().equalsIgnoreCase(network.authenticatedUsername())).count();
        if (unread == 0) lastDirectReadUnread = 0;
        long now = System.currentTimeMillis();
        // markRead sends the username, not a message id, so one call covers the whole
        // conversation.
        if (force || unread > 0 && unread != lastDirectReadUnread && (now - lastDirectReadAtMs) >= 850L) {
            network.markRead(selectedChat);
            lastDirectReadAtMs = now;
            lastDirectReadUnread = unread;
        }
    }

    /**
     * Appends at the end rather than at the cursor. An emoji that would take the text past 500
     * characters is dropped, and focus returns to the field so typing can continue.
     */
    private void insertEmoji(String emoji) {
        if (messageField == null || emoji == null || emoji.isEmpty()) return;
        String value = messageField.getValue();
        if (value.length() + emoji.length() > 500) return;
        messageField.setValue(value + emoji);
        messageField.setFocused(true);
    }

    /**
     * Sends the trimmed field text to the open group or chat; whitespace-only text is ignored.
     */
    private void sendCurrentMessage() {
        if (messageField == null || !network.isConnected()) return;
        String text = messageField.getValue().trim();
        if (text.isEmpty()) return;
        // Only a positive id that the network still knows can receive a message.
        if (activeTab == Tab.GROUPS) {
            if (selectedGroupId < 1 || network.group(selectedGroupId) == null) return;
            network.sendGroupMessage(selectedGroupId, text);
            messageField.setValue("");
            markSelectedGroupReadIfNeeded(true);
            return;
        }
        // After sending a direct message any outstanding typing signal is stopped, and
        // lastTypingText is cleared so the emptied field doesn't count as a new change on the next
        // tick.
        if (activeTab != Tab.CHAT || selectedChat.isEmpty()) return;
        network.sendMessage(selectedChat, text);
        if (typingSent) network.sendTyping(selectedChat, false);
        typingSent = false;
        lastTypingText = "";
        messageField.setValue("");
        markSelectedDirectReadIfNeeded(true);
    }

    /**
     * Does nothing while disconnected. On the groups tab it only throttles read marks; on the chat
     * tab it also tracks the typing indicator.
     */
    @Override
    public void tick() {
        super.tick();
        if (!network.isConnected()) return;
        if (activeTab == Tab.GROUPS) {
            markSelectedGroupReadIfNeeded(false);
            return;
        }
        if (messageField == null || activeTab != Tab.CHAT || selectedChat.isEmpty()) return;
        long now = System.currentTimeMillis();
        String current = messageField.getValue();
        // The first non-blank change sends "typing". Example: a key at t=0 sends start; further
        // edits keep moving lastTypingChangedMs; a pause until t > 1800 ms after the last edit
        // sends stop, and the next edit starts it again.
        if (!current.equals(lastTypingText)) {
            lastTypingText = current;
            lastTypingChangedMs = now;
            if (!current.isBlank() && !typingSent) {
                network.sendTyping(selectedChat, true);
                typingSent = true;
            }
        }
        // Stop the typing indicator once the field is cleared or idle
        if (typingSent && (current.isBlank() || now - lastTypingChangedMs > 1800L)) {
            network.sendTyping(selectedChat, false);
            typingSent = false;
        }
        // Runs each tick so messages that arrive while the chat is open are marked read, subject
        // to the 850 ms throttle.
        markSelectedDirectReadIfNeeded(false);
    }

    /**
     * Online friends first, because reversing the Boolean order puts true before false, then by
     * username ignoring case. The copy means sorting never touches the network's list.
     */
    private List<Friend> sortedFriends() {
        List<Friend> result = new ArrayList<>(network.friends());
        result.sort(Comparator.comparing(Friend::online).reversed().thenComparing(Friend::username, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Keeps friends whose lowercase name contains the trimmed, lowercase search text. An empty
     * search keeps everyone.
     */
    private List<Friend> filteredFriends() {
        List<Friend> result = sortedFriends();
        if (friendSearchField == null) return result;
        String search = friendSearchField.getValue().trim().toLowerCase(Locale.ROOT);
        if (search.isEmpty()) return result;
        result.removeIf(friend -> !friend.username().toLowerCase(Locale.ROOT).contains(search));
        return result;
    }

    private List<String> sortedBlockedUsers() {
        List<String> result = new ArrayList<>(network.blockedUsers());
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    private int visibleRequestRows(int requestCount, boolean reserveBlocked) {
        int capacity = Math.max(1, (contentH - 45) / 34);
        if (reserveBlocked) capacity = Math.min(capacity, 4);
        return Math.min(requestCount, capacity);
    }

    private int blockedSectionY(int visibleRequests) {
        return (contentY + 36) + visibleRequests * 34 + 6;
    }

    /**
     * Incoming requests are listed before outgoing ones, each group by username ignoring case.
     */
    private List<Request> sortedRequests() {
        List<Request> result = new ArrayList<>(network.requests());
        result.sort(Comparator.comparing(Request::incoming).reversed().thenComparing(Request::username, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Null or blank text is ignored, leaving any current status in place. Otherwise the text shows
     * for 3000 ms.
     */
    private void showStatus(String text, int color) {
        if (text == null || text.isBlank()) return;
        statusMessage = text;
        statusColor = color;
        statusUntilMs = System.currentTimeMillis() + 3000L;
    }

    /**
     * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
     * not.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Per-frame draw. Tooltips are cleared first so only rows hovered this frame set them, and
     * scroll bounds are refreshed before the scroll states update so the new limits apply at once.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        OrbitalUiMotion.beginScreenIntro(context, openedAtNanos, width, height);
        hoverTooltipTitle = "";
        hoverTooltipDetail = "";
        updateScrollBounds();
        friendsScroll.update();
        requestsScroll.update();
        chatFriendsScroll.update();
        chatMessagesScroll.update();
        groupListScroll.update();
        groupMessagesScroll.update();
        context.fill(0, 0, width, height, -1459617792);
        OrbitalDraw.shadow(context, panelX, panelY, panelWidth, panelHeight, 4);
        OrbitalDraw.roundedRect(context, panelX, panelY, panelWidth, panelHeight, 5, PANEL);
        OrbitalDraw.roundedBorder(context, panelX, panelY, panelWidth, panelHeight, 5, BORDER);
        context.text(font, Component.literal("ORBITAL SOCIAL"), panelX + 36, panelY + 8, TEXT);
        context.text(font, Component.literal("Friends  /  Messages  /  Groups"), panelX + 36, panelY + 21, TEXT_MUTED);
        context.fill(panelX + 12, panelY + 37, panelX + panelWidth - 12, panelY + 38, DIVIDER);

        drawConnection(context);
        long now = System.nanoTime();
        // The frame delta is capped at 0.05 s, so after a stall the underline moves at most one
        // short step instead of jumping.
        float tabDt = Math.min(0.05f, Math.max(0f, (now - tabAnimNanos) / 1_000_000_000f));
        tabAnimNanos = now;
        float targetTabX = activeTab == Tab.FRIENDS ? friendTabX
                : activeTab == Tab.CHAT ? chatTabX
                : activeTab == Tab.GROUPS ? groupTabX
                : requestsTabX;
        float targetTabW = activeTab == Tab.FRIENDS ? friendTabW
                : activeTab == Tab.CHAT ? chatTabW
                : activeTab == Tab.GROUPS ? groupTabW
                : requestsTabW;
        tabIndicatorX = OrbitalUiMotion.damp(tabIndicatorX, targetTabX, 18f, tabDt);
        tabIndicatorW = OrbitalUiMotion.damp(tabIndicatorW, targetTabW, 18f, tabDt);
        drawTab(context, Component.translatable("orbital.social.tab.friends"), friendTabX, activeTab == Tab.FRIENDS);
        drawChatTab(context);
        drawGroupTab(context);
        drawRequestsTab(context);
        // The underline is 15% of the tab width, clamped between 12 and 24, and centred under the
        // tab. For a 144-wide tab: round(21.6) = 22 pixels, placed 61 pixels in.
        int underlineW = Math.max(12, Math.min(24, Math.round(tabIndicatorW * 0.15f)));
        int underlineX = Math.round(tabIndicatorX + (tabIndicatorW - underlineW) * 0.5f);
        OrbitalDraw.roundedRect(context, underlineX, tabsY + 18, underlineW, 2, 1, -9756248);

        OrbitalDraw.roundedRect(context, contentX, contentY, contentW, contentH, 6, PANEL_INNER);
        OrbitalDraw.roundedBorder(context, contentX, contentY, contentW, contentH, 6, BORDER);
        if (activeTab == Tab.CHAT || activeTab == Tab.GROUPS) drawConversationSurfaces(context);

        switch (activeTab) {
            case FRIENDS -> renderFriends(context, mouseX, mouseY);
            case CHAT -> renderChat(context, mouseX, mouseY);
            case GROUPS -> renderGroups(context, mouseX, mouseY);
            case REQUESTS -> renderRequests(context, mouseX, mouseY);
        }
        // The status line shows until it expires; after that a disconnected network's reason takes
        // the same spot.
        if (!statusMessage.isEmpty() && System.currentTimeMillis() < statusUntilMs) {
            context.centeredText(font, Component.literal(statusMessage), panelX + panelWidth / 2, panelY + panelHeight - 13, statusColor);
        } else if (!network.isConnected()) {
            String reason = network.connectionMessage();
            context.centeredText(font, Component.literal(reason), panelX + panelWidth / 2, panelY + panelHeight - 13, TEXT_MUTED);
        }
        // super draws the registered widgets, then each visible button is painted again with the
        // custom button style on top.
        super.extractRenderState(context, mouseX, mouseY, delta);
        if (addFriendButton.visible) OrbitalButtons.paintButton(context, addFriendButton, null);
        if (reconnectButton.visible) OrbitalButtons.paintButton(context, reconnectButton, null);
        if (createGroupButton.visible) OrbitalButtons.paintButton(context, createGroupButton, null);
        if (manageGroupButton.visible) OrbitalButtons.paintButton(context, manageGroupButton, null);
        if (leaveGroupButton.visible) OrbitalButtons.paintButton(context, leaveGroupButton, null);
        if (reportMessageButton.visible) OrbitalButtons.paintButton(context, reportMessageButton, null);
        if (deleteMessageButton.visible) OrbitalButtons.paintButton(context, deleteMessageButton, null);
        if (profileButton.visible) OrbitalButtons.paintButton(context, profileButton, null);
        if (activityButton != null && activityButton.visible) OrbitalButtons.paintButton(context, activityButton, null);
        if (emojiButton != null && emojiButton.visible) OrbitalButtons.paintButton(context, emojiButton, null);
        if (sendButton.visible) OrbitalButtons.paintButton(context, sendButton, null);
        OrbitalButtons.paintButton(context, backButton, null);
        // The picker is drawn after the buttons so it overlaps them, anchored to the right of the
        // emoji button.
        if (emojiButton != null && emojiButton.visible && emojiPicker.isOpen()) {
            emojiPicker.render(context, font, emojiButton.getX() + emojiButton.getWidth(), emojiButton.getY(), width, height, mouseX, mouseY);
        }
        OrbitalUiMotion.endScreenIntro(context, openedAtNanos, width, height);
        // The tooltip is suppressed while a modal is open. The modal and then the notifications
        // are drawn last so they sit above everything.
        if (!hoverTooltipTitle.isBlank() && !modal.isOpen()) {
            OrbitalTooltip.render(context, width, height, mouseX, mouseY, hoverTooltipTitle, hoverTooltipDetail);
        }
        modal.render(context, width, height, mouseX, mouseY);
        OrbitalNotifications.get().render(context);
    }

    /**
     * Draws the ONLINE/OFFLINE chip left of the top-right button. It is skipped when it would
     * collide with the title.
     */
    private void drawConnection(GuiGraphicsExtractor context) {
        boolean online = network.isConnected();
        // 108 leaves room for Add Friend and 106 for Reconnect; with neither button shown the chip
        // sits 14 pixels from the edge.
        int buttonSpace = online && activeTab == Tab.FRIENDS ? 108 : !online ? 106 : 14;
        int right = panelX + panelWidth - buttonSpace;
        int minimum = panelX + 36 + font.width("ORBITAL SOCIAL") + 13;
        String label = online ? "ONLINE" : "OFFLINE";
        String account = network.authenticatedUsername();
        // The account name is appended only when the gap is wider than the name plus 92 pixels.
        if (online && account != null && !account.isBlank() && right - minimum > font.width(account) + 92) {
            label = label + "  " + account;
        }
        int chipW = font.width(label) + 21;
        if (right - chipW < minimum) return;
        int chipX = right - chipW;
        OrbitalDraw.roundedRect(context, chipX, panelY + 9, chipW, 16, 5, -14081222);
        OrbitalDraw.roundedBorder(context, chipX, panelY + 9, chipW, 16, 5, online ? -13080243 : BORDER);
        context.fill(chipX + 6, panelY + 15, chipX + 10, panelY + 19, online ? ONLINE : ERROR);
        context.text(font, Component.literal(label), chipX + 14, panelY + 13, TEXT_SECONDARY);
    }

    /**
     * Every tab uses the friends tab width, which init sets equal for all four. The label is
     * truncated to leave room for a badge on the right.
     */
    private void drawTab(GuiGraphicsExtractor context, Component label, int x, boolean selected) {
        int tabW = friendTabW;
        int y = tabsY - 2;
        OrbitalDraw.roundedRect(context, x, y, tabW, 23, 5, selected ? ROW_SELECTED : ROW);
        OrbitalDraw.roundedBorder(context, x, y, tabW, 23, 5, BORDER);
        String name = label.getString();
        context.centeredText(font, Component.literal(truncate(name, tabW - 21)), x + (tabW - 8) / 2, tabsY + 5, selected ? -2575106 : TEXT_SECONDARY);
    }

    /**
     * Backgrounds for the list column and the conversation column. The right surface is skipped
     * when it would be 14 pixels wide or less.
     */
    private void drawConversationSurfaces(GuiGraphicsExtractor context) {
        int listX = contentX + 5;
        int listW = socialListWidth() + 5;
        int rightX = contentX + socialListWidth() + 16;
        int rightW = (contentX + contentW) - 6 - rightX;
        OrbitalDraw.roundedRect(context, listX, contentY + 5, listW, contentH - 10, 5, -15001818);
        OrbitalDraw.roundedBorder(context, listX, contentY + 5, listW, contentH - 10, 5, -12768431);
        if (rightW > 14) {
            OrbitalDraw.roundedRect(context, rightX, contentY + 5, rightW, contentH - 10, 5, -14344141);
            OrbitalDraw.roundedBorder(context, rightX, contentY + 5, rightW, contentH - 10, 5, -12768431);
        }
    }

    private void drawChatTab(GuiGraphicsExtractor context) {
        boolean selected = activeTab == Tab.CHAT;
        Component label = Component.translatable("orbital.social.tab.chat");
        drawTab(context, label, chatTabX, selected);
        // Total direct-message unread from the network, capped at a "99+" badge.
        int unread = network.totalUnread();
        if (unread > 0) {
            String count = unread > 99 ? "99+" : Integer.toString(unread);
            int badgeW = Math.max(12, font.width(count) + 6);
            int badgeX = chatTabX + chatTabW - badgeW - 3;
            context.fill(badgeX, tabsY - 2, badgeX + badgeW, tabsY + 10, -9756248);
            context.centeredText(font, Component.literal(count), badgeX + badgeW / 2, tabsY, TEXT);
        }
    }

    private void drawGroupTab(GuiGraphicsExtractor context) {
        boolean selected = activeTab == Tab.GROUPS;
        Component label = Component.translatable("orbital.social.tab.groups");
        drawTab(context, label, groupTabX, selected);
        // Sum of per-group unread counts, with the same 99+ cap.
        int unread = network.groups().stream().mapToInt(GroupChat::unread).sum();
        if (unread > 0) {
            String count = unread > 99 ? "99+" : Integer.toString(unread);
            int badgeW = Math.max(12, font.width(count) + 6);
            int badgeX = groupTabX + groupTabW - badgeW - 3;
            context.fill(badgeX, tabsY - 2, badgeX + badgeW, tabsY + 10, -9756248);
            context.centeredText(font, Component.literal(count), badgeX + badgeW / 2, tabsY, TEXT);
        }
    }

    private void drawRequestsTab(GuiGraphicsExtractor context) {
        boolean selected = activeTab == Tab.REQUESTS;
        Component label = Component.translatable("orbital.social.tab.requests");
        drawTab(context, label, requestsTabX, selected);
        // Counts incoming requests only. This badge has no cap.
        long incoming = network.requests().stream().filter(Request::incoming).count();
        if (incoming > 0) {
            String count = Long.toString(incoming);
            int badgeW = Math.max(12, font.width(count) + 6);
            int badgeX = requestsTabX + requestsTabW - badgeW - 3;
            context.fill(badgeX, tabsY - 2, badgeX + badgeW, tabsY + 10, -9756248);
            context.centeredText(font, Component.literal(count), badgeX + badgeW / 2, tabsY, TEXT);
        }
    }

    /**
     * The header counts come from all friends, while the rows come from the search-filtered list.
     * That is why "No friends yet" and "No matching friends" are separate empty states.
     */
    private void renderFriends(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        List<Friend> allFriends = sortedFriends();
        List<Friend> friends = filteredFriends();
        long online = allFriends.stream().filter(Friend::online).count();
        context.text(font, Component.literal("Friends"), contentX + 12, contentY + 10, TEXT);
        // The online-count chip appears only when the content is wider than 500 pixels.
        if (contentW > 500) {
            OrbitalDraw.roundedRect(context, contentX + 76, contentY + 7, 89, 17, 5, -13878479);
            context.fill(contentX + 83, contentY + 13, contentX + 87, contentY + 17, online > 0 ? ONLINE : OFFLINE);
            context.text(font, Component.literal(online + " online"), contentX + 92, contentY + 11, TEXT_SECONDARY);
        }
        context.text(font, Component.literal(allFriends.size() + " total friends"), contentX + 12, contentY + 27, TEXT_MUTED);
        // While auto-connect is on and the connection is not up yet, placeholder rows replace the
        // list.
        if (!network.isConnected() && OrbitalSettings.get().socialAutoConnect()) {
            OrbitalLoading.rows(context, contentX + 8, contentY + 44, contentW - 16, 4, 38, 5);
            context.centeredText(font, Component.literal("Connecting to Orbital Social..."), contentX + contentW / 2, contentY + contentH - 17, TEXT_MUTED);
            return;
        }
        if (allFriends.isEmpty()) {
            int cx = contentX + contentW / 2, cy = contentY + contentH / 2;
            context.centeredText(font, Component.literal("No friends yet"), cx, cy - 10, TEXT);
            context.centeredText(font, Component.literal("Add a player to start chatting on Orbital."), cx, cy + 5, TEXT_MUTED);
            return;
        }
        if (friends.isEmpty()) {
            context.centeredText(font, Component.literal("No matching friends"), contentX + contentW / 2,
                    contentY + contentH / 2, TEXT_MUTED);
            return;
        }
        int rowY = contentY + 44;
        int rowH = 38;
        int offset = friendsScroll.rounded();
        // Clipping matches the click viewport in mouseClicked, so partly scrolled rows are cut at
        // the same edges that stop their clicks.
        context.enableScissor(contentX + 5, rowY, contentX + contentW - 5, contentY + contentH - 6);
        for (int i = 0; i < friends.size(); i++) {
            Friend friend = friends.get(i);
            int y = rowY + i * (rowH + 5) - offset;
            if (y + rowH < rowY || y > contentY + contentH - 6) continue;
            boolean hovered = inside(mouseX, mouseY, contentX + 7, y, contentW - 14, rowH);
            OrbitalDraw.roundedRect(context, contentX + 7, y, contentW - 14, rowH, 5, hovered ? ROW_HOVER : ROW);
            OrbitalDraw.roundedBorder(context, contentX + 7, y, contentW - 14, rowH, 5, hovered ? -9756248 : BORDER);
            OrbitalPlayerAvatar.draw(context, friend.username(), friend.uuid(), contentX + 13, y + 6, 26, friend.online(), false);

            int removeW = 45, blockW = 40, chatW = 42;
            int removeX = contentX + contentW - removeW - 8;
            int blockX = removeX - blockW - 5;
            int chatX = blockX - chatW - 5;
            int nameWidth = Math.max(36, chatX - contentX - 54);
            context.text(font, Component.literal(truncate(friend.username(), nameWidth)), contentX + 47, y + 7, TEXT);
            String state = friend.online() ? friend.presence() : "Offline";
            context.text(font, Component.literal(truncate(state, nameWidth)), contentX + 47, y + 21, friend.online() ? ONLINE : TEXT_MUTED);
            int unread = network.unreadCount(friend.username());
            if (unread > 0) {
                String badge = unread > 99 ? "99+" : Integer.toString(unread);
                int badgeW = Math.max(12, font.width(badge) + 6);
                int badgeX = chatX - badgeW - 7;
                OrbitalDraw.roundedRect(context, badgeX, y + 12, badgeW, 13, 4, -9756248);
                context.centeredText(font, Component.literal(badge), badgeX + badgeW / 2, y + 14, TEXT);
            }

            boolean chatHover = inside(mouseX, mouseY, chatX, y + 10, chatW, 18);
            boolean blockHover = inside(mouseX, mouseY, blockX, y + 10, blockW, 18);
            boolean removeHover = inside(mouseX, mouseY, removeX, y + 10, removeW, 18);
            drawInlineAction(context, "Chat", chatX, y + 10, chatW, chatHover, -2575106);
            drawInlineAction(context, "Block", blockX, y + 10, blockW, blockHover, -14966);
            drawInlineAction(context, "Remove", removeX, y + 10, removeW, removeHover, ERROR);
            // Later assignments win, so a button's tooltip replaces the row's profile tooltip when
            // the pointer is over that button.
            if (hovered && mouseX < chatX) {
                hoverTooltipTitle = friend.username();
                hoverTooltipDetail = "Open Orbital profile";
            }
            if (chatHover) {
                hoverTooltipTitle = "Message " + friend.username();
                hoverTooltipDetail = "Open direct messages";
            }
            if (blockHover) {
                hoverTooltipTitle = "Block " + friend.username();
                hoverTooltipDetail = "Requires confirmation";
            }
            if (removeHover) {
                hoverTooltipTitle = "Remove friend";
                hoverTooltipDetail = "Remove " + friend.username() + " from your friends";
            }
        }
        context.disableScissor();
        drawScrollBar(context, friendsScroll, contentX + contentW - 4, rowY, contentH - 50);
    }

    /**
     * Small 18-pixel button drawn straight onto the canvas; the caller's accent colour appears
     * only on hover.
     */
    private void drawInlineAction(GuiGraphicsExtractor context, String label, int x, int y, int w, boolean hover, int accent) {
        OrbitalDraw.roundedRect(context, x, y, w, 18, 4, hover ? -11979690 : -13621188);
        OrbitalDraw.roundedBorder(context, x, y, w, 18, 4, hover ? accent : BORDER);
        context.centeredText(font, Component.literal(label), x + w / 2, y + 5, hover ? accent : TEXT_SECONDARY);
    }

    /**
     * Request rows come first, then a divider and the blocked players. One scroll offset moves
     * both sections together.
     */
    private void renderRequests(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        List<Request> requests = sortedRequests();
        List<String> blocked = sortedBlockedUsers();
        long incoming = requests.stream().filter(Request::incoming).count();
        context.text(font, Component.literal("FRIEND REQUESTS"), contentX + 12, contentY + 10, -2575106);
        context.text(font, Component.literal(incoming + " incoming"), contentX + 12, contentY + 24, TEXT_MUTED);
        if (!network.isConnected() && OrbitalSettings.get().socialAutoConnect()) {
            OrbitalLoading.rows(context, contentX + 7, contentY + 40, contentW - 14, 4, 38, 5);
            return;
        }
        if (requests.isEmpty() && blocked.isEmpty()) {
            context.centeredText(font, Component.literal("No pending requests"), contentX + contentW / 2,
                    contentY + contentH / 2, TEXT_MUTED);
            return;
        }
        int y0 = contentY + 40;
        int rowH = 38;
        int offset = requestsScroll.rounded();
        context.enableScissor(contentX + 5, y0, contentX + contentW - 5, contentY + contentH - 6);
        for (int i = 0; i < requests.size(); i++) {
            Request request = requests.get(i);
            int y = y0 + i * 43 - offset;
            if (y + rowH < y0 || y > contentY + contentH - 6) continue;
            boolean hovered = inside(mouseX, mouseY, contentX + 7, y, contentW - 14, rowH);
            OrbitalDraw.roundedRect(context, contentX + 7, y, contentW - 14, rowH, 5, hovered ? ROW_HOVER : ROW);
            OrbitalDraw.roundedBorder(context, contentX + 7, y, contentW - 14, rowH, 5, hovered ? -9756248 : BORDER);
            OrbitalPlayerAvatar.draw(context, request.username(), uuidForUsername(request.username()),
                    contentX + 13, y + 6, 26);
            // Name space shrinks by the width of the row's actions: 121 pixels for Accept plus
            // Decline, 77 for Cancel alone.
            int actionX = contentX + contentW - (request.incoming() ? 121 : 77);
            context.text(font, Component.literal(truncate(request.username(), Math.max(22, actionX - (contentX + 57)))),
                    contentX + 47, y + 7, TEXT);
            context.text(font, Component.literal(request.incoming() ? "Wants to be your friend" : "Request sent"),
                    contentX + 47, y + 21, request.incoming() ? -2575106 : TEXT_MUTED);
            if (request.incoming()) {
                int declineW = 48, acceptW = 48;
                int declineX = contentX + contentW - declineW - 18;
                int acceptX = declineX - acceptW - 5;
                drawInlineAction(context, "Accept", acceptX, y + 10, acceptW, inside(mouseX, mouseY, acceptX, y + 10, acceptW, 18), ONLINE);
                drawInlineAction(context, "Decline", declineX, y + 10, declineW, inside(mouseX, mouseY, declineX, y + 10, declineW, 18), ERROR);
            } else {
                int cancelW = 52;
                int cancelX = contentX + contentW - cancelW - 18;
                drawInlineAction(context, "Cancel", cancelX, y + 10, cancelW, inside(mouseX, mouseY, cancelX, y + 10, cancelW, 18), ERROR);
            }
            if (hovered && mouseX < contentX + contentW - 118) {
                hoverTooltipTitle = request.username();
                hoverTooltipDetail = "Open Orbital profile";
            }
        }
        // The blocked section starts 10 pixels below the last request slot; its rows begin 22
        // pixels below that, after the header.
        int blockedY = y0 + requests.size() * 43 + 10 - offset;
        if (!blocked.isEmpty()) {
            context.fill(contentX + 8, blockedY, contentX + contentW - 8, blockedY + 1, DIVIDER);
            context.text(font, Component.literal("Blocked Players"), contentX + 10, blockedY + 7, TEXT_SECONDARY);
            for (int i = 0; i < blocked.size(); i++) {
                String username = blocked.get(i);
                int y = blockedY + 22 + i * 36;
                if (y + 32 < y0 || y > contentY + contentH - 6) continue;
                OrbitalDraw.roundedRect(context, contentX + 7, y, contentW - 14, 32, 5, ROW);
                OrbitalDraw.roundedBorder(context, contentX + 7, y, contentW - 14, 32, 5, BORDER);
                OrbitalPlayerAvatar.draw(context, username, uuidForUsername(username), contentX + 13, y + 4, 24);
                context.text(font, Component.literal(username), contentX + 44, y + 11, TEXT_SECONDARY);
                int unblockW = 54;
                int unblockX = contentX + contentW - unblockW - 8;
                drawInlineAction(context, "Unblock", unblockX, y + 7, unblockW, inside(mouseX, mouseY, unblockX, y + 7, unblockW, 18), -2575106);
            }
        }
        context.disableScissor();
        drawScrollBar(context, requestsScroll, contentX + contentW - 4, y0, contentH - 46);
    }

    /**
     * Left column: friends with a preview of the latest message. Right column: the selected
     * conversation, bottom-anchored, optionally filtered by the search box.
     */
    private void renderChat(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        List<Friend> friends = sortedFriends();
        int listW = socialListWidth();
        int listX = contentX + 7;
        int y0 = contentY + 36;
        int rowH = 42;
        int dividerX = contentX + listW + 12;
        context.text(font, Component.literal("DIRECT MESSAGES"), listX + 5, contentY + 12, -2575106);
        if (!network.isConnected() && OrbitalSettings.get().socialAutoConnect()) {
            OrbitalLoading.rows(context, listX, y0, listW, 5, 36, 5);
        } else if (friends.isEmpty()) {
            context.centeredText(font, Component.literal("Add a friend to start chatting"), listX + listW / 2, y0 + 20, TEXT_MUTED);
        } else {
            int offset = chatFriendsScroll.rounded();
            context.enableScissor(listX, y0, listX + listW, contentY + contentH - 7);
            for (int i = 0; i < friends.size(); i++) {
                Friend friend = friends.get(i);
                int y = y0 + i * rowH - offset;
                if (y + rowH < y0 || y > contentY + contentH - 7) continue;
                boolean selected = friend.username().equalsIgnoreCase(selectedChat);
                boolean hovered = inside(mouseX, mouseY, listX, y, listW, rowH - 3);
                // Selected rows take priority over hover for the fill colour, and only selected or
                // hovered rows get a border.
                OrbitalDraw.roundedRect(context, listX, y, listW, rowH - 3, 5, selected ? ROW_SELECTED : hovered ? ROW_HOVER : -14607571);
                if (selected || hovered) OrbitalDraw.roundedBorder(context, listX, y, listW, rowH - 3, 5, selected ? -9756248 : BORDER);
                OrbitalPlayerAvatar.draw(context, friend.username(), friend.uuid(), listX + 6, y + 6, 27, friend.online(), selected);
                int unread = network.unreadCount(friend.username());
                context.text(font, Component.literal(truncate(friend.username(), unread > 0 ? 76 : 92)), listX + 40, y + 6, selected ? -2575106 : TEXT_SECONDARY);
                List<Message> history = network.conversation(friend.username());
                // The preview shows presence or "Offline" until there is history. Then it shows
                // the latest message, prefixed "You: " when the user sent it.
                String preview = friend.online() ? friend.presence() : "Offline";
                if (!history.isEmpty()) {
                    Message latest = history.get(history.size() - 1);
                    boolean mine = latest.from().equalsIgnoreCase(network.authenticatedUsername());
                    preview = (mine ? "You: " : "") + latest.text();
                }
                context.text(font, Component.literal(truncate(preview, unread > 0 ? 72 : 98)), listX + 40, y + 21, TEXT_MUTED);
                if (unread > 0) {
                    // List badges cap at "9+", while the tab badges cap at "99+".
                    String badge = unread > 9 ? "9+" : Integer.toString(unread);
                    int badgeW = Math.max(12, font.width(badge) + 5);
                    int badgeX = listX + listW - badgeW - 5;
                    OrbitalDraw.roundedRect(context, badgeX, y + 7, badgeW, 13, 4, -9756248);
                    context.centeredText(font, Component.literal(badge), badgeX + badgeW / 2, y + 9, TEXT);
                }
            }
            context.disableScissor();
            drawScrollBar(context, chatFriendsScroll, listX + listW - 2, y0, contentH - 43);
        }

        int msgX = dividerX + 12;
        int msgW = (contentX + contentW - 8) - msgX;
        if (selectedChat.isEmpty()) {
            int cx = msgX + msgW / 2, cy = contentY + contentH / 2;
            context.centeredText(font, Component.literal("Choose a conversation"), cx, cy - 8, TEXT_SECONDARY);
            context.centeredText(font, Component.literal("Your Orbital messages will appear here."), cx, cy + 7, TEXT_MUTED);
            return;
        }

        // The pane slides in 7 pixels from the right, eased out, after a new conversation is
        // selected. The matrix pushed here must be popped on every return below.
        float transition = OrbitalUiMotion.easeOutCubic(OrbitalUiMotion.progress(conversationTransitionNanos, 0.16f));
        context.pose().pushMatrix();
        context.pose().translate((1f - transition) * 7f, 0f);

        Friend selectedFriend = friends.stream()
                .filter(friend -> friend.username().equalsIgnoreCase(selectedChat))
                .findFirst()
                .orElse(null);
        // When the chat partner is no longer in the friends list, the UUID comes from the wider
        // lookup and the avatar is drawn offline.
        String selectedUuid = selectedFriend == null ? uuidForUsername(selectedChat) : selectedFriend.uuid();
        boolean selectedOnline = selectedFriend != null && selectedFriend.online();
        OrbitalPlayerAvatar.draw(context, selectedChat, selectedUuid, msgX, contentY + 7, 28, selectedOnline, false);
        context.text(font, Component.literal(truncate(selectedChat, Math.max(14, profileButton.getX() - msgX - 45))),
                msgX + 36, contentY + 8, TEXT);
        if (selectedFriend != null) {
            boolean typing = network.isTyping(selectedChat);
            String presence = typing ? "Typing..." : selectedFriend.online() ? selectedFriend.presence() : "Offline";
            int presenceColor = typing ? -2575106 : selectedFriend.online() ? ONLINE : TEXT_MUTED;
            context.text(font, Component.literal(truncate(presence, Math.max(14, profileButton.getX() - msgX - 44))),
                    msgX + 36, contentY + 21, presenceColor);
        }
        context.fill(msgX, contentY + 40, msgX + msgW, contentY + 41, DIVIDER);

        List<Message> messages = network.conversation(selectedChat);
        // The search matches message text as a lowercase substring; the receipt logic below then
        // runs on the filtered list.
        if (dmSearchField != null && !dmSearchField.getValue().isBlank()) {
            String needle = dmSearchField.getValue().trim().toLowerCase(Locale.ROOT);
            messages = messages.stream().filter(message -> message.text().toLowerCase(Locale.ROOT).contains(needle)).toList();
        }
        int top = contentY + 83;
        int bottom = contentY + contentH - 35;
        int viewportH = Math.max(20, bottom - top);
        int bubbleTextW = Math.max(12, Math.min(230, msgW - 70));
        int totalH = 0;
        for (Message message : messages) totalH += directMessageHeight(message, bubbleTextW) + 5;
        // Bottom anchoring example: with a viewport of 150 and messages 400 high, the maximum
        // scroll is 250. At 0 the first message starts 400 above the bottom so the newest sits at
        // the bottom; at 250 the first message reaches the top. Shorter content gets a maximum of
        // 0 and rests against the bottom.
        chatMessagesScroll.setMax(Math.max(0, totalH - viewportH));
        // Messages are anchored to the bottom of the viewport
        int contentTop = bottom - totalH + chatMessagesScroll.rounded();
        String self = network.authenticatedUsername();
        if (messages.isEmpty()) {
            context.centeredText(font,
                    Component.literal(dmSearchField != null && !dmSearchField.getValue().isBlank()
                            ? "No matching messages" : "No messages yet"),
                    msgX + msgW / 2, top + 24, TEXT_SECONDARY);
            context.centeredText(font, Component.literal("Say hello to " + selectedChat + "."), msgX + msgW / 2, top + 39, TEXT_MUTED);
            // Pops the matrix pushed for the slide-in before returning early.
            context.pose().popMatrix();
            return;
        }

        context.enableScissor(msgX, top, msgX + msgW, bottom);
        int cursorY = contentTop;
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);
            boolean mine = message.from().equalsIgnoreCase(self);
            List<String> lines = wrapMessage(message.text(), bubbleTextW);
            int h = directMessageHeight(message, bubbleTextW);
            int avatar = 20;
            String author = mine ? "You" : message.from();
            String time = CHAT_TIME.format(Instant.ofEpochMilli(message.timestamp()));
            // The bubble is wide enough for the author and time header or the longest wrapped
            // line, at least 30 pixels, and never wider than the pane minus both avatar columns.
            // The user's own bubbles hug the right edge.
            int bubbleMaxW = Math.max(45, msgW - (avatar * 2) - 9);
            int headerW = font.width(author) + font.width(time) + 22;
            int textW = lines.stream().mapToInt(line -> font.width(line)).max().orElse(40) + 14;
            int bubbleW = Math.min(bubbleMaxW, Math.max(30, Math.max(headerW, textW)));
            int bubbleX = mine ? msgX + msgW - avatar - 8 - bubbleW : msgX + avatar + 8;
            int avatarX = mine ? msgX + msgW - avatar : msgX;
            int y = cursorY;
            cursorY += h + 5;
            // cursorY advances before the visibility check, so skipped messages still take their
            // space.
            if (y + h < top || y > bottom) continue;
            OrbitalPlayerAvatar.draw(context, message.from(), uuidForUsername(message.from()), avatarX, y + 2, avatar, true, false);
            OrbitalDraw.roundedRect(context, bubbleX, y, bubbleW, h, 6, mine ? -13425602 : -14080212);
            OrbitalDraw.roundedBorder(context, bubbleX, y, bubbleW, h, 6, mine ? -9756248 : -12238777);
            int tw = font.width(time);
            String safeAuthor = truncate(author, Math.max(0, bubbleW - tw - 20));
            context.text(font, Component.literal(safeAuthor), bubbleX + 7, y + 5, mine ? -2575106 : TEXT_SECONDARY);
            context.text(font, Component.literal(time), bubbleX + bubbleW - tw - 6, y + 5, -8949124);
            int ly = y + 16;
            for (String line : lines) {
                context.text(font, Component.literal(line), bubbleX + 7, ly, TEXT);
                ly += 10;
            }
            // Only the user's own newest message shows Sent or Read, in the reserved 10-pixel row
            // that directMessageHeight adds.
            if (mine && i == messages.size() - 1) {
                String receipt = message.read() ? "Read" : "Sent";
                int rw = font.width(receipt);
                context.text(font, Component.literal(receipt), bubbleX + bubbleW - rw - 6, y + h - 11,
                        message.read() ? -2575106 : -8949124);
            }
        }
        context.disableScissor();
        drawScrollBar(context, chatMessagesScroll, contentX + contentW - 4, top, viewportH);
        context.pose().popMatrix();
    }

    /**
     * Same two-column structure as renderChat but for groups. There is no search filter and no
     * read receipt, and avatars show each member's online state.
     */
    private void renderGroups(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        List<GroupChat> groups = network.groups();
        int listW = socialListWidth();
        int listX = contentX + 7;
        int y0 = contentY + 38;
        int rowH = 46;
        int dividerX = contentX + listW + 12;
        context.text(font, Component.literal("GROUP CHATS"), listX + 5, contentY + 11, -2575106);
        if (!network.isConnected() && OrbitalSettings.get().socialAutoConnect()) {
            OrbitalLoading.rows(context, listX, y0, listW, 5, 40, 5);
        } else if (groups.isEmpty()) {
            context.centeredText(font, Component.literal("No groups yet"), listX + listW / 2, y0 + 18, TEXT_MUTED);
        } else {
            int offset = groupListScroll.rounded();
            context.enableScissor(listX, y0, listX + listW, contentY + contentH - 7);
            for (int i = 0; i < groups.size(); i++) {
                GroupChat group = groups.get(i);
                int y = y0 + i * rowH - offset;
                if (y + rowH < y0 || y > contentY + contentH - 7) continue;
                boolean selected = group.id() == selectedGroupId;
                boolean hovered = inside(mouseX, mouseY, listX, y, listW, rowH - 3);
                OrbitalDraw.roundedRect(context, listX, y, listW, rowH - 3, 5, selected ? ROW_SELECTED : hovered ? ROW_HOVER : -14607571);
                if (selected || hovered) OrbitalDraw.roundedBorder(context, listX, y, listW, rowH - 3, 5, selected ? -9756248 : BORDER);
                int avatarX = listX + 6;
                // shown counts drawn avatars, offsetting each by 9 pixels so they overlap.
                int shown = 0;
                // Stacked avatars of the first three members
                for (GroupMember member : group.members()) {
                    if (shown++ >= 3) break;
                    OrbitalPlayerAvatar.draw(context, member.username(), member.uuid(), avatarX + (shown - 1) * 9, y + 8, 20, member.online(), false);
                }
                int textX = listX + 40;
                context.text(font, Component.literal(truncate(group.name(), group.unread() > 0 ? 72 : 91)), textX, y + 7, selected ? -2575106 : TEXT_SECONDARY);
                long onlineMembers = group.members().stream().filter(GroupMember::online).count();
                String meta = group.members().size() + " members • " + onlineMembers + " online";
                context.text(font, Component.literal(truncate(meta, listW - 46)), textX, y + 22, TEXT_MUTED);
                if (group.unread() > 0) {
                    String badge = group.unread() > 9 ? "9+" : Integer.toString(group.unread());
                    int badgeW = Math.max(12, font.width(badge) + 4);
                    int badgeX = listX + listW - badgeW - 4;
                    OrbitalDraw.roundedRect(context, badgeX, y + 7, badgeW, 13, 4, -9756248);
                    context.centeredText(font, Component.literal(badge), badgeX + badgeW / 2, y + 9, TEXT);
                }
            }
            context.disableScissor();
            drawScrollBar(context, groupListScroll, listX + listW - 2, y0, contentH - 45);
        }

        int msgX = dividerX + 12;
        int msgW = (contentX + contentW - 8) - msgX;
        GroupChat selected = network.group(selectedGroupId);
        if (selected == null) {
            context.centeredText(font, Component.literal("Create or select a group"), msgX + msgW / 2, contentY + contentH / 2, TEXT_MUTED);
            return;
        }
        float transition = OrbitalUiMotion.easeOutCubic(OrbitalUiMotion.progress(conversationTransitionNanos, 0.16f));
        context.pose().pushMatrix();
        context.pose().translate((1f - transition) * 7f, 0f);
        // The title may extend up to the leftmost visible action button, found by checking Leave,
        // then Manage, then falling back to New Group's position.
        int firstActionX = leaveGroupButton.visible ? leaveGroupButton.getX()
                : manageGroupButton.visible ? manageGroupButton.getX()
                : createGroupButton.getX();
        int titleW = Math.max(18, firstActionX - msgX - 8);
        context.text(font, Component.literal(truncate(selected.name(), titleW)), msgX, contentY + 11, TEXT);
        long onlineMembers = selected.members().stream().filter(GroupMember::online).count();
        String groupMeta = selected.members().size() + " members • " + onlineMembers + " online • " + selected.role();
        context.text(font, Component.literal(truncate(groupMeta, titleW)), msgX, contentY + 24, TEXT_MUTED);
        context.fill(msgX, contentY + 57, msgX + msgW, contentY + 58, DIVIDER);
        List<GroupMessage> messages = selected.messages();
        int top = contentY + 65;
        int bottom = contentY + contentH - 35;
        int viewportH = Math.max(20, bottom - top);
        int bubbleTextW = Math.max(12, Math.min(230, msgW - 70));
        int totalH = 0;
        for (GroupMessage message : messages) totalH += groupMessageHeight(message, bubbleTextW) + 5;
        groupMessagesScroll.setMax(Math.max(0, totalH - viewportH));
        int contentTop = bottom - totalH + groupMessagesScroll.rounded();
        String self = network.authenticatedUsername();
        if (messages.isEmpty()) {
            context.centeredText(font, Component.literal("No messages yet"), msgX + msgW / 2, top + 24, TEXT_SECONDARY);
            context.centeredText(font, Component.literal("Say hello to the group."), msgX + msgW / 2, top + 39, TEXT_MUTED);
            context.pose().popMatrix();
            return;
        }
        context.enableScissor(msgX, top, msgX + msgW, bottom);
        int cursorY = contentTop;
        for (GroupMessage message : messages) {
            boolean mine = message.from().equalsIgnoreCase(self);
            List<String> lines = wrapMessage(message.text(), bubbleTextW);
            int h = groupMessageHeight(message, bubbleTextW);
            int avatar = 20;
            String author = mine ? "You" : message.from();
            String time = CHAT_TIME.format(Instant.ofEpochMilli(message.timestamp()));
            int bubbleMaxW = Math.max(45, msgW - (avatar * 2) - 9);
            int headerW = font.width(author) + font.width(time) + 22;
            int textW = lines.stream().mapToInt(line -> font.width(line)).max().orElse(40) + 14;
            int bubbleW = Math.min(bubbleMaxW, Math.max(30, Math.max(headerW, textW)));
            int bubbleX = mine ? msgX + msgW - avatar - 8 - bubbleW : msgX + avatar + 8;
            int avatarX = mine ? msgX + msgW - avatar : msgX;
            int y = cursorY;
            cursorY += h + 5;
            if (y + h < top || y > bottom) continue;
            // A sender who has left the group is drawn offline, with a UUID from the general
            // lookup.
            GroupMember member = selected.members().stream().filter(m -> m.username().equalsIgnoreCase(message.from())).findFirst().orElse(null);
            String uuid = member == null ? uuidForUsername(message.from()) : member.uuid();
            boolean online = member != null && member.online();
            OrbitalPlayerAvatar.draw(context, message.from(), uuid, avatarX, y + 2, avatar, online, false);
            OrbitalDraw.roundedRect(context, bubbleX, y, bubbleW, h, 6, mine ? -13425602 : -14080212);
            OrbitalDraw.roundedBorder(context, bubbleX, y, bubbleW, h, 6, mine ? -9756248 : -12238777);
            int tw = font.width(time);
            String safeAuthor = truncate(author, Math.max(0, bubbleW - tw - 20));
            context.text(font, Component.literal(safeAuthor), bubbleX + 7, y + 5, mine ? -2575106 : TEXT_SECONDARY);
            context.text(font, Component.literal(time), bubbleX + bubbleW - tw - 6, y + 5, -8949124);
            int ly = y + 16;
            for (String line : lines) {
                context.text(font, Component.literal(line), bubbleX + 7, ly, TEXT);
                ly += 10;
            }
        }
        context.disableScissor();
        drawScrollBar(context, groupMessagesScroll, contentX + contentW - 4, top, viewportH);
        context.pose().popMatrix();
    }

    /**
     * Sets the maximum scroll for the four lists as content height minus viewport height. Message
     * panes set theirs while rendering, since their heights depend on wrapping. The request
     * content adds 32 pixels of blocked header and 36 per blocked row.
     */
    private void updateScrollBounds() {
        int friendViewport = Math.max(0, contentH - 50);
        friendsScroll.setMax(Math.max(0, filteredFriends().size() * 43 - friendViewport));
        chatFriendsScroll.setMax(Math.max(0, sortedFriends().size() * 42 - Math.max(1, contentH - 43)));
        int requestContent = sortedRequests().size() * 43;
        if (!sortedBlockedUsers().isEmpty()) requestContent += 32 + sortedBlockedUsers().size() * 36;
        requestsScroll.setMax(Math.max(0, requestContent - Math.max(1, contentH - 46)));
        groupListScroll.setMax(Math.max(0, network.groups().size() * 46 - Math.max(1, contentH - 45)));
    }

    /**
     * No bar when the region can't scroll or is 12 pixels or shorter. The thumb is at least 18
     * pixels, and its position maps value/max onto the remaining travel, with max floored at 1 to
     * avoid dividing by zero.
     */
    private void drawScrollBar(GuiGraphicsExtractor context, OrbitalScrollState scroll, int x, int y, int h) {
        if (!scroll.canScroll() || h <= 12) return;
        int trackH = Math.max(12, h);
        int thumbH = Math.max(18, Math.round(trackH * (trackH / (trackH + scroll.max()))));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = y + Math.round(travel * (scroll.value() / Math.max(1f, scroll.max())));
        context.fill(x, y, x + 2, y + trackH, 1429879354);
        context.fill(x, thumbY, x + 2, thumbY + thumbH, -9756248);
    }

    /**
     * Cuts characters from the end until the prefix plus "..." fits in maxWidth. A zero or
     * negative width, or one too narrow even for "...", gives "". Text that already fits is
     * returned unchanged.
     */
    private String truncate(String value, int maxWidth) {
        if (value == null || maxWidth <= 0) return "";
        if (font.width(value) <= maxWidth) return value;
        String suffix = "...";
        if (font.width(suffix) > maxWidth) return "";
        int n = value.length();
        while (n > 0 && font.width(value.substring(0, n) + suffix) > maxWidth) n--;
        return value.substring(0, Math.max(0, n)) + suffix;
    }

    /**
     * The open modal takes every key first. Enter or keypad Enter in the focused, visible message
     * field sends on either conversation tab.
     */
    @Override
    public boolean keyPressed(KeyEvent input) {
        if (modal.isOpen()) return modal.keyPressed(input);
        if (messageField != null && messageField.isFocused() && messageField.visible
                && (activeTab == Tab.CHAT || activeTab == Tab.GROUPS)
                && (input.key() == GLFW.GLFW_KEY_ENTER || input.key() == GLFW.GLFW_KEY_KP_ENTER)) {
            sendCurrentMessage();
            return true;
        }
        return super.keyPressed(input);
    }

    /**
     * Escape closes the screen only when no modal is open; with a modal open, keys go to it
     * through keyPressed. The game is not paused while this screen is shown.
     */
    @Override public boolean shouldCloseOnEsc() { return !modal.isOpen(); }
    @Override public boolean isPauseScreen() { return false; }
}
