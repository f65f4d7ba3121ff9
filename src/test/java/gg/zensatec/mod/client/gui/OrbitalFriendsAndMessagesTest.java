/*
 * Exercises friends, requests, profiles, the quick menu, quick reply, direct messages, reports,
 * moderation and the rules for unread and typing, through the client's screens and
 * OrbitalSocialNetwork. Peer connections act as the other players, and the test backend's
 * snapshots and reports confirm what reached the server. The helpers read texts from a settled
 * frame and click at their drawn positions, find widgets by label, and type into edit boxes as a
 * player would. Tests remove the friends, groups, blocks and ranks they created before ending, and
 * most reset the screen in a finally block, so later tests start from an empty social state.
 */
package gg.zensatec.mod.client.gui;

import static gg.zensatec.mod.TestGame.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import gg.zensatec.mod.Peer;
import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork.Message;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.backend.SocialBackend;
import standin.game.Game;

/** Friends and messages (J08-J19) through the mod's screens against the backend replacement, the other side spoken for by peers. */
class OrbitalFriendsAndMessagesTest {
    /**
     * The confirmation drawn after every accepted report in the reports test.
     */
    private static final String REPORTED = "Report received. Thank you for helping keep Orbital safe.";

    private static OrbitalSocialNetwork connected() {
        TestGame.start();
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        if (!network.isConnected()) network.reconnectNow();
        // Waits only for the connection, not for account state, which these tests don't read.
        TestGame.until(network::isConnected);
        return network;
    }

    /** A peer who is the local player's friend since the given number of days. */
    private static Peer friend(String name, int days) throws Exception {
        Peer peer = new Peer(name);
        // Zero days makes the friendship brand new. The quick profile test relies on that to see
        // Gift inactive until the friendship is backdated.
        TestGame.backend().befriend("Player", name, Instant.now().minus(Duration.ofDays(days)));
        TestGame.until(() -> OrbitalSocialNetwork.get().friend(name) != null);
        return peer;
    }

    /** The peer creates a group with the local player in it; returns its id. */
    private static long group(Peer owner, String name) {
        // The group's members list holds only the local player, besides its owner.
        JsonArray members = new JsonArray();
        members.add("Player");
        owner.send("group_create", "name", name, "members", members);
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        TestGame.until(() -> network.groups().stream().anyMatch(g -> g.name().equals(name)));
        // Returns the first group with this name, so names must differ between tests that are
        // still in the group.
        return network.groups().stream().filter(g -> g.name().equals(name)).findFirst().orElseThrow().id();
    }

    private static void open(Screen screen) {
        Game.minecraft().gui.setScreen(screen);
        // One tick lets the new screen initialise and lay out its widgets before anything looks
        // them up.
        Game.tick(1);
    }

    /** The texts with this label in a frame at rest: a screen's intro animation first moves what it draws off its hit areas. */
    private static List<DrawnText> texts(String text) {
        TestGame.settled();
        return Game.frameTexts().stream().filter(t -> t.text().equals(text)).toList();
    }

    private static boolean drawn(String text) { return !texts(text).isEmpty(); }

    private static void untilDrawn(String text) { TestGame.until(() -> drawn(text)); }

    private static DrawnText text(String text) {
        // The failure message lists all of the screen's text, to show what was drawn in place of
        // the label.
        return texts(text).stream().findFirst().orElseThrow(() -> new AssertionError("No text " + text + " in\n" + Game.screenText()));
    }

    /**
     * Clicks 2 pixels right and 3 down from the text's origin, inside its first glyph.
     */
    private static void click(DrawnText text) { Game.click(text.x() + 2, text.y() + 3); }

    /** Clicks the action drawn on the same row as this name (a row's inline buttons sit a few pixels lower). */
    private static void clickRow(String name, String action) {
        int y = text(name).y();
        // Takes the first action label drawn within 10 pixels of the name's line, which is how a
        // row's inline button is matched to its row.
        click(Game.frameTexts().stream().filter(t -> t.text().equals(action) && Math.abs(t.y() - y) <= 10).findFirst().orElseThrow());
    }

    /** Clicks the text drawn last with this label (a modal's button is drawn over the screen's). */
    private static void clickLast(String label) { click(texts(label).getLast()); }

    /** Asserts the label is drawn this far below the row's name (the row's second line), in one frame (the intro moves both). */
    private static void below(String name, String label, int dy) {
        int y = text(name).y() + dy;
        // Needs exact equality, so a row layout that shifts the second line by even a pixel fails
        // here; the y is read in the same frame as the label.
        assertTrue(Game.frameTexts().stream().anyMatch(t -> t.text().equals(label) && t.y() == y), () -> label + " on " + name + "'s row in\n" + Game.screenText());
    }

    /**
     * A label counts as visible only if the screen has a widget with it, whether or not that
     * widget is active.
     */
    private static boolean visible(String label) { return Game.widget(label) != null; }

    private static String value(String label) { return ((EditBox) widget(label)).getValue(); }

    /** Focuses the box, empties it as a player would and types the text. */
    private static void typeInto(String label, String value) {
        EditBox box = (EditBox) widget(label);
        // Clicks inside the box to focus it, then End and one backspace per character. A value of
        // "6" takes one backspace, and an empty box takes none.
        Game.click(box.getX() + 4, box.getY() + 9);
        Game.press(GLFW.GLFW_KEY_END);
        for (int i = box.getValue().length(); i > 0; i--) Game.press(GLFW.GLFW_KEY_BACKSPACE);
        Game.type(value);
    }

    private static boolean hasDm(Peer peer, String from, String text) {
        try {
            peer.await("dm", p -> p.get("from").getAsString().equals(from) && p.get("text").getAsString().equals(text));
            return true;
        } catch (AssertionError none) {
            return false;
        }
    }

    private static String refused(Peer peer, String action) {
        // Waits for a failed action_result for this action and returns the server's message.
        return peer.await("action_result", p -> p.get("action").getAsString().equals(action) && !p.get("success").getAsBoolean()).get("message").getAsString();
    }

    private static List<String> texts(List<Message> messages) { return messages.stream().map(Message::text).toList(); }

    @Test
    void friendsTabListsOnlineFirstWithPresenceUnreadAndSearchAndBlockRemoveChatAndProfileFromARow() throws Exception {
        OrbitalSocialNetwork network = connected();
        try (Peer ann = friend("Ann6", 0); Peer cid = friend("Cid6", 0)) {
            // This peer disconnects at once, so the friend shows as offline.
            friend("Bea6", 0).close();
            TestGame.until(() -> !network.friend("Bea6").online());
            cid.send("dm", "target", "Player", "text", "unread one");
            // The incoming DM gives one unread message, which shows as a badge on that row.
            TestGame.until(() -> network.unreadCount("Cid6") == 1);
            open(new OrbitalSocialScreen(new TitleScreen()));
            long online = network.friends().stream().filter(OrbitalSocialNetwork.Friend::online).count();
            // The header counts come from the client's own friend list, so friends left over from
            // other tests don't break the check.
            assertTrue(drawn(online + " online") && drawn(network.friends().size() + " total friends"));
            typeInto("Search", "6");
            // Sorting by y checks the drawn order: both online friends come before the offline
            // one.
            assertEquals(List.of("Ann6", "Cid6", "Bea6"), Game.frameTexts().stream().filter(t -> t.text().matches("(Ann|Bea|Cid)6"))
                    .sorted(Comparator.comparingInt(DrawnText::y)).map(DrawnText::text).toList());
            below("Bea6", "Offline", 14);
            below("Ann6", "Online", 14);
            // The unread badge sits 7 pixels below the name, while the presence line is at 14.
            below("Cid6", "1", 7);
            typeInto("Search", "zz6");
            assertTrue(drawn("No matching friends"));
            typeInto("Search", "6");

            // Block asks first while Confirmations is on; Remove does not ask while it is off.
            clickRow("Bea6", "Block");
            untilDrawn("Block player?");
            clickLast("Block");
            // Blocking also ends the friendship, which is why friend() returns null.
            TestGame.until(() -> network.isBlocked("Bea6") && network.friend("Bea6") == null);
            // Reconnecting as the blocked player shows that the server refuses both its DM and its
            // friend request, with these messages.
            try (Peer bea = new Peer("Bea6")) {
                bea.send("dm", "target", "Player", "text", "let me talk");
                assertEquals("You can't message Player.", refused(bea, "dm"));
                bea.send("friend_request", "target", "Player");
                assertEquals("Player is not accepting friend requests.", refused(bea, "friend_request"));
            }
            // Confirmations is turned off just for the Remove click and turned back on in finally,
            // so later tests get the confirm dialogs.
            OrbitalSettings.get().setConfirmations(false);
            try {
                clickRow("Ann6", "Remove");
                TestGame.until(() -> network.friend("Ann6") == null);
                assertFalse(drawn("Remove friend?"));
            } finally {
                OrbitalSettings.get().setConfirmations(true);
            }
            clickRow("Cid6", "Chat");
            untilDrawn("unread one");
            // Opening the chat from the row marks its messages read, so the count drops to 0.
            assertEquals(0, network.unreadCount("Cid6"));
            // Going back to the Friends tab and clicking the name opens the quick profile rather
            // than the chat.
            click(text("Friends"));
            click(text("Cid6"));
            assertInstanceOf(OrbitalFriendQuickProfileScreen.class, Game.screen());
            network.unblockUser("Bea6");
            network.removeFriend("Cid6");
        } finally {
            open(null);
        }
    }

    @Test
    void addFriendChecksTheNameYourselfFriendsPendingAndOfflineThenShowsTheServerAnswer() throws Exception {
        OrbitalSocialNetwork network = connected();
        // One friend, one stranger and one player with a pending request cover each local check
        // below.
        try (Peer dee = friend("Dee6", 0); Peer eve = new Peer("Eve6"); Peer fay = new Peer("Fay6")) {
            fay.send("friend_request", "target", "Player");
            TestGame.until(() -> network.hasPendingRequest("Fay6"));
            open(new OrbitalSocialScreen(new TitleScreen()));
            Game.click("Add Friend");
            assertInstanceOf(OrbitalAddFriendScreen.class, Game.screen());
            String invalid = "Enter a valid username (3-16 letters, digits or _).";
            // The checks ignore case: "PLAYER" is refused as the local player and "dee6" as an
            // existing friend. "ab" is shorter than 3 characters and "bad-name" has a hyphen.
            String[][] checks = {{"ab", invalid}, {"bad-name", invalid}, {"PLAYER", "You can't add yourself."},
                    {"dee6", "That player is already your friend."}, {"Fay6", "A friend request is already pending."}};
            for (String[] check : checks) {
                typeInto("Username", check[0]);
                Game.click("Send Request");
                assertTrue(drawn(check[1]), check[0]);
            }
            // Non-ASCII letters pass the screen's check; the server's refusal shows in red and the name stays.
            typeInto("Username", "Zoë_6");
            Game.click("Send Request");
            // Red (0xFFFF7777) marks the server's refusal, and the typed name stays in the box so
            // it can be corrected.
            TestGame.until(() -> texts("No Orbital player named Zoë_6.").stream().anyMatch(t -> t.color() == 0xFFFF7777));
            assertEquals("Zoë_6", value("Username"));
            typeInto("Username", "Eve6");
            Game.click("Send Request");
            // Green (0xFF77FF99) marks success, and the box is emptied.
            TestGame.until(() -> texts("Friend request sent to Eve6.").stream().anyMatch(t -> t.color() == 0xFF77FF99));
            assertEquals("", value("Username"));
            eve.await("snapshot", p -> p.getAsJsonArray("incoming").toString().contains("Player"));
            // The lowercase name now matches the pending outgoing request and is refused locally.
            typeInto("Username", "eve6");
            Game.click("Send Request");
            assertTrue(drawn("A friend request is already pending."));

            // After the stop, the screen refuses locally instead of sending.
            network.stop();
            typeInto("Username", "Gil6");
            Game.click("Send Request");
            assertTrue(drawn("Not connected to Orbital. Try again once you are online."));
            network.reconnectNow();
            // Send Request is disabled while offline, so the test waits for the reconnect to
            // enable it again.
            TestGame.until(() -> network.isConnected() && widget("Send Request").active);
            network.cancelFriendRequest("Eve6");
            network.declineFriendRequest("Fay6");
            network.removeFriend("Dee6");
            TestGame.until(() -> !network.hasPendingRequest("Eve6") && !network.hasPendingRequest("Fay6"));
        } finally {
            open(null);
        }
    }

    @Test
    void requestsTabAcceptsDeclinesCancelsAndUnblocksAndARowOpensTheProfile() throws Exception {
        OrbitalSocialNetwork network = connected();
        // Two incoming requests, one outgoing and one block fill each section of the Requests tab.
        try (Peer gus = new Peer("Gus6"); Peer hal = new Peer("Hal6"); Peer ida = new Peer("Ida6"); Peer jon = new Peer("Jon6")) {
            gus.send("friend_request", "target", "Player");
            hal.send("friend_request", "target", "Player");
            network.sendFriendRequest("Ida6");
            network.blockUser("Jon6");
            TestGame.until(() -> network.hasPendingRequest("Gus6") && network.hasPendingRequest("Hal6") && network.hasPendingRequest("Ida6") && network.isBlocked("Jon6"));
            open(OrbitalSocialScreen.requests(new TitleScreen()));
            DrawnText tab = text("Requests");
            // The incoming count is drawn as a badge above and to the right of the tab's label.
            assertTrue(texts(Long.toString(network.incomingRequestCount())).stream().anyMatch(t -> t.y() < tab.y() && t.x() > tab.x()), "incoming count on the tab");
            below("Gus6", "Wants to be your friend", 14);
            below("Ida6", "Request sent", 14);
            assertTrue(drawn("Blocked Players"));

            // Clicking a name opens the full profile, and onClose returns to the Requests tab for
            // the row actions.
            click(text("Hal6"));
            assertInstanceOf(OrbitalProfileScreen.class, Game.screen());
            Game.screen().onClose();
            clickRow("Gus6", "Accept");
            TestGame.until(() -> network.isFriend("Gus6"));
            clickRow("Hal6", "Decline");
            clickRow("Ida6", "Cancel");
            clickRow("Jon6", "Unblock");
            TestGame.until(() -> !network.isBlocked("Jon6") && !network.hasPendingRequest("Hal6") && !network.hasPendingRequest("Ida6"));
            SocialBackend backend = TestGame.backend();
            // The declined peer has no outgoing request and no friend, the cancelled peer has no
            // incoming request, and the unblocked peer's own block list is empty.
            assertTrue(backend.snapshot("Hal6").getAsJsonArray("outgoing").isEmpty() && backend.snapshot("Hal6").getAsJsonArray("friends").isEmpty());
            assertTrue(backend.snapshot("Ida6").getAsJsonArray("incoming").isEmpty() && backend.snapshot("Jon6").getAsJsonArray("blocked").isEmpty());
            assertFalse(drawn("Jon6"));
            network.removeFriend("Gus6");
        } finally {
            open(null);
        }
    }

    @Test
    void quickProfileShowsStatusAndCosmeticsOrPrivacyAndEnablesEachButtonByItsCondition() throws Exception {
        OrbitalSocialNetwork network = connected();
        // Leaving every group first means Invite to Group starts disabled, because there is no
        // group to invite to.
        network.groups().forEach(g -> network.leaveGroup(g.id()));
        TestGame.until(() -> network.groups().isEmpty());
        try (Peer kim = friend("Kim6", 0)) {
            kim.send("purchase_cosmetic", "cosmetic_id", "cape_chicken", "equip", true);
            // The purchase is made by the friend, so the client learns of it only when the
            // friend's equipped CAPE slot arrives.
            TestGame.until(() -> "cape_chicken".equals(network.friend("Kim6").equipped().get("CAPE")));
            open(new OrbitalFriendQuickProfileScreen(new TitleScreen(), network.friend("Kim6")));
            assertTrue(drawn("Online") && drawn("• Chicken Cape"));
            assertTrue(widget("Message").active && widget("View Profile").active);
            // A brand-new friendship, no shared server and no group keep these three disabled.
            assertFalse(widget("Gift").active || widget("Join Shared Server").active || widget("Invite to Group").active);

            // Gifting after a day of friendship, a shared server, a group to invite to; privacy hides status and cosmetics.
            TestGame.backend().befriend("Player", "Kim6", Instant.now().minus(Duration.ofDays(2)));
            // Hiding status and cosmetics replaces them with the privacy texts. The favourite
            // server sent with the update enables Join Shared Server.
            JsonObject privacy = new JsonObject();
            privacy.addProperty("show_online", false);
            privacy.addProperty("show_cosmetics", false);
            kim.send("profile_update", "favorite_server", "play.example.net", "privacy", privacy);
            long groupId = group(kim, "Kim's six");
            // All of these changes reach the open screen without reopening it.
            TestGame.until(() -> drawn("Status private") && drawn("Hidden by this player's privacy settings") && widget("Gift").active
                    && widget("Join Shared Server").active && widget("Invite to Group").active);
            Game.click("Message");
            assertInstanceOf(OrbitalSocialScreen.class, Game.screen());
            TestGame.until(() -> visible("Send"));
            Game.screen().onClose();
            // Removing the friend while the profile is open turns it into "no longer available"
            // and disables the buttons that need a friend.
            network.removeFriend("Kim6");
            untilDrawn("Friend no longer available");
            TestGame.until(() -> !widget("Message").active && !widget("View Profile").active && !widget("Gift").active);
            network.leaveGroup(groupId);
        } finally {
            open(null);
        }
    }

    @Test
    void activityPagesFriendsWithOnlineStateAndOpensProfilesAndMessages() throws Exception {
        OrbitalSocialNetwork network = connected();
        Peer[] peers = new Peer[9];
        for (int i = 0; i < peers.length; i++) peers[i] = friend("Act" + i + "_6", 0);
        // Only the last peer is closed, so exactly one of the nine friends is offline.
        peers[8].close();
        TestGame.until(() -> !network.friend("Act8_6").online());
        try {
            open(new OrbitalFriendsActivityScreen(new TitleScreen()));
            // Eight friends fit on a page, so the page count rounds up: 9 friends give (9 + 7) / 8
            // = 2 pages.
            int pages = (network.friends().size() + 7) / 8;
            assertTrue(drawn("Page 1 / " + pages) && pages >= 2);
            // Clicking Next two more times than there are pages checks that paging stops at the
            // last page.
            for (int i = 0; i < pages + 2; i++) Game.click("Next >");
            assertTrue(drawn("Page " + pages + " / " + pages), "Next stops at the last page");
            // The offline friend may be on any page, so the test pages back until its name is
            // drawn.
            for (int i = 0; i < pages && !drawn("Act8_6"); i++) Game.click("< Prev");
            below("Act8_6", "Offline", 12);
            click(text("Act8_6"));
            assertInstanceOf(OrbitalProfileScreen.class, Game.screen());
            Game.screen().onClose();
            Game.click("Messages");
            assertInstanceOf(OrbitalSocialScreen.class, Game.screen());
            assertTrue(drawn("DIRECT MESSAGES"));
        } finally {
            // Every peer is closed and removed, even if an assertion failed part way through.
            for (Peer peer : peers) {
                peer.close();
                network.removeFriend(peer.name);
            }
            open(null);
        }
    }

    @Test
    void quickMenuListsFriendsThenGroupsAndRoutesEachPartOfARow() throws Exception {
        OrbitalSocialNetwork network = connected();
        // The J key is pressed from inside a joined world, which leaveWorld ends in finally.
        Game.joinWorld();
        try (Peer lou = friend("Lou6", 0)) {
            long id = group(lou, "Lou's six");
            // The group message gives the group one unread message before the menu opens.
            lou.send("group_message", "group_id", id, "text", "hi");
            TestGame.until(() -> network.group(id).unread() == 1);
            Game.press(GLFW.GLFW_KEY_J);
            Game.tick(1);
            Screen menu = assertInstanceOf(OrbitalFriendQuickMenuScreen.class, Game.screen());
            assertTrue(drawn("Connected"));
            // The list holds friends before groups, so the test pages up to 30 times until the
            // friend's row is drawn.
            for (int i = 0; i < 30 && !drawn("Lou6"); i++) Game.click(">");
            below("Lou6", "Direct message • Online", 13);
            clickRow("Lou6", "Message >");
            assertInstanceOf(OrbitalSocialScreen.class, Game.screen());
            TestGame.until(() -> visible("Send"));
            Game.screen().onClose();
            // Closing the chat must return to the very same menu instance, not a new one.
            assertSame(menu, Game.screen());
            click(text("Lou6"));
            assertInstanceOf(OrbitalFriendQuickProfileScreen.class, Game.screen());
            Game.screen().onClose();
            for (int i = 0; i < 30 && !drawn("Lou's six"); i++) Game.click(">");
            click(text("Lou's six"));
            assertInstanceOf(OrbitalSocialScreen.class, Game.screen());
            // Opening the group from the menu marks its message read.
            TestGame.until(() -> network.group(id).unread() == 0);
            Game.screen().onClose();
            Game.click("Open Social");
            assertInstanceOf(OrbitalSocialScreen.class, Game.screen());
            network.leaveGroup(id);
            network.removeFriend("Lou6");
        } finally {
            open(null);
            Game.leaveWorld();
        }
    }

    @Test
    void directMessagesSendTrimmedOnceWithReceiptsTypingUnreadToastSearchAndEmoji() throws Exception {
        OrbitalSocialNetwork network = connected();
        try (Peer mia = friend("Mia6", 0)) {
            open(new OrbitalSocialScreen(new TitleScreen(), "Mia6"));
            untilDrawn("Say hello to Mia6.");
            // The padded text must reach the peer trimmed. Typing alone sends a typing start, and
            // sending the message sends the typing stop.
            typeInto("Message", "  hello Mia  ");
            Game.tick(1);
            mia.await("typing", p -> p.get("typing").getAsBoolean());
            Game.press(GLFW.GLFW_KEY_ENTER);
            assertTrue(hasDm(mia, "Player", "hello Mia"));
            mia.await("typing", p -> !p.get("typing").getAsBoolean());
            untilDrawn("Sent");
            // The peer's read receipt turns the last message's "Sent" into "Read".
            mia.send("message_read", "target", "Player");
            untilDrawn("Read");
            mia.send("typing", "target", "Player", "typing", true);
            untilDrawn("Typing...");
            // A message that comes in while the chat is open ends the typing and is marked read.
            mia.send("dm", "target", "Player", "text", "first from mia");
            untilDrawn("first from mia");
            assertFalse(drawn("Typing..."));
            TestGame.until(() -> network.conversation("Mia6").getLast().read());
            assertEquals(List.of("hello Mia", "first from mia"), texts(network.conversation("Mia6")));
            typeInto("Message", "by button");
            Game.click("Send");
            assertTrue(hasDm(mia, "Player", "by button"));

            // The search ignores case, so "FIRST" finds "first from mia" and hides the other
            // messages.
            typeInto("Search conversation", "FIRST");
            assertTrue(drawn("first from mia") && !drawn("by button"));
            typeInto("Search conversation", "nothing like it");
            assertTrue(drawn("No matching messages"));
            typeInto("Search conversation", "");

            typeInto("Message", "");
            Game.click("☺");
            untilDrawn("EMOJI  •  Faces");
            // The last drawn emoji is taken because the picker is drawn over the screen.
            click(texts("😃").getLast());
            assertEquals("😃", value("Message"));
            ((EditBox) widget("Message")).setValue("x".repeat(499));
            // The box holds 499 characters, and this emoji is two UTF-16 chars, so adding it would
            // reach 501, past the 500 limit, and it is dropped.
            click(texts("😃").getLast());
            assertEquals(499, value("Message").length(), "an emoji past 500 chars is dropped");

            click(text("Friends"));
            // A return from a child screen keeps the tab picked since the screen opened on Mia's chat.
            Game.click("Activity");
            Game.click("Back");
            assertTrue(visible("Activity") && !visible("Send"));
            // With the chat closed, the DM counts as unread and becomes a notification whose
            // action opens that chat.
            mia.send("dm", "target", "Player", "text", "while away");
            TestGame.until(() -> network.unreadCount("Mia6") == 1);
            // The test expects the newest notification at the front of the history.
            OrbitalNotifications.HistoryEntry toast = OrbitalNotifications.get().history().getFirst();
            assertEquals(List.of("MESSAGE", "Message from Mia6", "while away", "CHAT", "Mia6"), List.of(toast.kind(), toast.title(), toast.message(), toast.action(), toast.target()));
            click(text("Chat"));
            TestGame.until(() -> network.conversation("Mia6").getLast().read());
            // Removing the friend closes the chat, so its Message box goes away.
            network.removeFriend("Mia6");
            TestGame.until(() -> !visible("Message"));
        } finally {
            open(null);
        }
    }

    @Test
    void quickReplyAnswersTheLastSenderAndWaitsWhileOfflineOrBlocked() throws Exception {
        OrbitalSocialNetwork network = connected();
        // The apostrophe key is pressed from inside a joined world.
        Game.joinWorld();
        try (Peer max = friend("Max6", 0)) {
            max.send("dm", "target", "Player", "text", "where are you?");
            // Quick reply targets the sender of the last incoming message, so that sender must be
            // recorded before the key is pressed.
            TestGame.until(() -> "Max6".equals(OrbitalQuickReplyScreen.lastIncomingSender()));
            Game.press(GLFW.GLFW_KEY_APOSTROPHE);
            Game.tick(1);
            assertInstanceOf(OrbitalQuickReplyScreen.class, Game.screen());
            assertTrue(drawn("Quick reply to Max6"));
            // Send stays disabled until the reply has text.
            assertFalse(widget("Send").active);
            typeInto("Reply", "  on my way ");
            Game.tick(1);
            assertTrue(widget("Send").active);
            network.stop();
            // Going offline disables Send on the open screen, and reconnecting enables it again
            // with the draft kept.
            untilDrawn("Offline - reply unavailable");
            assertFalse(widget("Send").active);
            network.reconnectNow();
            TestGame.until(() -> network.isConnected() && widget("Send").active);
            Game.click("Send");
            // The reply arrives trimmed, and the screen then closes.
            assertTrue(hasDm(max, "Player", "on my way"));
            assertNull(Game.screen());

            Game.press(GLFW.GLFW_KEY_APOSTROPHE);
            Game.tick(1);
            // Full chat opens the social screen on the same conversation.
            Game.click("Full chat");
            assertInstanceOf(OrbitalSocialScreen.class, Game.screen());
            TestGame.until(() -> drawn("on my way") && visible("Send"));
            Game.screen().onClose();
            open(new OrbitalQuickReplyScreen(null, "Max6"));
            typeInto("Reply", "blocked now");
            // Blocking the target disables Send and clears the remembered last sender.
            network.blockUser("Max6");
            TestGame.until(() -> network.isBlocked("Max6") && !widget("Send").active);
            assertFalse("Max6".equals(OrbitalQuickReplyScreen.lastIncomingSender()));
            network.unblockUser("Max6");
        } finally {
            open(null);
            Game.leaveWorld();
        }
    }

    @Test
    void reportsOfAPlayerADirectMessageAndAGroupMessageAreConfirmedAndRecordedByTheBackend() throws Exception {
        OrbitalSocialNetwork network = connected();
        // Only the reports added after this count are compared, since earlier tests may have left
        // some.
        int before = TestGame.backend().reports().size();
        try (Peer ned = friend("Ned6", 0)) {
            ned.send("dm", "target", "Player", "text", "buy cheap crystals");
            TestGame.until(() -> !network.conversation("Ned6").isEmpty());
            long dmId = network.conversation("Ned6").getLast().id();
            open(new OrbitalSocialScreen(new TitleScreen(), "Ned6"));
            TestGame.until(() -> visible("Report Msg"));
            Game.click("Report Msg");
            assertTrue(drawn("Direct message"));
            // The reason button cycles, so one click moves from Spam to Harassment.
            Game.click("Reason: Spam");
            assertTrue(visible("Reason: Harassment"));
            // The padded details are stored trimmed, as the record check below shows.
            typeInto("Details", " scam link ");
            Game.click("Submit");
            untilDrawn("Send this report to Orbital moderation?");
            // The modal's Submit is drawn after the screen's, so the last match is the confirm
            // button.
            clickLast("Submit");
            untilDrawn(REPORTED);
            // Submit stays disabled after a successful report.
            assertFalse(widget("Submit").active);

            open(OrbitalProfileScreen.player(null, "Ned6", ned.uuid.toString()));
            // The player report keeps the default reason and empty details, with no message or
            // group id.
            Game.click("Report");
            Game.click("Submit");
            clickLast("Submit");
            untilDrawn(REPORTED);

            long groupId = group(ned, "Ned's six");
            ned.send("group_message", "group_id", groupId, "text", "spam spam");
            TestGame.until(() -> !network.group(groupId).messages().isEmpty());
            long groupMessageId = network.group(groupId).messages().getLast().id();
            open(OrbitalSocialScreen.group(new TitleScreen(), groupId));
            TestGame.until(() -> visible("Report Msg"));
            Game.click("Report Msg");
            Game.click("Submit");
            clickLast("Submit");
            untilDrawn(REPORTED);

            List<SocialBackend.Report> all = TestGame.backend().reports();
            // Each record is joined as reporter, kind, target, category, details, target id and
            // group id, so empty details leave two spaces and missing ids read 0.
            assertEquals(List.of("Player dm Ned6 harassment scam link " + dmId + " 0", "Player player Ned6 spam  0 0",
                            "Player group_message Ned6 spam  " + groupMessageId + " " + groupId),
                    all.subList(before, all.size()).stream().map(r -> String.join(" ", r.reporter(), r.kind(), r.target(), r.category(), r.details(),
                            Long.toString(r.targetId()), Long.toString(r.groupId()))).toList());

            // A refused report shows the server's answer and can be sent again.
            open(OrbitalReportScreen.player(null, "Nobody_6"));
            Game.click("Submit");
            clickLast("Submit");
            // Submit is disabled while the report is pending and is enabled again once the refusal
            // arrives.
            assertFalse(widget("Submit").active);
            untilDrawn("No Orbital player named Nobody_6.");
            assertTrue(widget("Submit").active);
            network.leaveGroup(groupId);
            network.removeFriend("Ned6");
        } finally {
            open(null);
        }
    }

    @Test
    void moderatorDeletesTheNewestMessageOfTheOtherSideForBoth() throws Exception {
        OrbitalSocialNetwork network = connected();
        try (Peer oli = friend("Oli6", 0)) {
            oli.send("dm", "target", "Player", "text", "keep this");
            oli.send("dm", "target", "Player", "text", "delete this");
            TestGame.until(() -> network.conversation("Oli6").size() == 2);
            open(new OrbitalSocialScreen(new TitleScreen(), "Oli6"));
            TestGame.until(() -> visible("Report Msg"));
            // Delete Msg appears only for a moderator, and it shows on the open screen as soon as
            // the rank arrives.
            assertFalse(visible("Delete Msg"));
            TestGame.backend().setRanks("Player", "MODERATOR");
            TestGame.until(() -> visible("Delete Msg"));
            Game.click("Delete Msg");
            untilDrawn("Remove this message for all Orbital clients?");
            clickLast("Delete");
            untilDrawn("Message deleted.");
            // The newest message from the other side is removed, and the older one stays.
            TestGame.until(() -> network.conversation("Oli6").size() == 1);
            assertEquals("keep this", network.conversation("Oli6").getFirst().text());
            // The peer's snapshot confirms the deletion on the other side.
            oli.await("snapshot", p -> p.getAsJsonArray("messages").size() == 1);
            network.removeFriend("Oli6");
        } finally {
            // Calling setRanks with no ranks removes the moderator rank, and the test waits for
            // the client to see that.
            TestGame.backend().setRanks("Player");
            TestGame.until(() -> !OrbitalSocialNetwork.get().selfRanks().contains("MODERATOR"));
            open(null);
        }
    }

    @Test
    void sendMessageTrimsCutsAt500AndSendsNothingBlank() throws Exception {
        OrbitalSocialNetwork network = connected();
        List<String> refused = new CopyOnWriteArrayList<>();
        // The listener records any refused dm, so the test can show that neither the blank send
        // nor the 600-character send was refused.
        OrbitalSocialNetwork.Listener listener = new OrbitalSocialNetwork.Listener() {
            @Override public void onActionResult(String action, boolean success, String message) { if (action.equals("dm") && !success) refused.add(message); }
        };
        network.addListener(listener);
        try (Peer quin = friend("Quin6", 0)) {
            // A blank message is sent not at all. The tabbed text is trimmed to "padded", and 601
            // characters are trimmed to 600 and then cut to 500.
            network.sendMessage("Quin6", "   ");
            network.sendMessage("Quin6", "\t padded \n");
            network.sendMessage("Quin6", " " + "y".repeat(600));
            assertTrue(hasDm(quin, "Player", "padded"));
            assertTrue(hasDm(quin, "Player", "y".repeat(500)));
            // Two messages, not three, prove that the blank one was never sent.
            TestGame.until(() -> network.conversation("Quin6").size() == 2);
            assertEquals(List.of(), refused);
            network.removeFriend("Quin6");
        } finally {
            // Removing the listener keeps it from collecting results in later tests.
            network.removeListener(listener);
        }
    }

    @Test
    void unreadCountsOnlyIncomingMessagesOutsideTheOpenChatAndNotFromMutedPlayersAndSnapshotsKeepTheServerCount() throws Exception {
        OrbitalSocialNetwork network = connected();
        try (Peer ray = friend("Ray6", 0)) {
            // An empty active conversation means no chat is open, so incoming messages count as
            // unread.
            network.setActiveConversation("");
            ray.send("dm", "target", "Player", "text", "one");
            ray.send("dm", "target", "Player", "text", "two");
            // Names ignore case here, so "RAY6" reads the same count.
            TestGame.until(() -> network.unreadCount("RAY6") == 2);
            // The player's own message does not add to the unread count.
            network.sendMessage("Ray6", "mine");
            TestGame.until(() -> network.conversation("Ray6").size() == 3);
            assertEquals(2, network.unreadCount("Ray6"));
            // Opening the chat clears the count locally; the next snapshot (here after a presence change) brings the server's back...
            network.setActiveConversation("Ray6");
            network.setActiveConversation("");
            assertEquals(0, network.unreadCount("Ray6"));
            ray.send("presence", "presence", "Busy");
            TestGame.until(() -> network.unreadCount("Ray6") == 2);
            // ...but never for the open chat, where new messages don't count either.
            network.setActiveConversation("Ray6");
            ray.send("dm", "target", "Player", "text", "three");
            ray.send("presence", "presence", "Away");
            TestGame.until(() -> network.conversation("Ray6").size() == 4 && "Away".equals(network.friend("Ray6").presence()));
            assertEquals(0, network.unreadCount("Ray6"));
            network.setActiveConversation("");
            // A muted player's messages reach neither the chat nor the count.
            network.muteUser("Ray6");
            TestGame.until(() -> network.isMuted("Ray6"));
            ray.send("dm", "target", "Player", "text", "muted");
            ray.send("presence", "presence", "Muted");
            // The presence change arrives after the muted DM, so once it is seen the DM must have
            // been dropped.
            TestGame.until(() -> "Muted".equals(network.friend("Ray6").presence()));
            assertFalse(texts(network.conversation("Ray6")).contains("muted"));
            assertEquals(0, network.unreadCount("Ray6"));
            network.unmuteUser("Ray6");
            network.removeFriend("Ray6");
        }
    }

    @Test
    void typingLasts2200msUnlessStoppedOrAMessageArrivesAndReadMarksGoOutAtMostEvery750ms() throws Exception {
        OrbitalSocialNetwork network = connected();
        try (Peer sam = friend("Sam6", 0)) {
            sam.send("typing", "target", "Player", "typing", true);
            TestGame.until(() -> network.isTyping("sam6"));
            // The window of 1.8 to 5 seconds allows for polling delay around the 2.2-second
            // timeout.
            long shown = System.currentTimeMillis();
            TestGame.until(() -> !network.isTyping("Sam6"));
            long lasted = System.currentTimeMillis() - shown;
            assertTrue(lasted >= 1800 && lasted < 5000, "typing shown about 2.2 s, was " + lasted);
            sam.send("typing", "target", "Player", "typing", true);
            TestGame.until(() -> network.isTyping("Sam6"));
            sam.send("typing", "target", "Player", "typing", false);
            TestGame.until(() -> !network.isTyping("Sam6"));
            sam.send("typing", "target", "Player", "typing", true);
            TestGame.until(() -> network.isTyping("Sam6"));
            // An arriving message ends the typing at once, without waiting for the timeout.
            sam.send("dm", "target", "Player", "text", "done typing");
            TestGame.until(() -> !network.conversation("Sam6").isEmpty());
            assertFalse(network.isTyping("Sam6"));

            long first = System.currentTimeMillis();
            // The first mark goes out, and the peer sees it.
            network.markRead("Sam6");
            sam.await("messages_read", p -> true);
            sam.send("dm", "target", "Player", "text", "again");
            while (network.conversation("Sam6").size() < 2) Thread.sleep(5);
            // The test skips itself when the machine is too slow to finish the second message well
            // within the 750 ms window.
            Assumptions.assumeTrue(System.currentTimeMillis() - first < 600, "the machine is too slow for this timing");
            // The local count clears at once, but this second mark falls inside 750 ms of the
            // first, so the server still counts one unread.
            network.markRead("Sam6");
            assertEquals(0, network.unreadCount("Sam6"));
            Thread.sleep(200);
            assertEquals(1, TestGame.backend().snapshot("Player").getAsJsonObject("unread").get("Sam6").getAsInt(), "a second mark within 750 ms is not sent");
            // Sleeps until 800 ms after the first mark, past the 750 ms window, so the next mark
            // goes out and clears the server's count.
            Thread.sleep(Math.max(0, first + 800 - System.currentTimeMillis()));
            network.markRead("Sam6");
            TestGame.until(() -> !TestGame.backend().snapshot("Player").getAsJsonObject("unread").has("Sam6"));
            network.removeFriend("Sam6");
        }
    }
}
