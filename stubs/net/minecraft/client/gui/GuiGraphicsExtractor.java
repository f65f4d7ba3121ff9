// Stand-in for Minecraft's GuiGraphicsExtractor: paints onto an image; textures, items and skins as placeholders.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.GuiSkinRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private static final java.awt.Font PLAIN = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
    private static final java.awt.Font BOLD = PLAIN.deriveFont(java.awt.Font.BOLD);
    private final GuiRenderState guiRenderState;
    private final Graphics2D graphics;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<DrawnText> drawnTexts = new ArrayList<>();

    public GuiGraphicsExtractor(BufferedImage image, GuiRenderState guiRenderState) {
        this.graphics = image.createGraphics();
        this.guiRenderState = guiRenderState;
    }

    /** A text as drawn: its string, its position on screen (after the pose) and its colour. */
    public record DrawnText(String text, int x, int y, int color) {
    }

    public List<DrawnText> drawnTexts() {
        return drawnTexts;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        paint(new Rectangle2D.Float(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0)), argb);
    }

    /**
     * The font argument is ignored in this stub: glyphs are painted with an AWT monospaced font at
     * a fixed 6-pixel advance instead of Minecraft's glyphs.
     */
    public void text(Font font, Component text, int x, int y, int argb) {
        if ((argb >>> 24) == 0) return;
        String string = text.getString();
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        Rectangle scissor = scissors.peek();
        // A text is dropped whole when its transformed origin lies outside the scissor, while
        // Minecraft clips per pixel, so partly visible text still shows there.
        if (scissor != null && !scissor.contains(at.x, at.y)) return;
        drawnTexts.add(new DrawnText(string, Math.round(at.x), Math.round(at.y), argb));
        prepare();
        graphics.setFont(text instanceof MutableComponent styled && styled.isBold() ? BOLD : PLAIN);
        graphics.setColor(new Color(argb, true));
        int column = 0;
        for (int offset = 0; offset < string.length(); offset += Character.charCount(string.codePointAt(offset))) {
            graphics.drawString(new String(Character.toChars(string.codePointAt(offset))), x + column++ * Font.ADVANCE, y + 7);
        }
    }

    public void centeredText(Font font, Component text, int x, int y, int argb) {
        text(font, text, x - font.width(text) / 2, y, argb);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        // The texture is never read in this stub: a grey placeholder box of the given size is
        // painted instead of the textured quad.
        placeholder(x, y, width, height);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int sourceWidth, int sourceHeight, int textureWidth, int textureHeight) {
        placeholder(x, y, width, height);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        Rectangle area = new Rectangle(Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)), Math.round(Math.abs(b.x - a.x)), Math.round(Math.abs(b.y - a.y)));
        Rectangle outer = scissors.peek();
        scissors.push(outer == null ? area : outer.intersection(area));
    }

    public void disableScissor() {
        scissors.pop();
    }

    public void fakeItem(ItemStack stack, int x, int y, int seed) {
        // A non-empty stack gets a 16 by 16 placeholder box in this stub instead of its item
        // model.
        if (!stack.isEmpty()) placeholder(x, y, 16, 16);
    }

    /** Paints a placeholder figure and hands the skin to the frame's picture-in-picture pass. */
    public void skin(Model.Simple model, Identifier texture, float scale, float rotationX, float rotationY, float pivotY, int x0, int y0, int x1, int y1) {
        float width = scale * 0.5F;
        float height = scale * 2.0F;
        paint(new Rectangle2D.Float((x0 + x1 - width) / 2.0F, (y0 + y1 - height) / 2.0F, width, height), 0x807F7F9F);
        guiRenderState.addPicturesInPictureState(new GuiSkinRenderState(model, texture, rotationX, rotationY, pivotY, x0, y0, x1, y1, scale));
    }

    private void placeholder(int x, int y, int width, int height) {
        paint(new Rectangle2D.Float(x, y, width, height), 0x60C0C0C0);
    }

    private void paint(Shape shape, int argb) {
        prepare();
        graphics.setColor(new Color(argb, true));
        graphics.fill(shape);
    }

    /** Sets the clip (in screen space) and then the pose as the transform. */
    private void prepare() {
        graphics.setTransform(new AffineTransform());
        graphics.setClip(scissors.peek());
        graphics.setTransform(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
    }
}
