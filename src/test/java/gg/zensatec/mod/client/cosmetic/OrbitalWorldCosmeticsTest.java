package gg.zensatec.mod.client.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import gg.zensatec.mod.Peer;
import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.gui.OrbitalVaultData;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.game.Game;
import standin.game.SubmitRecorder.Submission;

/** J49 (own and other players' cosmetics, pets) and J50 (GUI dolls), read from what the frames submit. */
class OrbitalWorldCosmeticsTest {
    private static final List<String> LOOK = List.of("wing_red_admiral", "tail_bear", "handheld_hamster_sunflower", "balloon_bus_stop",
            "hat_flight", "ears_bear", "cape_hardcore_animated");
    /**
     * Texture of wing_red_admiral in its blue variant, which the tests select after wear(LOOK).
     */
    private static final String WINGS = "custom orbital:textures/cosmetics/wings/red_admiral_wings_blue.png";
    /**
     * Expected doll submissions in draw order. The cape entry ends in "/frame" because label()
     * removes the frame number.
     */
    private static final List<String> DOLL = List.of("model Model$Simple minecraft:textures/entity/player/wide/steve.png", WINGS,
            "item orbital:cosmetics/feral/tails/bear_tail", "custom orbital:textures/cosmetics/unicorn/balloon_string.png",
            "item orbital:cosmetics/summer_vehicles_v2/bus_stop_balloon", "item orbital:cosmetics/pets_costumes/hamster_sun_flower",
            "model PlayerCapeModel orbital:textures/cosmetics/capes/animated/hardcore/frame", "item orbital:cosmetics/hats/flight_hat",
            "item orbital:cosmetics/feral/ears/bear_ears");

    private static String me() {
        return Game.minecraft().getGameProfile().name();
    }

    /** The local player wears exactly these cosmetics: bought (with the crystals granted first) or equipped, as the Vault does. */
    private static void wear(List<String> ids) {
        TestGame.start();
        TestGame.until(() -> OrbitalSocialNetwork.get().isConnected());
        OrbitalVaultData vault = OrbitalVaultData.get();
        // First unequips whatever is not asked for, so the result is exactly the given ids.
        for (OrbitalVaultData.Slot slot : OrbitalVaultData.Slot.values())
            if (vault.equipped(slot) != null && !ids.contains(vault.equipped(slot).id())) vault.unequip(slot);
        // One grant for everything still to buy (each grant leaves a reward notice).
        int missing = ids.stream().filter(id -> !vault.isOwned(id)).mapToInt(id -> vault.storePrice(vault.find(id))).sum();
        // Nothing left to buy means no grant and so no reward notice.
        if (missing > 0) {
            TestGame.backend().grantCrystals(me(), missing);
            // The reward notice is read at once, so that other tests' notification counts stay theirs.
            OrbitalSocialNetwork.get().markNotificationRead(-1);
        }
        for (String id : ids) {
            OrbitalVaultData.Cosmetic cosmetic = vault.find(id);
            if (vault.isOwned(id)) vault.equip(cosmetic);
            else vault.purchaseAndEquip(cosmetic);
            // Each equip is confirmed before the next one starts.
            TestGame.until(() -> cosmetic.equals(vault.equipped(cosmetic.slot())));
        }
        // Each change is followed by a state request; an answer to an earlier one may still undo a later change for a moment.
        TestGame.until(() -> {
            JsonObject state = TestGame.backend().accountState(me());
            // Reads the active outfit's equipped array as JSON text. Matching each id with its
            // quotes keeps "tail_bear" from matching a longer id.
            String equipped = state.getAsJsonArray("outfits").get(state.get("active_outfit").getAsInt()).getAsJsonObject().get("equipped").toString();
            return ids.stream().allMatch(id -> equipped.contains('"' + id + '"'));
        });
        try {
            // Leaves time for a late answer to an earlier state request to arrive before the local
            // check below.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Only after that late answer can the local vault be trusted to keep every id equipped.
        TestGame.until(() -> ids.stream().allMatch(vault::isEquipped));
    }

    /**
     * Does not wait for the backend to confirm; wear() starts by unequipping anything left over.
     */
    private static void undress() {
        for (OrbitalVaultData.Slot slot : OrbitalVaultData.Slot.values())
            if (OrbitalVaultData.get().equipped(slot) != null) OrbitalVaultData.get().unequip(slot);
    }

    /** Model and texture of a submission; an animated frame number is cut off. */
    private static String label(Submission s) {
        // Items are labelled by model, custom draws by texture, and everything else by both.
        String text = s.kind() + " " + switch (s.kind()) {
            case "item" -> s.model();
            case "custom" -> s.texture();
            default -> s.model() + " " + s.texture();
        };
        // For example ".../hardcore/frame_03.png" becomes ".../hardcore/frame", so any frame of
        // the animation matches. Exactly two digits are expected.
        return text.replaceAll("/frame_\\d\\d\\.png$", "/frame");
    }

    /** What was submitted within 1.5 blocks (across) of this point, relative to the local player's eyes. */
    private static List<String> near(List<Submission> frame, double x, double z) {
        // Uses a square 3 blocks across (strict bounds) on x and z only, so height does not
        // matter.
        return frame.stream().filter(s -> Math.abs(s.x() - x) < 1.5 && Math.abs(s.z() - z) < 1.5).map(OrbitalWorldCosmeticsTest::label).toList();
    }

    private static Submission find(List<Submission> frame, String label) {
        // Takes the first match only, and fails with the whole frame listed when there is none.
        return frame.stream().filter(s -> label(s).equals(label)).findFirst().orElseThrow(() -> new AssertionError(label + " not in " + frame));
    }

    @Test
    void ownCosmeticsAreSubmittedByTheirLayersAndNoneForInvisiblePlayers() throws Exception {
        wear(LOOK);
        OrbitalVaultData vault = OrbitalVaultData.get();
        vault.selectWingVariant(vault.find("wing_red_admiral"), "blue");
        Game.joinWorld("Olga11");
        List<Submission> frame = Game.renderWorld();
        // The expected order is the order in which the layers submit.
        assertEquals(List.of("model PlayerModel minecraft:textures/entity/player/wide/steve.png",
                "model PlayerCapeModel orbital:textures/cosmetics/capes/animated/hardcore/frame", WINGS,
                "item orbital:cosmetics/feral/tails/bear_tail", "item orbital:cosmetics/pets_costumes/hamster_sun_flower",
                "custom orbital:textures/cosmetics/unicorn/balloon_string.png", "item orbital:cosmetics/summer_vehicles_v2/bus_stop_balloon",
                "item orbital:cosmetics/hats/flight_hat", "item orbital:cosmetics/feral/ears/bear_ears"), near(frame, 0, 0));
        // The player faces +z: the tail hangs behind at the lower back, the hat sits above the shoulders (the eyes are at 0).
        Submission tail = find(frame, "item orbital:cosmetics/feral/tails/bear_tail");
        // Behind means negative z. The tail sits between 0.5 and 1.2 below eye level.
        assertTrue(tail.z() < 0 && tail.y() > -1.2 && tail.y() < -0.5, tail.toString());
        assertTrue(find(frame, "item orbital:cosmetics/hats/flight_hat").y() > -0.12);
        // A player the backend does not know shows nothing of Orbital.
        assertEquals(List.of("model PlayerModel minecraft:textures/entity/player/wide/steve.png"), near(frame, 0, 4));

        // The animated cape cycles its frames (9 frames of 100 ms).
        Set<String> capeFrames = new HashSet<>();
        // Ten renders about 60 ms apart span roughly 600 ms, enough for at least four of the 100
        // ms frames even with timing jitter.
        for (int i = 0; i < 10; i++) {
            capeFrames.add(Game.renderWorld().stream().filter(s -> s.model().equals("PlayerCapeModel")).findFirst().orElseThrow().texture());
            Thread.sleep(60);
        }
        assertTrue(capeFrames.size() >= 4, capeFrames.toString());

        // The balloon trails behind when its owner walks off along +x, then comes back over the shoulder.
        float resting = find(Game.renderWorld(), "item orbital:cosmetics/summer_vehicles_v2/bus_stop_balloon").x();
        // Six steps of 0.3 take the player to x = 1.8, with a render after each step so the
        // balloon's motion advances.
        for (int i = 1; i <= 6; i++) {
            Game.movePlayer(me(), 0.3 * i, 64, 0);
            Game.renderWorld();
            Thread.sleep(20);
        }
        float walking = find(Game.renderWorld(), "item orbital:cosmetics/summer_vehicles_v2/bus_stop_balloon").x();
        // Positions are relative to the local player, so a lagging balloon shows a smaller x.
        assertTrue(walking < resting - 0.1, resting + " -> " + walking);
        // The balloon has to return to within 0.06 of its resting x.
        TestGame.until(() -> Math.abs(find(Game.renderWorld(), "item orbital:cosmetics/summer_vehicles_v2/bus_stop_balloon").x() - resting) < 0.06);

        Game.invisible(me(), true);
        // An invisible player submits nothing, not even the player model.
        assertEquals(List.of(), near(Game.renderWorld(), 0, 0));
        Game.invisible(me(), false);
        Game.leaveWorld();
        // Other tests expect a bare local player.
        undress();
    }

    @Test
    void otherPlayersShowTheirPublicCosmeticsOnlyWhileRecognisedAndConnected() throws Exception {
        TestGame.start();
        TestGame.until(() -> OrbitalSocialNetwork.get().isConnected());
        try (Peer gina = new Peer("Gina11")) {
            for (String id : List.of("wing_morpho", "tail_fox", "cape_sunset")) {
                gina.send("purchase_cosmetic", "cosmetic_id", id, "equip", true);
                // The result message must carry this cosmetic's display name, so each purchase is
                // matched to its own result.
                gina.await("action_result", p -> p.get("success").getAsBoolean() && p.get("message").getAsString().equals(OrbitalVaultData.get().find(id).name()));
            }
            gina.send("wing_variant", "cosmetic_id", "wing_morpho", "variant", "pastel_pink");
            // The state request comes after the variant, so an answer that contains pastel_pink
            // shows the variant was stored.
            gina.send("state_request");
            gina.await("account_state", p -> p.toString().contains("pastel_pink"));
            Game.joinWorld("Gina11", "Hank11");
            List<String> ginaLook = List.of("model PlayerModel minecraft:textures/entity/player/wide/steve.png",
                    "model PlayerCapeModel orbital:textures/cosmetics/capes/sunset_cape.png",
                    "custom orbital:textures/cosmetics/wings/morpho_wings_pastel_pink.png", "item orbital:cosmetics/feral/tails/fox_tail",
                    "custom orbital:textures/gui/badge/nameplate_badge.png");
            // Gina stands at (-1, 4) and Hank at (1, 4). Gina's cosmetics appear only after the
            // backend has answered, hence the wait.
            TestGame.until(() -> near(Game.renderWorld(), -1, 4).equals(ginaLook));
            // Hank never signed in to Orbital.
            assertEquals(List.of("model PlayerModel minecraft:textures/entity/player/wide/steve.png"), near(Game.renderWorld(), 1, 4));
            Game.invisible("Gina11", true);
            assertEquals(List.of(), near(Game.renderWorld(), -1, 4));
            Game.invisible("Gina11", false);

            // Offline, other players' cosmetics are gone; they come back once the client is connected again.
            OrbitalSocialNetwork.get().stop();
            // Disconnection is awaited before checking that Gina's cosmetics are gone.
            TestGame.until(() -> !OrbitalSocialNetwork.get().isConnected());
            assertEquals(List.of("model PlayerModel minecraft:textures/entity/player/wide/steve.png"), near(Game.renderWorld(), -1, 4));
            OrbitalSocialNetwork.get().reconnectNow();
            TestGame.until(() -> near(Game.renderWorld(), -1, 4).equals(ginaLook));
        } finally {
            // Leaves the world even when an assertion fails, so later tests do not start inside
            // it.
            Game.leaveWorld();
        }
    }

    /** The pose the level hook's motion state gives the pet of this owner (the submissions do not name the clip). */
    @SuppressWarnings("unchecked")
    private static OrbitalPetRenderer.PetPose petPose(Peer owner) {
        try {
            // Reads the private WORLD_STATE map, keyed by owner UUID, and its entry's private
            // field pose by name.
            Field states = OrbitalPetRenderer.class.getDeclaredField("WORLD_STATE");
            states.setAccessible(true);
            Object state = ((Map<Object, Object>) states.get(null)).get(owner.uuid);
            Field pose = state.getClass().getDeclaredField("pose");
            pose.setAccessible(true);
            return (OrbitalPetRenderer.PetPose) pose.get(state);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void petFollowsItsOwnerThroughTheLevelHookAndSitsAfterStandingStill() throws Exception {
        TestGame.start();
        TestGame.until(() -> OrbitalSocialNetwork.get().isConnected());
        try (Peer pia = new Peer("Pia11")) {
            pia.send("purchase_cosmetic", "cosmetic_id", "pet_red_fox", "equip", true);
            pia.await("action_result", p -> p.get("success").getAsBoolean());
            // Pia stands 4 blocks in front, facing the local player (-z).
            Game.joinWorld("Pia11");
            String pet = "custom orbital:textures/cosmetics/pets/pixel.png";
            TestGame.until(() -> near(Game.renderWorld(), 0, 4).contains(pet));
            // First seen, the pet stands on the ground beside and behind its owner: side 0.78, back 0.92.
            Submission first = find(Game.renderWorld(), pet);
            // Pia faces -z, so "behind" is +z: z = 4 + 0.92 = 4.92, side x = -0.78, y = 1.60 below
            // the eyes, and 312 vertices.
            assertEquals("-0.78 -1.60 4.92 312", String.format("%.2f %.2f %.2f %d", first.x(), first.y(), first.z(), first.vertices()));

            // Pia runs 3 blocks along +x: the pet settles 1.22 behind her (back offset + 0.30 when running) and 0.78 aside.
            for (int i = 1; i <= 10; i++) {
                Game.movePlayer("Pia11", 0.3 * i, 64, 4);
                Game.renderWorld();
                Thread.sleep(10);
            }
            // Read right after the run, before the pet can sit.
            assertEquals(OrbitalPetRenderer.PetPose.RUN, petPose(pia));
            TestGame.until(() -> {
                Submission now = find(Game.renderWorld(), pet);
                return Math.abs(now.x() - 1.78) < 0.05 && Math.abs(now.z() - 4.78) < 0.05;
            });
            // Standing still for 4.5 s, it sits.
            TestGame.until(() -> petPose(pia) == OrbitalPetRenderer.PetPose.SIT);
            // Exactly one pet is drawn after it sits, not one per pose.
            assertEquals(1, Collections.frequency(near(Game.renderWorld(), 1.78, 4.78), pet));
            // An invisible owner has no pet.
            Game.invisible("Pia11", true);
            assertEquals(0, Collections.frequency(near(Game.renderWorld(), 1.78, 4.78), pet));
        } finally {
            Game.leaveWorld();
        }
    }

    private static List<String> dolls() {
        // Renders first, so the submissions belong to the screen now shown.
        Game.renderFrame();
        return Game.skinSubmissions().stream().map(OrbitalWorldCosmeticsTest::label).toList();
    }

    @Test
    void guiDollsDrawTheEquippedCosmeticsOfTheirBinding() throws Exception {
        wear(LOOK);
        OrbitalVaultData vault = OrbitalVaultData.get();
        vault.selectWingVariant(vault.find("wing_red_admiral"), "blue");
        Game.leaveWorld();
        assertEquals(DOLL, dolls(), "title screen");
        Game.click("Profile");
        assertEquals(DOLL, dolls(), "own profile");
        Game.joinWorld();
        Game.press(GLFW.GLFW_KEY_ESCAPE);
        assertEquals(DOLL, dolls(), "pause screen");
        Game.press(GLFW.GLFW_KEY_ESCAPE);
        Game.press(GLFW.GLFW_KEY_V);
        Game.tick(1);
        assertEquals(DOLL, dolls(), "Vault");
        // Waits out the Vault's 0.16 s opening animation before clicking.
        Thread.sleep(200);
        Game.click("Outfits");
        // The preview and the active outfit's thumbnail.
        List<String> outfits = dolls();
        // The outfits page shows both the preview and the active outfit's thumbnail, so the tail
        // appears at least twice.
        assertTrue(Collections.frequency(outfits, "item orbital:cosmetics/feral/tails/bear_tail") >= 2 && outfits.containsAll(DOLL), outfits.toString());
        Game.click("Expand");
        assertEquals(DOLL, dolls(), "inspect");
        Game.press(GLFW.GLFW_KEY_ESCAPE);
        // Clicks land where the Vault's 0.16 s opening animation has settled.
        Thread.sleep(200);
        Game.click("Skins");
        // Skin Studio shows the Orbital cape only for a saved skin previewed with it.
        assertEquals(DOLL.stream().filter(s -> !s.contains("Cape")).toList(), dolls().stream().filter(s -> !s.contains("Cape")).toList(), "Skin Studio");

        // Another player's profile doll shows that player's cosmetics in that player's colours, not the local ones (nor the
        // local cape).
        try (Peer ivy = new Peer("Ivy11")) {
            for (String id : List.of("wing_red_admiral", "tail_fox")) {
                ivy.send("purchase_cosmetic", "cosmetic_id", id, "equip", true);
                ivy.await("action_result", p -> p.get("success").getAsBoolean() && p.get("message").getAsString().equals(vault.find(id).name()));
            }
            ivy.send("wing_variant", "cosmetic_id", "wing_red_admiral", "variant", "pastel_pink");
            ivy.send("state_request");
            ivy.await("account_state", p -> p.toString().contains("pastel_pink"));
            // Joins again so that Ivy is in the world to be targeted.
            Game.leaveWorld();
            Game.joinWorld("Ivy11");
            Game.target("Ivy11");
            Game.mouse(GLFW.GLFW_MOUSE_BUTTON_MIDDLE, 480, 270);
            Game.tick(1);
            TestGame.until(() -> dolls().contains("item orbital:cosmetics/feral/tails/fox_tail"));
            // Only Ivy's two cosmetics, her pastel_pink wings, and no local cape or other local
            // cosmetics.
            assertEquals(List.of("model Model$Simple minecraft:textures/entity/player/wide/steve.png",
                    "custom orbital:textures/cosmetics/wings/red_admiral_wings_pastel_pink.png", "item orbital:cosmetics/feral/tails/fox_tail"), dolls());
        } finally {
            Game.leaveWorld();
            // Undresses even on failure, for the tests that follow.
            undress();
        }
    }
}
