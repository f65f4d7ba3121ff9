/*
 * Plays short UI feedback sounds through the client sound manager, each with its own fixed pitch
 * and volume. Every public method first checks the uiSounds setting, and hover is also
 * rate-limited through the shared lastHoverMs timestamp.
 */
package gg.zensatec.mod.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** Low-volume built-in Minecraft UI sounds. */
public final class OrbitalSounds {
    /**
     * Updated only when a hover sound actually plays.
     */
    private static long lastHoverMs;

    private OrbitalSounds() {
    }

    public static void hover() {
        if (!OrbitalSettings.get().uiSounds()) return;
        long now = System.currentTimeMillis();
        // Hovers at 1000, 1030 and 1046 ms play, skip and play, because 30 ms is under the 45 ms
        // gap and 46 ms is not.
        if (now - lastHoverMs < 45L) return;
        lastHoverMs = now;
        play(SoundEvents.UI_BUTTON_CLICK, 1.38f, 0.16f);
    }

    public static void click() {
        if (!OrbitalSettings.get().uiSounds()) return;
        play(SoundEvents.UI_BUTTON_CLICK, 1.0f, 0.34f);
    }

    public static void success() {
        if (!OrbitalSettings.get().uiSounds()) return;
        play(SoundEvents.AMETHYST_BLOCK_CHIME, 1.28f, 0.42f);
    }

    public static void crystal() {
        if (!OrbitalSettings.get().uiSounds()) return;
        play(SoundEvents.AMETHYST_BLOCK_CHIME, 1.58f, 0.48f);
    }

    public static void error() {
        if (!OrbitalSettings.get().uiSounds()) return;
        play(SoundEvents.UI_BUTTON_CLICK, 0.68f, 0.34f);
    }

    /**
     * Unwraps the registry holder that SoundEvents constants provide.
     */
    private static void play(Holder<SoundEvent> sound, float pitch, float volume) {
        if (sound == null) return;
        play(sound.value(), pitch, volume);
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        var client = Minecraft.getInstance();
        // Does nothing when the client or its sound manager is not available.
        if (client == null || client.getSoundManager() == null || sound == null) return;
        client.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }
}
