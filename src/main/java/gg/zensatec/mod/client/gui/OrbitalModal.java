/*
 * Confirmation dialog drawn over a screen, driven by the host forwarding render, key and mouse
 * events together with the current screen size. It is opened with a title, body, button labels and
 * callbacks, and counts as open while a confirm callback is set, so opening with a null onConfirm
 * leaves it closed. While open, it reports every key and mouse event it receives as handled.
 * Escape or the left button cancels, and the right button confirms. Every closing path clears the
 * dialog before running its callback, so a callback may open a new dialog.
 */
package gg.zensatec.mod.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class OrbitalModal {
	private String title = "", body = "", confirm = "Confirm", cancel = "Cancel";
	private Runnable onConfirm, onCancel;
	private boolean danger;
	/**
	 * Start time for the opening animation; render turns the time elapsed since this into progress
	 * p.
	 */
	private long openedAtNanos;

	public boolean isOpen() {
		return onConfirm != null;
	}

	public void open(String title, String body, String confirm, boolean danger, Runnable onConfirm) {
		open(title, body, confirm, "Cancel", danger, onConfirm, null);
	}

	/**
	 * Null text arguments fall back to defaults and onCancel may be null; calling this while open
	 * replaces the current dialog and restarts its animation.
	 */
	public void open(String title, String body, String confirm, String cancel, boolean danger, Runnable onConfirm, Runnable onCancel) {
		this.title = title == null ? "Confirm" : title;
		this.body = body == null ? "" : body;
		this.confirm = confirm == null ? "Confirm" : confirm;
		this.cancel = cancel == null ? "Cancel" : cancel;
		this.danger = danger;
		this.onConfirm = onConfirm;
		this.onCancel = onCancel;
		this.openedAtNanos = System.nanoTime();
	}

	public void cancel() {
		// The callback is saved before clear wipes it and run afterwards, when the dialog already
		// reads as closed.
		Runnable action = onCancel;
		clear();
		if (action != null) {
			action.run();
		}
	}

	/**
	 * Leaves the confirm and cancel labels and the danger flag as they were; the next open
	 * overwrites them.
	 */
	public void clear() {
		this.onConfirm = null;
		this.onCancel = null;
		this.body = "";
		this.title = "";
	}

	public boolean keyPressed(KeyEvent input) {
		if (!isOpen()) return false;
		if (input.isEscape()) {
			OrbitalSounds.click();
			cancel();
			return true;
		}
		return true;
	}

	public boolean mouseClicked(MouseButtonEvent click, int screenW, int screenH) {
		if (!isOpen()) return false;
		// Non-left clicks are swallowed without acting.
		if (click.button() != 0) return true;

		// Layout must match render: width is the screen width minus 80, held between 250 and 330,
		// so a 400-wide screen gives 320 and a 300-wide screen gives 250.
		int w = Math.min(330, Math.max(250, screenW - 80));
		int h = 124;
		int x = (screenW - w) / 2;
		int y = (screenH - h) / 2;
		int buttonY = y + h - 30;
		int gap = 8;
		// Two equal buttons share the width left after 14 px padding on each side and the gap: for
		// w = 320, buttonW = (320 - 28 - 8) / 2 = 142.
		int buttonW = (w - 28 - gap) / 2;
		int cancelX = x + 14;
		int confirmX = cancelX + buttonW + gap;

		double mx = click.x();
		double my = click.y();

		if (inside(mx, my, cancelX, buttonY, buttonW, 18)) {
			OrbitalSounds.click();
			cancel();
			return true;
		}
		if (inside(mx, my, confirmX, buttonY, buttonW, 18)) {
			Runnable action = onConfirm;
			clear();
			OrbitalSounds.click();
			if (action != null) {
				action.run();
			}
			return true;
		}
		// Clicks anywhere else, including outside the box, are consumed without closing the
		// dialog.
		return true;
	}

	public void render(GuiGraphicsExtractor context, int screenW, int screenH, int mouseX, int mouseY) {
		if (!isOpen()) return;

		Font font = Minecraft.getInstance().font;
		float p = OrbitalUiMotion.easeOutBack(OrbitalUiMotion.progress(openedAtNanos, OrbitalSettings.get().reducedMotion() ? 0.10F : 0.18F));
		// The veil clamps p at 1 and uses it as alpha: at p = 1 the top byte is 150, a black fill
		// at roughly 59% opacity.
		int veil = Math.round(150f * Math.min(1f, p));
		context.fill(0, 0, screenW, screenH, veil << 24);

		int w = Math.min(330, Math.max(250, screenW - 80));
		int h = 124;
		int x = (screenW - w) / 2;
		int y = (screenH - h) / 2;
		// The box scales from 0.94 up to 1 as p rises; translating to the centre, scaling and
		// translating back keeps the screen centre fixed.
		float cx = screenW / 2f, cy = screenH / 2f, scale = 0.94f + 0.06f * p;
		context.pose().pushMatrix();
		context.pose().translate(cx, cy);
		context.pose().scale(scale, scale);
		context.pose().translate(-cx, -cy);
		OrbitalDraw.shadow(context, x, y, w, h, 5);
		OrbitalDraw.roundedRect(context, x, y, w, h, 5, 0xff1d1b20);
		OrbitalDraw.roundedBorder(context, x, y, w, h, 5, danger ? 0xffff6b78 : OrbitalTheme.PRIMARY);
		context.text(font, Component.literal(title), x + 14, y + 14, OrbitalTheme.TEXT_PRIMARY);
		context.text(font, Component.literal(trim(body, font, w - 28)), x + 14, y + 34, OrbitalTheme.TEXT_SECONDARY);
		context.text(font, Component.literal("This can be cancelled with ESC."), x + 14, y + 49, OrbitalTheme.TEXT_MUTED);

		int buttonY = y + h - 30;
		int gap = 8;
		int buttonW = (w - 28 - gap) / 2;
		int cancelX = x + 14;
		int confirmX = cancelX + buttonW + gap;
		drawButton(context, cancelX, buttonY, buttonW, 18, cancel, inside(mouseX, mouseY, cancelX, buttonY, buttonW, 18), false);
		drawButton(context, confirmX, buttonY, buttonW, 18, confirm, inside(mouseX, mouseY, confirmX, buttonY, buttonW, 18), danger);
		context.pose().popMatrix();
	}

	private static void drawButton(GuiGraphicsExtractor context, int x, int y, int w, int h, String label, boolean hovered, boolean danger) {
		Font font = Minecraft.getInstance().font;
		int accent = danger ? 0xffff6b78 : OrbitalTheme.PRIMARY;
		int fill = hovered ? (danger ? 0xff4a2730 : OrbitalTheme.SURFACE_HOVER) : OrbitalTheme.SURFACE;
		OrbitalDraw.roundedRect(context, x, y, w, h, 3, fill);
		OrbitalDraw.roundedBorder(context, x, y, w, h, 3, hovered ? accent : OrbitalTheme.BORDER);
		context.centeredText(font, Component.literal(label), x + w / 2, y + 5, hovered ? (danger ? 0xffffb1ba : OrbitalTheme.PRIMARY_LIGHT) : OrbitalTheme.TEXT_PRIMARY);
	}

	/**
	 * Cuts characters from the end until the text plus "..." fits maxW; if even "..." alone is too
	 * wide, it returns just "...".
	 */
	private static String trim(String value, Font font, int maxW) {
		if (value == null) return "";
		if (font.width(value) <= maxW) return value;
		String suffix = "...";
		int n = value.length();
		while (n > 0 && font.width(value.substring(0, n) + suffix) > maxW) n--;
		return value.substring(0, Math.max(0, n)) + suffix;
	}

	private static boolean inside(double mx, double my, int x, int y, int w, int h) {
		// Right and bottom edges are exclusive.
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}
}
