/*
 * Exercises the notification system end to end: social events sent by a second connected peer
 * become toasts on the HUD and over open screens, clicking a toast opens the matching screen, at
 * most five toasts are drawn, repeated friend events within four seconds merge, and turning friend
 * notifications off drops the social kinds. Other tests check that history keeps the newest 250
 * entries, reads back the same through a second instance, and merges server entries under negative
 * ids. The last test checks that the notification centre lists, filters, marks read, clears and
 * runs each row's action. All tests share the OrbitalNotifications singleton, so the history tests
 * clear it before starting.
 */
package gg.zensatec.mod.client.gui;

import static gg.zensatec.mod.TestGame.drawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import gg.zensatec.mod.Peer;
import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.game.Game;

class OrbitalNotificationsTest {
    /**
     * One singleton for all tests: entries left by one test stay in history for the next unless
     * cleared.
     */
    private static final OrbitalNotifications NOTIFICATIONS = OrbitalNotifications.get();

    /**
     * Waits until the text is drawn; on timeout it rethrows with the whole screen dump so the
     * failure shows what was drawn instead.
     */
    private static void shows(String text) {
        try {
            TestGame.until(() -> drawn(text));
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not drawn; the screen: " + Game.screenText(), e);
        }
    }

    /** A left press held over one tick, as the toast poller sees a click, on the top toast. */
    private static void pressTopToast() {
        // The press spans one tick so the per-tick poll sees the button held while the cursor is
        // over the toast.
        Game.move(900, 60);
        Game.mouseDown(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        Game.tick(1);
        Game.mouseUp(GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    private static long count(String kind, String target) {
        // Counts history entries of one kind for one player, which shows whether duplicate events
        // were merged.
        return NOTIFICATIONS.history().stream().filter(e -> e.kind().equals(kind) && e.target().equals(target)).count();
    }

    @Test
    void socialEventsShowAsToastsOnTheHudAndOverScreensAndAClickOpensTheirScreen() throws Exception {
        TestGame.start();
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        TestGame.until(network::isConnected);
        Game.joinWorld();
        // Stays -1 until the group exists; the second peer block leaves the group by this id.
        long groupId = -1;
        try (Peer gina = new Peer("Gina4")) {
            gina.send("friend_request", "target", "Player");
            shows("Gina4 sent you a friend request.");
            // The toast alone must not open any screen.
            assertNull(Game.screen());
            // With no screen open the mouse belongs to the game: a press on the toast does nothing.
            pressTopToast();
            assertNull(Game.screen());
            // V opens the Vault so the same toast can be tested over an open screen, where the
            // press does reach it.
            Game.press(GLFW.GLFW_KEY_V);
            Game.tick(1);
            Screen vault = assertInstanceOf(OrbitalVaultScreen.class, Game.screen());
            assertTrue(drawn("Gina4 sent you a friend request."));
            // With a screen open the press now opens Social, and the entries for Gina4 must then
            // all be marked read.
            pressTopToast();
            assertInstanceOf(OrbitalSocialScreen.class, Game.screen());
            shows("Accept");
            assertTrue(NOTIFICATIONS.history().stream().filter(e -> e.target().equals("Gina4")).allMatch(OrbitalNotifications.HistoryEntry::read));
            Game.screen().onClose();
            // Closing Social returns to the Vault instance it was opened from.
            assertSame(vault, Game.screen());

            network.acceptFriendRequest("Gina4");
            shows("You and Gina4 are now friends.");
            gina.send("dm", "target", "Player", "text", "toast test");
            shows("Message from Gina4");
            gina.send("group_create", "name", "Crew4", "members", JsonParser.parseString("[\"Player\"]"));
            // Waits for a groups snapshot sent to the peer that lists at least one group and takes
            // the first group's id.
            groupId = gina.await("groups_snapshot", p -> p.getAsJsonArray("groups").size() > 0)
                    .getAsJsonArray("groups").get(0).getAsJsonObject().get("id").getAsLong();
            gina.send("group_message", "group_id", groupId, "text", "meet at spawn");
            shows("Gina4: meet at spawn");
            // Granting 10 crystals through the backend is expected to raise the Beta Tester toast.
            TestGame.backend().grantCrystals("Player", 10);
            shows("Beta Tester unlocked");
        }
        // Closing the peer disconnects it; waiting until it reads offline makes the reconnect
        // below a fresh online event.
        TestGame.until(() -> !network.friend("Gina4").online());
        try (Peer gina = new Peer("Gina4")) {
            shows("Gina4 is now online.");
            // Leaving the group and removing the friend returns the account to its state before
            // the test.
            network.leaveGroup(groupId);
            network.removeFriend("Gina4");
            TestGame.until(() -> network.friend("Gina4") == null);
        }
        Game.leaveWorld();
    }

    @Test
    void atMostFiveToastsShowFriendEventsMergeWithin4sAndFriendNotificationsOffDropsSocialKinds() {
        TestGame.start();
        Game.joinWorld();
        // Seven info toasts with at most five drawn: the check below expects Limit 1 and 2 gone
        // and Limit 3 to 7 drawn.
        for (int i = 1; i <= 7; i++) NOTIFICATIONS.info("Limit " + i, "");
        shows("Limit 7");
        for (int i = 1; i <= 7; i++) assertEquals(i > 2, drawn("Limit " + i), "Limit " + i);

        // The second Ivy4 online event within 4 s merges into the first; Jay4 and the request from
        // Ivy4 differ in player or kind, so they stay separate, as the three counts show.
        NOTIFICATIONS.friendOnline("Ivy4");
        NOTIFICATIONS.friendOnline("Ivy4");
        NOTIFICATIONS.friendOnline("Jay4");
        NOTIFICATIONS.friendRequest("Ivy4");
        assertEquals(1, count("FRIEND_ONLINE", "Ivy4"));
        assertEquals(1, count("FRIEND_ONLINE", "Jay4"));
        assertEquals(1, count("FRIEND_REQUEST", "Ivy4"));
        // An event older than 4 s no longer holds back the next one for that player.
        NOTIFICATIONS.mergeServerHistory(904, "FRIEND_ONLINE", "Friend came online", "Kim4 is now online.", "", "Kim4",
                System.currentTimeMillis() - 4500, true);
        // The server entry dated 4.5 s ago is outside the 4 s window, so this local online event
        // is kept, giving two Kim4 entries.
        NOTIFICATIONS.friendOnline("Kim4");
        assertEquals(2, count("FRIEND_ONLINE", "Kim4"));

        // The setting is turned back on in finally so later tests see friend toasts again.
        OrbitalSettings.get().setFriendNotifications(false);
        try {
            int before = NOTIFICATIONS.history().size();
            NOTIFICATIONS.friendRequest("Lou4");
            NOTIFICATIONS.friendOnline("Lou4");
            NOTIFICATIONS.friendAccepted("Lou4");
            NOTIFICATIONS.directMessage("Lou4", "dropped");
            NOTIFICATIONS.groupMessage(4, "Crew", "Lou4", "dropped");
            // None of the five social kinds reached history.
            assertEquals(before, NOTIFICATIONS.history().size());
            NOTIFICATIONS.giftReceived("Lou4", "Zebra");
            NOTIFICATIONS.info("Still shown", "");
            // Exactly two entries were added: the gift and the info are not dropped by this
            // setting.
            assertEquals(before + 2, NOTIFICATIONS.history().size());
            shows("Still shown");
            assertFalse(drawn("Lou4 sent you a friend request."));
        } finally {
            OrbitalSettings.get().setFriendNotifications(true);
        }
        Game.leaveWorld();
    }

    @Test
    void historyKeepsTheNewest250AcrossARestartAndMergesServerHistory() throws Exception {
        TestGame.start();
        NOTIFICATIONS.clearHistory();
        // 252 entries against a cap of 250 drop the two oldest, H1 and H2, leaving newest first
        // H252 down to H3.
        for (int i = 1; i <= 252; i++) NOTIFICATIONS.info("H" + i, "");
        List<OrbitalNotifications.HistoryEntry> history = NOTIFICATIONS.history();
        assertEquals(250, history.size());
        assertEquals("H252", history.getFirst().title());
        assertEquals("H3", history.getLast().title());
        // A second instance over the same file is what the next start of the game reads.
        Constructor<OrbitalNotifications> constructor = OrbitalNotifications.class.getDeclaredConstructor();
        // Both the constructor and loadHistory are private, so reflection opens them.
        constructor.setAccessible(true);
        OrbitalNotifications restarted = constructor.newInstance();
        Method load = OrbitalNotifications.class.getDeclaredMethod("loadHistory");
        load.setAccessible(true);
        load.invoke(restarted);
        // The saved and reloaded entries must be equal one by one, in the same order.
        assertEquals(history, restarted.history());

        NOTIFICATIONS.clearHistory();
        NOTIFICATIONS.directMessage("Max4", "hello");
        // The server entries below are dated relative to this time to sort before and after it.
        long local = NOTIFICATIONS.history().getFirst().createdAtMs();
        // The server's copy of that event replaces the local entry in place; server ids map to negative ids.
        NOTIFICATIONS.mergeServerHistory(41, "MESSAGE", "Message from Max4", "hello", "chat", "Max4", local + 1000, false);
        // The repeated call with the same server id must not add a second entry.
        NOTIFICATIONS.mergeServerHistory(41, "MESSAGE", "Message from Max4", "hello", "chat", "Max4", local + 1000, false);
        NOTIFICATIONS.mergeServerHistory(7, "GIFT_RECEIVED", "New cosmetic gift", "Max4 sent you Zebra.", "GIFTS", "", local - 60_000, true);
        // Null title, body, action and target are accepted; the title falls back to Orbital, as
        // checked below.
        NOTIFICATIONS.mergeServerHistory(8, "INFO", null, null, null, null, local + 60_000, false);
        history = NOTIFICATIONS.history();
        // Server id n becomes -(n+1): id 8 at local + 60 s is newest, giving -9 first; id 41 at
        // local + 1 s replaces the local message as -42; the gift at local - 60 s is -8 and last.
        assertEquals(List.of(-9L, -42L, -8L), history.stream().map(OrbitalNotifications.HistoryEntry::id).toList());
        assertEquals("Orbital", history.getFirst().title());
        // The action given as chat is stored upper-cased.
        assertEquals("CHAT", history.get(1).action());
        // Only the two entries merged with false in the last argument count as unread; the gift
        // came in with true.
        assertEquals(2, NOTIFICATIONS.unreadHistoryCount());
        NOTIFICATIONS.clearHistory();
    }

    @Test
    void centreListsNewestFirstFiltersMarksReadClearsAndEachRowRunsItsAction() {
        TestGame.start();
        // Earlier tests leave server-side notices, and a sign-in just before may still be merging them: all are
        // marked read on the server, the sign-in burst is let through, then the local history is cleared.
        TestGame.until(OrbitalSocialNetwork.get()::isConnected);
        OrbitalSocialNetwork.get().markNotificationRead(-1L);
        OrbitalSocialNetwork.get().requestNotificationHistory();
        // A fixed half-second wait lets any merge burst from the sign-in land before the history
        // is cleared.
        long settled = System.currentTimeMillis() + 500;
        TestGame.until(() -> System.currentTimeMillis() > settled);
        NOTIFICATIONS.clearHistory();
        // Created oldest to newest; the centre lists newest first, so rows below runs in reverse
        // of these calls.
        NOTIFICATIONS.giftReceived("Oli4", "Zebra");
        NOTIFICATIONS.directMessage("Oli4", "see you");
        NOTIFICATIONS.info("Heads up", "nothing to open");
        NOTIFICATIONS.purchaseSuccessful("Zebra");
        NOTIFICATIONS.betaTesterReward(10);
        Game.joinWorld();
        Game.press(GLFW.GLFW_KEY_N);
        Game.tick(1);
        Screen centre = assertInstanceOf(OrbitalNotificationCenterScreen.class, Game.screen());
        String[] rows = {"+10 crystals • thanks for testing Orbital!", "Zebra was added to your Vault.", "nothing to open", "see you", "Oli4 sent you Zebra."};
        shows("5 unread");
        // Each row must be drawn above the next, that is, at a smaller y.
        for (int i = 1; i < rows.length; i++) assertTrue(y(rows[i - 1]) < y(rows[i]), rows[i]);

        Game.click("Gifts");
        Game.tick(1);
        // The Gifts filter leaves only the gift row; Social below leaves only the direct message.
        assertEquals(List.of(false, false, false, false, true), listed(rows));
        Game.click("Social");
        Game.tick(1);
        assertEquals(List.of(false, false, false, true, false), listed(rows));
        Game.click("All");

        // The screen each row's click must open, in the order of rows; the plain info row stays on
        // the centre.
        Class<?>[] opens = {OrbitalProfileScreen.class, OrbitalVaultScreen.class, OrbitalNotificationCenterScreen.class, OrbitalSocialScreen.class, OrbitalCosmeticGiftScreen.class};
        for (int i = 0; i < rows.length; i++) {
            Game.click(rows[i]);
            assertInstanceOf(opens[i], Game.screen(), rows[i]);
            Game.tick(1);
            // onClose is called only when the row opened another screen, as the info row does not.
            if (Game.screen() != centre) Game.screen().onClose();
            assertSame(centre, Game.screen());
            // Each click marks its row read, so the count falls from 4 unread to All caught up
            // after the fifth.
            shows(i == rows.length - 1 ? "All caught up" : (rows.length - 1 - i) + " unread");
        }
        assertEquals(0, NOTIFICATIONS.unreadHistoryCount());

        NOTIFICATIONS.info("Fresh", "unread again");
        shows("1 unread");
        Game.click("Mark read");
        shows("All caught up");
        Game.click("Clear");
        shows("No notifications here");
        assertTrue(NOTIFICATIONS.history().isEmpty());
        Game.leaveWorld();
    }

    /** Which of these texts the list shows (toasts are drawn right of x 690). */
    private static List<Boolean> listed(String... texts) {
        // An x below 690 tells list rows apart from toasts that may draw the same text.
        return Arrays.stream(texts).map(text -> Game.frameTexts().stream().anyMatch(t -> t.text().equals(text) && t.x() < 690)).toList();
    }

    private static int y(String text) {
        // Uses the first drawn match; orElseThrow fails the test if the text is not in the frame.
        return Game.frameTexts().stream().filter(drawnText -> drawnText.text().equals(text)).findFirst().orElseThrow().y();
    }
}
