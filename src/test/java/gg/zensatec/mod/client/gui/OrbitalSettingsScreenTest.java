/*
 * Drives the Orbital settings screen in a running game and checks each toggle from click to
 * effect. The first test clicks each section tab and each row twice. Each click must flip the
 * getter of the same name and the matching key in settings.json, and leave every other saved key
 * alone. The second test uses `both` to run each setting on and then off, and checks the screen,
 * sound, scroll or modal that reads it. Two more tests cover the beta feedback screen, which
 * copies a report locally and sends nothing, and the notification and Privacy settings as friends
 * and Edit Profile see them. The OrbitalSettings singleton and its file are shared by every test,
 * so each change is undone in place or in a finally block.
 */
package gg.zensatec.mod.client.gui;

import static gg.zensatec.mod.TestGame.drawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.zensatec.mod.Peer;
import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;
import gg.zensatec.mod.client.updater.OrbitalUpdater;

import java.nio.file.Files;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.Test;

import standin.game.Game;

class OrbitalSettingsScreenTest {
    /**
     * The live singleton the screens read; the tests change it in place, so every change is undone
     * before the test ends.
     */
    private static final OrbitalSettings SETTINGS = OrbitalSettings.get();
    /** Each section's rows: the row title and the name of its value in OrbitalSettings (getter and saved key). */
    private static final Map<String, List<String[]>> SECTIONS = new LinkedHashMap<>();

    static {
        // Entries are visited in insertion order. A row's second string is both the getter name
        // that value() calls and the JSON key that saved() reads. "Reduced motion" is listed in
        // two sections, so it is flipped and restored twice in one run.
        SECTIONS.put("General", List.<String[]>of(new String[]{"Show Vault sorting hint", "showVaultSortHint"}));
        // A section with no rows must draw the "More controls coming here soon." placeholder, and
        // a section with rows must not.
        SECTIONS.put("Cosmetics", List.of());
        SECTIONS.put("Social", List.<String[]>of(new String[]{"Auto-connect Social", "socialAutoConnect"}));
        SECTIONS.put("Performance", List.of());
        SECTIONS.put("UI & Animations", List.of(new String[]{"Page transitions", "screenTransitions"},
                new String[]{"Button animations", "buttonAnimations"}, new String[]{"UI sounds", "uiSounds"},
                new String[]{"Smooth scrolling", "smoothScrolling"}, new String[]{"Tooltips", "tooltips"},
                new String[]{"Confirmation modals", "confirmations"}, new String[]{"Reduced motion", "reducedMotion"}));
        SECTIONS.put("Notifications", List.of(new String[]{"Friend notifications", "friendNotifications"},
                new String[]{"Cosmetic notifications", "cosmeticNotifications"}));
        SECTIONS.put("Privacy", List.of(new String[]{"Show online status", "showOnlineStatus"},
                new String[]{"Allow friend requests", "allowFriendRequests"}));
        SECTIONS.put("Accessibility", List.of(new String[]{"High contrast", "highContrast"},
                new String[]{"Larger labels", "largeLabels"}, new String[]{"Reduced motion", "reducedMotion"}));
    }

    /**
     * Reads the file from disk on each call, so a comparison sees what was written, not in-memory
     * state; it throws if the file does not exist yet.
     */
    private static JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("orbital").resolve("settings.json"))).getAsJsonObject();
    }

    /**
     * Calls the row's no-argument getter by name, so the same table drives the click and the
     * check; a misspelled name fails as an AssertionError.
     */
    private static boolean value(String name) {
        try {
            return (boolean) OrbitalSettings.class.getMethod(name).invoke(SETTINGS);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen and waits out its opening animation, so drawn text sits where clicks land. */
    private static <T extends Screen> T open(T screen) throws InterruptedException {
        Game.minecraft().gui.setScreen(screen);
        // The sleep lets the opening animation finish in real time, and one tick lets the next
        // frame use the settled layout.
        Thread.sleep(200);
        Game.tick(1);
        return screen;
    }

    /**
     * Uses one settings screen for all sections, so a toggle that leaked into another row or key
     * would show up in the comparison of the whole saved object.
     */
    @Test
    void everyToggleOfEverySectionFlipsItsSettingAndIsSavedAndTheSocialFooterReportsTheServices() throws Exception {
        TestGame.start();
        // Social must be connected before the screen opens, or the footer would not report the
        // services as online.
        TestGame.until(OrbitalSocialNetwork.get()::isConnected);
        SETTINGS.setTooltips(SETTINGS.tooltips()); // a fresh game folder has no settings.json until a first change
        Game.leaveWorld();
        // Kept so the back button can be shown to return to this same instance rather than a new
        // title screen.
        Screen title = Game.screen();
        Game.click("Settings");
        assertInstanceOf(OrbitalSettingsScreen.class, Game.screen());
        // Lets the screen's opening animation settle before the section tabs are clicked by their
        // drawn text.
        Thread.sleep(200);
        for (Map.Entry<String, List<String[]>> section : SECTIONS.entrySet()) {
            Game.click(section.getKey());
            Game.tick(1);
            // The message argument names the failing section.
            assertEquals(section.getValue().isEmpty(), drawn("More controls coming here soon."), section.getKey());
            for (String[] row : section.getValue()) {
                // Snapshot of the file before the click; after the key is set back to its old
                // value, the two objects must be equal. For example, before is {tooltips:true,
                // uiSounds:true} and after is {tooltips:false, uiSounds:true}; putting tooltips
                // back to true makes them equal, which proves only that key was written.
                JsonObject before = saved();
                boolean was = value(row[1]);
                Game.click(row[0]);
                TestGame.until(() -> value(row[1]) != was); // a Privacy row waits for the saved profile
                JsonObject after = saved();
                assertEquals(!was, after.get(row[1]).getAsBoolean(), row[0]);
                after.addProperty(row[1], was);
                assertEquals(before, after, row[0]);
                // The second click restores both memory and the file, so the next row, and the
                // tests after this one, start from the original values.
                Game.click(row[0]);
                TestGame.until(() -> value(row[1]) == was);
                assertEquals(was, saved().get(row[1]).getAsBoolean(), row[0]);
            }
            // The version and asset status are read from the live objects rather than fixed
            // strings; the screen text is the failure message.
            if (section.getKey().equals("Social")) {
                assertTrue(drawn("Orbital " + OrbitalSocialNetwork.currentVersion()), Game.screenText());
                assertTrue(drawn("Orbital services online  •  " + OrbitalAssetManager.get().status()), Game.screenText());
            }
        }
        // Laid out again for a short window, the UI rows run on below the clip at the panel's bottom margin (y 310
        // to 318): a click there, on the hidden part of the Tooltips row, toggles nothing.
        Game.click("UI & Animations");
        // Calling init with a new size lays out the open screen again, as a window resize would;
        // settled waits until the layout stops moving.
        Game.screen().init(Game.minecraft(), 960, 330);
        TestGame.settled();
        boolean tooltips = SETTINGS.tooltips();
        Game.click(500, 313);
        assertEquals(tooltips, SETTINGS.tooltips());
        // The back button must return the very title screen saved above.
        Game.click("<");
        assertSame(title, Game.screen());
    }

    /** Runs the check with the setting on and then off, and puts it back. */
    private static void both(Consumer<Boolean> setter, boolean restore, ThrowingConsumer check) throws Exception {
        try {
            // The check receives the value just set, so one lambda can assert both cases. The
            // finally block applies `restore` even when a check fails. Callers pass true or false
            // as the value the rest of the suite expects.
            for (boolean on : new boolean[]{true, false}) {
                setter.accept(on);
                check.accept(on);
            }
        } finally {
            setter.accept(restore);
        }
    }

    /**
     * A Consumer whose accept may throw checked exceptions, so checks can sleep, open screens and
     * read files.
     */
    private interface ThrowingConsumer {
        void accept(boolean on) throws Exception;
    }

    /**
     * Returns the y of the first text in the last frame that equals `listed` and lies left of x
     * 690; it throws if that text was not drawn.
     */
    private static int y(String listed) {
        return Game.frameTexts().stream().filter(t -> t.text().equals(listed) && t.x() < 690).findFirst().orElseThrow().y();
    }

    /**
     * Like y(), but returns the x, and the caller chooses the right-hand bound.
     */
    private static int x(String text, int below) {
        return Game.frameTexts().stream().filter(t -> t.text().equals(text) && t.x() < below).findFirst().orElseThrow().x();
    }

    @Test
    void eachToggleChangesWhatItsReaderDoes() throws Exception {
        TestGame.start();
        TestGame.until(OrbitalSocialNetwork.get()::isConnected);
        Game.leaveWorld();
        // Parks the pointer in the corner so no hover changes what the following checks draw.
        Game.move(0, 0);
        // The check reads this list's size before and after a click, so it relies on the list
        // growing as sounds play.
        List<?> sounds = Game.minecraft().getSoundManager().played();
        both(SETTINGS::setUiSounds, true, on -> {
            int before = sounds.size();
            // Plays one click sound, which adds an entry only while UI sounds are on.
            OrbitalSounds.click();
            assertEquals(on ? before + 1 : before, sounds.size());
        });
        // The first frame of a screen is drawn lifted and shrunk while transitions are on.
        both(SETTINGS::setScreenTransitions, true, on -> {
            // A new screen on each run, so the single rendered frame is always its first.
            Game.minecraft().gui.setScreen(new OrbitalSettingsScreen(null));
            Game.renderFrame();
            assertEquals(!on, Game.frameTexts().stream().anyMatch(t -> t.text().equals("Settings") && t.y() == 46));
        });
        // The hovered hub row grows a little (its left-aligned label moves a pixel left) while button animations are on.
        both(SETTINGS::setButtonAnimations, true, on -> {
            Game.leaveWorld();
            // The 15 frames, 20 ms apart, give the hover animation about 300 ms to finish before
            // the label's x is read.
            Game.move(685, 187);
            for (int i = 0; i < 15; i++) {
                Thread.sleep(20);
                Game.renderFrame();
            }
            assertEquals(on ? 631 : 632, x("Link", 660));
            Game.move(0, 0);
        });
        both(SETTINGS::setHighContrast, false, on -> {
            open(new OrbitalSettingsScreen(null));
            // Samples one pixel of the rendered frame and compares it with one fixed colour for
            // each setting.
            assertEquals(on ? 0xFF09090D : 0xFF1B1030, Game.renderFrame().getRGB(75, 50));
        });
        both(SETTINGS::setLargeLabels, false, on -> {
            open(new OrbitalSettingsScreen(null));
            // With larger labels on, "Beta feedback" is drawn at two distinct x positions in the
            // frame; with them off, only one.
            assertEquals(on ? 2 : 1, Game.frameTexts().stream().filter(t -> t.text().equals("Beta feedback")).map(t -> t.x()).distinct().count());
        });
        // Smooth scrolling eases the notification list toward a wheel step; without it the list jumps the whole step.
        for (int i = 0; i < 12; i++) OrbitalNotifications.get().info("Scroll " + i, "row");
        both(SETTINGS::setSmoothScrolling, true, on -> {
            open(new OrbitalNotificationCenterScreen(null));
            // "Scroll 8" is measured before and after one wheel step and one frame. A full step is
            // 34 pixels, so smooth scrolling must have moved it less than 34 by then.
            int top = y("Scroll 8");
            Game.scroll(480, 300, -1);
            Game.renderFrame();
            int moved = top - y("Scroll 8");
            assertTrue(on ? moved < 34 : moved == 34, "moved " + moved);
        });
        // Cleared so these rows do not appear in later tests.
        OrbitalNotifications.get().clearHistory();

        // One vault instance is reused; open() sets it as the screen again on each run.
        OrbitalVaultScreen vault = new OrbitalVaultScreen(null);
        both(SETTINGS::setReducedMotion, false, on -> {
            open(vault);
            assertEquals(on, drawn("Motion: OFF"));
        });
        // Hovers a fixed point for two ticks, which must show the "Orbital Crystals" tooltip only
        // while tooltips are on.
        both(SETTINGS::setTooltips, true, on -> {
            open(vault);
            Game.move(730, 26);
            Game.tick(2);
            assertEquals(on, drawn("Orbital Crystals"));
            Game.move(0, 0);
        });
        both(SETTINGS::setShowVaultSortHint, true, on -> {
            open(vault);
            Game.click("Bundles");
            Game.renderFrame();
            assertEquals(on, drawn("Rarity ↓  •  Price ↓"));
        });
        // Clearing a worn outfit asks first while confirmation modals are on; without them it clears at once.
        OrbitalVaultData data = OrbitalVaultData.get();
        // The cheapest cape, so buying it costs the fewest crystals when it is not owned yet.
        OrbitalVaultData.Cosmetic cape = OrbitalVaultData.catalog().stream().filter(c -> c.slot() == OrbitalVaultData.Slot.CAPE)
                .min(Comparator.comparingInt(OrbitalVaultData.Cosmetic::price)).orElseThrow();
        both(SETTINGS::setConfirmations, true, on -> {
            // Equip or buy, then wait, because the equipped state is seen only after the until
            // below passes.
            if (data.isOwned(cape.id())) data.equip(cape);
            else data.purchaseAndEquip(cape);
            TestGame.until(() -> data.isEquipped(cape.id()));
            // A new vault screen, so it reads the cape as equipped.
            open(new OrbitalVaultScreen(null));
            Game.click("Clear All");
            Game.renderFrame();
            assertEquals(on, drawn("Clear outfit?"));
            // With the modal shown, the cape stays equipped until the player confirms; without it,
            // Clear All has already removed it.
            assertEquals(on, data.isEquipped(cape.id()));
            // Unequipped so the next run starts from the same state.
            data.unequip(OrbitalVaultData.Slot.CAPE);
        });
        // While Social is offline, the Social page shows that it is connecting only when auto-connect is on.
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        // Stopping Social gives the offline page; the finally block reconnects and waits, so later
        // tests find Social connected.
        network.stop();
        try {
            both(SETTINGS::setSocialAutoConnect, true, on -> {
                open(new OrbitalSocialScreen(null));
                assertEquals(on, drawn("Connecting to Orbital Social..."));
            });
        } finally {
            network.reconnectNow();
            TestGame.until(network::isConnected);
        }
        Game.leaveWorld();
    }

    @Test
    void betaFeedbackIsReviewedWithItsDiagnosticsScrolledAndCopiedButNeverSent() throws Exception {
        TestGame.start();
        // The backend's report count before the test; it must be unchanged at the end, which shows
        // that nothing was sent.
        int reports = TestGame.backend().reports().size();
        Screen settings = open(new OrbitalSettingsScreen(null));
        Game.click("Beta feedback");
        Screen feedback = assertInstanceOf(OrbitalBetaFeedbackScreen.class, Game.screen());
        Thread.sleep(200);
        // With an empty message, Review stays on the same screen and shows a hint.
        Game.click("Review");
        Game.tick(1);
        assertSame(feedback, Game.screen());
        assertTrue(drawn("Write your feedback first"));
        // Clicking the category button moves it on from Bug; the copied report later reads
        // Suggestion.
        Game.click("Category: Bug");
        Game.click("Message");
        Game.type("The hub doll faces away");
        Game.click("Review");
        assertInstanceOf(OrbitalDiagnosticPreviewScreen.class, Game.screen());
        Game.tick(1);
        assertTrue(drawn("Orbital beta feedback") && drawn("The hub doll faces away"), Game.screenText());
        // Twenty wheel steps scroll the header out of view and bring the diagnostics, near the
        // end, into view.
        Game.scroll(480, 270, -20);
        Game.tick(1);
        assertFalse(drawn("Orbital beta feedback"));
        // The diagnostics report the live larger-labels setting.
        assertTrue(drawn("  Larger labels: " + (SETTINGS.largeLabels() ? "on" : "off")), Game.screenText());
        Game.click("Copy to clipboard");
        Game.tick(1);
        assertTrue(drawn("Copied locally. You choose where to send it."));
        String report = Game.clipboard();
        // The report is read back from the clipboard: title, category and time first, then the
        // message, then a Diagnostics block with the version and updater state.
        assertTrue(report.startsWith("Orbital beta feedback\nCategory: Suggestion\nWritten: "), report);
        assertTrue(report.contains("\n\nThe hub doll faces away\n\nDiagnostics\nOrbital version: " + OrbitalSocialNetwork.currentVersion() + "\n"), report);
        assertTrue(report.contains("\nUpdater state: " + OrbitalUpdater.get().state() + "\n"), report);
        Game.click("Back to edit");
        assertSame(feedback, Game.screen());
        // The edit box still holds the draft after returning from review.
        assertTrue(Game.screenText().contains("value=\"The hub doll faces away\""), Game.screenText());
        // Closing the feedback screen returns to the settings screen that opened it.
        feedback.onClose();
        assertSame(settings, Game.screen());
        assertEquals(reports, TestGame.backend().reports().size());
        Game.leaveWorld();
    }

    /** What the friend's snapshot says of Player. */
    private static JsonObject playerAsSeenBy(String friend) {
        // Searches the friend's snapshot for Player's entry and fails if Player is not listed.
        for (var entry : TestGame.backend().snapshot(friend).getAsJsonArray("friends"))
            if (entry.getAsJsonObject().get("username").getAsString().equals("Player")) return entry.getAsJsonObject();
        throw new AssertionError(friend + " has no friend Player");
    }

    @Test
    void cosmeticNotificationsAndThePrivacyRowsTakeEffectAndPrivacyAgreesWithEditProfile() throws Exception {
        TestGame.start();
        // Reconnects and waits for account state, so purchases, equips and profile saves reach the
        // backend.
        TestGame.reconnect();
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        TestGame.until(network::accountStateReady);
        Game.leaveWorld();
        // Buying, equipping and switching outfits notify only while cosmetic notifications are on.
        OrbitalVaultData data = OrbitalVaultData.get();
        // Enough crystals for each run to buy a new item.
        TestGame.backend().grantCrystals("Player", 10_000);
        // At least two outfits, so switching outfits has a target.
        if (data.outfitCount() < 2) data.createOutfit();
        both(SETTINGS::setCosmeticNotifications, true, on -> {
            OrbitalNotifications.get().clearHistory();
            // The cheapest item not owned yet; the first run's item is owned by the second run, so
            // each run buys a new one.
            OrbitalVaultData.Cosmetic item = OrbitalVaultData.catalog().stream().filter(c -> !data.isOwned(c.id()))
                    .min(Comparator.comparingInt(OrbitalVaultData.Cosmetic::price)).orElseThrow();
            // Buy, unequip and equip again, then switch outfit twice, to produce purchase, equip
            // and outfit events.
            data.purchaseAndEquip(item);
            TestGame.until(() -> data.isOwned(item.id()));
            data.unequip(item.slot());
            data.equip(item);
            data.selectOutfit(data.activeOutfitIndex() + 1);
            data.selectOutfit(data.activeOutfitIndex() + 1);
            List<String> kinds = OrbitalNotifications.get().history().stream().map(OrbitalNotifications.HistoryEntry::kind).toList();
            // Each event kind must be in the history exactly when the setting is on.
            for (String kind : List.of("PURCHASE_SUCCESS", "COSMETIC_EQUIPPED", "OUTFIT_EQUIPPED")) assertEquals(on, kinds.contains(kind), kind);
        });

        // The Privacy rows are the profile's keys: turned off in Settings, a friend sees Player offline, a request is
        // refused and Edit Profile shows both OFF; turned on again in Edit Profile, Settings shows them on and both work.
        try (Peer fay = new Peer("Fay16"); Peer gus = new Peer("Gus16")) {
            // Makes Fay a friend, so Fay's snapshot lists Player and shows Player's online state.
            TestGame.backend().befriend("Player", "Fay16", Instant.now());
            // The bio must be unchanged after the privacy toggles, which shows that the toggles
            // did not overwrite other profile fields.
            String bio = network.selfProfile().bio();
            Screen settings = open(new OrbitalSettingsScreen(null));
            Game.click("Privacy");
            Game.click("Show online status");
            TestGame.until(() -> !SETTINGS.showOnlineStatus());
            Game.click("Allow friend requests");
            TestGame.until(() -> !SETTINGS.allowFriendRequests());
            assertFalse(playerAsSeenBy("Fay16").get("online").getAsBoolean());
            assertEquals(bio, network.selfProfile().bio());
            gus.send("friend_request", "target", "Player");
            // A refused request comes back as an action_result with success false and this
            // message.
            assertEquals("Player is not accepting friend requests.", gus.await("action_result", p -> !p.get("success").getAsBoolean()).get("message").getAsString());
            // Edit Profile opens over the settings screen, and its Privacy page must already show
            // both keys as OFF.
            open(new OrbitalProfileEditScreen(settings));
            Game.click("Privacy");
            Game.click("Online: OFF");
            Game.click("Friend requests: OFF");
            Game.click("Save");
            // Saving Edit Profile turns both keys on in Settings as well.
            TestGame.until(() -> SETTINGS.showOnlineStatus() && SETTINGS.allowFriendRequests());
            assertTrue(playerAsSeenBy("Fay16").get("online").getAsBoolean());
            gus.send("friend_request", "target", "Player");
            gus.await("action_result", p -> p.get("success").getAsBoolean());
            // Cancels the accepted request so Gus leaves nothing pending.
            gus.send("friend_cancel", "target", "Player");
        } finally {
            // Both keys are put back even when an assertion above fails.
            SETTINGS.setShowOnlineStatus(true);
            SETTINGS.setAllowFriendRequests(true);
            Game.leaveWorld();
        }
    }
}
