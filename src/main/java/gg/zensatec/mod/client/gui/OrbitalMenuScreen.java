/*
 * Shows the Orbital menu: a title, a tagline, five feature rows on the right and a centred back
 * button. Each row's translation key picks the screen to open. Everything except notifications is
 * drawn inside an intro-motion bracket timed from when the screen was opened.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OrbitalMenuScreen extends Screen {
	/**
	 * Reset in `init` so the intro timing restarts whenever the screen is initialised.
	 */
	private long openedAtNanos = System.nanoTime();

	private record Feature(String nameKey) {}

	private static final List<Feature> FEATURES =
			List.of(
					new Feature("orbital.feature.link.name"),
					new Feature("orbital.feature.social.name"),
					new Feature("orbital.feature.vault.name"),
					new Feature("orbital.feature.notifications.name"),
					new Feature("orbital.feature.settings.name"));

	private final Screen parent;
	/**
	 * Kept so the rows can be repainted with the sidebar style. It is cleared in `init` because
	 * `init` re-adds them.
	 */
	private final List<Button> sidebarButtons = new ArrayList<>();
	private Button backButton;

	public OrbitalMenuScreen(Screen parent) {
		super(Component.translatable("orbital.menu.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		openedAtNanos = System.nanoTime();
		this.sidebarButtons.clear();
		int top = 56;
		int rowWidth = 180;
		int rowHeight = 32;
		int gap = 6;
		// The rows are 40 pixels from the right edge with a stride of 38. An 854-wide screen gives
		// x=634 and rows at y 56, 94, 132, 170 and 208.
		int sidebarX = this.width - 40 - rowWidth;
		int rowY = top;

		for (Feature feature : FEATURES) {
			Button button =
					OrbitalButtons.create(
							sidebarX,
							rowY,
							rowWidth,
							rowHeight,
							Component.translatable(feature.nameKey()),
							() -> this.openPlaceholder(feature.nameKey()));
			this.addRenderableWidget(button);
			this.sidebarButtons.add(button);
			rowY += rowHeight + gap;
		}

		int backWidth = 100;
		// The back button is centred horizontally, 30 pixels above the bottom.
		this.backButton =
				OrbitalButtons.create(
						(this.width - backWidth) / 2,
						this.height - 30,
						backWidth,
						20,
						Component.translatable("orbital.button.back"),
						this::onClose);
		this.addRenderableWidget(this.backButton);
	}

	/**
	 * The social, vault, notifications and settings keys open their own screens with this menu as
	 * parent. Any other key, including the link key, gets a generic screen titled with that key's
	 * translation. Nothing happens when `minecraft` is null.
	 */
	private void openPlaceholder(String featureNameKey) {
		if (this.minecraft != null) {
			if ("orbital.feature.social.name".equals(featureNameKey)) {
				this.minecraft.gui.setScreen(new OrbitalSocialScreen(this));
			} else if ("orbital.feature.vault.name".equals(featureNameKey)) {
				this.minecraft.gui.setScreen(new OrbitalVaultScreen(this));
			} else if ("orbital.feature.notifications.name".equals(featureNameKey)) {
				this.minecraft.gui.setScreen(new OrbitalNotificationCenterScreen(this));
			} else if ("orbital.feature.settings.name".equals(featureNameKey)) {
				this.minecraft.gui.setScreen(new OrbitalSettingsScreen(this));
			} else {
				this.minecraft.gui.setScreen(
						new FeaturePlaceholderScreen(this, Component.translatable(featureNameKey)));
			}
		}
	}

	@Override
	public void onClose() {
		if (this.minecraft != null) {
			this.minecraft.gui.setScreen(this.parent);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		// Background, text and widgets are drawn between `beginScreenIntro` and `endScreenIntro`.
		// Notifications are rendered after the bracket.
		OrbitalUiMotion.beginScreenIntro(context, openedAtNanos, this.width, this.height);
		context.fill(0, 0, this.width, this.height, OrbitalTheme.BACKGROUND_VEIL);
		context.centeredText(this.font, Component.translatable("orbital.menu.title").withStyle(ChatFormatting.BOLD), this.width / 2, 20, OrbitalTheme.TEXT_PRIMARY);
		context.centeredText(this.font, Component.translatable("orbital.tagline.primary"), this.width / 2, 36, OrbitalTheme.TEXT_SECONDARY);
		super.extractRenderState(context, mouseX, mouseY, delta);
		// The rows are painted again in sidebar style over the default widget rendering, and each
		// gets its index.
		for (int i = 0; i < this.sidebarButtons.size(); i++) {
			OrbitalButtons.paintSidebarRow(context, this.sidebarButtons.get(i), i);
		}
		OrbitalButtons.paintButton(context, this.backButton, null);
		OrbitalUiMotion.endScreenIntro(context, openedAtNanos, this.width, this.height);
		OrbitalNotifications.get().render(context);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
