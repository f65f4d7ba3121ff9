// Stand-in for Minecraft's Font: a monospace font, every character 6 pixels wide and 9 high.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int ADVANCE = 6;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int count = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / ADVANCE));
        return text.substring(0, text.offsetByCodePoints(0, count));
    }
}
