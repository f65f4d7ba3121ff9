// Stand-in for Minecraft's SoundEvents: the two sounds the code plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", "ui.button.click")));
    public static final SoundEvent AMETHYST_BLOCK_CHIME = new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", "block.amethyst_block.chime"));

    private SoundEvents() {
    }
}
