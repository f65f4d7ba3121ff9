package gg.zensatec.mod.client.gui;

/**
 * Animated crystal balance: counts the shown number toward a new balance and pulses briefly after
 * every change. The first balance is shown at once, so an opened screen does not count up from 0.
 */
final class OrbitalCrystalAnimator {
    private static final float COUNT_SECONDS = 0.6f;

    private boolean started;
    private int target;
    private double from;
    private long changedAtNanos;

    /**
     * Takes the real balance each frame and returns the value to display. A change while counting
     * starts from the number currently shown. Reduced motion shows the new balance at once.
     */
    int update(int actual) {
        if (!started) {
            started = true;
            target = actual;
            return actual;
        }
        if (actual != target) {
            from = shown();
            target = actual;
            changedAtNanos = System.nanoTime();
        }
        if (OrbitalSettings.get().reducedMotion()) return target;
        return (int) Math.round(shown());
    }

    /**
     * 0..1 highlight strength, above 0 only for a short time after the balance changed. It depends
     * only on the clock, so it may be read before update() in the same frame.
     */
    float pulse() {
        return OrbitalUiMotion.actionPulse(changedAtNanos, OrbitalSettings.get().reducedMotion() ? 0.25f : 0.6f);
    }

    private double shown() {
        float p = OrbitalUiMotion.progress(changedAtNanos, COUNT_SECONDS);
        if (p >= 1f) return target;
        return from + (target - from) * OrbitalUiMotion.easeOutCubic(p);
    }
}
