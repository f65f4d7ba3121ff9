/*
 * Shows a non-pausing screen that centres the feature title, a "coming soon" line and a body line
 * over a background veil, with a back button that returns to the parent screen. Rendering is
 * wrapped in the intro animation's begin and end calls, and notifications are drawn after the
 * animation is closed.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Placeholder screen for features that are not available yet. */
public class FeaturePlaceholderScreen extends Screen {
  private final Screen parent;
  private final Component featureTitle;
  private Button backButton;

  public FeaturePlaceholderScreen(Screen parent, Component featureTitle) {
    super(featureTitle);
    this.parent = parent;
    this.featureTitle = featureTitle;
  }

  @Override
  protected void init() {
    // Resetting the timestamp on every init restarts the intro animation, including when init runs
    // again after a resize.
    openedAtNanos = System.nanoTime();
    int buttonWidth = 100;
    backButton =
        OrbitalButtons.create(
            (this.width - buttonWidth) / 2,
            this.height - 30,
            buttonWidth,
            20,
            Component.translatable("orbital.button.back"),
            this::onClose);
    addRenderableWidget(backButton);
  }

  @Override
  public void onClose() {
    if (this.minecraft != null) {
      // The stored parent is handed to setScreen as is, so a null parent leaves no screen open.
      this.minecraft.gui.setScreen(parent);
    }
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  @Override
  public void extractRenderState(
      GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
    OrbitalUiMotion.beginScreenIntro(context, openedAtNanos, this.width, this.height);
    context.fill(0, 0, this.width, this.height, OrbitalTheme.BACKGROUND_VEIL);

    // The three lines step down 14 and then 16 pixels from the centre; for example, a height of
    // 240 puts them at y 90, 104 and 120.
    context.centeredText(this.font, this.featureTitle, this.width / 2, this.height / 2 - 30, OrbitalTheme.TEXT_PRIMARY);

    context.centeredText(
        this.font,
        Component.translatable("orbital.placeholder.comingsoon"),
        this.width / 2,
        this.height / 2 - 16,
        OrbitalTheme.PRIMARY_LIGHT);

    context.centeredText(
        this.font,
        Component.translatable("orbital.placeholder.body"),
        this.width / 2,
        this.height / 2,
        OrbitalTheme.TEXT_SECONDARY);

    super.extractRenderState(context, mouseX, mouseY, delta);
    // The back button is painted after super draws the widgets, so the custom look covers the
    // default one.
    OrbitalButtons.paintButton(context, backButton, null);

    // Notifications are drawn after endScreenIntro, so the intro effect is not applied to them.
    OrbitalUiMotion.endScreenIntro(context, openedAtNanos, this.width, this.height);
    OrbitalNotifications.get().render(context);
  }

  /**
   * The field initializer gives the timestamp a value before init first runs.
   */
  private long openedAtNanos = System.nanoTime();
}
