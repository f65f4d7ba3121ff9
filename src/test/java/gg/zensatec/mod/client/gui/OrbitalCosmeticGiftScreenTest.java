/*
 * Drives the cosmetic gift screen end to end in the running client against the test backend, with
 * Peer connections acting as the friends on the other side. Every test starts with connected(),
 * which starts the game, gets a connected network with account state and store items, and waits
 * for the client's crystal count to match the backend's. The helpers then set balances, create
 * friendships with a chosen age, and read or click the texts drawn in a fresh frame. The tests
 * check both what the screens draw and the backend's account and store snapshots. Their finally
 * blocks close the screen, and the later two also restore the gifting flag, price or balance they
 * changed.
 */
package gg.zensatec.mod.client.gui;

import static gg.zensatec.mod.TestGame.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.zensatec.mod.Peer;
import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.game.Game;

/** Gifts (J48) through the gift screen, from the Vault, a profile and the gift toast, against the backend replacement. */
class OrbitalCosmeticGiftScreenTest {
    /**
     * Shared by the helpers and set only by connected(), so each test must call connected() before
     * any other helper.
     */
    private static OrbitalSocialNetwork network;
    private static OrbitalVaultData vault;

    private static void connected() {
        TestGame.start();
        network = OrbitalSocialNetwork.get();
        vault = OrbitalVaultData.get();
        // Reconnects only when needed, because an earlier test may have stopped the network and a
        // needless reconnect would add a wait.
        if (!network.isConnected()) network.reconnectNow();
        // Waiting for the store items matters because review texts and expected prices come from
        // them. Waiting for the vault balance to equal the backend's keeps a later read of
        // vault.crystals() from being stale.
        TestGame.until(() -> network.isConnected() && network.accountStateReady() && !network.storeItems().isEmpty()
                && vault.crystals() == account().get("crystals").getAsInt());
    }

    private static JsonObject account() { return TestGame.backend().accountState("Player"); }

    /** Sets the local player's balance on the backend and waits until the client has it. */
    private static void setBalance(int crystals) {
        // Grants the difference, which can be negative: with 2000 on the account and a target of
        // 1500, it grants -500.
        TestGame.backend().grantCrystals("Player", crystals - account().get("crystals").getAsInt());
        TestGame.until(() -> vault.crystals() == crystals);
    }

    private static Peer friend(String name, Duration age) throws Exception {
        Peer peer = new Peer(name);
        // The friendship is backdated by the age, so 25 hours clears the 24-hour minimum and 3
        // hours leaves 21 hours to wait. A null age stores the epoch instant, which the second
        // test expects to show as awaiting verification.
        TestGame.backend().befriend("Player", name, Instant.ofEpochMilli(age == null ? 0 : System.currentTimeMillis() - age.toMillis()));
        // The Peer is created before the friendship, so the friend is already online when the
        // client first lists it.
        TestGame.until(() -> network.friend(name) != null);
        return peer;
    }

    private static List<String> texts() {
        // Renders a new frame on every call so the texts reflect the current state rather than an
        // earlier frame.
        Game.renderFrame();
        return Game.frameTexts().stream().map(DrawnText::text).toList();
    }

    private static void shows(String text) { TestGame.until(() -> texts().contains(text)); }

    /** Pages the friend list until this friend's row is drawn, then clicks it. */
    private static void clickFriend(String name) {
        // Stops after 20 pages. If the name is still not drawn, the click that follows gets to
        // report it.
        for (int i = 0; i < 20 && !texts().contains(name); i++) Game.click(">");
        Game.click(name);
    }

    /** In the browser: a category, then the search box, then the card. */
    private static void pick(String category, String search, String cardName) {
        Game.click(category);
        Game.click("Find cosmetics");
        Game.type(search);
        Game.click(cardName);
    }

    @Test
    void aGiftIsReviewedConfirmedAndChargedAndAReceivedGiftIsClaimedFromTheToast() throws Exception {
        connected();
        setBalance(2000);
        try (Peer gina = friend("Gina10", Duration.ofHours(25))) {
            // A null parent leaves nothing to return to. The sleep lets the Vault's intro
            // animation finish so that clicks land on the buttons' real positions.
            Game.minecraft().gui.setScreen(new OrbitalVaultScreen(null));
            Thread.sleep(300);
            // The leading spaces are part of the label exactly as the Vault draws it.
            Game.click("    Gift");
            assertInstanceOf(OrbitalCosmeticGiftScreen.class, Game.screen());
            shows("Eligible  ·  Online");
            clickFriend("Gina10");
            shows("TO: Gina10");
            pick("Capes", "bee", "Bee Cape");
            shows("Selected Bee Cape. Click Send gift to review.");
            // Opening the 3D preview and closing it with Escape must bring back the gift screen,
            // not the Vault.
            Game.click("3D preview");
            assertInstanceOf(OrbitalVaultInspectScreen.class, Game.screen());
            Game.press(GLFW.GLFW_KEY_ESCAPE);
            assertInstanceOf(OrbitalCosmeticGiftScreen.class, Game.screen());

            Game.click("Send gift");
            // The review shows a 600-crystal price against the 2000 balance set above.
            List<String> review = texts();
            assertTrue(review.containsAll(List.of("To: Gina10", "Price: 600 crystals", "Balance: 2000 crystals",
                    "Review carefully. This action spends crystals.")), review.toString());
            Game.click("Confirm gift");
            shows("Bee Cape was sent to Gina10.");
            assertTrue(texts().containsAll(List.of("PENDING GIFTS  /  SENT", "To Gina10", "Waiting for claim")));
            // 2000 minus the 600 price leaves 1400, on both the client and the backend.
            TestGame.until(() -> vault.crystals() == 1400);
            assertEquals(1400, account().get("crystals").getAsInt());
            // The recipient's own store snapshot must list exactly one gift, and that gift must be
            // the cape that was sent.
            JsonObject received = gina.await("store_snapshot", p -> p.getAsJsonArray("gifts").size() == 1);
            assertEquals("cape_bee", received.getAsJsonArray("gifts").get(0).getAsJsonObject().get("cosmetic_id").getAsString());

            // Gina sends one back: a toast over any screen opens the Received tab, where it is claimed.
            String id = List.of("cape_chicken", "cape_bunny", "cape_blaze", "cape_sniffer").stream().filter(c -> !vault.isOwned(c)).findFirst().orElseThrow();
            // The id is chosen among capes not owned yet, so the claim can add it whatever earlier
            // tests bought. The display name is needed because the Received tab lists gifts by
            // name.
            String name = vault.find(id).name();
            // A title screen is shown to prove that the toast appears over a screen unrelated to
            // Orbital.
            Game.minecraft().gui.setScreen(new TitleScreen());
            // The expected price is taken from the client's store item, so the backend accepts the
            // gift at its current effective price.
            gina.send("gift_send", "target", "Player", "cosmetic_id", id, "request_id", UUID.randomUUID().toString(),
                    "expected_price", network.storeItem(id).effectivePrice());
            shows("New cosmetic gift");
            TestGame.settled(); // the toast slides in
            // The toast's position is read only after it has settled, since during the slide it is
            // drawn elsewhere.
            DrawnText toast = Game.frameTexts().stream().filter(t -> t.text().equals("New cosmetic gift")).findFirst().orElseThrow();
            // The press is split into down, one tick and up, so the toast sees a full click at a
            // point inside its title line.
            Game.move(toast.x() + 20, toast.y() + 4);
            Game.mouseDown(GLFW.GLFW_MOUSE_BUTTON_LEFT);
            Game.tick(1);
            Game.mouseUp(GLFW.GLFW_MOUSE_BUTTON_LEFT);
            shows("RECEIVED GIFTS  /  UNCLAIMED");
            assertTrue(texts().contains("From Gina10"));
            // Claim stays inactive until a gift row is selected.
            assertFalse(widget("Claim selected").active);
            Game.click(name);
            assertTrue(widget("Claim selected").active);
            Game.click("Claim selected");
            shows(name + " from Gina10 was added to your Vault.");
            TestGame.until(() -> vault.isOwned(id));
            Game.click("Claimed");
            shows("CLAIMED GIFTS  /  HISTORY");
            assertTrue(texts().containsAll(List.of(name, "From Gina10")));
            // The sender's snapshot must show the gift as claimed, with a claimed_at above zero.
            gina.await("store_snapshot", p -> p.getAsJsonArray("sent_gifts").size() == 1
                    && p.getAsJsonArray("sent_gifts").get(0).getAsJsonObject().get("claimed_at").getAsLong() > 0);
            // Ending the friendship keeps this friend out of the lists of later tests.
            gina.send("friend_remove", "target", "Player");
        } finally {
            Game.minecraft().gui.setScreen(null);
        }
    }

    @Test
    void friendsShowTheirEligibilityAndGiftingCanBeOffOnTheServerOrForReceiving() throws Exception {
        connected();
        // Four friendships cover each case: no verified age, 3 hours old (21 hours short of 24),
        // and two that are 2 days old, one of which then turns receiving off.
        try (Peer hana = friend("Hana10", null); Peer ivo = friend("Ivo10", Duration.ofHours(3));
             Peer jun = friend("Jun10", Duration.ofDays(2)); Peer kai = friend("Kai10", Duration.ofDays(2))) {
            jun.send("gift_settings_set", "accept", false);
            // The screen is opened only after the client has seen the setting, so the friend's row
            // already reads "Not accepting gifts".
            TestGame.until(() -> !network.friend("Jun10").acceptsGifts());
            Game.minecraft().gui.setScreen(new OrbitalCosmeticGiftScreen(null, null));
            // Each ineligible friend, when clicked, keeps the chooser open and shows the reason
            // both on its row and in the status line; 24 minus 3 gives "Gifting in 21h".
            for (String[] row : new String[][]{{"Hana10", "Awaiting friendship verification"}, {"Ivo10", "Gifting in 21h"},
                    {"Jun10", "Not accepting gifts"}}) {
                clickFriend(row[0]);
                List<String> shown = texts();
                assertTrue(shown.stream().filter(row[1]::equals).count() >= 2, row[0] + " " + shown); // its row and the status line
                assertTrue(shown.contains("CHOOSE A FRIEND"));
            }
            clickFriend("Kai10");
            shows("Select a cosmetic to gift to Kai10.");

            // With gifting off on the server, the status changes on the open screen and the
            // receive toggle is disabled without reopening anything.
            TestGame.backend().setGiftingEnabled(false);
            shows("Gift sending is not enabled on this Orbital server");
            TestGame.until(() -> !widget("Receive gifts: ON").active);
            // Going back and choosing the friend again shows that sending is blocked even for an
            // eligible friend.
            Game.click("Back");
            clickFriend("Kai10");
            shows("Sending gifts is unavailable until your Orbital server enables gifting.");
            TestGame.backend().setGiftingEnabled(true);
            shows("Gift cosmetics to friends you've had for at least 24 hours");
            TestGame.until(() -> widget("Receive gifts: ON").active);
            // Turning receiving off must reach both the backend's store snapshot and the friend's
            // view of this player.
            Game.click("Receive gifts: ON");
            shows("Gift receiving is turned off.");
            shows("Receive gifts: OFF");
            assertFalse(TestGame.backend().storeSnapshot("Player").get("accept_gifts").getAsBoolean());
            kai.await("snapshot", p -> acceptsGifts(p, "Player").equals("false"));
            Game.click("Receive gifts: OFF");
            shows("You now receive gifts from friends.");
            shows("Receive gifts: ON");
            assertTrue(TestGame.backend().storeSnapshot("Player").get("accept_gifts").getAsBoolean());

            // With the network stopped, the toggle answers locally that gifting is unavailable.
            network.stop();
            TestGame.until(() -> !network.isConnected());
            Game.click("Receive gifts: ON");
            shows("Gifting is unavailable on this server.");
            for (Peer peer : List.of(hana, ivo, jun, kai)) peer.send("friend_remove", "target", "Player");
        } finally {
            // Restores server gifting and reconnects, since this test stopped the network and
            // later tests expect it connected.
            TestGame.backend().setGiftingEnabled(true);
            network.reconnectNow();
            TestGame.until(network::isConnected);
            Game.minecraft().gui.setScreen(null);
        }
    }

    /**
     * Returns this player's accepts_gifts flag as text ("true" or "false") from a friend's
     * snapshot, or an empty string if the name is not listed.
     */
    private static String acceptsGifts(JsonObject snapshot, String name) {
        for (JsonElement f : snapshot.getAsJsonArray("friends"))
            if (f.getAsJsonObject().get("username").getAsString().equals(name)) return f.getAsJsonObject().get("accepts_gifts").getAsString();
        return "";
    }

    @Test
    void aPriceChangedAfterReviewIsRefusedUnchargedAndShortBalancesAndOwnedItemsCannotBeSent() throws Exception {
        connected();
        // The starting balance is saved so the finally block can put it back after the spends
        // below.
        int balance = vault.crystals();
        setBalance(1500);
        try (Peer lia = friend("Lia10", Duration.ofDays(2))) {
            // Starts from a friend's profile, so the gift screen opens with the recipient already
            // chosen.
            Game.minecraft().gui.setScreen(OrbitalProfileScreen.friend(null, network.friend("Lia10")));
            Game.click("Gift");
            shows("Choose a cosmetic for Lia10.");
            pick("Capes", "bee", "Bee Cape");
            Game.click("Send gift");
            shows("Price: 600 crystals");
            // The backend price goes up after the client has shown 600, so the confirm carries a
            // stale expected price.
            TestGame.backend().setSalePrice("cape_bee", 700);
            Game.click("Confirm gift");
            shows("The price of Bee Cape changed to 700 crystals. Review the gift again.");
            // The refused confirm must charge nothing and create no gift for the recipient.
            assertEquals(1500, account().get("crystals").getAsInt());
            assertEquals(0, TestGame.backend().storeSnapshot("Lia10").getAsJsonArray("gifts").size());
            // Until this refresh the review still shows 600. After it, the screen shows 700 and
            // confirm stays disabled.
            network.requestStoreState(); // the client learns the new price: the review can't be confirmed
            shows("Price: 700 crystals");
            TestGame.until(() -> !widget("Confirm gift").active);

            // Cancelling and selecting the cape again starts a new review at 700, which goes
            // through: 1500 minus 700 leaves 800.
            Game.click("Cancel");
            Game.click("Bee Cape");
            Game.click("Send gift");
            Game.click("Confirm gift");
            shows("Bee Cape was sent to Lia10.");
            TestGame.until(() -> vault.crystals() == 800);
            // Choosing the same friend again makes the cape already sent show as owned or pending,
            // so it cannot be sent twice.
            Game.click("Gift");
            clickFriend("Lia10");
            Game.click("Bee Cape");
            shows("Recipient already owns this or has it pending.");
            assertFalse(widget("Send gift").active);
            assertTrue(texts().contains("Owned / pending"));
            Game.click("Find cosmetics");
            // Three backspaces erase "bee" before typing the new search.
            for (int i = 0; i < 3; i++) Game.press(GLFW.GLFW_KEY_BACKSPACE);
            Game.type("sniffer");
            Game.click("Sniffer Cape");
            // This cape costs more than the remaining 800 crystals, so Send stays disabled.
            shows("Not enough crystals for this gift.");
            assertFalse(widget("Send gift").active);
            lia.send("friend_remove", "target", "Player");
        } finally {
            TestGame.backend().setSalePrice("cape_bee", 600);
            setBalance(balance);
            Game.minecraft().gui.setScreen(null);
        }
    }
}
