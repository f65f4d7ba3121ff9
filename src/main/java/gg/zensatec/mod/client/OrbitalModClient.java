/*
 * Client entry point that wires Orbital into the game client. It starts the notification, social
 * network and updater singletons, registers six key bindings under one shared category, and adds
 * six cosmetic render layers to every player avatar renderer plus a level-wide pet render hook.
 * One end-of-tick handler then drains each key's queued presses to open screens, refreshes
 * recognized players every 20 ticks and reports presence every 100 ticks, sending it only when it
 * changed. The key fields are static and filled before the tick handler is registered, so the
 * handler can read them without null checks.
 */
package gg.zensatec.mod.client;

import com.mojang.blaze3d.platform.InputConstants;

import gg.zensatec.mod.OrbitalMod;
import gg.zensatec.mod.client.cosmetic.OrbitalBackItemFeatureRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalBalloonFeatureRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalHandheldFeatureRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalHeadItemFeatureRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalPetRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalTailFeatureRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalWingFeatureRenderer;
import gg.zensatec.mod.client.gui.OrbitalFriendQuickMenuScreen;
import gg.zensatec.mod.client.gui.OrbitalNotificationCenterScreen;
import gg.zensatec.mod.client.gui.OrbitalNotifications;
import gg.zensatec.mod.client.gui.OrbitalProfileScreen;
import gg.zensatec.mod.client.gui.OrbitalQuickOutfitScreen;
import gg.zensatec.mod.client.gui.OrbitalQuickReplyScreen;
import gg.zensatec.mod.client.gui.OrbitalVaultScreen;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;
import gg.zensatec.mod.client.updater.OrbitalUpdater;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrbitalModClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("orbital-client");

    /**
     * Assigned once in onInitializeClient and read only by the tick handler, which relies on them
     * being registered first.
     */
    private static KeyMapping vaultKey;
    private static KeyMapping profileKey;
    private static KeyMapping replyKey;
    private static KeyMapping outfitsKey;
    private static KeyMapping notificationsKey;
    private static KeyMapping friendsKey;
    /**
     * Tick counters for the tick handler: this one counts up to 100 for presence updates,
     * recognitionTicks counts up to 20 for player recognition.
     */
    private int presenceTicks;
    private int recognitionTicks;
    /**
     * Starts empty so the first check, which yields either "Main Menu" or "In Game", always
     * differs and is always sent.
     */
    private String lastPresence = "";

    @Override
    public void onInitializeClient() {
        LOGGER.info("Orbital client UI ready.");
        // Set up before anything else; the tick handler later calls into OrbitalNotifications and
        // OrbitalSocialNetwork.
        OrbitalNotifications.get().initialize();
        OrbitalSocialNetwork.get().start();
        OrbitalUpdater.get().initialize();
        // All six bindings below are grouped in this one category, identified as orbital:controls.
        KeyMapping.Category orbitalControls = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath(OrbitalMod.MOD_ID, "controls"));
        vaultKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.orbital.open_vault",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_V,
                orbitalControls
        ));
        // The only mouse binding: it uses the MOUSE input type with the middle button instead of a
        // keyboard key.
        profileKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.orbital.open_profile",
                InputConstants.Type.MOUSE,
                GLFW.GLFW_MOUSE_BUTTON_MIDDLE,
                orbitalControls
        ));
        replyKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.orbital.quick_reply",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_APOSTROPHE,
                orbitalControls
        ));
        outfitsKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.orbital.quick_outfits",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_O,
                orbitalControls
        ));
        notificationsKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.orbital.notifications",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_N,
                orbitalControls
        ));
        friendsKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.orbital.quick_friends",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_J,
                orbitalControls
        ));
        // Called for each living entity renderer; only AvatarRenderer instances get the cosmetic
        // layers, and all other renderers are left unchanged.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((entityType, renderer, helper, context) -> {
            if (renderer instanceof AvatarRenderer) {
                // The callback hands over an untyped renderer, so the cast to the player-typed
                // parent is unchecked; the layers below need that type to read the PlayerModel.
                @SuppressWarnings("unchecked")
                RenderLayerParent<AvatarRenderState, PlayerModel> playerContext =
                        (RenderLayerParent<AvatarRenderState, PlayerModel>) renderer;
                // All six layers share the same parent, so each reads the same PlayerModel through
                // getParentModel.
                helper.register(new OrbitalWingFeatureRenderer(playerContext));
                helper.register(new OrbitalTailFeatureRenderer(playerContext));
                helper.register(new OrbitalBackItemFeatureRenderer(playerContext));
                helper.register(new OrbitalHandheldFeatureRenderer(playerContext));
                helper.register(new OrbitalBalloonFeatureRenderer(playerContext));
                helper.register(new OrbitalHeadItemFeatureRenderer(playerContext));
            }
        });
        // Pets are drawn from the level's submit collection rather than as a per-player layer.
        LevelRenderEvents.COLLECT_SUBMITS.register(OrbitalPetRenderer::renderLocalWorld);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Each loop drains every queued press via consumeClick; a press that cannot be acted
            // on is still consumed by continue, so it never fires later when conditions change.
            while (profileKey.consumeClick()) {
                // No profile while the window is unfocused, a screen is open, there is no world or
                // player, or the player is spectating.
                if (!client.isWindowActive() || client.gui.screen() != null || client.player == null || client.level == null || client.player.isSpectator()) {
                    continue;
                }
                // Acts only when the crosshair is on another player; looking at yourself or a
                // non-player entity does nothing.
                if (client.hitResult instanceof EntityHitResult hit && hit.getEntity() instanceof Player target && target != client.player) {
                    String username = target.getName().getString();
                    String uuid = target.getStringUUID();
                    // A blank display name skips the screen; the UUID is passed as its string
                    // form.
                    if (!username.isBlank()) {
                        client.gui.setScreen(OrbitalProfileScreen.player(null, username, uuid));
                    }
                }
            }
            // Unlike the outfit, friend and notification keys, the vault also requires a loaded
            // level.
            while (vaultKey.consumeClick()) {
                if (client.isWindowActive() && client.level != null && client.player != null && client.gui.screen() == null) {
                    client.gui.setScreen(new OrbitalVaultScreen(null));
                }
            }
            while (replyKey.consumeClick()) {
                // Quick reply needs a player but not a level, and is skipped while any screen is
                // open.
                if (client.gui.screen() != null || client.player == null || !client.isWindowActive()) {
                    continue;
                }
                String sender = OrbitalQuickReplyScreen.lastIncomingSender();
                // The sender must be non-null; a blank one means no direct message has arrived, so
                // a notification is shown instead of the screen.
                if (!sender.isBlank()) {
                    client.gui.setScreen(new OrbitalQuickReplyScreen(null, sender));
                } else {
                    OrbitalNotifications.get().info("Quick Reply", "No recent incoming direct message.");
                }
            }
            while (outfitsKey.consumeClick()) {
                if (client.gui.screen() == null && client.player != null && client.isWindowActive()) {
                    client.gui.setScreen(new OrbitalQuickOutfitScreen(null));
                }
            }
            while (friendsKey.consumeClick()) {
                if (client.gui.screen() == null && client.player != null && client.isWindowActive()) {
                    client.gui.setScreen(new OrbitalFriendQuickMenuScreen(null));
                }
            }
            while (notificationsKey.consumeClick()) {
                if (client.gui.screen() == null && client.player != null && client.isWindowActive()) {
                    client.gui.setScreen(new OrbitalNotificationCenterScreen(null));
                }
            }
            // Runs every 20 ticks, about once a second at the normal 20 ticks per second, and sits
            // before the presence early return so it is not throttled by it.
            if (++recognitionTicks >= 20) {
                recognitionTicks = 0;
                OrbitalSocialNetwork.get().refreshRecognizedPlayers();
            }
            // This return ends only the current tick's handler; everything above already ran, so
            // any code added below would run only once every 100 ticks.
            if (++presenceTicks < 100) return;
            presenceTicks = 0;
            // Only two states exist: no level means menu. Example: joining a world flips it to "In
            // Game", which is sent at the next 100-tick check, up to about five seconds later.
            String presence = client.level == null ? "Main Menu" : "In Game";
            // An unchanged presence is not resent, so a player staying in game sends it once.
            if (!presence.equals(lastPresence)) {
                lastPresence = presence;
                OrbitalSocialNetwork.get().updatePresence(presence);
            }
        });
    }
}
