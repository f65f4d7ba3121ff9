/*
 * Draws the mod's custom buttons and keeps animation state for each button. create builds a Button
 * whose click handler records the press time, plays a click sound and then runs the caller's
 * action. The paint methods are called each frame with such a button. Each one goes through
 * beginMotion, which advances the button's Motion entry (hover fade and hover sound) and pushes a
 * pose matrix scaled about the button centre, and endMotion pops that matrix afterwards. Colours
 * come from OrbitalTheme or the sidebar constants and are blended by the hover amount.
 */
package gg.zensatec.mod.client.gui.widget;

import gg.zensatec.mod.client.gui.OrbitalDraw;
import gg.zensatec.mod.client.gui.OrbitalSettings;
import gg.zensatec.mod.client.gui.OrbitalSounds;
import gg.zensatec.mod.client.gui.OrbitalTheme;
import gg.zensatec.mod.client.gui.OrbitalUiMotion;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class OrbitalButtons {
    /**
     * Indexed by the iconIndex argument of paintSidebarRow and paintSidebarIconButton, so
     * reordering this array changes which icon each caller shows.
     */
    private static final Identifier[] SIDEBAR_ICONS = new Identifier[]{
            Identifier.fromNamespaceAndPath("orbital", "textures/gui/menu/link.png"),
            Identifier.fromNamespaceAndPath("orbital", "textures/gui/menu/social.png"),
            Identifier.fromNamespaceAndPath("orbital", "textures/gui/menu/vault.png"),
            Identifier.fromNamespaceAndPath("orbital", "textures/gui/menu/notifications.png"),
            Identifier.fromNamespaceAndPath("orbital", "textures/gui/menu/settings.png")
    };
    private static final Identifier PROFILE_ICON = Identifier.fromNamespaceAndPath("orbital", "textures/gui/social/skin2.png");
    /**
     * Opaque ARGB sidebar palette. The sidebar painters use these instead of OrbitalTheme and
     * never check the high-contrast setting.
     */
    private static final int SIDEBAR_SURFACE = 0xFF24172F;
    private static final int SIDEBAR_SURFACE_HOVER = 0xFF3A2450;
    private static final int SIDEBAR_BORDER = 0xFF4D2C69;
    private static final int SIDEBAR_HIGHLIGHT = 0xFF7D4CA3;
    private static final int SIDEBAR_SHADOW = 0xFF140D1A;
    private static final int SIDEBAR_TEXT = 0xFFFFFFFF;
    /**
     * Keys are held weakly, so a Motion is dropped once its Button is no longer referenced
     * elsewhere. Entries are created lazily by motion() on the first paint or click.
     */
    private static final Map<Button, Motion> MOTION = new WeakHashMap<>();

    private OrbitalButtons() {
    }

    /**
     * hover is moved toward 1 while the button is hovered and toward 0 otherwise. pressedAtNanos
     * stays 0 until the first click.
     */
    private static final class Motion {
        float hover;
        boolean hoveredLastFrame;
        final long createdAtNanos = System.nanoTime();
        long lastNanos = System.nanoTime();
        long pressedAtNanos;
    }

    public static Button create(int x, int y, int width, int height, Component message, Runnable onClick) {
        return Button.builder(message, button -> {
                    // The press time is recorded through motion(), so a click also advances the
                    // hover fade and can play the hover sound if the button was not hovered on the
                    // previous call.
                    motion(button).pressedAtNanos = System.nanoTime();
                    OrbitalSounds.click();
                    onClick.run();
                })
                .bounds(x, y, width, height)
                .build();
    }

    /**
     * Looks up or creates the button's state and advances it by the time since the last call. It
     * is called once or more per frame, and once per click.
     */
    private static Motion motion(Button button) {
        Motion motion = MOTION.computeIfAbsent(button, ignored -> new Motion());
        long nowNanos = System.nanoTime();
        // Elapsed time is clamped to 0..0.05 s. After a 2 s pause the step is 0.05 s, so hover
        // cannot jump, and a negative difference becomes 0.
        float deltaSeconds = Math.min(0.05F, Math.max(0.0F, (nowNanos - motion.lastNanos) / 1_000_000_000.0F));
        motion.lastNanos = nowNanos;
        // A disabled or hidden button counts as unhovered, so it fades out and stays silent.
        boolean hoveredNow = button.isHovered() && button.active && button.visible;
        // The hover sound plays only on the frame the hover starts, not every frame it continues.
        if (hoveredNow && !motion.hoveredLastFrame) {
            OrbitalSounds.hover();
        }
        motion.hoveredLastFrame = hoveredNow;
        motion.hover = OrbitalUiMotion.damp(motion.hover, hoveredNow ? 1.0F : 0.0F, 18.0F, deltaSeconds);
        return motion;
    }

    private static float beginMotion(GuiGraphicsExtractor context, Button button) {
        Motion motion = motion(button);
        OrbitalSettings settings = OrbitalSettings.get();
        // With animations off, press is 0. Reduced motion passes a shorter window (0.10 instead of
        // 0.18) to actionPulse.
        float press = settings.buttonAnimations()
                ? OrbitalUiMotion.actionPulse(motion.pressedAtNanos, settings.reducedMotion() ? 0.10F : 0.18F)
                : 0.0F;
        float amount = settings.buttonAnimations() ? (settings.reducedMotion() ? 0.35F : 1.0F) : 0.0F;
        // Example: with full hover, no press and amount 1, the scale is 1.018. With press 1 and
        // hover 1 it is 1 + 0.018 - 0.035 = 0.983. With reduced motion (amount 0.35) and full
        // hover it is about 1.0063.
        float scale = 1.0F + 0.018F * motion.hover * amount - 0.035F * press * amount;
        float cx = button.getX() + button.getWidth() / 2.0F;
        float cy = button.getY() + button.getHeight() / 2.0F;
        // The translate, scale, translate sequence scales about the button centre rather than the
        // screen origin. The caller must pop this matrix with endMotion.
        context.pose().pushMatrix();
        context.pose().translate(cx, cy);
        context.pose().scale(scale, scale);
        context.pose().translate(-cx, -cy);
        return motion.hover;
    }

    private static void endMotion(GuiGraphicsExtractor context) {
        context.pose().popMatrix();
    }

    public static void paintButton(GuiGraphicsExtractor context, Button button, Component subtitle) {
        float hover = beginMotion(context, button);
        // The finally block pops the motion matrix even if drawing throws, which keeps the pose
        // stack balanced.
        try {
            int fill = OrbitalUiMotion.mix(OrbitalTheme.SURFACE, OrbitalTheme.SURFACE_HOVER, hover);
            int border = OrbitalUiMotion.mix(OrbitalTheme.BORDER, OrbitalTheme.PRIMARY, hover);
            // High contrast replaces both theme colours. The border switches to white once hover
            // exceeds 0.1.
            if (OrbitalSettings.get().highContrast()) {
                fill = OrbitalUiMotion.mix(0xFF09090D, 0xFF322043, hover);
                border = hover > 0.1F ? 0xFFFFFFFF : 0xFFB9A6DE;
            }
            OrbitalDraw.roundedRect(context, button.getX(), button.getY(), button.getWidth(), button.getHeight(), 3, fill);
            OrbitalDraw.roundedBorder(context, button.getX(), button.getY(), button.getWidth(), button.getHeight(), 3, border);
            // Example: at hover 1 the glow alpha is 70, giving 0x46A855F7, a 1-pixel line inset 2
            // pixels from each side.
            if (hover > 0.05F) {
                int glow = Math.round(70.0F * hover);
                context.fill(button.getX() + 2, button.getY() + 1, button.getX() + button.getWidth() - 2, button.getY() + 2, (glow << 24) | 0xA855F7);
            }

            Font textRenderer = Minecraft.getInstance().font;
            int centerX = button.getX() + button.getWidth() / 2;
            // Enlarged labels apply only to buttons at least 18 pixels tall. They are scaled 1.10
            // about the centre inside their own pushed matrix, which is popped below.
            boolean largeText = OrbitalSettings.get().largeLabels() && button.getHeight() >= 18;
            if (largeText) {
                float centerY = button.getY() + button.getHeight() / 2.0F;
                context.pose().pushMatrix();
                context.pose().translate(centerX, centerY);
                context.pose().scale(1.10F, 1.10F);
                context.pose().translate(-centerX, -centerY);
            }
            // Example: for a button at y 0 with height 40, the title is drawn at y 10 and the
            // subtitle at y 22.
            if (subtitle != null) {
                context.centeredText(textRenderer, button.getMessage(), centerX, button.getY() + (button.getHeight() / 2) - 10, OrbitalTheme.TEXT_PRIMARY);
                context.centeredText(textRenderer, subtitle, centerX, button.getY() + (button.getHeight() / 2) + 2, OrbitalTheme.TEXT_SECONDARY);
            } else {
                // Centres an 8-pixel text band. For height 20 the text starts 6 pixels down.
                context.centeredText(textRenderer, button.getMessage(), centerX, button.getY() + (button.getHeight() - 8) / 2, OrbitalTheme.TEXT_PRIMARY);
            }
            if (largeText) {
                context.pose().popMatrix();
            }
        } finally {
            endMotion(context);
        }
    }

    public static void paintSidebarRow(GuiGraphicsExtractor context, Button button, int iconIndex) {
        // The hover value is not used here. paintVanillaLikeBackground reads it again.
        beginMotion(context, button);
        paintVanillaLikeBackground(context, button);
        Font textRenderer = Minecraft.getInstance().font;
        context.text(textRenderer, button.getMessage(), button.getX() + 7, button.getY() + (button.getHeight() - 8) / 2, SIDEBAR_TEXT);
        int iconSize = 16;
        // Right-aligns a 16-pixel icon with a 3-pixel margin. For example, x 0 and width 100 give
        // iconX 81.
        int iconX = button.getX() + button.getWidth() - iconSize - 3;
        int iconY = button.getY() + (button.getHeight() - iconSize) / 2;
        paintSidebarIcon(context, iconX, iconY, iconSize, iconIndex);
        endMotion(context);
    }

    public static void paintSidebarIconButton(GuiGraphicsExtractor context, Button button, int iconIndex) {
        beginMotion(context, button);
        paintVanillaLikeBackground(context, button);
        int iconSize = 16;
        int iconX = button.getX() + (button.getWidth() - iconSize) / 2;
        int iconY = button.getY() + (button.getHeight() - iconSize) / 2;
        paintSidebarIcon(context, iconX, iconY, iconSize, iconIndex);
        endMotion(context);
    }

    public static void paintProfileButton(GuiGraphicsExtractor context, Button button) {
        beginMotion(context, button);
        paintVanillaLikeBackground(context, button);
        Font textRenderer = Minecraft.getInstance().font;
        int iconSize = 16;
        int iconX = button.getX() + button.getWidth() - iconSize - 5;
        int iconY = button.getY() + (button.getHeight() - iconSize) / 2;
        context.text(textRenderer, button.getMessage(), button.getX() + 8, button.getY() + (button.getHeight() - 8) / 2, SIDEBAR_TEXT);
        // The 32 values give the source region and texture size, so the whole 32-by-32 image is
        // drawn into the 16-pixel square.
        context.blit(RenderPipelines.GUI_TEXTURED, PROFILE_ICON, iconX, iconY, 0.0F, 0.0F, iconSize, iconSize, 32, 32, 32, 32);
        endMotion(context);
    }

    private static void paintVanillaLikeBackground(GuiGraphicsExtractor context, Button button) {
        // Calls motion() a second time in the same frame. Almost no time has passed, so hover
        // barely changes, and because hoveredLastFrame is already set, no second sound plays.
        float hover = motion(button).hover;
        int fill = OrbitalUiMotion.mix(SIDEBAR_SURFACE, SIDEBAR_SURFACE_HOVER, hover);
        int x = button.getX();
        int y = button.getY();
        int w = button.getWidth();
        int h = button.getHeight();
        OrbitalDraw.roundedRect(context, x, y, w, h, 3, fill);
        OrbitalDraw.roundedBorder(context, x, y, w, h, 3, SIDEBAR_BORDER);
        // Requiring more than 3 pixels gives the inner highlight and shadow lines, inset by 1
        // pixel, a positive extent.
        if (w > 3 && h > 3) {
            context.fill(x + 1, y + 1, x + w - 1, y + 2, SIDEBAR_HIGHLIGHT);
            context.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, SIDEBAR_SHADOW);
        }
    }

    private static void paintSidebarIcon(GuiGraphicsExtractor context, int x, int y, int size, int iconIndex) {
        // An index outside the five icons draws only the background and label, without an error.
        if (iconIndex < 0 || iconIndex >= SIDEBAR_ICONS.length) {
            return;
        }
        Identifier icon = SIDEBAR_ICONS[iconIndex];
        context.blit(RenderPipelines.GUI_TEXTURED, icon, x, y, 0.0F, 0.0F, size, size, 16, 16, 16, 16);
    }

    public static void paintIcon(GuiGraphicsExtractor context, Button button) {
        float hover = beginMotion(context, button);
        int fill = OrbitalUiMotion.mix(OrbitalTheme.SURFACE, OrbitalTheme.PRIMARY, hover);
        int border = OrbitalUiMotion.mix(OrbitalTheme.BORDER, OrbitalTheme.PRIMARY_LIGHT, hover);
        OrbitalDraw.roundedRect(context, button.getX(), button.getY(), button.getWidth(), button.getHeight(), 3, fill);
        OrbitalDraw.roundedBorder(context, button.getX(), button.getY(), button.getWidth(), button.getHeight(), 3, border);
        int centerX = button.getX() + button.getWidth() / 2;
        int centerY = button.getY() + button.getHeight() / 2;
        // Five 2-pixel rows of widths 2, 4, 6, 4 and 2 form a 10-pixel-tall diamond.
        int[] rows = {2, 4, 6, 4, 2};
        // top is centerY minus 5, so the rows span centerY-5 to centerY+5. The width-6 row runs
        // from centerX-3 to centerX+3.
        int top = centerY - rows.length;
        for (int i = 0; i < rows.length; i++) {
            int rowWidth = rows[i];
            int y = top + i * 2;
            context.fill(centerX - rowWidth / 2, y, centerX + rowWidth / 2, y + 2, OrbitalTheme.TEXT_PRIMARY);
        }
        endMotion(context);
    }
}
