/*
 * Shows a modal panel for one server address with buttons to join it, add it to the multiplayer
 * server list, or return to the previous screen. The address is trimmed once in the constructor
 * and checked by validServer wherever it is used, so an invalid address leaves both action buttons
 * inactive and the actions return early. Joining from inside a world takes two clicks, tracked by
 * switchConfirmed, and the status field carries feedback from join and save into the next render.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public final class OrbitalFavoriteServerScreen extends Screen {
	private final Screen parent;
	private final String address;
	private Button joinButton;
	private Button saveButton;
	private Button backButton;
	private String status = "";
	private boolean switchConfirmed;

	public OrbitalFavoriteServerScreen(Screen parent, String address) {
		super(Component.literal("Favorite server"));
		this.parent = parent;
		// A null address becomes empty, which the regex rejects because it needs at least one
		// character.
		this.address = address == null ? "" : address.trim();
	}

	/**
	 * Accepts letters, digits, dots, underscores and hyphens with an optional port of one to five
	 * digits, at most 253 characters, and then also requires ServerAddress.isValidAddress;
	 * example.net:25565 matches the pattern, while text with a space or brackets does not.
	 */
	static boolean validServer(String address) {
		return address != null && address.length() <= 253
			&& address.matches("(?i)[a-z0-9._-]+(?::[0-9]{1,5})?")
			&& ServerAddress.isValidAddress(address);
	}

	@Override
	protected void init() {
		// Panel width is screen width minus 24, held between 210 and 380, and must match the
		// render method; for width 300 that is 276 at x = 12, giving each action button (276 - 36)
		// / 2 = 120 pixels with 12-pixel margins and gap.
		int w = Math.min(380, Math.max(210, width - 24));
		int x = (width - w) / 2;
		int y = height / 2 - 60;
		boolean valid = validServer(address);
		joinButton = OrbitalButtons.create(x + 12, y + 74, (w - 36) / 2, 22, Component.literal("Join server"), this::join);
		joinButton.active = valid && minecraft != null;
		addRenderableWidget(joinButton);
		saveButton = OrbitalButtons.create(x + 24 + (w - 36) / 2, y + 74, (w - 36) / 2, 22, Component.literal("Add to list"), this::save);
		saveButton.active = valid;
		addRenderableWidget(saveButton);
		backButton = OrbitalButtons.create(x + 12, y + 102, w - 24, 20, Component.literal("Back to profile"), this::onClose);
		addRenderableWidget(backButton);
	}

	private void join() {
		if (!validServer(address) || minecraft == null) return;
		// While in a world, the first click only asks for confirmation
		if (minecraft.level != null && !switchConfirmed) {
			// The flag stays set for the life of this screen, so after one confirmation later
			// clicks connect directly.
			switchConfirmed = true;
			joinButton.setMessage(Component.literal("Confirm join"));
			status = "Joining will leave the current world. Click again to confirm.";
			return;
		}
		ServerData info = new ServerData("Orbital favorite • " + address, address, ServerData.Type.OTHER);
		Screen fallback = new TitleScreen();
		// The title screen is both where the disconnect leads and the screen handed to the connect
		// screen to return to.
		if (minecraft.level != null) minecraft.disconnect(fallback, false);
		ConnectScreen.startConnecting(fallback, minecraft, ServerAddress.parseString(address), info, false, null);
	}

	private void save() {
		if (!validServer(address) || minecraft == null) return;
		// A new list is loaded on each save so the duplicate check sees the current saved entries.
		ServerList list = new ServerList(minecraft);
		list.load();
		// An existing entry for this address ends the save with a message instead of adding
		// another.
		if (list.get(address) != null) {
			status = "Already in your multiplayer server list.";
			return;
		}
		list.add(new ServerData("Orbital favorite • " + address, address, ServerData.Type.OTHER), false);
		list.save();
		status = "Added to your multiplayer server list.";
	}

	@Override
	public void onClose() {
		if (minecraft != null) minecraft.gui.setScreen(parent);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		context.fill(0, 0, width, height, 0xB5000000);
		int w = Math.min(380, Math.max(210, width - 24));
		int x = (width - w) / 2;
		int y = height / 2 - 60;
		OrbitalDraw.roundedRect(context, x, y, w, 134, 5, 0xFF1B1030);
		OrbitalDraw.roundedBorder(context, x, y, w, 134, 5, 0xFFA855F7);
		context.text(font, Component.literal("FAVORITE SERVER"), x + 12, y + 12, 0xFFD8B4FE);
		String display = address;
		while (display.length() > 1 && font.width(display) > w - 24) display = display.substring(0, display.length() - 1);
		context.text(font, Component.literal(display), x + 12, y + 30, 0xFFF3E8FF);
		// An invalid address takes priority over the in-world note.
		String hint = !validServer(address) ? "This is not a valid Minecraft server address." :
			minecraft != null && minecraft.level != null ? "Join asks before leaving your world." : "Choose what you want to do.";
		context.text(font, Component.literal(hint), x + 12, y + 50, 0xFF7C6A94);
		if (!status.isBlank()) context.text(font, Component.literal(status), x + 12, y + 63, 0xFFD8B4FE);
		super.extractRenderState(context, mouseX, mouseY, delta);
		// Buttons are painted after the default widget pass so the OrbitalButtons look is drawn on
		// top.
		OrbitalButtons.paintButton(context, joinButton, null);
		OrbitalButtons.paintButton(context, saveButton, null);
		OrbitalButtons.paintButton(context, backButton, null);
	}
}
