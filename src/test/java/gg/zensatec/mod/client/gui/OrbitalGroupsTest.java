/*
 * Drives group creation, group chat, group management and invites end to end through the mod's
 * screens, by clicking, typing and pressing keys on real widgets and drawn text. Each test
 * connects the social network, befriends one or two peers on the backend, and then checks results
 * on both sides: on the client through its group list and notification history, and on the peer
 * through the messages it receives. The helpers all act on whatever screen the running game has
 * open. Each test closes its screen in finally so that the next test starts with none, and it
 * leaves the groups it made or joined.
 */
package gg.zensatec.mod.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.zensatec.mod.Peer;
import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork.GroupChat;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.game.Game;

/** Groups (J20-J24) through the mod's screens against the backend replacement, the other members spoken for by peers. */
class OrbitalGroupsTest {
    /**
     * Returns only once the network reports itself connected, so callers can read
     * authenticatedUsername and send requests straight away.
     */
    private static OrbitalSocialNetwork network() {
        TestGame.start();
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        network.start();
        TestGame.until(network::isConnected);
        return network;
    }

    private static Peer friend(String name) throws Exception {
        Peer peer = new Peer(name);
        // The friendship is recorded on the backend two days in the past, and the method then
        // waits until the client's own friend list holds the name, so that screens opened
        // afterwards already list the friend.
        TestGame.backend().befriend(OrbitalSocialNetwork.get().authenticatedUsername(), name, Instant.now().minus(Duration.ofDays(2)));
        TestGame.until(() -> OrbitalSocialNetwork.get().friend(name) != null);
        return peer;
    }

    private static void open(Screen screen) {
        Game.minecraft().gui.setScreen(screen);
        // One tick lets the new screen initialise before any widget or text lookup.
        Game.tick(1);
    }

    private static List<DrawnText> texts(String text) {
        // Renders a fresh frame on every call, so the result reflects the current state. The match
        // is on the whole text, so "Gina7" does not match "Gina7 joined ...".
        Game.renderFrame();
        return Game.frameTexts().stream().filter(t -> t.text().equals(text)).toList();
    }

    private static boolean drawn(String text) { return !texts(text).isEmpty(); }

    private static void untilDrawn(String text) { TestGame.until(() -> drawn(text)); }

    /**
     * Only widgets whose message equals the label count; plain drawn text is never found here. The
     * error lists the screen's text to show what was there instead.
     */
    private static AbstractWidget widget(String label) {
        for (GuiEventListener child : Game.screen().children())
            if (child instanceof AbstractWidget w && w.getMessage().getString().equals(label)) return w;
        throw new AssertionError("No widget " + label + " in\n" + Game.screenText());
    }

    /** Focuses the box with this label and empties it, as a player selecting its text and deleting it. */
    private static void clear(String label) {
        EditBox box = (EditBox) widget(label);
        // Clicking 4 pixels inside the right edge focuses the box. END then puts the cursor after
        // the last character, so one backspace per character of the current value empties it: a
        // value of 8 characters takes 8 presses.
        Game.click(box.getX() + box.getWidth() - 4, box.getY() + 10);
        Game.press(GLFW.GLFW_KEY_END);
        for (int i = box.getValue().length(); i > 0; i--) Game.press(GLFW.GLFW_KEY_BACKSPACE);
    }

    /**
     * The 4-pixel vertical offset lands inside the text row. dx moves the click sideways; -25
     * reaches the avatar drawn left of a name.
     */
    private static void clickText(DrawnText text, int dx) { Game.click(text.x() + dx, text.y() + 4); }

    private static GroupChat group(String name) {
        // Gives null while no group of that name exists yet, which the until-loops poll on. With
        // duplicate names, the first match wins.
        return OrbitalSocialNetwork.get().groups().stream().filter(g -> g.name().equals(name)).findFirst().orElse(null);
    }

    /** The group of this name in the peer's newest groups snapshot that satisfies the test. */
    private static JsonObject peerGroup(Peer peer, String name, java.util.function.Predicate<JsonObject> test) {
        // A one-element array lets the lambda hand back the group from the snapshot that ended the
        // wait.
        JsonObject[] found = new JsonObject[1];
        peer.await("groups_snapshot", p -> {
            for (JsonElement g : p.getAsJsonArray("groups"))
                if (g.getAsJsonObject().get("name").getAsString().equals(name) && test.test(g.getAsJsonObject())) { found[0] = g.getAsJsonObject(); return true; }
            return false;
        });
        return found[0];
    }

    private static boolean hasMember(JsonObject group, String name, String role) {
        for (JsonElement m : group.getAsJsonArray("members"))
            if (m.getAsJsonObject().get("username").getAsString().equals(name) && (role == null || m.getAsJsonObject().get("role").getAsString().equals(role))) return true;
        return false;
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the screen's own class and not its superclasses.
        var field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void leaveAll(OrbitalSocialNetwork network) {
        // Leaving is asynchronous, so the method waits until the client's list is empty before
        // returning.
        network.groups().forEach(g -> network.leaveGroup(g.id()));
        TestGame.until(() -> network.groups().isEmpty());
    }

    @Test
    void newGroupCreatesTheGroupWithThePickedFriendsForEveryMember() throws Exception {
        OrbitalSocialNetwork network = network();
        String me = network.authenticatedUsername();
        try (Peer gina = friend("Gina7")) {
            open(new OrbitalSocialScreen(new TitleScreen()));
            TestGame.settled(); // the tab is drawn text: clicked where it rests after the screen's intro
            Game.click("Groups");
            Game.click("New Group");
            assertInstanceOf(OrbitalCreateGroupScreen.class, Game.screen());
            TestGame.settled(); // its friend rows are drawn text
            // Create is clicked first with an empty name, to check that the form refuses it.
            Game.click("Create");
            assertTrue(drawn("Enter a group name"));
            Game.click("Group name");
            Game.type("Gina's crew");
            // Pages forward at most 20 times until the friend is drawn, since other friends may
            // fill the earlier pages.
            for (int page = 0; page < 20 && !drawn("Gina7"); page++) Game.click(">");
            Game.click("Gina7");
            assertTrue(drawn("ADD FRIENDS  •  1 selected"));
            Game.click("Create");
            untilDrawn("Group Gina's crew created.");
            // The form is emptied, so a second click can't create the group twice.
            assertEquals("", ((EditBox) widget("Group name")).getValue());
            // Seen from Gina's snapshot: she is MEMBER, the creator is OWNER, and the count of 2
            // is the creator plus the one picked friend.
            JsonObject created = peerGroup(gina, "Gina's crew", g -> true);
            assertEquals("MEMBER", created.get("role").getAsString());
            assertTrue(hasMember(created, me, "OWNER"));
            assertEquals(2, created.getAsJsonArray("members").size());

            Game.click("<");
            assertInstanceOf(OrbitalSocialScreen.class, Game.screen());
            untilDrawn("Gina's crew");
            TestGame.settled(); // back on the Social screen, whose intro plays again
            // Clicking the group's drawn name selects it, which brings up the Manage button for
            // its owner.
            clickText(texts("Gina's crew").getFirst(), 4);
            // The owner is offered Manage.
            assertTrue(widget("Manage").visible);
            // Removes the group so that later tests don't see it.
            network.leaveGroup(group("Gina's crew").id());
        } finally {
            open(null);
        }
    }

    @Test
    void groupChatSendsWithEnterAndButtonMarksReadToastsOpensAvatarsAndLeavesAfterConfirming() throws Exception {
        OrbitalSocialNetwork network = network();
        String me = network.authenticatedUsername();
        try (Peer hugo = friend("Hugo7")) {
            // Hugo creates the group, so the local user joins as a plain member.
            JsonArray members = new JsonArray();
            members.add(me);
            hugo.send("group_create", "name", "Hugo's den", "members", members);
            TestGame.until(() -> group("Hugo's den") != null);
            long id = group("Hugo's den").id();
            hugo.send("group_message", "group_id", id, "text", "hi there");
            // One message from Hugo gives exactly one unread, and the newest history entry is its
            // toast.
            TestGame.until(() -> group("Hugo's den").unread() == 1);
            OrbitalNotifications.HistoryEntry toast = OrbitalNotifications.get().history().getFirst();
            assertEquals(List.of("GROUP_MESSAGE", "Hugo's den", "Hugo7: hi there", "GROUP", Long.toString(id)),
                    List.of(toast.kind(), toast.title(), toast.message(), toast.action(), toast.target()));

            open(OrbitalSocialScreen.group(new TitleScreen(), id));
            TestGame.until(() -> group("Hugo's den").unread() == 0);
            // Opening the group clears the unread count. The header shows 2 members, both online,
            // and the user's own MEMBER role, and Manage stays hidden for a member.
            assertTrue(drawn("2 members • 2 online • MEMBER"));
            assertFalse(widget("Manage").visible);
            // Messages that come in while the group is open are marked read, each one.
            for (String text : new String[]{"one", "two", "three"}) {
                Game.tick(1); // the open chat sees the cleared count on a tick, as a running game does before the next message
                hugo.send("group_message", "group_id", id, "text", text);
                TestGame.until(() -> group("Hugo's den").messages().getLast().text().equals(text));
                TestGame.until(() -> group("Hugo's den").unread() == 0);
            }

            Game.click("Message");
            // The padding is trimmed before sending, so Hugo receives "yo".
            Game.type("  yo  ");
            Game.press(GLFW.GLFW_KEY_ENTER);
            hugo.await("group_message", p -> p.get("from").getAsString().equals(me) && p.get("text").getAsString().equals("yo"));
            assertEquals("", ((EditBox) widget("Message")).getValue());
            Game.click("☺");
            Game.click("😄");
            Game.click("Send");
            hugo.await("group_message", p -> p.get("text").getAsString().equals("😄"));
            // Own messages raise no toast.
            TestGame.until(() -> group("Hugo's den").messages().size() == 6);
            assertEquals("Hugo7: three", OrbitalNotifications.get().history().getFirst().message());

            // The avatar beside a member's message opens that member's profile.
            DrawnText name = texts("Hugo7").stream().max(Comparator.comparingInt(DrawnText::y)).orElseThrow();
            clickText(name, -25);
            assertInstanceOf(OrbitalProfileScreen.class, Game.screen());
            assertEquals("Hugo7", field(Game.screen(), "targetUsername"));
            Game.click("<");
            TestGame.settled(); // the modal's Leave is drawn under the Social screen's intro, which plays again

            Game.click("Leave");
            assertTrue(drawn("Leave Hugo's den?"));
            // The first Leave only opens the confirmation, so the group is still held.
            assertTrue(network.group(id) != null);
            // The last drawn "Leave" is the modal's confirm button, drawn after the screen's own
            // button.
            clickText(texts("Leave").getLast(), 8);
            // Waits for a snapshot of Hugo's in which the local user is no longer a member.
            assertFalse(hasMember(peerGroup(hugo, "Hugo's den", g -> !hasMember(g, me, null)), me, null));
            TestGame.until(() -> network.group(id) == null);
            untilDrawn("You left Hugo's den.");
        } finally {
            open(null);
        }
    }

    @Test
    void manageIsForOwnerAndAdminOnlyChecksBlankFieldsAndShowsTheServersAnswers() throws Exception {
        OrbitalSocialNetwork network = network();
        String me = network.authenticatedUsername();
        try (Peer ivy = friend("Ivy7"); Peer jack = friend("Jack7")) {
            JsonArray members = new JsonArray();
            members.add(me);
            ivy.send("group_create", "name", "Ivy's lab", "members", members);
            TestGame.until(() -> group("Ivy's lab") != null);
            long id = group("Ivy's lab").id();
            open(OrbitalSocialScreen.group(new TitleScreen(), id));
            // As a plain member, the user is not offered Manage. The role change below makes it
            // appear without reopening the screen.
            assertFalse(widget("Manage").visible);
            ivy.send("group_role_set", "group_id", id, "target", me, "role", "ADMIN");
            TestGame.until(() -> widget("Manage").visible);
            Game.click("Manage");
            assertInstanceOf(OrbitalGroupManageScreen.class, Game.screen());

            // Renaming with a blank name must be refused before the real rename is tried.
            clear("Group name");
            Game.click("Rename");
            assertTrue(drawn("Enter a group name"));
            Game.click("Group name");
            Game.type("Ivy's lab 2");
            Game.click("Rename");
            untilDrawn("Group renamed to Ivy's lab 2.");
            // Blocks until Ivy's snapshot shows the new name.
            peerGroup(ivy, "Ivy's lab 2", g -> true);

            Game.click("Invite");
            assertTrue(drawn("Enter a friend's username"));
            Game.click("Friend username");
            Game.type("Nobody7x");
            Game.click("Invite");
            untilDrawn("No Orbital player named Nobody7x.");
            // A failed invite keeps the typed username, while the successful one below empties the
            // box.
            assertEquals("Nobody7x", ((EditBox) widget("Friend username")).getValue());
            clear("Friend username");
            Game.type("Jack7");
            Game.click("Invite");
            untilDrawn("Jack7 joined Ivy's lab 2.");
            assertEquals("", ((EditBox) widget("Friend username")).getValue());
            assertTrue(hasMember(peerGroup(jack, "Ivy's lab 2", g -> true), "Jack7", "MEMBER"));

            // Member rows show the role and open the member's profile, or the own one.
            TestGame.until(() -> drawn("Jack7"));
            // Rows show ADMIN for the local user and OWNER for Ivy.
            assertTrue(drawn("ADMIN") && drawn("OWNER"));
            clickText(texts("Ivy7").getFirst(), 0);
            assertEquals("Ivy7", field(Game.screen(), "targetUsername"));
            Game.click("<");
            // The user's own row opens the profile screen in its self mode.
            clickText(texts(me).getFirst(), 0);
            assertEquals(true, field(Game.screen(), "self"));
            network.leaveGroup(id);
        } finally {
            open(null);
        }
    }

    @Test
    void inviteFromTheQuickProfileOffersOnlyGroupsTheFriendIsNotInPagedAndShowsTheAnswer() throws Exception {
        OrbitalSocialNetwork network = network();
        try (Peer kim = friend("Kim7")) {
            // Starts from no groups, so that exactly 7 exist below: K0 shared with Kim, and K1 to
            // K6 without her.
            leaveAll(network);
            network.createGroup("K0 shared", List.of("Kim7"));
            for (int i = 1; i <= 6; i++) network.createGroup("K" + i, List.of());
            TestGame.until(() -> network.groups().size() == 7);
            open(new OrbitalFriendQuickProfileScreen(new TitleScreen(), network.friend("Kim7")));
            Game.click("Invite to Group");
            assertInstanceOf(OrbitalFriendGroupInviteScreen.class, Game.screen());
            assertFalse(drawn("K0 shared"));
            // Only groups without Kim are offered, five per page: K1 to K5 on the first page and
            // K6 on the second.
            assertTrue(drawn("K1") && drawn("K5") && !drawn("K6"));
            Game.click(">");
            assertTrue(drawn("K6") && !drawn("K1"));
            Game.click("K6");
            untilDrawn("Invitation accepted by server.");
            assertTrue(hasMember(peerGroup(kim, "K6", g -> true), "Kim7", "MEMBER"));
            // The friend is now in every group of the second page.
            TestGame.until(() -> !drawn("K6") && drawn("K1"));

            JsonObject privacy = new JsonObject();
            privacy.addProperty("allow_group_invites", false);
            kim.send("profile_update", "privacy", privacy);
            // Waits until the server has applied the privacy change, so that the next invite meets
            // it.
            kim.await("action_result", p -> p.get("action").getAsString().equals("profile_update"));
            Game.click("K1");
            untilDrawn("Invite failed: Kim7 is not accepting group invites.");

            // Once no longer friends, a click sends nothing.
            kim.send("friend_remove", "target", network.authenticatedUsername());
            TestGame.until(() -> network.friend("Kim7") == null);
            Game.click("K2");
            // The same failure text is still shown, because no new request and no new answer has
            // replaced it.
            assertTrue(drawn("Invite failed: Kim7 is not accepting group invites."));
            leaveAll(network);
            // With no groups left, the screen shows its empty-list text.
            assertTrue(drawn("No groups available"));
        } finally {
            open(null);
        }
    }
}
