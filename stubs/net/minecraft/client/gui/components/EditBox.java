// Stand-in for Minecraft's EditBox: a one-line text field with a cursor, a hint, a length limit and a responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = next.length();
        changeValue(next);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            cursor = Math.min(cursor, maxLength);
            changeValue(value.substring(0, maxLength));
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    private void insertText(String text) {
        String insert = text.substring(0, Math.min(text.length(), maxLength - value.length()));
        if (insert.isEmpty()) return;
        String next = value.substring(0, cursor) + insert + value.substring(cursor);
        cursor += insert.length();
        changeValue(next);
    }

    private void changeValue(String next) {
        boolean changed = !next.equals(value);
        value = next;
        if (changed && responder != null) responder.accept(next);
    }

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The cursor is placed by a fixed advance per character, where Minecraft's EditBox
        // measures the clicked text with the font.
        cursor = Math.max(0, Math.min(value.length(), (int) ((event.x() - getX() - 4) / Font.ADVANCE)));
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!visible || !active || !isFocused()) return false;
        int c = event.codepoint();
        if (c < 32 || c == 127 || c == '§') return false;
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !active || !isFocused()) return false;
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    cursor--;
                    changeValue(value.substring(0, cursor) + value.substring(cursor + 1));
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) changeValue(value.substring(0, cursor) + value.substring(cursor + 1));
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, 0xFF000000);
        int textY = getY() + (getHeight() - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, getX() + 4, textY, 0xFF707070);
        } else {
            graphics.text(font, Component.literal(value), getX() + 4, textY, 0xFFE0E0E0);
        }
        if (isFocused()) {
            int cursorX = getX() + 4 + font.width(value.substring(0, cursor));
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
