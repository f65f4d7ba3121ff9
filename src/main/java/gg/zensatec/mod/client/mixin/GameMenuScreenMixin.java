/*
 * Extends the pause screen so that, after its own widgets are built, it also gets a column of hub
 * buttons, a player skin preview and a profile button, and paints an overlay once each frame has
 * been extracted. The init hook fills the three fields, and the render hook reads them on every
 * frame. Each hub button routes by its feature name key to one of four dedicated screens, or to a
 * placeholder screen for any other key. Every screen opened from here is handed this pause screen.
 */
package gg.zensatec.mod.client.mixin;

import gg.zensatec.mod.client.gui.FeaturePlaceholderScreen;
import gg.zensatec.mod.client.gui.OrbitalHubButtons;
import gg.zensatec.mod.client.gui.OrbitalNotificationCenterScreen;
import gg.zensatec.mod.client.gui.OrbitalNotifications;
import gg.zensatec.mod.client.gui.OrbitalProfileScreen;
import gg.zensatec.mod.client.gui.OrbitalSettingsScreen;
import gg.zensatec.mod.client.gui.OrbitalSocialScreen;
import gg.zensatec.mod.client.gui.OrbitalTitleOverlay;
import gg.zensatec.mod.client.gui.OrbitalVaultScreen;
import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.gui.widget.OrbitalPlayerSkinWidget;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
public abstract class GameMenuScreenMixin extends Screen {

    @Unique
    private Button[] orbital$hubButtons;
    @Unique
    private OrbitalPlayerSkinWidget orbital$skinWidget;
    @Unique
    private Button orbital$profileButton;

    protected GameMenuScreenMixin(Component title) {
        super(title);
    }

    /**
     * Hooked at the tail of init so the vanilla buttons already exist when these are added.
     * Screen.init is rerun when the window is resized, so the fields are rebuilt with the new
     * width and height each time.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void orbital$addOrbitalWidgets(CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        // Keys are compared with equals on the constant. Any key other than the four listed opens
        // a placeholder screen whose title is the translated key.
        orbital$hubButtons = OrbitalHubButtons.create(width, height, featureNameKey -> {
            if ("orbital.feature.social.name".equals(featureNameKey)) {
                client.gui.setScreen(new OrbitalSocialScreen(this));
            } else if ("orbital.feature.vault.name".equals(featureNameKey)) {
                client.gui.setScreen(new OrbitalVaultScreen(this));
            } else if ("orbital.feature.notifications.name".equals(featureNameKey)) {
                client.gui.setScreen(new OrbitalNotificationCenterScreen(this));
            } else if ("orbital.feature.settings.name".equals(featureNameKey)) {
                client.gui.setScreen(new OrbitalSettingsScreen(this));
            } else {
                client.gui.setScreen(new FeaturePlaceholderScreen(this, Component.translatable(featureNameKey)));
            }
        });
        for (Button button : orbital$hubButtons) addRenderableWidget(button);

        // With a player present, the skin is read live from it on each supplier call. Without one,
        // the skin is looked up in the skin render cache using the client's own game profile.
        Supplier<PlayerSkin> skinSupplier;
        if (client.player != null) {
            skinSupplier = () -> client.player.getSkin();
        } else {
            ResolvableProfile profile = ResolvableProfile.createResolved(client.getGameProfile());
            skinSupplier = () -> client.playerSkinRenderCache().getOrDefault(profile).playerSkin();
        }

        // The array is used as x, y, width, height: elements 0 and 1 position the widget, and
        // elements 2 and 3 size it.
        int[] bounds = OrbitalTitleOverlay.skinBounds(width, height);
        orbital$skinWidget = new OrbitalPlayerSkinWidget(bounds[2], bounds[3], client.getEntityModels(), skinSupplier);
        orbital$skinWidget.setPosition(bounds[0], bounds[1]);
        orbital$skinWidget.setRenderViewportPadding(42, 48, 42, 12);
        addRenderableWidget(orbital$skinWidget);

        int profileW = 94;
        int profileH = 22;
        // Centres the button under the skin box. For example, a box at x=100 with width 120 gives
        // 100 + (120 - 94) / 2 = 113, and the button sits 14 pixels below the box's bottom edge.
        int profileX = bounds[0] + (bounds[2] - profileW) / 2;
        int profileY = bounds[1] + bounds[3] + 14;
        orbital$profileButton = OrbitalButtons.create(profileX, profileY, profileW, profileH,
            Component.translatable("orbital.profile.button"),
            () -> client.gui.setScreen(OrbitalProfileScreen.self(this)));
        addRenderableWidget(orbital$profileButton);
    }

    /**
     * Hooked at the tail so the overlay, hub styling, profile styling and notifications draw in
     * that order, after the vanilla content, with notifications last.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void orbital$paintOverlay(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        OrbitalTitleOverlay.paintOverlay(context, null, width, height);
        OrbitalHubButtons.paint(context, orbital$hubButtons);
        // The profile button is null-checked before painting, while the hub button array is passed
        // on unchecked.
        if (orbital$profileButton != null) OrbitalButtons.paintProfileButton(context, orbital$profileButton);
        OrbitalNotifications.get().render(context);
    }
}
