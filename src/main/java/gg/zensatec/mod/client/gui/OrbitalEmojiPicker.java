/*
 * Draws a pop-up emoji panel anchored to a point on screen and turns left clicks on it into either
 * a chosen emoji or a consumed click. Each frame, render places the panel with layout and draws
 * the category tabs, one page of the selected category's glyph grid and a page footer.
 * mouseClicked then hit-tests against the x and y that the last render stored, so render must run
 * after opening before clicks land correctly. The selected category survives closing; the page
 * resets to zero.
 */
package gg.zensatec.mod.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class OrbitalEmojiPicker {
	/**
	 * Each entry holds a tab name, a tab icon and all its glyphs in one string, which glyphs
	 * splits apart; tabs take one 20-pixel slot each, so eleven entries span x+10 to x+230 of the
	 * 244-pixel panel.
	 */
	private static final Category[] CATEGORIES = new Category[] {
		new Category("Faces", "😀", "😀😃😄😁😆😅🤣😂🙂🙃🫠😉😊😇🥰😍🤩😘😗☺😚😙🥲😋😛😜🤪😝🤑🤗🤭🫢🫣🤫🤔🫡🤐🤨😐😑😶🫥😏😒🙄😬🤥🫨😌😔😪🤤😴🫩😷🤒🤕🤢🤮🤧🥵🥶🥴😵🤯🤠🥳🥸😎🤓🧐😕🫤😟🙁☹😮😯😲😳🥺🥹😦😧😨😰😥😢😭😱😖😣😞😓😩😫🥱😤😡😠🤬😈👿💀☠💩🤡👹👺👻👽👾🤖😺😸😹😻😼😽🙀😿😾🙈🙉🙊"),
		new Category("Hearts", "❤", "💌💘💝💖💗💓💞💕💟❣💔❤🩷🧡💛💚💙🩵💜🤎🖤🩶🤍💋💯💢💥💫💦💨🕳💬🗨🗯💭💤"),
		new Category("Hands", "👋", "👋🤚🖐✋🖖🫱🫲🫳🫴🫷🫸👌🤌🤏✌🤞🫰🤟🤘🤙👈👉👆🖕👇☝🫵👍👎✊👊🤛🤜👏🙌🫶👐🤲🤝🙏✍💅🤳"),
		new Category("People", "👥", "💪🦾🦿🦵🦶👂🦻👃🧠🫀🫁🦷🦴👀👁👅👄🫦🗣👤👥🫂👪👣🫆🦰🦱🦳🦲"),
		new Category("Animals", "🐶", "🐵🐒🦍🦧🐶🐕🦮🐩🐺🦊🦝🐱🐈🦁🐯🐸🐊🐢🦎🐍🐲🐉🦕🦖"),
		new Category("Nature", "🌸", "💐🌸💮🪷🏵🌹🥀🌺🌻🌼🌷🪻🌑🌒🌓🌔🌕🌖🌗🌘🌙🌚🌛🌜🌡☀🌝🌞🪐⭐🌟🌠🌌☁⛅⛈🌤🌥🌦🌧🌨🌩🌪🌫🌬🌀🌈🌂☂☔⛱⚡❄☃⛄☄🔥💧🌊"),
		new Category("Food", "🍕", "🍞🥐🥖🫓🥨🥯🥞🧇🧀🍖🍗🥩🥓🍔🍟🍕🌭🥪🌮🌯🫔🥙🧆🥚🍳🥘🍲🫕🥣🥗🍿🧈🧂🥫"),
		new Category("Travel", "🚀", "⚓🛟⛵🛶🚤🛳⛴🛥🚢✈🛩🛫🛬🪂💺🚁🚟🚠🚡🛰🚀🛸🛎🧳⌛⏳⌚⏰⏱⏲🕰🕛🕧🕐🕜🕑🕝🕒🕞🕓🕟🕔🕠🕕🕡🕖🕢🕗🕣🕘🕤🕙🕥🕚🕦"),
		new Category("Sports", "🏆", "🎖🏆🏅🥇🥈🥉⚽⚾🥎🏀🏐🏈🏉🎾🥏🎳🏏🏑🏒🥍🏓🏸🥊🥋🥅⛳⛸🎣🤿🎽🎿🛷🥌"),
		new Category("Events", "🎉", "🎃🎄🎆🎇🧨✨🎈🎉🎊🎋🎍🎎🎏🎐🎑🧧🎀🎁🎗🎟🎫🏁🚩🎌🏴🏳"),
		new Category("Symbols", "🔷", "🔴🟠🟡🟢🔵🟣🟤⚫⚪🟥🟧🟨🟩🟦🟪🟫⬛⬜◼◻◾◽▪▫🔶🔷🔸🔹🔺🔻💠🔘🔳🔲")
	};
	private static final int COLUMNS = 10;
	private static final int ROWS = 4;
	private static final int CELL = 20;
	/**
	 * A category of 45 glyphs gives (45 + 39) / 40 = 2 pages, the second showing five.
	 */
	private static final int PER_PAGE = COLUMNS * ROWS;
	private boolean open;
	private int categoryIndex;
	private int page;
	private int x;
	private int y;
	private int w = 244;
	private int h = 160;

	public boolean isOpen() { return open; }

	public void toggle() {
		open = !open;
		if (!open) page = 0;
	}

	public void close() { open = false; page = 0; }

	public void render(GuiGraphicsExtractor context, Font font, int anchorRight, int anchorY,
		int screenW, int screenH, int mouseX, int mouseY) {
		if (!open) return;
		// Recomputed every frame so the panel follows the anchor and screen size; mouseClicked
		// reuses these coordinates.
		layout(anchorRight, anchorY, screenW, screenH);
		OrbitalDraw.shadow(context, x, y, w, h, 4);
		OrbitalDraw.roundedRect(context, x, y, w, h, 6, 0xFA17131D);
		OrbitalDraw.roundedBorder(context, x, y, w, h, 6, 0xFF6B21A8);
		Category category = CATEGORIES[categoryIndex];
		context.text(font, Component.literal("EMOJI  •  " + category.name()), x + 9, y + 8, 0xFFD8B4FE);
		context.text(font, Component.literal("×"), x + w - 16, y + 8, 0xFF7C6A94);
		int tabY = y + 25;
		int tabX = x + 10;
		int tabW = 20;
		for (int i = 0; i < CATEGORIES.length; i++) {
			int tx = tabX + i * tabW;
			boolean selected = i == categoryIndex;
			boolean hover = inside(mouseX, mouseY, tx, tabY, 18, 18);
			if (selected || hover)
				OrbitalDraw.roundedRect(context, tx, tabY, 18, 18, 4,
					selected ? 0xFF4A2A63 : 0xFF2B2434);
			if (selected || hover)
				OrbitalDraw.roundedBorder(context, tx, tabY, 18, 18, 4,
					selected ? 0xFFA855F7 : 0xFF3D2467);
			context.centeredText(font, Component.literal(CATEGORIES[i].icon()), tx + 9, tabY + 5,
				0xFFF3E8FF);
		}
		List<String> glyphs = glyphs(category.glyphs());
		// Ceiling division with a floor of one, so an empty category still shows 1/1; page is then
		// clamped in case it points past the last page.
		int pages = Math.max(1, (glyphs.size() + PER_PAGE - 1) / PER_PAGE);
		page = Math.min(page, pages - 1);
		int start = page * PER_PAGE;
		int gridX = x + 20;
		int gridY = y + 48;
		// Cell i sits at column i % 10 and row i / 10, so the 13th cell (i = 12) lands at column
		// 2, row 1, at gridX+40, gridY+20.
		for (int i = 0; i < PER_PAGE && start + i < glyphs.size(); i++) {
			int col = i % COLUMNS;
			int row = i / COLUMNS;
			int cx = gridX + col * CELL;
			int cy = gridY + row * CELL;
			boolean hover = inside(mouseX, mouseY, cx, cy, 18, 18);
			if (hover)
				OrbitalDraw.roundedRect(context, cx, cy, 18, 18, 4, 0xFF3A2C48);
			context.centeredText(font, Component.literal(glyphs.get(start + i)), cx + 9, cy + 5,
				0xFFF3E8FF);
		}
		int footerY = y + h - 18;
		if (page > 0)
			context.text(font, Component.literal("<"), x + 12, footerY, 0xFFD8B4FE);
		String pageText = (page + 1) + "/" + pages;
		context.centeredText(font, Component.literal(pageText), x + w / 2, footerY, 0xFF7C6A94);
		if (page + 1 < pages)
			context.text(font, Component.literal(">"), x + w - 18, footerY, 0xFFD8B4FE);
	}

	public ClickResult mouseClicked(double mouseX, double mouseY, int button) {
		// Only the left button, and only while open, is handled; anything else is reported as not
		// consumed.
		if (!open || button != 0) return new ClickResult(false, null);
		// A click outside the panel closes it but lets the click pass through
		if (!inside(mouseX, mouseY, x, y, w, h)) {
			close();
			return new ClickResult(false, null);
		}
		// The close target is a 20-pixel square in the top-right corner around the drawn ×.
		if (inside(mouseX, mouseY, x + w - 22, y + 4, 20, 20)) {
			close();
			return new ClickResult(true, null);
		}
		int tabY = y + 25;
		int tabX = x + 10;
		// Tab hit boxes repeat render's 20-pixel spacing; picking a tab restarts at page zero.
		for (int i = 0; i < CATEGORIES.length; i++) {
			int tx = tabX + i * 20;
			if (inside(mouseX, mouseY, tx, tabY, 18, 18)) {
				categoryIndex = i;
				page = 0;
				return new ClickResult(true, null);
			}
		}
		Category category = CATEGORIES[categoryIndex];
		List<String> glyphs = glyphs(category.glyphs());
		int pages = Math.max(1, (glyphs.size() + PER_PAGE - 1) / PER_PAGE);
		int gridX = x + 20;
		int gridY = y + 48;
		// Stops at the end of the glyph list, so empty cells on the last page do nothing.
		for (int i = 0; i < PER_PAGE; i++) {
			int index = page * PER_PAGE + i;
			if (index >= glyphs.size()) break;
			int col = i % COLUMNS;
			int row = i / COLUMNS;
			int cx = gridX + col * CELL;
			int cy = gridY + row * CELL;
			if (inside(mouseX, mouseY, cx, cy, 18, 18))
				return new ClickResult(true, glyphs.get(index));
		}
		// Footer arrows get 30x22 boxes and act only when there is a page to move to.
		int footerY = y + h - 23;
		if (inside(mouseX, mouseY, x + 5, footerY, 30, 22) && page > 0) {
			page--;
			return new ClickResult(true, null);
		}
		if (inside(mouseX, mouseY, x + w - 35, footerY, 30, 22) && page + 1 < pages) {
			page++;
			return new ClickResult(true, null);
		}
		// Any other click inside the panel is swallowed so it does not reach what lies beneath.
		return new ClickResult(true, null);
	}

	private void layout(int anchorRight, int anchorY, int screenW, int screenH) {
		// Right edge aligns to anchorRight, kept 6 pixels inside the screen; with screenW 400 and
		// anchorRight 300, x = max(6, min(150, 56)) = 56.
		x = Math.max(6, Math.min(screenW - w - 6, anchorRight - w));
		// With anchorY 100 this gives 100 - 160 - 4 = -64, so the fallback places it at 124 unless
		// that passes screenH - 166.
		y = anchorY - h - 4;
		// Not enough room above the anchor: open below it instead
		if (y < 6) y = Math.min(screenH - h - 6, anchorY + 24);
	}

	// Splits by code point so surrogate pairs stay together
	private static List<String> glyphs(String value) {
		List<String> out = new ArrayList<>();
		value.codePoints().forEach(cp -> out.add(new String(Character.toChars(cp))));
		return out;
	}

	private static boolean inside(double mx, double my, int x, int y, int w, int h) {
		// Half-open test: left and top edges count as inside, right and bottom edges do not.
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	private record Category(String name, String icon, String glyphs) {}

	/**
	 * consumed tells the caller whether to stop the click; emoji is non-null only when a grid cell
	 * was hit.
	 */
	public record ClickResult(boolean consumed, String emoji) {}
}
