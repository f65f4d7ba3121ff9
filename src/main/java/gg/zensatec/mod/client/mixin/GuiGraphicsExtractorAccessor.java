/*
 * Exposes the private guiRenderState field of GuiGraphicsExtractor through a generated getter, so
 * callers can reach that render state directly.
 */
package gg.zensatec.mod.client.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsExtractorAccessor {

    @Accessor("guiRenderState")
    GuiRenderState orbital$getGuiRenderState();
}
