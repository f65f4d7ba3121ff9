package gg.zensatec.mod.client.gui;

/**
 * Scroll offset of one list or viewport. The wheel moves a target; update() eases the shown value
 * toward it by elapsed time, or snaps when smooth scrolling is off or reduced motion is on.
 */
final class OrbitalScrollState {
    private float value;
    private float target;
    private int max;
    private long lastUpdateNanos = System.nanoTime();

    /**
     * Clamps both the shown value and the target, so a shrinking list never leaves the view
     * scrolled past its end.
     */
    void setMax(int max) {
        this.max = Math.max(0, max);
        target = clamp(target);
        value = clamp(value);
    }

    /**
     * Time-based, so calling it more than once per frame (for example from a click handler) does
     * not speed up the motion. Frame time is clamped to 0–50 ms like the settings indicator.
     */
    void update() {
        long now = System.nanoTime();
        float dt = Math.min(0.05f, Math.max(0f, (now - lastUpdateNanos) / 1_000_000_000f));
        lastUpdateNanos = now;
        OrbitalSettings settings = OrbitalSettings.get();
        if (!settings.smoothScrolling() || settings.reducedMotion()) {
            value = target;
            return;
        }
        value = OrbitalUiMotion.damp(value, target, 16f, dt);
        // Within half a pixel the rounded offset no longer changes, so the value settles exactly.
        if (Math.abs(target - value) < 0.5f) value = target;
    }

    /**
     * A positive wheel amount scrolls toward the top; each notch moves the target by step pixels.
     */
    void scroll(double amount, float step) {
        target = clamp((float) (target - amount * step));
    }

    int rounded() {
        return Math.round(value);
    }

    void reset() {
        value = 0f;
        target = 0f;
    }

    boolean canScroll() {
        return max > 0;
    }

    /**
     * Returned as a float so the scrollbar's trackH / (trackH + max()) is a real ratio and the
     * thumb is proportional to the visible part.
     */
    float max() {
        return max;
    }

    float value() {
        return value;
    }

    private float clamp(float v) {
        return Math.max(0f, Math.min(max, v));
    }
}
