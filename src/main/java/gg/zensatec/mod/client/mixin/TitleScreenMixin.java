/*
 * Extends TitleScreen through two injections. At the end of init it adds the hub buttons, a skin
 * doll wired to the vault's equipped cosmetics, and a profile button. At the end of
 * extractRenderState it paints the overlay, the custom button visuals and notifications on top of
 * vanilla's output. The update button is the one widget created lazily, from the render hook, the
 * first time the updater reports an available update after each init. Each button action opens a
 * screen built with this title screen passed in.
 */
package gg.zensatec.mod.client.mixin;

import gg.zensatec.mod.client.gui.FeaturePlaceholderScreen;
import gg.zensatec.mod.client.gui.OrbitalDraw;
import gg.zensatec.mod.client.gui.OrbitalHubButtons;
import gg.zensatec.mod.client.gui.OrbitalNotificationCenterScreen;
import gg.zensatec.mod.client.gui.OrbitalNotifications;
import gg.zensatec.mod.client.gui.OrbitalProfileScreen;
import gg.zensatec.mod.client.gui.OrbitalSettingsScreen;
import gg.zensatec.mod.client.gui.OrbitalSocialScreen;
import gg.zensatec.mod.client.gui.OrbitalTitleOverlay;
import gg.zensatec.mod.client.gui.OrbitalVaultData;
import gg.zensatec.mod.client.gui.OrbitalVaultScreen;
import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.gui.widget.OrbitalPlayerSkinWidget;
import gg.zensatec.mod.client.updater.OrbitalUpdateScreen;
import gg.zensatec.mod.client.updater.OrbitalUpdater;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the Orbital hub buttons, the player skin doll and a profile button to the title screen,
 * and paints the Orbital overlay, an update button (when an update is available) and
 * notifications after vanilla's {@code extractRenderState}.
 */
@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin extends Screen {
    /**
     * Assigned on every init and read by the render hook, which repaints these widgets over
     * vanilla's output.
     */
    @Unique private Button[] orbital$hubButtons;
    @Unique private OrbitalPlayerSkinWidget orbital$skinWidget;
    @Unique private Button orbital$profileButton;
    /**
     * Stays null until the updater first reports AVAILABLE after an init; the render hook creates
     * it.
     */
    @Unique private Button orbital$updateButton;

    protected TitleScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void orbital$addOrbitalWidgets(final CallbackInfo ci) {
        final Minecraft client = Minecraft.getInstance();
        // Widgets were cleared on re-init, so the update button must be re-created and re-added.
        orbital$updateButton = null;

        // Buttons report the translation key of the feature they stand for; four known keys open
        // dedicated screens, and any other key opens a placeholder titled with that key's
        // translation.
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
        for (final Button button : orbital$hubButtons) {
            addRenderableWidget(button);
        }

        // Player skin doll showing the equipped cosmetics.
        final ResolvableProfile profile = ResolvableProfile.createResolved(client.getGameProfile());
        // The skin is looked up in the cache on every call instead of once, so the doll shows
        // whatever the cache holds when it renders.
        final Supplier<PlayerSkin> skinSupplier = () -> client.playerSkinRenderCache().getOrDefault(profile).playerSkin();
        // skinBounds is read as x, y, width and height, in that order, computed from the screen
        // size.
        int[] skin = OrbitalTitleOverlay.skinBounds(width, height);
        final int x = skin[0];
        final int y = skin[1];
        final int w = skin[2];
        final int h = skin[3];
        // Each cosmetic is passed as a supplier that reads the vault, so changes equipped
        // elsewhere show on the doll without running init again.
        orbital$skinWidget = new OrbitalPlayerSkinWidget(w, h, client.getEntityModels(), skinSupplier,
                () -> OrbitalVaultData.get().equippedCapeTexture(),
                () -> OrbitalVaultData.get().equipped(OrbitalVaultData.Slot.HEADWEAR),
                () -> OrbitalVaultData.get().equipped(OrbitalVaultData.Slot.EARS),
                () -> OrbitalVaultData.get().equipped(OrbitalVaultData.Slot.BACK),
                () -> OrbitalVaultData.get().equipped(OrbitalVaultData.Slot.WINGS),
                () -> OrbitalVaultData.get().equipped(OrbitalVaultData.Slot.HANDHELD),
                () -> OrbitalVaultData.get().equipped(OrbitalVaultData.Slot.BALLOON));
        orbital$skinWidget.setPosition(x, y);
        // Let the render viewport extend past the widget edges.
        orbital$skinWidget.setRenderViewportPadding(42, 48, 42, 12);
        addRenderableWidget(orbital$skinWidget);

        // Profile button centered beneath the doll.
        int bw = 94, bh = 22;
        // Example: with a doll 120 wide, bx = x + (120 - 94) / 2 = x + 13, and by sits 14 pixels
        // below the doll's bottom edge.
        int bx = skin[0] + (skin[2] - bw) / 2;
        int by = skin[1] + skin[3] + 14;
        orbital$profileButton = OrbitalButtons.create(bx, by, bw, bh,
                Component.translatable("orbital.profile.button"),
                () -> client.gui.setScreen(OrbitalProfileScreen.self(this)));
        addRenderableWidget(orbital$profileButton);
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void orbital$paintOverlay(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        OrbitalTitleOverlay.paintOverlay(context, null, width, height);
        // Hub buttons get their custom look painted after vanilla has drawn the widgets for this
        // frame.
        OrbitalHubButtons.paint(context, orbital$hubButtons);

        // The null check stops a new button being added every frame; because init resets the
        // field, the button is created again after each re-init.
        if (OrbitalUpdater.get().state() == OrbitalUpdater.State.AVAILABLE && orbital$updateButton == null) {
            orbital$updateButton = OrbitalButtons.create(width - 32, 34, 23, 23, Component.literal("↓"),
                    () -> Minecraft.getInstance().gui.setScreen(new OrbitalUpdateScreen(this)));
            addRenderableWidget(orbital$updateButton);
        }
        if (orbital$updateButton != null) {
            // Visibility tracks the updater state every frame, so if the state leaves AVAILABLE
            // the button stays in the widget list but is hidden.
            orbital$updateButton.visible = OrbitalUpdater.get().state() == OrbitalUpdater.State.AVAILABLE;
            if (orbital$updateButton.visible) {
                int bx = orbital$updateButton.getX();
                int by = orbital$updateButton.getY();
                // Painted by hand over the vanilla button, with a different fill while hovered;
                // the arrow is drawn at bx + 11, the horizontal middle of the 23-pixel box.
                OrbitalDraw.roundedRect(context, bx, by, 23, 23, 4,
                        orbital$updateButton.isHovered() ? -13842068 : -15102388);
                OrbitalDraw.roundedBorder(context, bx, by, 23, 23, 4, -7474770);
                context.centeredText(font, Component.literal("↓"), bx + 11, by + 7, -1);
            }
        }

        // Custom painting for the profile button.
        if (orbital$profileButton != null) {
            OrbitalButtons.paintProfileButton(context, orbital$profileButton);
        }

        // Drawn last so notifications sit above the overlay and every button painted in this hook.
        OrbitalNotifications.get().render(context);
    }
}
