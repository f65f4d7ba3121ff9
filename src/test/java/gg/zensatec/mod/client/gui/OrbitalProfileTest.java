/*
 * These tests drive the mod's profile screens in a running game client that is connected to a
 * local backend, while Peer objects act as other accounts and send packets to that backend
 * directly. A test first starts the client through connected() or TestGame.start(). It then sets a
 * peer's profile and privacy, opens or reaches a screen, and repeatedly checks drawn text, widget
 * states, private fields read by reflection, or files on disk. Some state lives beyond one test:
 * the social network singleton, friendships on the backend, the notes file and the open screen.
 * For that reason the tests close screens and unfriend or close their peers before returning.
 */
package gg.zensatec.mod.client.gui;

import static gg.zensatec.mod.TestGame.drawn;
import static gg.zensatec.mod.TestGame.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import gg.zensatec.mod.Peer;
import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.gui.widget.OrbitalPlayerSkinWidget;
import gg.zensatec.mod.client.social.OrbitalProfileRank;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.game.Game;

/** Profiles (view, edit, find a player, private notes, favourite server) through the mod's screens against the backend replacement. */
class OrbitalProfileTest {
    /**
     * The thirteen keys every privacy object built by privacy() carries; the Privacy tab check
     * further down also expects thirteen toggles showing ON.
     */
    private static final List<String> PRIVACY_KEYS = List.of("show_online", "show_last_seen", "show_favorite_server", "show_collection",
            "show_cosmetics", "show_bio", "show_status", "show_featured_outfit", "show_friendship", "allow_messages",
            "allow_friend_requests", "allow_group_invites", "profile_visible");

    /**
     * Starts the game and waits until the social network reports a connection, so packets peers
     * send afterwards reach a live client; returns that singleton.
     */
    private static OrbitalSocialNetwork connected() {
        TestGame.start();
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        TestGame.until(network::isConnected);
        return network;
    }

    /** Opens the screen; a profile card open before is closed first, as a player leaves it, since an open card asks again for its player on every update. */
    private static void open(Screen screen) {
        if (Game.screen() instanceof OrbitalProfileScreen card) card.onClose();
        Game.minecraft().gui.setScreen(screen);
        // One tick after setScreen, so the new screen has been shown before the caller reads or
        // clicks it.
        Game.tick(1);
    }

    private static void untilDrawn(String text) {
        TestGame.until(() -> drawn(text));
    }

    /** Clicks the text drawn last with this label (a modal's button is drawn over the screen's). */
    private static void clickLastText(String label) {
        Game.tick(1);
        // Reversing the frame's texts makes findFirst return the last-drawn match, so a modal's
        // button wins over the same label beneath it; orElseThrow fails the test if the label is
        // not drawn at all.
        var text = Game.frameTexts().reversed().stream().filter(t -> t.text().equals(label)).findFirst().orElseThrow();
        // The small offset lands inside the label's glyphs rather than on its top-left corner.
        Game.click(text.x() + 2, text.y() + 3);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so a field inherited from a
        // superclass is not found here.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static JsonObject privacy(boolean visible, String... hidden) {
        JsonObject privacy = new JsonObject();
        // Each key is true unless named in hidden, and profile_visible also follows visible;
        // privacy(false) gives everything true but profile_visible, and privacy(true, "show_bio")
        // gives only show_bio false.
        for (String key : PRIVACY_KEYS) privacy.addProperty(key, !List.of(hidden).contains(key) && (visible || !key.equals("profile_visible")));
        return privacy;
    }

    private static void setProfile(Peer peer, String server, JsonObject privacy, String... showcase) {
        JsonArray badges = new JsonArray();
        for (String badge : showcase) badges.add(badge);
        // Bio and status are built from the peer's name, so callers can wait for "Status of
        // <name>"; the banner is fixed to v2|nebula|stars, which the first test checks as the
        // card's colour.
        peer.send("profile_update", "bio", "Bio of " + peer.name, "status", "Status of " + peer.name, "favorite_server", server,
                "banner", "v2|nebula|stars", "selected_badge", "", "badge_showcase", badges, "privacy", privacy);
        // Waits for the backend to acknowledge this update, so the profile is stored before the
        // client is made to load it.
        peer.await("action_result", p -> p.get("action").getAsString().equals("profile_update"));
    }

    private static void buy(Peer peer, String id, String name) {
        peer.send("purchase_cosmetic", "cosmetic_id", id);
        // The purchase is confirmed by a result whose message is the cosmetic's display name;
        // waiting here keeps the following equip from racing the purchase.
        peer.await("action_result", p -> p.get("message").getAsString().equals(name));
    }

    /** Puts back what other tests could trip over: no screen, and the peer neither a friend nor online. */
    private static void unfriend(Peer peer) throws Exception {
        open(null);
        // The removal is sent from the peer's side, and the next line waits until the client's own
        // view of the friendship has caught up.
        peer.send("friend_remove", "target", "Player");
        TestGame.until(() -> !OrbitalSocialNetwork.get().isFriend(peer.name));
        peer.close();
    }

    private static OrbitalProfileScreen openProfile(Peer peer) {
        OrbitalProfileScreen screen = OrbitalProfileScreen.player(null, peer.name, peer.uuid.toString());
        open(screen);
        // The status text only appears once the backend profile has been loaded and drawn, unlike
        // the loading state the first test checks.
        untilDrawn("Status of " + peer.name);
        return screen;
    }

    @Test
    void anotherPlayersProfileLoadsThenShowsCardRankBadgesStatsLoadoutAndDollControls() throws Exception {
        connected();
        // A name the backend does not know stays in the loading state.
        open(OrbitalProfileScreen.player(null, "Nobody8", ""));
        // Five ticks give a real lookup time to finish, so the loading text still showing means
        // the name stayed unresolved.
        Game.tick(5);
        assertTrue(drawn("Loading Orbital profile..."), Game.screenText());
        Game.press(GLFW.GLFW_KEY_ESCAPE);

        // The seed gives the account named Developer the DEVELOPER rank.
        Peer dev = new Peer("Developer");
        for (String[] item : new String[][]{{"cape_chicken", "Chicken Cape"}, {"cape_bunny", "Bunny Cape"}, {"cape_simple_black", "Simple Black Cape"},
                {"cape_glass", "Glass Cape"}, {"hat_pot", "Pot Hat"}}) buy(dev, item[0], item[1]);
        dev.send("equip_cosmetic", "cosmetic_id", "cape_chicken");
        dev.send("equip_cosmetic", "cosmetic_id", "hat_pot");
        // The showcase order is COLLECTOR_1, BETA_TESTER, COLLECTOR_2; only the first collector
        // badge is within the reached tier.
        setProfile(dev, "play.example.net", privacy(true), "COLLECTOR_1", "BETA_TESTER", "COLLECTOR_2");
        Game.joinWorld("Developer");
        Game.minecraft().gui.setScreen(null);
        Game.tick(21); // a new game connection first drops the public profiles of the last one
        Game.target("Developer");
        // Middle-clicking at the screen point while the Developer player is targeted opens the
        // profile card, asserted on the next lines.
        Game.mouse(GLFW.GLFW_MOUSE_BUTTON_MIDDLE, 480, 270);
        Game.tick(1);
        OrbitalProfileScreen screen = assertInstanceOf(OrbitalProfileScreen.class, Game.screen());
        untilDrawn("Status of Developer");
        for (String text : new String[]{"Developer", "Online", "Bio of Developer", "\u2605 play.example.net", "Online now", "BADGE SHOWCASE",
                "JOINED", "FRIENDS", "0", "COSMETICS", "5", "COLLECTOR", "Tier I"}) assertTrue(drawn(text), text + "\n" + Game.screenText());
        // A non-staff rank is a pill in its own colour; the staff rank is an image at the card's top right.
        assertTrue(Game.frameTexts().stream().anyMatch(t -> t.text().equals("Beta Tester") && t.color() == OrbitalProfileRank.BETA_TESTER.color()));
        // The info card's position is read from private fields so later checks can sample the
        // banner pixel and hover the rank image and the showcase by coordinates.
        int infoX = (int) field(screen, "infoX"), infoY = (int) field(screen, "infoY"), infoW = (int) field(screen, "infoW");
        // The card's banner takes the colour of the profile's banner and theme (v2|nebula|stars), once the intro has faded in.
        TestGame.until(() -> Game.renderFrame().getRGB(infoX + infoW / 2, infoY + 8) == OrbitalProfileCustomization.bannerColor("stars", "nebula"));
        // Hovering near the card's top-right corner, where the staff rank image sits, shows its
        // tooltip.
        Game.move(infoX + infoW - 20, infoY + 20);
        Game.tick(1);
        assertTrue(drawn("Orbital team rank"), Game.screenText());
        // COLLECTOR_1 leads the showcase; COLLECTOR_2 is above the reached tier and is skipped.
        Game.move(infoX + 20, infoY + 163);
        Game.tick(1);
        assertTrue(drawn("Cosmetic Collector I") && drawn("5 cosmetics owned \u2022 Next tier at 10"), Game.screenText());
        // The viewer is not yet a friend, so Add Friend is offered and the friend-only Note and
        // Gift buttons stay disabled.
        assertEquals("Add Friend", widget("Add Friend").getMessage().getString());
        assertFalse(widget("Note").active || widget("Gift").active);
        // The equipped chicken cape reaches the skin renderer because show_featured_outfit is left
        // visible.
        assertTrue(Game.skinSubmissions().stream().anyMatch(s -> s.toString().contains("chicken_cape")), Game.skinSubmissions().toString());

        // Doll controls: Back and Front turn it, + and scrolling zoom, dragging rotates, Motion toggles.
        Game.click("Back");
        assertEquals(180.0F, (float) field(screen, "previewYaw"));
        Game.click("Front");
        assertEquals(0.0F, (float) field(screen, "previewYaw"));
        float zoom = (float) field(screen, "previewZoom");
        Game.click("+");
        // Each + click adds 0.12 and stops at 1.65; from a zoom of 1.0 one click gives 1.12.
        assertEquals(Math.min(1.65F, zoom + 0.12F), (float) field(screen, "previewZoom"), 1e-4);
        OrbitalPlayerSkinWidget doll = (OrbitalPlayerSkinWidget) field(screen, "skinWidget");
        Game.scroll(doll.getX() + 10, doll.getY() + 10, -2);
        // Scrolling -2 lowers the zoom by 0.24, i.e. 0.12 per notch, so 1.12 becomes 0.88.
        assertEquals(Math.min(1.65F, zoom + 0.12F) - 0.24F, (float) field(screen, "previewZoom"), 1e-4);
        Game.move(doll.getX() + 10, doll.getY() + 10);
        Game.mouseDown(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        Game.move(doll.getX() + 30, doll.getY() + 10);
        Game.mouseUp(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        // After Front the yaw is 0, and a 20-pixel drag to the right leaves it at 22 degrees, 1.1
        // degrees per pixel.
        assertEquals(22.0F, (float) field(screen, "previewYaw"), 1e-4);
        Game.click("Motion: ON  \u2022  drag / scroll");
        untilDrawn("Motion: OFF  \u2022  drag / scroll");
        // Clicking the OFF label turns motion back on, leaving the doll as it started.
        Game.click("Motion: OFF  \u2022  drag / scroll");
        Game.click("Cosmetics");
        untilDrawn("Chicken Cape");
        assertTrue(drawn("Pot Hat") && drawn("EQUIPPED COSMETICS"));
        Game.leaveWorld();
        open(null);
        dev.close();
    }

    @Test
    void otherPlayerButtonsFollowFriendshipGiftAgeMuteAndBlock() throws Exception {
        OrbitalSocialNetwork network = connected();
        Peer lena = new Peer("Lena8");
        setProfile(lena, "", privacy(true));
        openProfile(lena);
        Game.click("Add Friend");
        untilDrawn("Friend request sent to Lena8");
        // Accepting only makes sense once the request has arrived, so the peer waits until its
        // snapshot lists Player as incoming.
        lena.await("snapshot", p -> p.getAsJsonArray("incoming").toString().contains("Player"));
        lena.send("friend_accept", "target", "Player");
        // Friendship enables Note and swaps Add Friend for Remove, but a friendship made just now
        // still keeps Gift disabled.
        TestGame.until(() -> Game.widget("Remove") != null && widget("Note").active);
        assertFalse(widget("Gift").active);
        // The friends-since line uses the month and year of today in the system zone, followed by
        // the time left until gifting unlocks.
        untilDrawn("FRIENDS SINCE  " + java.time.format.DateTimeFormatter.ofPattern("MMM yyyy").withZone(java.time.ZoneId.systemDefault())
                .format(Instant.now()) + "   \u2022   Gifting in 24h");
        // Backdating the friendship on the backend to two days ago is enough for the card to
        // enable Gift without reopening it.
        TestGame.backend().befriend("Player", "Lena8", Instant.now().minus(Duration.ofDays(2)));
        TestGame.until(() -> widget("Gift").active);

        Game.click("Mute");
        TestGame.until(() -> network.isMuted("Lena8") && Game.widget("Unmute") != null);
        Game.click("Unmute");
        TestGame.until(() -> !network.isMuted("Lena8"));

        // Removing asks first; blocking always asks.
        Game.click("Remove");
        untilDrawn("Remove friend?");
        clickLastText("Remove");
        // After removal the card falls back to Add Friend and disables Note again.
        TestGame.until(() -> !network.isFriend("Lena8") && Game.widget("Add Friend") != null && !widget("Note").active);
        Game.click("Block");
        untilDrawn("Block player?");
        clickLastText("Block");
        TestGame.until(() -> network.isBlocked("Lena8"));
        untilDrawn("Lena8 is blocked.");
        // The result's text and the button's new label come with separate updates.
        TestGame.until(() -> Game.widget("Unblock") != null);
        Game.click("Unblock");
        untilDrawn("Unblock player?");
        clickLastText("Unblock");
        TestGame.until(() -> !network.isBlocked("Lena8"));
        open(null);
        // No unfriend here: the friendship was already removed above, so only the screen and the
        // peer's connection are closed.
        lena.close();
    }

    @Test
    void privacyKeysHideWhatTheProfileReads() throws Exception {
        connected();
        Peer mira = new Peer("Mira8");
        buy(mira, "cape_bee", "Bee Cape");
        mira.send("equip_cosmetic", "cosmetic_id", "cape_bee");
        // A three-day-old friendship, so friend-only lines such as FRIENDS SINCE would show if
        // show_friendship were not hidden.
        TestGame.backend().befriend("Player", "Mira8", Instant.now().minus(Duration.ofDays(3)));
        // Eight keys are hidden; show_cosmetics, the allow_* keys and profile_visible stay true.
        setProfile(mira, "mira.example.net", privacy(true, "show_online", "show_last_seen", "show_favorite_server", "show_collection",
                "show_bio", "show_status", "show_featured_outfit", "show_friendship"));
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        // The screen reads privacy from the client's friend record, so the test waits until that
        // record carries the new settings.
        TestGame.until(() -> network.friend("Mira8") != null && !network.friend("Mira8").profile().privacy().getOrDefault("show_featured_outfit", true));
        OrbitalProfileScreen screen = OrbitalProfileScreen.player(null, "Mira8", mira.uuid.toString());
        open(screen);
        untilDrawn("Status private");
        String text = Game.screenText();
        assertTrue(drawn("Orbital friend") && drawn("No bio yet"), text);
        for (String hidden : new String[]{"Bio of Mira8", "Status of Mira8", "\u2605 mira.example.net", "Online now"})
            assertFalse(text.contains(hidden), hidden);
        assertFalse(text.contains("FRIENDS SINCE") || text.contains("Last online"), text);
        // Exactly three places on the card fall back to a "Private" label for the hidden fields.
        assertEquals(3, Game.frameTexts().stream().filter(t -> t.text().equals("Private")).count(), text);
        // With show_featured_outfit hidden, the equipped bee cape is not sent to the skin renderer
        // and the featured details button is disabled.
        assertFalse(Game.skinSubmissions().toString().contains("bee"), Game.skinSubmissions().toString());
        assertFalse(((AbstractWidget) field(screen, "featuredDetailsButton")).active);
        Game.click("Cosmetics");
        // show_cosmetics was left visible, so the Cosmetics tab still lists the cape.
        untilDrawn("Bee Cape");

        setProfile(mira, "", privacy(true, "show_cosmetics"));
        open(OrbitalProfileScreen.player(null, "Mira8", mira.uuid.toString()));
        untilDrawn("Status of Mira8");
        Game.click("Cosmetics");
        untilDrawn("This player's cosmetics are private");
        // Turning profile_visible off replaces the whole open card with the private message, with
        // no reopening needed.
        setProfile(mira, "", privacy(false));
        untilDrawn("This profile is private");
        unfriend(mira);
    }

    @Test
    void editOwnProfileSavesDetailsStyleAndPrivacyAndTheProfileShowsThem() throws Exception {
        OrbitalSocialNetwork network = connected();
        // Leaving the world and opening the title screen lets the Profile and Edit Profile buttons
        // be reached as a player would.
        Game.leaveWorld();
        open(new TitleScreen());
        Game.click("Profile");
        Game.click("Edit Profile");
        assertInstanceOf(OrbitalProfileEditScreen.class, Game.screen());
        String[] labels = {"Bio", "Status", "Favorite server", "Favorite badge", "Badge showcase"};
        int[] limits = {160, 64, 96, 64, 180};
        String[] values = {"Hello from Player", "Exploring", "mc.example.org", "developer", "owner, collector_1,owner , a,b,c,d"};
        for (int i = 0; i < labels.length; i++) {
            EditBox box = (EditBox) widget(labels[i]);
            Game.click(labels[i]);
            // Typing 200 characters shows each box's cap: 160 for Bio, 64 for Status, 96 for
            // Favorite server, 64 for Favorite badge and 180 for Badge showcase.
            Game.type("x".repeat(200));
            assertEquals(limits[i], box.getValue().length(), labels[i]);
            // Exactly as many backspaces as the cap empty the box before the real value is typed.
            for (int k = 0; k < limits[i]; k++) Game.press(GLFW.GLFW_KEY_BACKSPACE);
            Game.type(values[i]);
            assertEquals(values[i], box.getValue());
        }
        Game.click("Style");
        Game.click("Theme: Orbital");
        // One click on each cycles Theme from Orbital to Nebula and Banner from Orbit to Stars,
        // saved together as v2|nebula|stars.
        Game.click("Banner: Orbit");
        assertTrue(widget("Theme: Nebula").visible && widget("Banner: Stars").visible);
        Game.click("Privacy");
        // All thirteen privacy toggles start ON for this account.
        assertEquals(13, Game.screen().children().stream().filter(c -> c instanceof AbstractWidget w && w.visible
                && w.getMessage().getString().endsWith(": ON")).count());
        Game.click("Last seen: ON");
        widget("Last seen: OFF");
        Game.click("Save");
        untilDrawn("Profile saved.");
        JsonObject self = TestGame.backend().snapshot("Player").getAsJsonObject("self");
        assertEquals("Hello from Player", self.get("bio").getAsString());
        assertEquals("v2|nebula|stars", self.get("banner").getAsString());
        // The showcase text "owner, collector_1,owner , a,b,c,d" is saved trimmed, with the
        // repeated owner dropped and only the first five badges kept.
        assertEquals("[\"owner\",\"collector_1\",\"a\",\"b\",\"c\"]", self.get("badge_showcase").toString());
        assertFalse(self.getAsJsonObject("privacy").get("show_last_seen").getAsBoolean());
        // The client's own profile updates separately from the backend snapshot, so the test waits
        // for it before going back.
        TestGame.until(() -> "Exploring".equals(network.selfProfile().status()));
        Game.click("<");
        untilDrawn("Exploring");
        assertTrue(drawn("Hello from Player") && drawn("\u2605 mc.example.org"), Game.screenText());

        Game.click("Edit Profile");
        // Edits not yet saved outlive a visit to Sessions, which lays the editor out again on the way back.
        Game.click("Bio");
        Game.type(" again");
        Game.click("Privacy");
        Game.click("Online: ON");
        Game.click("Sessions");
        assertEquals("OrbitalSessionsScreen", Game.screen().getClass().getSimpleName());
        Game.click("<");
        widget("Online: OFF");
        Game.click("Details");
        // The Bio box still holds the unsaved text after the Sessions round trip, and the Online
        // toggle kept its OFF state.
        assertEquals("Hello from Player again", ((EditBox) widget("Bio")).getValue());
        Game.click("Sessions");
        Map<String, Boolean> visible = new LinkedHashMap<>();
        PRIVACY_KEYS.forEach(key -> visible.put(key, true));
        // Puts the account back to an empty bio and status, the Orbital banner and every privacy
        // key visible, so later tests see defaults.
        network.updateProfile("", "", "", "v2|orbital|orbit", "", List.of(), visible);
        TestGame.until(() -> network.selfProfile().bio().isEmpty() && network.selfProfile().privacy().getOrDefault("show_last_seen", false));
        open(null);
    }

    @Test
    void findPlayerOpensFriendsAtOnceOthersAfterTheBackendAnswers() throws Exception {
        OrbitalSocialNetwork network = connected();
        Peer omar = new Peer("Omar8");
        Peer pia = new Peer("Pia8");
        TestGame.backend().befriend("Player", "Omar8", Instant.now());
        TestGame.until(() -> network.friend("Omar8") != null);
        OrbitalProfileLookupScreen lookup = new OrbitalProfileLookupScreen(null);
        open(lookup);
        Game.click("View Profile");
        // Submitting an empty name shows a prompt instead of looking anything up.
        untilDrawn("Enter a Minecraft username");
        Game.click("Minecraft username");
        Game.type("Nobody8");
        Game.click("View Profile");
        untilDrawn("Player not found");
        Game.click("Minecraft username");
        // Seven backspaces clear "Nobody8", which is seven characters long.
        for (int i = 0; i < 7; i++) Game.press(GLFW.GLFW_KEY_BACKSPACE);
        // A lowercase friend's name resolves at once to the friend's own spelling, with no wait
        // for the backend.
        Game.type("omar8");
        Game.click("View Profile");
        assertEquals("Omar8", field(assertInstanceOf(OrbitalProfileScreen.class, Game.screen()), "targetUsername"));

        open(lookup);
        Game.click("Minecraft username");
        Game.type("pia8");
        Game.click("View Profile");
        // Pia8 is not a friend, so the screen only changes once the backend has answered the
        // lookup.
        TestGame.until(() -> Game.screen() instanceof OrbitalProfileScreen);
        assertEquals("Pia8", field(Game.screen(), "targetUsername"));

        open(lookup);
        Game.click("Minecraft username");
        Game.type("pia8");
        // With the network stopped a lookup reports offline; the finally block reconnects so later
        // tests have a live connection.
        network.stop();
        try {
            TestGame.until(() -> !network.isConnected());
            Game.click("View Profile");
            untilDrawn("Orbital is offline");
        } finally {
            TestGame.reconnect();
        }
        unfriend(omar);
        pia.close();
    }

    @Test
    void privateNoteSavesClearsAndBackDiscardsPerAccount() throws Exception {
        connected();
        Peer quin = new Peer("Quin8");
        TestGame.backend().befriend("Player", "Quin8", Instant.now());
        setProfile(quin, "", privacy(true));
        openProfile(quin);
        TestGame.until(() -> widget("Note").active);
        // Notes are stored per account in a file named after the game profile's id.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("orbital")
                .resolve("friend-notes-" + Game.minecraft().getGameProfile().id() + ".json");
        Game.click("Note");
        Game.click("Private note");
        // The note is saved trimmed and keyed by the lowercased name, as the file check below
        // shows.
        Game.type("  met at spawn  ");
        Game.click("Save");
        untilDrawn("Note: met at spawn");
        assertTrue(Files.readString(file).contains("\"quin8\": \"met at spawn\""), Files.readString(file));

        Game.click("Note");
        assertEquals("met at spawn", ((EditBox) widget("Private note")).getValue());
        // Clear stays on the note screen, empties the box and removes the entry from the file
        // straight away.
        Game.click("Clear");
        assertInstanceOf(OrbitalFriendNoteScreen.class, Game.screen());
        assertEquals("", ((EditBox) widget("Private note")).getValue());
        assertFalse(Files.readString(file).contains("quin8"));
        Game.click("Private note");
        Game.type("draft");
        // Back leaves the draft unsaved, and get returns an empty string for a friend without a
        // note.
        Game.click("Back");
        assertInstanceOf(OrbitalProfileScreen.class, Game.screen());
        assertEquals("", OrbitalFriendNotes.forCurrentAccount().get("Quin8"));

        // A notes file cut off by an interrupted write is left as it is when another note is saved.
        String cutOff = "{\n  \"vera8\": \"builds the north base\",\n  \"quin8\": \"met at sp";
        Files.writeString(file, cutOff);
        Game.click("Note");
        Game.click("Private note");
        Game.type("trades");
        Game.click("Save");
        // The cut-off file keeps its exact bytes, so the new note is not written over it.
        assertEquals(cutOff, Files.readString(file));
        // Deleting the file keeps the broken content from reaching later tests.
        Files.delete(file);
        unfriend(quin);
    }

    @Test
    void noteRulesTrimCutAndIgnoreBlankNames() throws Exception {
        TestGame.start();
        OrbitalFriendNotes notes = OrbitalFriendNotes.forCurrentAccount();
        // Surrounding spaces are trimmed and the 130 characters are cut to 120; the lookup is
        // case-insensitive, as VERA8 shows.
        notes.set("Vera8", "  " + "n".repeat(130) + "  ");
        assertEquals("n".repeat(120), OrbitalFriendNotes.forCurrentAccount().get("VERA8"));
        // Blank and null names are ignored, so neither call writes "ignored" to the file.
        notes.set(" ", "ignored");
        notes.set(null, "ignored");
        assertFalse(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("orbital")
                .resolve("friend-notes-" + Game.minecraft().getGameProfile().id() + ".json")).contains("ignored"));
        // A note that is only spaces clears the entry, which then reads as an empty string.
        notes.set("Vera8", "   ");
        assertEquals("", OrbitalFriendNotes.forCurrentAccount().get("Vera8"));
    }

    @Test
    void favouriteServerJoinsThroughTheConnectScreenAndIsAddedToTheListOnce() throws Exception {
        connected();
        Peer rosa = new Peer("Rosa8");
        setProfile(rosa, "play.rosa8.net:25570", privacy(true));
        openProfile(rosa);
        TestGame.settled(); // the favourite server is drawn text, clicked where it rests after the card's intro
        Game.click("\u2605 play.rosa8.net:25570");
        OrbitalFavoriteServerScreen favourite = assertInstanceOf(OrbitalFavoriteServerScreen.class, Game.screen());
        Game.click("Add to list");
        untilDrawn("Added to your multiplayer server list.");
        Game.click("Add to list");
        // A second add reports the entry as already present rather than adding it again.
        untilDrawn("Already in your multiplayer server list.");
        String servers = Files.readString(Game.minecraft().gameDirectory.resolve("servers.json"));
        // Splitting with limit -1 and subtracting one counts occurrences, so exactly one entry
        // carries the favourite's name.
        assertEquals(1, servers.split("Orbital favorite \u2022 play.rosa8.net:25570", -1).length - 1, servers);

        // Being in a world makes Join ask for confirmation, since joining leaves it.
        Game.joinWorld("Rosa8");
        open(favourite);
        Game.click("Join server");
        untilDrawn("Joining will leave the current world. Click again to confirm.");
        assertTrue(Game.minecraft().level != null && widget("Confirm join") != null);
        Game.click("Confirm join");
        assertInstanceOf(ConnectScreen.class, Game.screen());
        assertEquals("Connecting to play.rosa8.net:25570", Game.screen().getTitle().getString());
        // Confirming drops the current world and shows the connect screen for the favourite's
        // address and port.
        assertNull(Game.minecraft().level);
        open(null);
        rosa.close();
    }

    @Test
    void serverAddressCheckDisablesBothActions() {
        TestGame.start();
        for (String good : new String[]{"play.example.net", "mc.example.org:25565", "127.0.0.1", "my_server-1.net:1"})
            assertTrue(OrbitalFavoriteServerScreen.validServer(good), good);
        // Rejected: empty or null, spaces, an empty port or host, ports above 65535, two colons,
        // non-ASCII characters and a 254-character name.
        for (String bad : new String[]{"", null, "my server", "host:", "host:123456", "host:99999", ":25565", "a:b:c", "sp\u00e4ce.net",
                "a".repeat(254)}) assertFalse(OrbitalFavoriteServerScreen.validServer(bad), bad);
        open(new OrbitalFavoriteServerScreen(null, "my server!"));
        assertTrue(drawn("This is not a valid Minecraft server address."));
        // An invalid address shows the message and disables both Join server and Add to list.
        assertFalse(widget("Join server").active || widget("Add to list").active);
        open(null);
    }
}
