/*
 * Full-screen notification inbox that lists the shared OrbitalNotifications history in a
 * scrollable, clipped panel with All, Social and Gifts tabs. init lays out the panel from the
 * window size and creates the back, mark-read, clear and tab buttons, and the rectangle fields it
 * sets are used by both drawing and hit testing. Each frame, and each click inside the list,
 * re-filters the history and recomputes the scroll range, so rows follow history changes as they
 * happen. Clicking a visible row hands its entry to OrbitalNotifications.openHistoryEntry, and
 * closing returns to the parent screen.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class OrbitalNotificationCenterScreen extends Screen {
	/**
	 * Short month, day and 24-hour time, shown in the system default time zone.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MMM d • HH:mm").withZone(ZoneId.systemDefault());
	/**
	 * Each row is 54 px tall with a 6 px gap, so row i starts 8 + i * 60 px below the list top
	 * before scrolling.
	 */
	private static final int ROW_H = 54, ROW_STEP = ROW_H + 6;

	private final Screen parent;
	private final OrbitalNotifications notifications = OrbitalNotifications.get();
	private final OrbitalScrollState scroll = new OrbitalScrollState();
	private Button backButton, readButton, clearButton, allButton, socialButton, giftsButton;
	/**
	 * Panel and list rectangles are set in init and read by rendering and by the click, scroll and
	 * hover tests.
	 */
	private int filter, panelX, panelY, panelW, panelH, contentX, contentY, contentW, contentH;

	public OrbitalNotificationCenterScreen(Screen parent) {
		super(Component.literal("Notifications"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// The panel fills the window less a 6 px margin on each side, within 180 to 760 px wide
		// and 114 to 410 px tall; the list starts 68 px down, below the header and tabs.
		panelW = Math.min(760, Math.max(180, width - 12));
		panelH = Math.min(410, Math.max(114, height - 12));
		panelX = (width - panelW) / 2;
		panelY = (height - panelH) / 2;
		contentX = panelX + 10;
		contentY = panelY + 68;
		contentW = panelW - 20;
		contentH = Math.max(30, panelH - 78);
		backButton = OrbitalButtons.create(panelX + 7, panelY + 7, 23, 20, Component.literal("<"), this::onClose);
		// Panels narrower than 320 px get smaller Clear and Mark read buttons and a shorter read
		// label.
		int clearWidth = panelW < 320 ? 43 : 63, readWidth = panelW < 320 ? 57 : 76;
		clearButton = OrbitalButtons.create(panelX + panelW - clearWidth - 8, panelY + 7, clearWidth, 20, Component.literal("Clear"), notifications::clearHistory);
		// The read button is positioned from the clear button's x, so clear must be created first;
		// both sit at the top right.
		readButton = OrbitalButtons.create(clearButton.getX() - readWidth - 5, panelY + 7, readWidth, 20,
				Component.literal(panelW < 320 ? "Read all" : "Mark read"), notifications::markAllRead);
		addRenderableWidget(backButton);
		addRenderableWidget(readButton);
		addRenderableWidget(clearButton);
		// Tabs split the width into three with two gaps and are capped at 82 px: for panelW = 200,
		// (200 - 25 - 10) / 3 = 55.
		int gap = 5, tabWidth = Math.min(82, (panelW - 25 - gap * 2) / 3);
		allButton = OrbitalButtons.create(panelX + 10, panelY + 35, tabWidth, 22, Component.literal("All"), () -> setFilter(0));
		socialButton = OrbitalButtons.create(panelX + 10 + tabWidth + gap, panelY + 35, tabWidth, 22, Component.literal("Social"), () -> setFilter(1));
		giftsButton = OrbitalButtons.create(panelX + 10 + (tabWidth + gap) * 2, panelY + 35, tabWidth, 22, Component.literal("Gifts"), () -> setFilter(2));
		addRenderableWidget(allButton);
		addRenderableWidget(socialButton);
		addRenderableWidget(giftsButton);
		scroll.reset();
	}

	private void refreshScroll(int count) {
		// The maximum scroll is the total row height plus 8 px of top padding minus the visible
		// height, floored at 0: 10 rows in a 300 px list give 10 * 60 + 8 - 300 = 308.
		scroll.setMax(Math.max(0, count * ROW_STEP + 8 - contentH));
		scroll.update();
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
		if (click.button() == 0 && inside(click.x(), click.y(), contentX, contentY, contentW, contentH)) {
			List<OrbitalNotifications.HistoryEntry> items = filteredHistory();
			// The range is recomputed from the current filtered list before hit testing, using the
			// same steps as the render pass.
			refreshScroll(items.size());
			int off = scroll.rounded();
			for (int i = 0; i < items.size(); i++) {
				int ry = contentY + 8 + i * ROW_STEP - off;
				// Only rows overlapping the list area are tested, and only their visible slice
				// counts, so a click on a part hidden by clipping falls through.
				if (ry < contentY + contentH && ry + ROW_H > contentY) {
					int visibleTop = Math.max(ry, contentY), visibleBottom = Math.min(ry + ROW_H, contentY + contentH);
					if (click.x() >= contentX + 5 && click.x() < contentX + contentW - 5 && click.y() >= visibleTop && click.y() < visibleBottom) {
						notifications.openHistoryEntry(Minecraft.getInstance(), items.get(i));
						return true;
					}
				}
			}
		}
		// Clicks in a gap, outside every row or outside the list go to the base screen and its
		// buttons.
		return super.mouseClicked(click, doubled);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		if (inside(mouseX, mouseY, contentX, contentY, contentW, contentH)) {
			// Wheel input over the list scrolls it with a step of 34; elsewhere the event goes to
			// the base screen.
			scroll.scroll(verticalAmount, 34f);
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor c, int mouseX, int mouseY, float delta) {
		c.fill(0, 0, width, height, 0xd00a0612);
		OrbitalDraw.shadow(c, panelX, panelY, panelW, panelH, 4);
		OrbitalDraw.roundedRect(c, panelX, panelY, panelW, panelH, 5, 0xf0171717);
		OrbitalDraw.roundedBorder(c, panelX, panelY, panelW, panelH, 5, 0xff3d2467);
		c.text(font, Component.literal(panelW < 320 ? "Inbox" : "Notifications"), panelX + 38, panelY + 12, 0xfff3e8ff);
		int unread = notifications.unreadHistoryCount();
		// The unread summary is drawn only on panels wider than 410 px.
		if (panelW > 410) c.text(font, Component.literal(unread > 0 ? unread + " unread" : "All caught up"), panelX + 126, panelY + 12, unread > 0 ? 0xffd8b4fe : 0xff7c6a94);

		List<OrbitalNotifications.HistoryEntry> items = filteredHistory();
		refreshScroll(items.size());
		// Buttons are re-enabled each frame: Mark read only when entries are unread, and Clear
		// whenever any history exists, even if the current tab shows none.
		readButton.active = unread > 0;
		clearButton.active = !notifications.history().isEmpty();
		int off = scroll.rounded();

		// The scissor clips the list area, so partly visible rows are drawn whole and cut at the
		// edges.
		c.enableScissor(contentX, contentY, contentX + contentW, contentY + contentH);
		if (items.isEmpty()) c.centeredText(font, Component.literal("No notifications here"), contentX + contentW / 2, contentY + contentH / 2, 0xff7c6a94);
		for (int i = 0; i < items.size(); i++) {
			OrbitalNotifications.HistoryEntry entry = items.get(i);
			int ry = contentY + 8 + i * ROW_STEP - off;
			if (ry + ROW_H <= contentY || ry >= contentY + contentH) continue;
			// Hover uses only the visible slice of the row, matching the click test.
			boolean hover = inside(mouseX, mouseY, contentX + 5, Math.max(ry, contentY), contentW - 10, Math.min(ry + ROW_H, contentY + contentH) - Math.max(ry, contentY));
			OrbitalDraw.roundedRect(c, contentX + 5, ry, contentW - 10, ROW_H, 4, hover ? 0xff302934 : entry.read() ? 0xff222024 : 0xff29232d);
			OrbitalDraw.roundedBorder(c, contentX + 5, ry, contentW - 10, ROW_H, 4, entry.read() ? 0xff3d3741 : 0xff6b21a8);
			if (!entry.read()) c.fill(contentX + 11, ry + 10, contentX + 14, ry + ROW_H - 11, 0xffa855f7);
			// The title width leaves room for the timestamp and margins, never dropping below 8
			// px.
			String timestamp = TIME.format(Instant.ofEpochMilli(entry.createdAtMs())); int timeWidth = font.width(timestamp); int titleSpace = Math.max(8, contentW - timeWidth - 45);
			c.text(font, Component.literal(trim(entry.title(), titleSpace)), contentX + 21, ry + 8, 0xfff3e8ff);
			// The timestamp is hidden when the list is narrower than 240 px.
			if (contentW >= 240) c.text(font, Component.literal(timestamp), contentX + contentW - timeWidth - 15, ry + 8, 0xff7c6a94);
			c.text(font, Component.literal(trim(entry.message(), contentW - 42)), contentX + 21, ry + 24, 0xffc4a6e8);
			// Entries whose action is NONE get no open hint.
			if (!"NONE".equalsIgnoreCase(entry.action())) c.text(font, Component.literal("Click to open"), contentX + 21, ry + ROW_H - 15, hover ? 0xffd8b4fe : 0xff7c6a94);
		}
		c.disableScissor();
		// The six buttons are painted by OrbitalButtons after the base rendering, and the
		// OrbitalNotifications output is drawn last, on top.
		super.extractRenderState(c, mouseX, mouseY, delta);
		OrbitalButtons.paintButton(c, backButton, null); OrbitalButtons.paintButton(c, readButton, null); OrbitalButtons.paintButton(c, clearButton, null);
		OrbitalButtons.paintButton(c, allButton, null); OrbitalButtons.paintButton(c, socialButton, null); OrbitalButtons.paintButton(c, giftsButton, null);
		OrbitalNotifications.get().render(c);
	}

	/**
	 * Switching tabs resets the scroll state along with the filter.
	 */
	private void setFilter(int value) {
		filter = value;
		scroll.reset();
	}

	// 0 = all, 1 = social, 2 = gifts
	private List<OrbitalNotifications.HistoryEntry> filteredHistory() {
		List<OrbitalNotifications.HistoryEntry> all = notifications.history();
		if (filter == 0) return all;
		// Filter 2 keeps GIFT_RECEIVED entries; any other non-zero value keeps the four message
		// and friend kinds.
		return all.stream().filter(entry -> filter == 2 ? "GIFT_RECEIVED".equals(entry.kind())
				: "MESSAGE".equals(entry.kind()) || "GROUP_MESSAGE".equals(entry.kind()) || "FRIEND_REQUEST".equals(entry.kind()) || "FRIEND_ONLINE".equals(entry.kind())).toList();
	}

	private String trim(String s, int max) {
		// Drops one character at a time until the text plus "..." fits; if nothing fits, the
		// result is "..." alone.
		if (s == null) return ""; if (font.width(s) <= max) return s; String t = s; while (!t.isEmpty() && font.width(t + "...") > max) t = t.substring(0, t.length()-1); return t + "...";
	}

	/**
	 * Empty or negative rectangles contain no point; right and bottom edges are exclusive.
	 */
	private static boolean inside(double mx, double my, int x, int y, int w, int h) { return w > 0 && h > 0 && mx >= x && mx < x + w && my >= y && my < y + h; }

	@Override public void onClose() { if (minecraft != null) minecraft.gui.setScreen(parent); }
	/**
	 * The game keeps running while the inbox is open.
	 */
	@Override public boolean isPauseScreen() { return false; }
}
