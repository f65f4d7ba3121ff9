/*
 * Shows a text report in a scrollable, word-wrapped panel and lets the player copy it to the
 * clipboard or go back to the parent screen. init sizes the panel, rewraps the report into display
 * rows that fit its width and creates the two buttons; mouseScrolled and extractRenderState both
 * clamp the scroll offset with maxScroll. The copy button copies the original report text, not the
 * wrapped rows.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class OrbitalDiagnosticPreviewScreen extends Screen {
    private final Screen parent;
    private final String report;
    /**
     * Wrapped display rows rebuilt on every init, so a resize rewraps the text to the new width.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Index of the first visible row.
     */
    private int scroll;
    private String status = "";
    private Button backButton;
    private Button copyButton;
    private int panelX, panelY, panelW, panelH;

    public OrbitalDiagnosticPreviewScreen(Screen parent, String report) {
        super(Component.literal("Review diagnostics"));
        this.parent = parent;
        this.report = report == null ? "" : report;
    }

    @Override
    protected void init() {
        panelW = Math.min(550, this.width - 20);
        panelH = Math.min(400, this.height - 20);
        panelX = (this.width - panelW) / 2;
        panelY = (this.height - panelH) / 2;
        lines.clear();
        int maxTextWidth = Math.max(75, panelW - 34);
        // A limit of -1 keeps trailing empty pieces, so blank lines at the end show as empty rows;
        // an empty report gives one empty row.
        for (String raw : this.report.split("\n", -1)) {
            if (raw.isEmpty()) {
                lines.add("");
                continue;
            }
            String remaining = raw;
            while (!remaining.isEmpty()) {
                int length = remaining.length();
                while (length > 1 && font.width(remaining.substring(0, length)) > maxTextWidth) length--;
                lines.add(remaining.substring(0, length));
                remaining = remaining.substring(length);
            }
        }
        // Both buttons take half of panelW-32 and are placed 8 px apart along the bottom edge.
        backButton = OrbitalButtons.create(panelX + 12, panelY + panelH - 28, (panelW - 32) / 2, 20, Component.literal("Back to edit"), this::onClose);
        addRenderableWidget(backButton);
        copyButton = OrbitalButtons.create(panelX + 20 + (panelW - 32) / 2, panelY + panelH - 28, (panelW - 32) / 2, 20, Component.literal("Copy to clipboard"), () -> {
            if (minecraft != null) minecraft.keyboardHandler.setClipboard(report);
            status = "Copied locally. You choose where to send it.";
        });
        addRenderableWidget(copyButton);
    }

    /**
     * Each scroll notch moves three rows; scrolling up (positive value) lowers the offset, clamped
     * to 0..maxScroll.
     */
    @Override public boolean mouseScrolled(double mx,double my,double horizontal,double vertical){ scroll=Math.max(0,Math.min(maxScroll(),scroll-(int)Math.round(vertical*3.0))); return true; }
    /**
     * Visible rows are (panelH-95)/11, at least one; a 400-high panel shows 27 rows, so a 40-row
     * report can scroll to 13.
     */
    private int maxScroll(){ int rows=Math.max(1,(panelH-95)/11); return Math.max(0,lines.size()-rows); }
    @Override public void onClose(){ if(minecraft!=null) minecraft.gui.setScreen(parent); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        ctx.fill(0, 0, this.width, this.height, 0xBD000000);
        OrbitalDraw.roundedRect(ctx, panelX, panelY, panelW, panelH, 5, 0xFF1D1923);
        OrbitalDraw.roundedBorder(ctx, panelX, panelY, panelW, panelH, 5, OrbitalSettings.get().highContrast() ? 0xFFFFFFFF : OrbitalTheme.PRIMARY);
        ctx.text(font, Component.literal("REVIEW DIAGNOSTICS"), panelX + 14, panelY + 11, OrbitalTheme.PRIMARY_LIGHT);
        ctx.text(font, Component.literal("Scroll to review every line. No automatic upload."), panelX + 14, panelY + 26, OrbitalTheme.TEXT_SECONDARY);
        // Clamped again here because a resize can rewrap into fewer rows than the saved offset
        // assumes.
        int rows=Math.max(1,(panelH-95)/11); scroll=Math.min(scroll,maxScroll());
        // Clips rows to the text area so a row cannot spill past the panel.
        ctx.enableScissor(panelX+10,panelY+48,panelX+panelW-10,panelY+panelH-42);
        for(int i=scroll;i<Math.min(lines.size(),scroll+rows);i++) ctx.text(font,Component.literal(lines.get(i)),panelX+15,panelY+48+(i-scroll)*11,OrbitalTheme.TEXT_PRIMARY);
        ctx.disableScissor();
        ctx.text(font,Component.literal("Lines "+Math.min(lines.size(),scroll+1)+"-"+Math.min(lines.size(),scroll+rows)+" / "+lines.size()),panelX+14,panelY+panelH-41,OrbitalTheme.TEXT_MUTED);
        if(!status.isEmpty()) ctx.text(font,Component.literal(status),panelX+14,panelY+panelH-54,OrbitalTheme.PRIMARY_LIGHT);
        super.extractRenderState(ctx, mx, my, delta);
        OrbitalButtons.paintButton(ctx,backButton,null); OrbitalButtons.paintButton(ctx,copyButton,null);
    }
}
