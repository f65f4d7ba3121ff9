/*
 * Supplies the animation math used by the client screens: clamping, easing curves, elapsed-time
 * progress, frame-rate independent smoothing and ARGB colour blending. It also draws the opening
 * transition of a screen. beginScreenIntro and endScreenIntro must be called as a pair around a
 * screen's drawing, with the same open timestamp, because one pushes a pose matrix that the other
 * pops. Both read OrbitalSettings on every call, so turning transitions or reduced motion on or
 * off takes effect on the next frame.
 */
package gg.zensatec.mod.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class OrbitalUiMotion {
    public static final float SCREEN_INTRO_SECONDS = 0.16F;

    private OrbitalUiMotion() {}

    public static float clamp01(float v) {
        return Math.max(0.0F, Math.min(1.0F, v));
    }

    /**
     * Decelerating curve: t=0.5 gives u=0.5, so 1 - 0.125 = 0.875.
     */
    public static float easeOutCubic(float t) {
        t = clamp01(t);
        float u = 1.0F - t;
        return 1.0F - u * u * u;
    }

    /**
     * Eases with an overshoot: t=0 gives 0 and t=1 gives 1, but in between the result goes past 1.
     * At t=0.8, u=-0.2 gives 1 - 0.0216 + 0.0681 ≈ 1.0465 before it settles back.
     */
    public static float easeOutBack(float t) {
        t = clamp01(t);
        float c1 = 1.70158F;
        float c3 = c1 + 1.0F;
        float u = t - 1.0F;
        return 1.0F + c3 * u * u * u + c1 * u * u;
    }

    /**
     * Returns how far through a timed effect the current moment is, from 0 to 1. A start of zero
     * or less counts as already finished, so callers can use 0 to mean "no animation". The 1 ms
     * floor on the duration keeps a zero duration from dividing by zero.
     */
    public static float progress(long startNanos, float durationSeconds) {
        if (startNanos <= 0L) return 1.0F;
        float elapsed = (System.nanoTime() - startNanos) / 1_000_000_000.0F;
        return clamp01(elapsed / Math.max(0.001F, durationSeconds));
    }

    /**
     * Exponential smoothing that moves the same share of the gap per second whatever the frame
     * rate. With speed=10 and dt=0.016, k = 1 - e^-0.16 ≈ 0.148, so about 15% of the gap is
     * closed. A negative speed or dt is treated as zero, which gives k=0 and leaves current
     * unchanged.
     */
    public static float damp(float current, float target, float speed, float dt) {
        float k = 1.0F - (float) Math.exp(-Math.max(0.0F, speed) * Math.max(0.0F, dt));
        return current + (target - current) * k;
    }

    /**
     * Blends each ARGB channel on its own and repacks them. Mixing 0xFF000000 with 0xFFFFFFFF at
     * t=0.5 rounds 127.5 up to 128 in each colour channel, giving 0xFF808080.
     */
    public static int mix(int a, int b, float t) {
        t = clamp01(t);
        int aa = (a >>> 24) & 255;
        int ar = (a >>> 16) & 255;
        int ag = (a >>> 8) & 255;
        int ab = a & 255;
        int ba = (b >>> 24) & 255;
        int br = (b >>> 16) & 255;
        int bg = (b >>> 8) & 255;
        int bb = b & 255;
        int oa = Math.round(aa + (ba - aa) * t);
        int or = Math.round(ar + (br - ar) * t);
        int og = Math.round(ag + (bg - ag) * t);
        int ob = Math.round(ab + (bb - ab) * t);
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }

    /**
     * With reduced motion on, the intro lasts 0.07 s instead of 0.16 s.
     */
    private static float introSeconds() {
        return OrbitalSettings.get().reducedMotion() ? 0.07F : SCREEN_INTRO_SECONDS;
    }

    public static float easeOutQuint(float t) {
        t = clamp01(t);
        float u = 1.0F - t;
        return 1.0F - u * u * u * u * u;
    }

    public static void beginScreenIntro(GuiGraphicsExtractor context,
                                        long openedAtNanos,
                                        int width,
                                        int height) {
        // The push happens before the settings check so that endScreenIntro's unconditional pop
        // always has a matching push, even when transitions are off.
        context.pose().pushMatrix();

        OrbitalSettings settings = OrbitalSettings.get();
        if (!settings.screenTransitions()) return;

        float p = easeOutQuint(progress(openedAtNanos, introSeconds()));
        float distanceScale = settings.reducedMotion() ? 0.35F : 1.0F;
        // The content scales about the screen centre and slides down. At p=0 this gives scale
        // 0.955 and a 9 px drop, or 0.98425 and 3.15 px under reduced motion. Both reach 1 and 0
        // as p reaches 1.
        float scale = 1.0F - 0.045F * distanceScale * (1.0F - p);
        float yOffset = (1.0F - p) * 9.0F * distanceScale;
        float cx = width * 0.5F;
        float cy = height * 0.5F;
        context.pose().translate(cx, cy + yOffset);
        context.pose().scale(scale, scale);
        context.pose().translate(-cx, -cy);
    }

    public static void endScreenIntro(GuiGraphicsExtractor context,
                                      long openedAtNanos,
                                      int width,
                                      int height) {
        // Popping first means the veil and accent bar below are drawn unscaled across the whole
        // screen.
        context.pose().popMatrix();

        OrbitalSettings settings = OrbitalSettings.get();
        if (!settings.screenTransitions()) return;

        float raw = progress(openedAtNanos, introSeconds());
        // Once the intro is over, nothing else is drawn.
        if (raw >= 1.0F) return;
        float p = easeOutQuint(raw);

        // The dark veil starts at alpha 105 and fades out with the eased progress.
        int veilAlpha = Math.round(105.0F * (1.0F - p));
        if (veilAlpha > 0) {
            context.fill(0, 0, width, height, veilAlpha << 24);
        }

        // The accent alpha follows 360·raw·(1-raw), so it peaks at 90 when raw=0.5. At that point
        // p ≈ 0.969, so on a 400 px screen half ≈ 70 and a 140 px line is drawn along the top
        // pixel row.
        int accentAlpha = Math.round(90.0F * (1.0F - raw) * raw * 4.0F);
        if (accentAlpha > 0) {
            int half = Math.round(width * 0.18F * p);
            int center = width / 2;
            context.fill(center - half, 0, center + half, 1, (accentAlpha << 24) | 0xA855F7);
        }
    }

    @SuppressWarnings("unused")
    public static boolean screenIntroAcceptsInput(long openedAtNanos) {
        return true;
    }

    /**
     * Produces a rise-and-fall value for a short feedback effect: sin(p·π) damped by up to 25%. At
     * p=0.5 that is 0.875. It is 0 once the effect has finished or when no start time is set.
     */
    public static float actionPulse(long actionAtNanos, float durationSeconds) {
        float p = progress(actionAtNanos, durationSeconds);
        if (p >= 1.0F) return 0.0F;
        return (float) Math.sin(p * Math.PI) * (1.0F - p * 0.25F);
    }
}
