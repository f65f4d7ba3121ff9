/*
 * Checks the crystal shop, reached through the Vault's unlabelled balance button, first with
 * payments off and then with payments turned on at the backend. connected() waits for a connected
 * network with account state, and the tests compare the backend's crystal count before and after
 * to prove that nothing was credited. With payments off, the packs, currencies and "Coming later"
 * strips are drawn, a card can be selected and checkout is refused. With payments on, the client
 * must reconnect to learn the flag, and the confirmation modal leads to a checkout that comes back
 * unpaid, or fails locally once the network is down.
 */
package gg.zensatec.mod.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.components.Button;

import org.junit.jupiter.api.Test;

import standin.game.Game;

/** The crystal shop (J47) reached from the Vault, against the backend replacement whose billing never pays. */
class OrbitalCrystalShopScreenTest {
    private static OrbitalSocialNetwork connected() {
        TestGame.start();
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        if (!network.isConnected()) network.reconnectNow();
        TestGame.until(() -> network.isConnected() && network.accountStateReady());
        return network;
    }

    private static int backendCrystals() { return TestGame.backend().accountState("Player").get("crystals").getAsInt(); }

    private static List<String> texts() {
        Game.renderFrame();
        return Game.frameTexts().stream().map(DrawnText::text).toList();
    }

    private static void shows(String text) { TestGame.until(() -> texts().contains(text)); }

    /** Clicks the first drawn text with this label. */
    private static void clickText(String label) {
        Game.renderFrame();
        DrawnText text = Game.frameTexts().stream().filter(t -> t.text().equals(label)).findFirst().orElseThrow();
        // Aims at the label's middle by assuming each character is Font.ADVANCE wide, so "2,200"
        // is clicked two and a half advances to the right of where it starts. The extra 4 pixels
        // fall inside the line's height.
        Game.click(text.x() + label.length() * Font.ADVANCE / 2.0, text.y() + 4);
    }

    /** The Vault's crystal-balance button (it has no label) opens the shop; both screens animate in for 0.16 s. */
    private static void openShopFromVault() throws InterruptedException {
        Game.minecraft().gui.setScreen(new OrbitalVaultScreen(null));
        Thread.sleep(300);
        // The balance button has no text, so it is found as the first Button with an empty
        // message.
        Button balance = Game.screen().children().stream().filter(c -> c instanceof Button b && b.getMessage().getString().isEmpty())
                .map(Button.class::cast).findFirst().orElseThrow();
        Game.click(balance.getX() + balance.getWidth() / 2.0, balance.getY() + balance.getHeight() / 2.0);
        assertInstanceOf(OrbitalCrystalShopScreen.class, Game.screen());
        // Waits out the shop's own intro animation before anything is clicked or read.
        Thread.sleep(300);
    }

    @Test
    void packsAreShownACardIsSelectedAndCheckoutIsRefusedWhilePaymentsAreOff() throws Exception {
        OrbitalSocialNetwork network = connected();
        // Payments are expected off at the start, which is the backend's setting unless a test
        // changes it.
        assertFalse(network.paymentsEnabled());
        int before = backendCrystals();
        openShopFromVault();
        // The balance is drawn with grouping commas, so the expected text is formatted the same
        // way.
        shows(String.format("%,d", OrbitalVaultData.get().crystals()));
        List<String> shown = texts();
        assertTrue(shown.containsAll(List.of("EUR", "GBP", "USD", "1,000", "2,200", "Bonus! +400", "3,500", "Bonus! +1,000", "9,000",
                "Bonus! +4,000", "Crystal purchases are paused while PayNow is being configured.")), shown.toString());
        // Four packs (1,000, 2,200, 3,500, 9,000), each with its own "Coming later" strip.
        assertEquals(4, Collections.frequency(shown, "Coming later"));

        // The 2,200 card carries a +400 bonus, so selecting it reports 2,200 + 400 = 2,600
        // crystals.
        clickText("2,200");
        shows("Selected 2,600 crystals — purchases are coming later.");
        Game.renderFrame();
        // skip(1) takes the second strip in drawing order. Clicking it attempts a checkout, which
        // is refused while payments are off.
        DrawnText strip = Game.frameTexts().stream().filter(t -> t.text().equals("Coming later")).skip(1).findFirst().orElseThrow();
        Game.click(strip.x() + 30, strip.y() + 4);
        shows("Crystal purchases are not available yet — PayNow setup is still pending.");
        assertEquals(before, backendCrystals());
        Game.minecraft().gui.setScreen(null);
    }

    @Test
    void withPaymentsOnTheCheckoutIsAnsweredUnpaidAndOfflineAtConfirmationNoneIsCreated() throws Exception {
        OrbitalSocialNetwork network = connected();
        // The user's Confirmations setting is saved and turned on below, so a modal appears before
        // checkout.
        boolean confirmations = OrbitalSettings.get().confirmations();
        TestGame.backend().setPaymentsEnabled(true);
        try {
            network.reconnectNow(); // payments_enabled comes with hello_ok
            TestGame.until(() -> network.isConnected() && network.paymentsEnabled() && network.accountStateReady());
            OrbitalSettings.get().setConfirmations(true);
            int before = backendCrystals();
            openShopFromVault();
            // The euro price is shown first, before GBP is chosen.
            shows("€10.99");
            clickText("GBP");
            shows("£10.99");
            // Clicking a price selects that pack and opens the confirmation modal with its
            // crystals and price.
            clickText("£10.99");
            shows("2,600 crystals • £10.99");
            // These fixed coordinates depend on the window size and the modal's layout, so they
            // must move if either changes.
            Game.click(557, 311); // the modal's "Continue"
            // Read right after the click, while the request is still pending and before the answer
            // replaces the status.
            assertTrue(texts().contains("Creating secure checkout intent for 2,600 crystals..."));
            shows("Checkout not completed: no payment was received, so no crystals were added.");
            assertEquals(before, backendCrystals());
            // The client's balance must be unchanged as well as the backend's.
            assertEquals(before, OrbitalVaultData.get().crystals());

            clickText("£59.99");
            shows("Create checkout?");
            // The network is stopped while the modal is open, so Continue must fail locally rather
            // than send anything.
            network.stop();
            TestGame.until(() -> !network.isConnected());
            Game.click(557, 311);
            shows("Orbital backend is offline — checkout cannot be created.");
        } finally {
            // Turns payments off again and waits for the reconnect to deliver that flag, so later
            // tests see payments off.
            TestGame.backend().setPaymentsEnabled(false);
            OrbitalSettings.get().setConfirmations(confirmations);
            network.reconnectNow();
            TestGame.until(() -> network.isConnected() && !network.paymentsEnabled());
            Game.minecraft().gui.setScreen(null);
        }
    }
}
